package com.talromex.mway.mobilepartner.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.events.IInviteEventHandler;
import com.talromex.mway.mobilepartner.events.IRegistrationEventHandler;
import com.talromex.mway.mobilepartner.events.InviteEventArgs;
import com.talromex.mway.mobilepartner.events.InviteEventTypes;
import com.talromex.mway.mobilepartner.events.RegistrationEventArgs;
import com.talromex.mway.mobilepartner.events.RegistrationEventTypes;
import com.talromex.mway.mobilepartner.handler.MessageHandler;
import com.talromex.mway.mobilepartner.listener.MyDebugCallback;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.session.MyAVSession;
import com.talromex.mway.mobilepartner.session.MyPublicationSession;
import com.talromex.mway.mobilepartner.session.MyRegistrationSession;
import com.talromex.mway.mobilepartner.session.MySipStack;
import com.talromex.mway.mobilepartner.utils.HandlerUtils;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.utils.StringUtils;
import com.talromex.mway.mobilepartner.utils.UriUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.RegistrationSession;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SubscriptionEvent;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_message_event_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;

/**
 * SIP/IMS of the app. start builds the stack from the IMS settings login stored and registers;
 * stop unregisters and drops the stack, so the next start uses the settings of that time. The
 * stack's events come in on its worker thread and go out as the app's: registration states to the
 * registration handlers, call events to the invite handlers that can handle the call, incoming
 * calls to CallManager.receiveCall, MESSAGEs and their reports to the MessageHandler, and NOTIFYs
 * to PersonManager.
 */
public class SipService implements IService {
    /**
     * Lifetime of a publication.
     */
    private static final long PUBLISH_EXPIRES = 3600L;
    /**
     * Chat text that names an uploaded picture (MessageManager.sendImage).
     */
    private static final String IMAGE_PREFIX = "[IMAGE]";

    private final CopyOnWriteArrayList<IRegistrationEventHandler> registrationHandlers =
            new CopyOnWriteArrayList<IRegistrationEventHandler>();
    private final CopyOnWriteArrayList<IInviteEventHandler> inviteHandlers =
            new CopyOnWriteArrayList<IInviteEventHandler>();
    private final MySipCallback sipCallback = new MySipCallback();
    private MySipStack sipStack;
    private MyRegistrationSession registrationSession;
    private MyPublicationSession publicationSession;
    /**
     * From register until 901 or 903.
     */
    private volatile boolean registering;
    /**
     * From 901 until 903.
     */
    private volatile boolean registered;

    /**
     * Registers, building and starting the stack first when there is none. True when already
     * registered or registering; false when no user is logged in.
     */
    @Override
    public synchronized boolean start() {
        if (sipStack == null) {
            sipStack = MySipStack.createFromSettings(sipCallback);
            if (sipStack == null) {
                return false;
            }
            sipStack.setDebugCallback(new MyDebugCallback());
            sipStack.start();
        }
        return registered || registering || register();
    }

    /**
     * Unregisters and stops the stack. The unregistration events still reach the handlers.
     */
    @Override
    public synchronized boolean stop() {
        if (sipStack == null) {
            return true;
        }
        unregister();
        boolean ret = sipStack.stop();
        sipStack = null;
        registrationSession = null;
        publicationSession = null;
        registering = false;
        registered = false;
        return ret;
    }

    public synchronized boolean register() {
        if (sipStack == null) {
            return start();
        }
        if (registrationSession == null) {
            registrationSession = new MyRegistrationSession(sipStack);
        }
        registering = true;
        if (!registrationSession.register()) {
            registering = false;
            return false;
        }
        return true;
    }

    public synchronized boolean unregister() {
        if (registrationSession == null || !(registered || registering)) {
            return false;
        }
        return registrationSession.unregister();
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isRegisting() {
        return registering;
    }

    /**
     * Null before start and after stop.
     */
    public synchronized MySipStack getStack() {
        return sipStack;
    }

    public void addRegistrationEventHandler(IRegistrationEventHandler handler) {
        registrationHandlers.addIfAbsent(handler);
    }

    public void addInviteEventHandler(IInviteEventHandler handler) {
        inviteHandlers.addIfAbsent(handler);
    }

    public void removeInviteEventHandler(IInviteEventHandler handler) {
        inviteHandlers.remove(handler);
    }

    /**
     * Passes a call event to every handler that can handle its session; true when one handled it.
     * The calling screen raises HANGUP, SPEAKERON and SPEAKEROFF here too.
     */
    public boolean onInviteEvent(InviteEventArgs args) {
        boolean handled = false;
        for (IInviteEventHandler handler : inviteHandlers) {
            if (handler.canHandle(args.getSessionId())) {
                handled |= handler.onInviteEvent(this, args);
            }
        }
        return handled;
    }

    /**
     * Publishes a new presence status (a session.PresenceStatus name).
     */
    public boolean sendPublic(String state, long expires) {
        return publish(state, expires, MyInfoManager.getInstance().getMyAnswer());
    }

    /**
     * Publishes the saved status with a new answer setting.
     */
    public boolean sendPublich(String answer) {
        return publish(getStatus(), PUBLISH_EXPIRES, answer);
    }

    /**
     * Publishes the saved status, answer and profile.
     */
    public boolean sendDefaultPublic() {
        return publish(getStatus(), PUBLISH_EXPIRES, MyInfoManager.getInstance().getMyAnswer());
    }

    /**
     * The presentity is the user's own identity. False when not registered.
     */
    private synchronized boolean publish(String status, long expires, String answer) {
        if (sipStack == null || !registered) {
            return false;
        }
        if (publicationSession == null) {
            publicationSession = new MyPublicationSession(sipStack, sipStack.getImpu());
        }
        return publicationSession.publish(sipStack.getImpu(), status, expires, answer);
    }

    private String getStatus() {
        return SettingUtils.getSetting(MainApplication.getContext(), "status", "Online");
    }

    private void onRegistrationEvent(short code, String phrase) {
        RegistrationEventTypes type;
        switch (code) {
            case tinyWRAPConstants.tsip_event_code_dialog_connecting:
                type = RegistrationEventTypes.REGISTRATION_INPROGRESS;
                break;
            case tinyWRAPConstants.tsip_event_code_dialog_connected:
                type = RegistrationEventTypes.REGISTRATION_OK;
                registering = false;
                registered = true;
                break;
            case tinyWRAPConstants.tsip_event_code_dialog_terminating:
                type = RegistrationEventTypes.UNREGISTRATION_INPROGRESS;
                break;
            default:
                // 903 ends a registration attempt (refused) or a registration.
                type = registering ? RegistrationEventTypes.REGISTRATION_NOK
                        : RegistrationEventTypes.UNREGISTRATION_OK;
                registering = false;
                registered = false;
                break;
        }
        RegistrationEventArgs args = new RegistrationEventArgs(type, code, phrase);
        for (IRegistrationEventHandler handler : registrationHandlers) {
            handler.onRegistrationEvent(this, args);
        }
        // Friends see the status chosen at login once the user is online.
        if (type == RegistrationEventTypes.REGISTRATION_OK) {
            sendDefaultPublic();
        }
    }

    /**
     * A new incoming call: a MyAVSession for it, the calling screen, then INCOMING. Nothing in
     * the app receives files, so a file transfer is declined.
     */
    private void onNewCall(InviteEvent e) {
        CallSession callSession = e.takeCallSessionOwnership();
        if (callSession == null) {
            e.getSession().reject();
            return;
        }
        MediaType mediaType;
        if (e.getMediaType() == twrap_media_type_t.twrap_media_video) {
            mediaType = MediaType.Video;
        } else if (e.getMediaType() == twrap_media_type_t.twrap_media_audiovideo) {
            mediaType = MediaType.AudioVideo;
        } else {
            mediaType = MediaType.Audio;
        }
        MyAVSession avSession = MyAVSession.createIncomingSession(getStack(), callSession,
                mediaType, e.getSipMessage().getSipHeaderValue("From"));
        CallManager.receiveCall(MainApplication.getContext(), avSession);
        onInviteEvent(new InviteEventArgs(avSession.getId(), InviteEventTypes.INCOMING,
                e.getPhrase()));
    }

    /**
     * The call event of a response to an outgoing INVITE, or null for none.
     */
    private static InviteEventTypes getResponseType(short code) {
        switch (code) {
            case 180:
                return InviteEventTypes.RINGING;
            case 183:
                return InviteEventTypes.EARLY_MEDIA;
            case 404:
                return InviteEventTypes.NOT_FOUND;
            case 486:
                return InviteEventTypes.BUSY;
            case 603:
                return InviteEventTypes.DECLINE;
            default:
                return code >= 300 ? InviteEventTypes.CANT_CONNECT : null;
        }
    }

    /**
     * A chat message (MessageManager's CPIM body) becomes MESSAGE_RECEIVE; a report of the
     * message server ("MsgExt.msgType:Report") becomes MESSAGE_REPORT for the message with that
     * local id (its send time), received 1 when delivered and 2 when not.
     */
    private void onMessage(SipMessage message) {
        Handler handler = HandlerUtils.getMessageHandler();
        if (handler == null) {
            return;
        }
        String body = new String(message.getSipContent(), StandardCharsets.UTF_8);
        Bundle bundle = new Bundle();
        bundle.putString("number", Utils.delV(UriUtils.extractNumberFromAddress(
                message.getSipHeaderValue("From"))));
        Message msg;
        if (body.contains("MsgExt.msgType:Report")) {
            msg = handler.obtainMessage(MessageHandler.MESSAGE_REPORT);
            String id = getLineValue(body, "MsgExt.localMsgID:");
            bundle.putString("messageId", id.startsWith(StringUtils.MESSAGE_ID_HEAD)
                    ? id.substring(StringUtils.MESSAGE_ID_HEAD.length()) : id);
            bundle.putInt("received", body.contains("MsgExt.msgStatus:delivered") ? 1 : 2);
        } else {
            msg = handler.obtainMessage(MessageHandler.MESSAGE_RECEIVE);
            String text = MessageManager.parserMessage(body);
            boolean image = text.startsWith(IMAGE_PREFIX);
            bundle.putString("message", image ? text.substring(IMAGE_PREFIX.length()) : text);
            bundle.putString("time", System.currentTimeMillis() + "");
            bundle.putBoolean("image", image);
        }
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The text after key up to the line end; "" without key.
     */
    private static String getLineValue(String text, String key) {
        int start = text.indexOf(key);
        if (start < 0) {
            return "";
        }
        start += key.length();
        int end = text.indexOf("\r\n", start);
        return text.substring(start, end < 0 ? text.length() : end);
    }

    /**
     * Turns the stack's events into the app's.
     */
    private class MySipCallback extends SipCallback {
        @Override
        public int OnDialogEvent(DialogEvent e) {
            if (e.getBaseSession() instanceof RegistrationSession) {
                onRegistrationEvent(e.getCode(), e.getPhrase());
                return 0;
            }
            InviteEventTypes type;
            switch (e.getCode()) {
                case tinyWRAPConstants.tsip_event_code_dialog_connecting:
                    type = InviteEventTypes.INPROGRESS;
                    break;
                case tinyWRAPConstants.tsip_event_code_dialog_connected:
                    type = InviteEventTypes.CONNECTED;
                    break;
                case tinyWRAPConstants.tsip_event_code_dialog_terminating:
                    type = InviteEventTypes.TERMWAIT;
                    break;
                default:
                    type = InviteEventTypes.DISCONNECTED;
                    break;
            }
            onInviteEvent(new InviteEventArgs(e.getBaseSession().getId(), type, e.getPhrase()));
            return 0;
        }

        @Override
        public int OnInviteEvent(InviteEvent e) {
            InviteEventTypes type = null;
            switch (e.getType()) {
                case tsip_i_newcall:
                    onNewCall(e);
                    break;
                case tsip_ao_request:
                    type = getResponseType(e.getCode());
                    break;
                case tsip_m_local_hold_ok:
                    type = InviteEventTypes.LOCAL_HOLD_OK;
                    break;
                case tsip_m_local_hold_nok:
                    type = InviteEventTypes.LOCAL_HOLD_NOK;
                    break;
                case tsip_m_remote_hold:
                    type = InviteEventTypes.REMOTE_HOLD;
                    break;
                default:
                    break;
            }
            if (type != null) {
                onInviteEvent(new InviteEventArgs(e.getBaseSession().getId(), type,
                        e.getPhrase()));
            }
            return 0;
        }

        @Override
        public int OnMessagingEvent(MessagingEvent e) {
            if (e.getType() == tsip_message_event_type_t.tsip_i_message) {
                onMessage(e.getSipMessage());
            }
            return 0;
        }

        /**
         * NOTIFY: a friend's presence document, a friend gone offline, or this identity logged
         * in elsewhere (its registration terminated by the network).
         */
        @Override
        public int OnSubscriptionEvent(SubscriptionEvent e) {
            SipMessage message = e.getSipMessage();
            byte[] content = message == null ? null : message.getSipContent();
            if (content == null) {
                return 0;
            }
            String type = message.getSipHeaderValue("Content-Type");
            String body = new String(content, StandardCharsets.UTF_8);
            if (type == null) {
                type = "";
            }
            if (type.startsWith("application/reginfo+xml")) {
                if (body.contains("state=\"terminated\"")) {
                    PersonManager.getInstance().onOtherPlaceLogin();
                }
            } else if (type.startsWith("application/offline+xml")) {
                PersonManager.getInstance().OnOfflineNotify(body);
            } else {
                PersonManager.getInstance().onSubscriptionEvent(body);
            }
            return 0;
        }
    }
}
