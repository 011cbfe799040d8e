package org.doubango.tinyWRAP;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): the SIP request behind an
 * incoming event. Header names are matched without case ("From", "To", "Content-Type", "Event").
 */
public class SipMessage {
    private final Map<String, String> headers = new TreeMap<String, String>(
            String.CASE_INSENSITIVE_ORDER);
    private final byte[] content;

    SipMessage(Map<String, String> headers, byte[] content) {
        this.headers.putAll(headers);
        this.content = content;
    }

    /**
     * Null when the message has no such header.
     */
    public String getSipHeaderValue(String name) {
        return headers.get(name);
    }

    /**
     * The body; empty when there is none.
     */
    public byte[] getSipContent() {
        return content == null ? new byte[0] : content.clone();
    }
}
