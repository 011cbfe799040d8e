package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): a session's dialog changed
 * state (900 connecting, 901 connected, 902 terminating, 903 terminated).
 */
public class DialogEvent extends SipEvent {
    DialogEvent(int code, String phrase, SipSession session) {
        super(code, phrase, session, null);
    }
}
