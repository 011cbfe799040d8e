package org.doubango.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so), which no registry serves. Not
 * the real stack: there are no sockets. A stack is one identity (its IMPU, with the password of
 * setPassword) on the in-process network ImsCore. Between start and stop, the events the network
 * raises for this stack reach its SipCallback on one worker thread of the stack, in the order
 * they were raised.
 */
public class SipStack {
    private final SipCallback callback;
    private final String impuUri;
    private String password;
    private DDebugCallback debugCallback;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * The worker thread; null before start and after stop.
     */
    private ExecutorService events;

    /**
     * @param realmUri e.g. "sip:ims.test"
     * @param impiUri private identity, e.g. "+8613800000000v@ims.test"
     * @param impuUri public identity, e.g. "sip:+8613800000000v@ims.test": the one others reach
     */
    public SipStack(SipCallback callback, String realmUri, String impiUri, String impuUri) {
        this.callback = callback;
        this.impuUri = impuUri;
    }

    public synchronized boolean setPassword(String password) {
        this.password = password;
        return true;
    }

    /**
     * The outbound proxy. The network is in process here, so the address is not used.
     */
    public boolean setProxyCSCF(String fqdn, long port, String transport, String ipversion) {
        return true;
    }

    public synchronized boolean setDebugCallback(DDebugCallback debugCallback) {
        this.debugCallback = debugCallback;
        return true;
    }

    /**
     * A header on every request of the stack.
     */
    public synchronized boolean addHeader(String name, String value) {
        headers.put(name, value);
        return true;
    }

    public synchronized boolean removeHeader(String name) {
        return headers.remove(name) != null;
    }

    public synchronized boolean start() {
        if (events == null) {
            events = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "tinyWRAP " + impuUri);
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return true;
    }

    /**
     * Leaves the network (ImsCore.stop): a registration still up ends with 903 and calls end on
     * both sides. Events already raised are still delivered.
     */
    public boolean stop() {
        ImsCore.stop(this);
        synchronized (this) {
            if (events != null) {
                events.shutdown();
                events = null;
            }
        }
        return true;
    }

    /**
     * ENUM asks DNS (e.g. "e164.org") for the SIP URI of a number. There is no DNS in process, so
     * nothing is found and the caller keeps its tel: URI.
     */
    public String dnsENUM(String service, String e164num, String domain) {
        return null;
    }

    /**
     * The public identity given to the constructor.
     */
    public String getImpu() {
        return impuUri;
    }

    synchronized String getPassword() {
        return password;
    }

    synchronized boolean isStarted() {
        return events != null;
    }

    synchronized Map<String, String> getHeaders() {
        return new LinkedHashMap<String, String>(headers);
    }

    /**
     * Queues the event for the callback; dropped when the stack is not started.
     */
    synchronized void deliver(final SipEvent e) {
        if (events == null) {
            return;
        }
        final DDebugCallback debug = debugCallback;
        events.execute(new Runnable() {
            @Override
            public void run() {
                if (debug != null) {
                    debug.OnDebugInfo(impuUri + " <- " + e.getClass().getSimpleName() + " "
                            + e.getCode() + " " + e.getPhrase());
                }
                if (e instanceof DialogEvent) {
                    callback.OnDialogEvent((DialogEvent) e);
                } else if (e instanceof InviteEvent) {
                    callback.OnInviteEvent((InviteEvent) e);
                } else if (e instanceof MessagingEvent) {
                    callback.OnMessagingEvent((MessagingEvent) e);
                } else if (e instanceof SubscriptionEvent) {
                    callback.OnSubscriptionEvent((SubscriptionEvent) e);
                }
            }
        });
    }
}
