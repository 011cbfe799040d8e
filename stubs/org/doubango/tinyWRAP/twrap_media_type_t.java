package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): the media an INVITE offers.
 */
public enum twrap_media_type_t {
    twrap_media_audio,
    twrap_media_video,
    twrap_media_audiovideo,
    twrap_media_msrp
}
