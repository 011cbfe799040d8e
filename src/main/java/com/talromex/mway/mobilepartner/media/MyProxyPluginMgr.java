package com.talromex.mway.mobilepartner.media;

/**
 * Sets up the stack's media plug-ins before ServiceManager registers the Proxy audio and video
 * producers and consumers. Media are a device that the stack here does not drive
 * (stubs/org/doubango/tinyWRAP), so there is no plug-in manager to create.
 */
public class MyProxyPluginMgr {
    public static boolean Initialize() {
        return true;
    }
}
