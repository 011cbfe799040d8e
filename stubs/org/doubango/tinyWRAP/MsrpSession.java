package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): a file transfer, an INVITE
 * offering MSRP media. The bytes would flow over MSRP media, a device here.
 */
public class MsrpSession extends InviteSession {
    public MsrpSession(SipStack stack) {
        super(stack);
    }

    /**
     * False when the stack's identity is not registered.
     */
    public boolean callMsrp(String remoteUri) {
        return ImsCore.invite(this, remoteUri, twrap_media_type_t.twrap_media_msrp);
    }
}
