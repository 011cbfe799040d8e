package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): an event of a call or file
 * transfer. For tsip_i_newcall the session is the new incoming one of this stack and
 * getSipMessage holds the INVITE (From, To).
 */
public class InviteEvent extends SipEvent {
    private final tsip_invite_event_type_t type;
    private final twrap_media_type_t mediaType;

    InviteEvent(tsip_invite_event_type_t type, int code, String phrase, InviteSession session,
            twrap_media_type_t mediaType, SipMessage message) {
        super(code, phrase, session, message);
        this.type = type;
        this.mediaType = mediaType;
    }

    public tsip_invite_event_type_t getType() {
        return type;
    }

    public twrap_media_type_t getMediaType() {
        return mediaType;
    }

    public InviteSession getSession() {
        return (InviteSession) getBaseSession();
    }

    /**
     * The incoming call session of a tsip_i_newcall with audio and/or video; null for a file
     * transfer.
     */
    public CallSession takeCallSessionOwnership() {
        return getBaseSession() instanceof CallSession ? (CallSession) getBaseSession() : null;
    }
}
