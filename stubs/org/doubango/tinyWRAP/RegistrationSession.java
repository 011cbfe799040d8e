package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): REGISTER of the stack's
 * identity. The outcome comes to SipCallback.OnDialogEvent (ImsCore.register/unregister).
 */
public class RegistrationSession extends SipSession {
    public RegistrationSession(SipStack stack) {
        super(stack);
    }

    /**
     * False when the stack is not started.
     */
    public boolean register_() {
        return getStack().isStarted() && ImsCore.register(this);
    }

    public boolean unRegister() {
        return getStack().isStarted() && ImsCore.unregister(this);
    }
}
