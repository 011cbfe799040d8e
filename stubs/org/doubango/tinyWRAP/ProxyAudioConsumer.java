package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): the media plug-in that the
 * library would use for a call. Media are a device here, so registering does nothing.
 */
public class ProxyAudioConsumer {
    public static boolean registerPlugin() {
        return true;
    }
}
