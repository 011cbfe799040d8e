package com.talromex.mway.mobilepartner.events;

/**
 * A registration event: its type, the SIP (or stack) code and the reason phrase.
 */
public class RegistrationEventArgs {
    private final RegistrationEventTypes type;
    private final short sipCode;
    private final String phrase;

    public RegistrationEventArgs(RegistrationEventTypes type, short sipCode, String phrase) {
        this.type = type;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }

    public RegistrationEventTypes getType() {
        return type;
    }

    public short getSipCode() {
        return sipCode;
    }

    public String getPhrase() {
        return phrase;
    }
}
