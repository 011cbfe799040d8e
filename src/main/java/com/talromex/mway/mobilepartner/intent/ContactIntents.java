/*
 * Broadcast action strings asking listeners to refresh or reload the contact list.
 */
package com.talromex.mway.mobilepartner.intent;

public class ContactIntents {
    public static final String REFRESH_CONTACT_LIST =
            "com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST";
    public static final String RELOAD_CONTACT_LIST =
            "com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST";
}
