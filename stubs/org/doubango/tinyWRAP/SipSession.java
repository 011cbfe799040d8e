package org.doubango.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): base of the sessions of a
 * SipStack. The headers added here travel with the session's requests; expiry, SigComp and
 * silent hang-up have no effect in process (bindings last until unregistered).
 */
public class SipSession {
    private static final AtomicLong lastId = new AtomicLong();

    private final SipStack stack;
    private final long id = lastId.incrementAndGet();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String toUri;

    public SipSession(SipStack stack) {
        this.stack = stack;
    }

    /**
     * Unique in the process, counted from 1.
     */
    public long getId() {
        return id;
    }

    public synchronized boolean addHeader(String name, String value) {
        headers.put(name, value);
        return true;
    }

    public synchronized boolean removeHeader(String name) {
        return headers.remove(name) != null;
    }

    public synchronized boolean setToUri(String uri) {
        toUri = uri;
        return true;
    }

    public boolean setExpires(long expires) {
        return true;
    }

    public boolean setSilentHangup(boolean silent) {
        return true;
    }

    public boolean addSigCompCompartment(String compId) {
        return true;
    }

    /**
     * Frees the native session in the library; there is none here.
     */
    public void delete() {
    }

    SipStack getStack() {
        return stack;
    }

    synchronized String getToUri() {
        return toUri;
    }

    /**
     * The stack's headers, then this session's, as they go out in a request.
     */
    synchronized Map<String, String> getHeaders() {
        Map<String, String> all = new LinkedHashMap<String, String>(stack.getHeaders());
        all.putAll(headers);
        return all;
    }
}
