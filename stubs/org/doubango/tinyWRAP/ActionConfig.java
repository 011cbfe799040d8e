package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): extra settings of one action,
 * such as the response line of a reject.
 */
public class ActionConfig {
    private short responseCode;
    private String responsePhrase;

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
}
