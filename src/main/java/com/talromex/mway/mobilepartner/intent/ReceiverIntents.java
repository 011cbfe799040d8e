/*
 * Action string shared by senders and receivers of this broadcast.
 */
package com.talromex.mway.mobilepartner.intent;

public interface ReceiverIntents {
    // gprs直接呼叫进入
    String GPRS_NEW_VIDEO_CALL_COMING_INTENTS = 
            "com.talromex.mobilepartner.GPRS_NEW_VIDEO_CALL_COMING_INTENTS";
}
