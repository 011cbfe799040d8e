package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): the media of a session.
 * Media are a device here: nothing is driven through it.
 */
public class MediaSessionMgr {
}
