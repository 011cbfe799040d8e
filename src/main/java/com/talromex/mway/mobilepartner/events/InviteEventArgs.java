package com.talromex.mway.mobilepartner.events;

/**
 * A call event: the id of the session it belongs to, its type and a short text.
 */
public class InviteEventArgs {
    private final long sessionId;
    private final InviteEventTypes type;
    private final String phrase;

    public InviteEventArgs(long sessionId, InviteEventTypes type, String phrase) {
        this.sessionId = sessionId;
        this.type = type;
        this.phrase = phrase;
    }

    public long getSessionId() {
        return sessionId;
    }

    public InviteEventTypes getType() {
        return type;
    }

    public String getPhrase() {
        return phrase;
    }
}
