package org.doubango.tinyWRAP;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, no part of doubango: the IMS network that the native stack would reach (proxy,
 * registrar, message and presence servers), played in process for every SipStack of the process.
 * Identities are matched on the user part of their URI ("sip:+8613800000000v@ims.test",
 * "tel:+8613800000000v" and "+8613800000000v@ims.test" are one identity). All events go out
 * through SipStack's worker thread.
 *
 * <p>Registration: an identity must be provisioned ({@link #provision}) and the stack's password
 * must match, else 900 then 903 "user unknown"; on success 900 then 901. When a second stack
 * registers an identity that is already registered, it takes the identity over and the first
 * stack gets a NOTIFY with Event "reg", Content-Type "application/reginfo+xml" and a body with
 * {@code state="terminated"}: logged in elsewhere. unRegister gives 902 then 903.
 *
 * <p>MESSAGE goes to the stack that has its To identity registered, with the sender's IMPU as
 * From and the session's headers. When the body asks for a report ("MsgExt.msgReport:YES" with
 * "MsgExt.localMsgID:id"), the message server answers the sender with a MESSAGE from the To URI:
 * {@code MsgExt.msgType:Report\r\nMsgExt.localMsgID:id\r\nMsgExt.msgStatus:delivered|failed\r\n}.
 *
 * <p>INVITE (CallSession, MsrpSession): the caller gets 900; if the callee is registered it gets
 * tsip_i_newcall and the caller 180 Ringing; accept gives both 901; hangup gives this side 902 and
 * 903, the other 903; a callee that rejects or hangs up before answering gives the caller its
 * response (603 Decline, 486 Busy Here...) and 903. An unknown identity answers 404 Not Found, a
 * provisioned one that is not registered 480 Temporarily Unavailable, each followed by 903. A
 * file transfer's INVITE carries an SDP naming the file ({@code a=file-selector:name:"NAME"
 * type:application/octet-stream size:N}); when the callee accepts it with a "file-path", the
 * caller's file is copied there, as MSRP would carry it.
 *
 * <p>Presence: the app never SUBSCRIBEs, so the presence server has no watcher lists. A PUBLISH
 * with a body is kept as the identity's document and sent as a NOTIFY (Event "presence", the
 * PUBLISH's Content-Type, default "application/pidf+xml", and the same body) to the identity of
 * the To URI when that is another registered identity, else (a presentity publishing its own
 * state) to every other registered identity. An empty PUBLISH only refreshes. When an identity
 * leaves (unRegister, stop, unPublish), the same watchers get a NOTIFY with Content-Type
 * "application/offline+xml" and the body {@code <offline><uri>IMPU</uri></offline>}.
 *
 * <p>A test plays a second phone with the same public API the app uses: provision(impu, pwd);
 * {@code new SipStack(callback, realm, impi, impu)}, setPassword, start; {@code new
 * RegistrationSession(stack).register_()}; a MessagingSession with setToUri,
 * addHeader("Content-Type", "message/CPIM") and send; a CallSession with callAudio, or
 * InviteEvent.takeCallSessionOwnership() and accept in its callback; a PublicationSession with
 * Publish(pidf); and stack.stop().
 */
public final class ImsCore {
    private static final String CONTENT_OFFLINE = "application/offline+xml";
    private static final String CONTENT_REGINFO = "application/reginfo+xml";

    /**
     * Password by identity.
     */
    private static final Map<String, String> accounts = new HashMap<String, String>();
    /**
     * Registered stack by identity.
     */
    private static final Map<String, SipStack> bindings = new HashMap<String, SipStack>();
    private static final Map<SipStack, RegistrationSession> registrations =
            new HashMap<SipStack, RegistrationSession>();
    /**
     * The NOTIFY of each identity's last published document.
     */
    private static final Map<String, SipMessage> documents = new HashMap<String, SipMessage>();
    /**
     * INVITE dialogs that have not ended.
     */
    private static final List<Call> calls = new ArrayList<Call>();

    /**
     * One INVITE dialog between two sessions.
     */
    static final class Call {
        final InviteSession caller;
        final InviteSession callee;
        final twrap_media_type_t media;
        boolean connected;

        Call(InviteSession caller, InviteSession callee, twrap_media_type_t media) {
            this.caller = caller;
            this.callee = callee;
            this.media = media;
        }

        InviteSession other(InviteSession session) {
            return session == caller ? callee : caller;
        }
    }

    private ImsCore() {
    }

    /**
     * Creates or changes the account of an identity, as the operator does when it hands out the
     * IMS settings (the XDM server's IMS info) or as a test does for a second phone.
     */
    public static synchronized void provision(String impu, String password) {
        accounts.put(userOf(impu), password);
    }

    /**
     * Sends the watcher the presentity's current document, as the presence server does when a
     * client asks for its contacts' states. False when the watcher is not registered or the
     * presentity has no document (not registered or never published).
     */
    public static synchronized boolean notifyPresence(String watcherImpu, String presentityImpu) {
        SipStack watcher = bindings.get(userOf(watcherImpu));
        SipMessage document = documents.get(userOf(presentityImpu));
        if (watcher == null || document == null) {
            return false;
        }
        watcher.deliver(new SubscriptionEvent(document));
        return true;
    }

    static synchronized boolean register(RegistrationSession session) {
        SipStack stack = session.getStack();
        String user = userOf(stack.getImpu());
        dialog(session, tinyWRAPConstants.tsip_event_code_dialog_connecting, "Registering");
        String password = accounts.get(user);
        if (password == null || !password.equals(stack.getPassword())) {
            dialog(session, tinyWRAPConstants.tsip_event_code_dialog_terminated, "user unknown");
            return true;
        }
        SipStack previous = bindings.put(user, stack);
        registrations.put(stack, session);
        dialog(session, tinyWRAPConstants.tsip_event_code_dialog_connected, "Registered");
        if (previous != null && previous != stack) {
            registrations.remove(previous);
            String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reginfo><registration aor=\""
                    + stack.getImpu() + "\" state=\"terminated\"><contact state=\"terminated\""
                    + " event=\"deactivated\"/></registration></reginfo>";
            previous.deliver(new SubscriptionEvent(notice(stack.getImpu(), "reg", CONTENT_REGINFO,
                    body)));
        }
        return true;
    }

    static synchronized boolean unregister(RegistrationSession session) {
        SipStack stack = session.getStack();
        dialog(session, tinyWRAPConstants.tsip_event_code_dialog_terminating, "Unregistering");
        leave(stack);
        dialog(session, tinyWRAPConstants.tsip_event_code_dialog_terminated, "Unregistered");
        return true;
    }

    static synchronized void stop(SipStack stack) {
        RegistrationSession registration = registrations.get(stack);
        if (leave(stack) && registration != null) {
            dialog(registration, tinyWRAPConstants.tsip_event_code_dialog_terminated,
                    "Stack stopped");
        }
        for (Call call : new ArrayList<Call>(calls)) {
            if (call.caller.getStack() == stack || call.callee.getStack() == stack) {
                calls.remove(call);
                dialog(call.caller, tinyWRAPConstants.tsip_event_code_dialog_terminated,
                        "Call Terminated");
                dialog(call.callee, tinyWRAPConstants.tsip_event_code_dialog_terminated,
                        "Call Terminated");
            }
        }
    }

    static synchronized boolean message(MessagingSession session, byte[] body) {
        SipStack stack = session.getStack();
        if (!isBound(stack)) {
            return false;
        }
        String to = session.getToUri();
        SipStack target = bindings.get(userOf(to));
        if (target != null) {
            Map<String, String> headers = session.getHeaders();
            headers.put("From", stack.getImpu());
            headers.put("To", to);
            target.deliver(new MessagingEvent(new SipMessage(headers, body)));
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String id = lineValue(text, "MsgExt.localMsgID:");
        if (text.contains("MsgExt.msgReport:YES") && id != null) {
            String report = "MsgExt.msgType:Report\r\nMsgExt.localMsgID:" + id
                    + "\r\nMsgExt.msgStatus:" + (target != null ? "delivered" : "failed") + "\r\n";
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("From", to);
            headers.put("To", stack.getImpu());
            headers.put("Content-Type", "message/CPIM");
            stack.deliver(new MessagingEvent(new SipMessage(headers,
                    report.getBytes(StandardCharsets.UTF_8))));
        }
        return true;
    }

    static synchronized boolean publish(PublicationSession session, byte[] body) {
        SipStack stack = session.getStack();
        if (!isBound(stack)) {
            return false;
        }
        if (body == null || body.length == 0) {
            return true;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/pidf+xml");
        headers.putAll(session.getHeaders());
        headers.put("From", stack.getImpu());
        headers.put("Event", "presence");
        SipMessage notify = new SipMessage(headers, body);
        documents.put(userOf(stack.getImpu()), notify);
        notifyWatchers(stack, session.getToUri(), notify);
        return true;
    }

    static synchronized boolean unpublish(PublicationSession session) {
        SipStack stack = session.getStack();
        if (!isBound(stack)) {
            return false;
        }
        documents.remove(userOf(stack.getImpu()));
        offline(stack, session.getToUri());
        return true;
    }

    static synchronized boolean invite(InviteSession session, String toUri,
            twrap_media_type_t media) {
        SipStack stack = session.getStack();
        if (!isBound(stack) || session.call != null) {
            return false;
        }
        session.setToUri(toUri);
        dialog(session, tinyWRAPConstants.tsip_event_code_dialog_connecting, "Call In Progress");
        String user = userOf(toUri);
        SipStack target = bindings.get(user);
        if (target == null) {
            boolean known = accounts.containsKey(user);
            String phrase = known ? "Temporarily Unavailable" : "Not Found";
            inviteEvent(session, tsip_invite_event_type_t.tsip_ao_request, known ? 480 : 404,
                    phrase, media, null);
            dialog(session, tinyWRAPConstants.tsip_event_code_dialog_terminated, phrase);
            return true;
        }
        InviteSession incoming = media == twrap_media_type_t.twrap_media_msrp
                ? new MsrpSession(target) : new CallSession(target);
        Call call = new Call(session, incoming, media);
        session.call = call;
        incoming.call = call;
        calls.add(call);
        Map<String, String> headers = session.getHeaders();
        headers.put("From", stack.getImpu());
        headers.put("To", toUri);
        inviteEvent(incoming, tsip_invite_event_type_t.tsip_i_newcall, 0, "Incoming Call", media,
                new SipMessage(headers,
                        session instanceof MsrpSession ? offer((MsrpSession) session) : null));
        inviteEvent(session, tsip_invite_event_type_t.tsip_ao_request, 180, "Ringing", media,
                null);
        return true;
    }

    static synchronized boolean accept(InviteSession session) {
        Call call = session.call;
        if (call == null || !calls.contains(call) || call.connected || session != call.callee) {
            return false;
        }
        call.connected = true;
        for (InviteSession end : new InviteSession[] {call.callee, call.caller}) {
            dialog(end, tinyWRAPConstants.tsip_event_code_dialog_connected, "Connected");
        }
        String from = session instanceof MsrpSession ? ((MsrpSession) call.caller).filePath : null;
        String to = session instanceof MsrpSession ? ((MsrpSession) session).filePath : null;
        if (from != null && to != null) {
            try {
                Files.copy(new File(from).toPath(), new File(to).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // no file arrives, as when the MSRP connection breaks
            }
        }
        return true;
    }

    /**
     * The SDP of a file transfer (RFC 5547): the file's name and size.
     */
    private static byte[] offer(MsrpSession session) {
        File file = new File(String.valueOf(session.filePath));
        return ("m=message 2855 TCP/MSRP *\r\na=sendonly\r\na=file-selector:name:\""
                + file.getName() + "\" type:application/octet-stream size:" + file.length()
                + "\r\n").getBytes(StandardCharsets.UTF_8);
    }

    static synchronized boolean hangup(InviteSession session) {
        Call call = session.call;
        if (call == null || !calls.contains(call)) {
            return false;
        }
        if (!call.connected && session == call.callee) {
            return reject(session, 603, "Decline");
        }
        calls.remove(call);
        dialog(session, tinyWRAPConstants.tsip_event_code_dialog_terminating, "Terminating");
        dialog(session, tinyWRAPConstants.tsip_event_code_dialog_terminated, "Call Terminated");
        dialog(call.other(session), tinyWRAPConstants.tsip_event_code_dialog_terminated,
                call.connected ? "Call Terminated" : "Request Cancelled");
        return true;
    }

    static synchronized boolean reject(InviteSession session, int code, String phrase) {
        Call call = session.call;
        if (call == null || !calls.contains(call) || call.connected || session != call.callee) {
            return false;
        }
        calls.remove(call);
        inviteEvent(call.caller, tsip_invite_event_type_t.tsip_ao_request, code, phrase,
                call.media, null);
        dialog(call.caller, tinyWRAPConstants.tsip_event_code_dialog_terminated, phrase);
        dialog(session, tinyWRAPConstants.tsip_event_code_dialog_terminated, phrase);
        return true;
    }

    static synchronized boolean hold(InviteSession session) {
        if (!isConnected(session)) {
            inviteEvent(session, tsip_invite_event_type_t.tsip_m_local_hold_nok, 0, "Not in call",
                    null, null);
            return false;
        }
        Call call = session.call;
        InviteSession other = call.other(session);
        inviteEvent(session, tsip_invite_event_type_t.tsip_m_local_hold_ok, 200, "OK", call.media,
                null);
        inviteEvent(other, tsip_invite_event_type_t.tsip_m_remote_hold, 0, "Held", call.media,
                null);
        return true;
    }

    static synchronized boolean isConnected(InviteSession session) {
        Call call = session.call;
        return call != null && calls.contains(call) && call.connected;
    }

    /**
     * Takes the stack's identity off the network if the stack holds it: its document is dropped
     * and the watchers get the offline notice. False when the stack did not hold it.
     */
    private static boolean leave(SipStack stack) {
        String user = userOf(stack.getImpu());
        if (bindings.get(user) != stack) {
            return false;
        }
        bindings.remove(user);
        registrations.remove(stack);
        documents.remove(user);
        offline(stack, null);
        return true;
    }

    private static void offline(SipStack stack, String toUri) {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><offline><uri>" + stack.getImpu()
                + "</uri></offline>";
        notifyWatchers(stack, toUri, notice(stack.getImpu(), "presence", CONTENT_OFFLINE, body));
    }

    /**
     * Sends the NOTIFY to the identity of toUri when that is another registered one, else to every
     * other registered identity.
     */
    private static void notifyWatchers(SipStack publisher, String toUri, SipMessage notify) {
        SipStack target = toUri == null ? null : bindings.get(userOf(toUri));
        if (target != null && target != publisher) {
            target.deliver(new SubscriptionEvent(notify));
            return;
        }
        for (SipStack stack : bindings.values()) {
            if (stack != publisher) {
                stack.deliver(new SubscriptionEvent(notify));
            }
        }
    }

    private static SipMessage notice(String from, String event, String contentType, String body) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("From", from);
        headers.put("Event", event);
        headers.put("Content-Type", contentType);
        return new SipMessage(headers, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A dialog event for the session, on the session's own stack.
     */
    private static void dialog(SipSession s, int code, String phrase) {
        s.getStack().deliver(new DialogEvent(code, phrase, s));
    }

    /**
     * An INVITE event for the session, on the session's own stack.
     */
    private static void inviteEvent(InviteSession s, tsip_invite_event_type_t type, int code,
            String phrase, twrap_media_type_t media, SipMessage message) {
        s.getStack().deliver(new InviteEvent(type, code, phrase, s, media, message));
    }

    private static boolean isBound(SipStack stack) {
        return bindings.get(userOf(stack.getImpu())) == stack;
    }

    /**
     * The user part: no angle brackets, scheme, host or parameters.
     */
    static String userOf(String uri) {
        if (uri == null) {
            return "";
        }
        String user = uri.trim();
        int lt = user.indexOf('<');
        int gt = user.indexOf('>');
        if (lt >= 0 && gt > lt) {
            user = user.substring(lt + 1, gt);
        }
        for (String scheme : new String[] {"sip:", "sips:", "tel:"}) {
            if (user.regionMatches(true, 0, scheme, 0, scheme.length())) {
                user = user.substring(scheme.length());
            }
        }
        int end = user.length();
        for (char c : new char[] {'@', ';', '?'}) {
            int i = user.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return user.substring(0, end);
    }

    /**
     * The text after key up to the line end, or null.
     */
    private static String lineValue(String text, String key) {
        int start = text.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = text.indexOf("\r\n", start);
        return text.substring(start, end < 0 ? text.length() : end);
    }
}
