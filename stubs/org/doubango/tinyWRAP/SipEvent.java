package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): base of the events a
 * SipCallback gets: a code and phrase, the session of this stack it concerns, and the SIP message
 * that came in (null for dialog states and responses).
 */
public class SipEvent {
    private final short code;
    private final String phrase;
    private final SipSession session;
    private final SipMessage message;

    SipEvent(int code, String phrase, SipSession session, SipMessage message) {
        this.code = (short) code;
        this.phrase = phrase;
        this.session = session;
        this.message = message;
    }

    public short getCode() {
        return code;
    }

    public String getPhrase() {
        return phrase;
    }

    public SipSession getBaseSession() {
        return session;
    }

    public SipMessage getSipMessage() {
        return message;
    }
}
