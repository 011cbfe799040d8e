/*
 * Single action string naming the SMS service intent.
 */
package com.talromex.mway.mobilepartner.intent;

public class SmsIntents {
    public static final String SMS_SERVICE =
            "com.talromex.mway.cmcc.voip.SMS_SERVICE";
}
