package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): an audio and/or video call.
 * Outgoing: callAudio/callVideo. Incoming: InviteEvent.takeCallSessionOwnership, then accept,
 * reject or hangup. Media are a device here, so no sound or picture flows.
 */
public class CallSession extends InviteSession {
    public CallSession(SipStack stack) {
        super(stack);
    }

    /**
     * False when the stack's identity is not registered. The answer comes as events: 900, then
     * 180 Ringing or a failure (404/480 and 903).
     */
    public boolean callAudio(String remoteUri) {
        return ImsCore.invite(this, remoteUri, twrap_media_type_t.twrap_media_audio);
    }

    public boolean callVideo(String remoteUri) {
        return ImsCore.invite(this, remoteUri, twrap_media_type_t.twrap_media_video);
    }

    /**
     * Puts the other side on hold: tsip_m_local_hold_ok here, tsip_m_remote_hold there.
     */
    public boolean hold() {
        return ImsCore.hold(this);
    }

    /**
     * The tone travels in the media, a device here; false when not connected.
     */
    public boolean sendDTMF(int digit) {
        return ImsCore.isConnected(this);
    }
}
