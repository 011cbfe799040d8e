package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): PUBLISH of the stack's
 * presence; the network turns it into NOTIFYs (ImsCore.publish).
 */
public class PublicationSession extends SipSession {
    public PublicationSession(SipStack stack) {
        super(stack);
    }

    /**
     * False when the stack's identity is not registered.
     */
    public boolean Publish(byte[] payload) {
        return ImsCore.publish(this, payload);
    }

    public boolean unPublish() {
        return ImsCore.unpublish(this);
    }
}
