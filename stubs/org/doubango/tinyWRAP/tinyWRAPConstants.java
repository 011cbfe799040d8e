package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so, which no registry serves): the
 * codes of the dialog events (DialogEvent.getCode) that a session goes through.
 */
public interface tinyWRAPConstants {
    int tsip_event_code_dialog_connecting = 900;
    int tsip_event_code_dialog_connected = 901;
    int tsip_event_code_dialog_terminating = 902;
    int tsip_event_code_dialog_terminated = 903;
}
