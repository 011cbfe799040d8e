package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): a file transfer, an INVITE
 * offering MSRP media whose SDP names the file (a=file-selector). The bytes that MSRP would carry
 * go, once the callee accepts, from the caller's file to the one the callee's accept names.
 */
public class MsrpSession extends InviteSession {
    /**
     * The caller's file to send, or the callee's file to write: the "file-path" of its config.
     */
    String filePath;

    public MsrpSession(SipStack stack) {
        super(stack);
    }

    /**
     * Offers the config's "file-path". False when the stack's identity is not registered.
     */
    public boolean callMsrp(String remoteUri, ActionConfig config) {
        filePath = config.getMediaString("file-path");
        return ImsCore.invite(this, remoteUri, twrap_media_type_t.twrap_media_msrp);
    }

    /**
     * Answers an offered file transfer, receiving the file into the config's "file-path".
     */
    public boolean accept(ActionConfig config) {
        filePath = config.getMediaString("file-path");
        return accept();
    }
}
