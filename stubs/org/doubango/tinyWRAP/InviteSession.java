package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): base of the INVITE sessions
 * (calls and file transfers). The network side of each is played by ImsCore.
 */
public class InviteSession extends SipSession {
    /**
     * The dialog this session is one end of; null before the INVITE.
     */
    ImsCore.Call call;

    private MediaSessionMgr mediaMgr;

    public InviteSession(SipStack stack) {
        super(stack);
    }

    /**
     * Answers an incoming INVITE that is still ringing.
     */
    public boolean accept() {
        return ImsCore.accept(this);
    }

    /**
     * Ends the dialog: BYE when connected, CANCEL when this side calls, 603 Decline when this side
     * is called and has not answered.
     */
    public boolean hangup() {
        return ImsCore.hangup(this);
    }

    /**
     * Refuses an incoming INVITE that is still ringing with 603 Decline.
     */
    public boolean reject() {
        return ImsCore.reject(this, 603, "Decline");
    }

    /**
     * Refuses with the config's response line (e.g. 486 Busy Here), 603 Decline without one.
     */
    public boolean reject(ActionConfig config) {
        return config.getResponseCode() == 0 ? reject()
                : ImsCore.reject(this, config.getResponseCode(), config.getResponsePhrase());
    }

    /**
     * INFO inside a connected dialog. The other side's stack has no INFO event, so the content
     * goes nowhere; false when not connected.
     */
    public boolean sendInfo(ByteBuffer payload, long len, ActionConfig config) {
        return ImsCore.isConnected(this);
    }

    /**
     * The session's media; media are a device here and the manager does nothing.
     */
    public synchronized MediaSessionMgr getMediaMgr() {
        if (mediaMgr == null) {
            mediaMgr = new MediaSessionMgr();
        }
        return mediaMgr;
    }
}
