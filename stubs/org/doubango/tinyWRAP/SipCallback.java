package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): what a SipStack reports. A
 * subclass overrides the events it wants; all run on the stack's event thread, in the order the
 * network (ImsCore) raised them.
 */
public class SipCallback {
    /**
     * Dialog state of a registration or call session: the codes of tinyWRAPConstants.
     */
    public int OnDialogEvent(DialogEvent e) {
        return 0;
    }

    public int OnInviteEvent(InviteEvent e) {
        return 0;
    }

    /**
     * An incoming MESSAGE.
     */
    public int OnMessagingEvent(MessagingEvent e) {
        return 0;
    }

    /**
     * An incoming NOTIFY.
     */
    public int OnSubscriptionEvent(SubscriptionEvent e) {
        return 0;
    }
}
