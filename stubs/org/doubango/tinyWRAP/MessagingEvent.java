package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): a MESSAGE came in for this
 * stack's identity; getSipMessage holds its From, Content-Type and body.
 */
public class MessagingEvent extends SipEvent {
    MessagingEvent(SipMessage message) {
        super(0, "MESSAGE", null, message);
    }

    public tsip_message_event_type_t getType() {
        return tsip_message_event_type_t.tsip_i_message;
    }
}
