package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): an outgoing MESSAGE to the
 * To URI (ImsCore.message).
 */
public class MessagingSession extends SipSession {
    public MessagingSession(SipStack stack) {
        super(stack);
    }

    /**
     * Sends the first len bytes of the buffer, whatever its position. False when the stack's
     * identity is not registered.
     */
    public boolean send(ByteBuffer payload, long len) {
        byte[] body = new byte[(int) len];
        for (int i = 0; i < body.length; i++) {
            body[i] = payload.get(i);
        }
        return ImsCore.message(this, body);
    }
}
