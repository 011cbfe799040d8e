package org.doubango.tinyWRAP;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): extra settings of one action,
 * such as the response line of a reject or the file of a file transfer.
 */
public class ActionConfig {
    private short responseCode;
    private String responsePhrase;
    private final Map<String, String> mediaStrings = new HashMap<String, String>();

    /**
     * Header of the request the action sends. The actions that take a config here (INFO, reject)
     * send no request that carries it.
     */
    public ActionConfig addHeader(String name, String value) {
        return this;
    }

    public ActionConfig setResponseLine(short code, String phrase) {
        responseCode = code;
        responsePhrase = phrase;
        return this;
    }

    /**
     * A media parameter, such as the "file-path" of a file transfer (twrap_media_msrp): the file
     * to send when calling, the file to write when accepting.
     */
    public ActionConfig setMediaString(twrap_media_type_t type, String key, String value) {
        mediaStrings.put(key, value);
        return this;
    }

    /**
     * Frees the native config in the library; there is none here.
     */
    public void delete() {
    }

    short getResponseCode() {
        return responseCode;
    }

    String getResponsePhrase() {
        return responsePhrase;
    }

    String getMediaString(String key) {
        return mediaStrings.get(key);
    }
}
