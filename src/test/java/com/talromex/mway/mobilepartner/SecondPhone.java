package com.talromex.mway.mobilepartner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.ImsCore;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.MsrpSession;
import org.doubango.tinyWRAP.PublicationSession;
import org.doubango.tinyWRAP.RegistrationSession;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.SubscriptionEvent;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;

import standin.XdmServerStandIn;

/**
 * The other phone of a test: a second identity on the in-process IMS network, driven through the
 * stack's public API as the app drives it. It records what reaches it.
 */
public class SecondPhone extends SipCallback {

    private final String number;
    private final SipStack stack;

    /** Dialog codes of the registration, in order. */
    private final List<Short> dialogCodes = new CopyOnWriteArrayList<Short>();
    /** MESSAGE bodies received, as sent. */
    public final List<String> messages = new CopyOnWriteArrayList<String>();
    /** NOTIFY bodies received. */
    public final List<String> notifies = new CopyOnWriteArrayList<String>();
    /** The User-Agent of each NOTIFY received (the publisher's). */
    public final List<String> notifyAgents = new CopyOnWriteArrayList<String>();
    /** Dialog and response codes of the current call (900, 180, 901, 903...), in order. */
    public final List<Short> callCodes = new CopyOnWriteArrayList<Short>();
    /** The call being made or received, or null. */
    public volatile CallSession call;
    /** The last file transfer offered, and the SDP naming its file; accept it with a file-path. */
    public volatile MsrpSession transfer;
    public volatile String offer;

    /** An account on the network, as the operator creates it, for number (no +86). */
    public SecondPhone(String number, String password) {
        this.number = number;
        String impu = XdmServerStandIn.impu(number);
        ImsCore.provision(impu, password);
        stack = new SipStack(this, "sip:" + XdmServerStandIn.REALM,
                "+86" + number + "v@" + XdmServerStandIn.REALM, impu);
        stack.setPassword(password);
        stack.start();
    }

    /** A new account on the network, registered; the test fails when it does not register. */
    public static SecondPhone registered(String number, String password) {
        SecondPhone phone = new SecondPhone(number, password);
        phone.register();
        if (!AppHost.waitFor(phone::isRegistered)) {
            phone.stop();
            throw new AssertionError(number + " did not register");
        }
        return phone;
    }

    public void register() {
        new RegistrationSession(stack).register_();
    }

    public boolean isRegistered() {
        return !dialogCodes.isEmpty() && dialogCodes.get(dialogCodes.size() - 1) == 901;
    }

    /** Sends text to number as the app does (IM, or SMS over IMS), base64 in a CPIM body. */
    public boolean sendMessage(String toNumber, String text, boolean sms) {
        String body = "MsgExt.msgType:" + (sms ? "SMS" : "IM") + "\r\n"
                + "MsgExt.msgReport:YES\r\n"
                + "MsgExt.localMsgID:xx" + System.currentTimeMillis() + "\r\n\r\n"
                + "content-type:text/plain;charset=UTF-8\r\n"
                + "content-transfer-encoding:base64\r\n\r\n"
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))
                + "\r\n";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        MessagingSession session = new MessagingSession(stack);
        session.setToUri(XdmServerStandIn.impu(toNumber));
        session.addHeader("Content-Type", "message/CPIM");
        return session.send(buffer, bytes.length);
    }

    /** Calls number with audio. */
    public void call(String toNumber) {
        callCodes.clear();
        call = new CallSession(stack);
        call.callAudio(XdmServerStandIn.impu(toNumber));
    }

    /**
     * Publishes this phone's presence, open with the activity (Online, Busy...), the display name
     * and, unless null, the note (the PIDF body that watchers get as a NOTIFY).
     */
    public void publishPresence(String activity, String name, String note) {
        String pidf = "<?xml version=\"1.0\" encoding=\"utf-8\"?><presence"
                + " xmlns=\"urn:ietf:params:xml:ns:pidf\"><tuple><status><basic>open</basic>"
                + "<activity>" + activity + "</activity></status><name>" + name + "</name>"
                + "<phone>+86" + number + "v</phone>"
                + (note == null ? "" : "<note>" + note + "</note>") + "</tuple></presence>";
        PublicationSession publication = new PublicationSession(stack);
        publication.addHeader("Event", "presence");
        publication.addHeader("Content-Type", "application/pidf+xml");
        publication.Publish(pidf.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        stack.stop();
    }

    @Override
    public int OnDialogEvent(DialogEvent e) {
        if (e.getBaseSession() instanceof RegistrationSession) {
            dialogCodes.add(e.getCode());
        } else if (e.getBaseSession() == call) {
            callCodes.add(e.getCode());
        }
        return 0;
    }

    @Override
    public int OnInviteEvent(InviteEvent e) {
        if (e.getType() == tsip_invite_event_type_t.tsip_i_newcall) {
            callCodes.clear();
            call = e.takeCallSessionOwnership();
            if (e.getSession() instanceof MsrpSession) {
                offer = new String(e.getSipMessage().getSipContent(), StandardCharsets.UTF_8);
                transfer = (MsrpSession) e.getSession();
            }
        } else if (e.getSession() == call) {
            callCodes.add(e.getCode());
        }
        return 0;
    }

    @Override
    public int OnMessagingEvent(MessagingEvent e) {
        messages.add(new String(e.getSipMessage().getSipContent(), StandardCharsets.UTF_8));
        return 0;
    }

    @Override
    public int OnSubscriptionEvent(SubscriptionEvent e) {
        notifyAgents.add(String.valueOf(e.getSipMessage().getSipHeaderValue("User-Agent")));
        notifies.add(new String(e.getSipMessage().getSipContent(), StandardCharsets.UTF_8));
        return 0;
    }
}
