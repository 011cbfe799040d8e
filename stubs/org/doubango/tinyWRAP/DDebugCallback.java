package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): receives the stack's debug
 * lines (SipStack.setDebugCallback). The stand-in stack writes one info line per event it
 * delivers.
 */
public class DDebugCallback {
    public int OnDebugInfo(String message) {
        return 0;
    }

    public int OnDebugWarn(String message) {
        return 0;
    }

    public int OnDebugError(String message) {
        return 0;
    }

    public int OnDebugFatal(String message) {
        return 0;
    }
}
