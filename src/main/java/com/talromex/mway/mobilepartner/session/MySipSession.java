package com.talromex.mway.mobilepartner.session;

import org.doubango.tinyWRAP.SipSession;

/**
 * Base of the project's SIP sessions: each wraps one tinyWRAP session of a MySipStack. A subclass
 * sets its session field, then calls init(), then adds its own headers.
 */
public abstract class MySipSession {
    /**
     * Methods the app answers, announced on every session's requests.
     */
    private static final String ALLOW = "INVITE, ACK, CANCEL, BYE, MESSAGE, NOTIFY, INFO";

    protected final MySipStack sipStack;

    protected MySipSession(MySipStack sipStack) {
        this.sipStack = sipStack;
    }

    protected abstract SipSession getSession();

    /**
     * Sets the headers common to all sessions.
     */
    protected void init() {
        getSession().addHeader("Allow", ALLOW);
    }

    /**
     * A null id (no SigComp) leaves the session uncompressed.
     */
    public void setSigCompId(String compId) {
        if (compId != null) {
            getSession().addSigCompCompartment(compId);
        }
    }

    /**
     * The id of the tinyWRAP session, which the stack's events carry.
     */
    public long getId() {
        return getSession().getId();
    }
}
