package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): a NOTIFY came in for this
 * stack's identity; getSipMessage holds its From, Event, Content-Type and body (see ImsCore for
 * the three notices the network sends).
 */
public class SubscriptionEvent extends SipEvent {
    SubscriptionEvent(SipMessage message) {
        super(0, "NOTIFY", null, message);
    }
}
