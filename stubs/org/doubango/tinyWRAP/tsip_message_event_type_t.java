package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): kinds of MessagingEvent. An
 * incoming MESSAGE, or a response to this side's MESSAGE (which the stand-in does not deliver).
 */
public enum tsip_message_event_type_t {
    tsip_i_message,
    tsip_ao_message
}
