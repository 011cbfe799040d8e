package com.talromex.mway.mobilepartner.events;

/**
 * Kinds of call (INVITE) events. HANGUP, SPEAKERON and SPEAKEROFF are also raised by the calling
 * screen itself.
 */
public enum InviteEventTypes {
    INCOMING,
    INPROGRESS,
    RINGING,
    EARLY_MEDIA,
    CONNECTED,
    TERMWAIT,
    DISCONNECTED,
    LOCAL_HOLD_OK,
    LOCAL_HOLD_NOK,
    LOCAL_RESUME_OK,
    LOCAL_RESUME_NOK,
    REMOTE_HOLD,
    REMOTE_RESUME,
    NOT_FOUND,
    DECLINE,
    BUSY,
    CANT_CONNECT,
    HANGUP,
    SPEAKERON,
    SPEAKEROFF
}
