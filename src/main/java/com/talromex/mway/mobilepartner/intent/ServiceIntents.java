/*
 * Action strings for app update and update-check intents; senders and the matching receivers or
 * filters must use these exact values, so renaming one silently breaks delivery.
 */
package com.talromex.mway.mobilepartner.intent;

public class ServiceIntents {
    public static final String APP_UPDATE_RECEIVER =
            "com.talromex.mway.cmcc.voip.APP_UPDATE_RECEIVER";
    public static final String APP_UPDATE_ACTIVITY =
            "com.talromex.mway.cmcc.voip.APP_UPDATE_ACTIVITY";
    public static final String CHECK_UPDATE_SERVICE = 
            "com.talromex.mway.cmcc.voip.CHECK_UPDATE_SERVICE";
    public static final String CHECK_APP_UPDATE_RECEIVER = 
            "com.talromex.mway.cmcc.voip.CHECK_APP_UPDATE_RECEIVER";
}
