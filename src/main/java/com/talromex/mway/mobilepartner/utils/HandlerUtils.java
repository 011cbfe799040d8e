/*
 * Holds two process-wide Android Handler references, one for messages and one for contacts. A
 * component registers each through its setter, and others fetch it through the getter. Both start
 * as null, so the getters return null until set, and a later set replaces the earlier one.
 */
package com.talromex.mway.mobilepartner.utils;

import android.os.Handler;

public class HandlerUtils {
    public static final String RECEIVE_SHORT_MSG = "receive_short_msg";

    private static Handler messageHandler = null;
    
    private static Handler contactHandler = null;

    public static void setMessageHandler(Handler messageHandler) {
        HandlerUtils.messageHandler = messageHandler;
    }

    public static Handler getMessageHandler() {
        return messageHandler;
    }
    
    public static void setContactHandler(Handler messageHandler) {
        HandlerUtils.contactHandler = messageHandler;
    }

    public static Handler getContactHandler() {
        return contactHandler;
    }
}
