package com.talromex.mway.mobilepartner.session;

import android.content.Context;

import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.HistoryEvent;
import com.talromex.mway.mobilepartner.model.ObservableHashMap;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.SipSession;

/**
 * An audio or video call. Calls are kept by id (getSessions) from creation until releaseSession.
 * getState is the CallState the screens show; setState also moves the NgnInviteSession state,
 * which stamps the call's history event (start at INCALL, end at CALL_TERMINATED) behind
 * getStartTime and getEndTime. Media are a device here: mute, speaker and video only keep their
 * flags.
 */
public class MyAVSession extends NgnInviteSession {
    public enum CallState {
        CALL_INCOMING,
        CALL_INPROGRESS,
        REMOTE_RINGING,
        EARLY_MEDIA,
        INCALL,
        CALL_TERMINATED
    }

    private static final ObservableHashMap<Long, MyAVSession> sessions =
            new ObservableHashMap<Long, MyAVSession>();

    private final CallSession session;
    private final boolean incoming;
    private final HistoryEvent historyEvent = new HistoryEvent();
    private CallState state;
    private String remoteParty;
    private Context context;
    private boolean audioPaused;
    private boolean speakOn;
    private boolean rec183;
    private boolean needNotify;

    /**
     * The history times start at creation, so a call that never connects lasts from its creation
     * to its end.
     */
    private MyAVSession(MySipStack sipStack, CallSession session, MediaType mediaType,
            boolean incoming) {
        super(sipStack);
        this.session = session;
        this.incoming = incoming;
        mMediaType = mediaType;
        init();
        setSigCompId(sipStack.getSigCompId());
        long now = System.currentTimeMillis();
        historyEvent.setStartTime(now);
        historyEvent.setEndTime(now);
        setState(incoming ? CallState.CALL_INCOMING : CallState.CALL_INPROGRESS);
        synchronized (sessions) {
            sessions.put(getId(), this);
        }
    }

    /**
     * A call to make with makeAudioCall or makeVideoCall. It starts in CALL_INPROGRESS, so the
     * calling screen opened before dialing shows it as outgoing.
     */
    public static MyAVSession createOutgoingSession(MySipStack sipStack, MediaType mediaType) {
        return new MyAVSession(sipStack, new CallSession(sipStack), mediaType, false);
    }

    /**
     * Wraps the session of an incoming INVITE; it starts in CALL_INCOMING.
     */
    public static MyAVSession createIncomingSession(MySipStack sipStack, CallSession session,
            MediaType mediaType, String remoteParty) {
        MyAVSession avSession = new MyAVSession(sipStack, session, mediaType, true);
        avSession.setRemoteParty(remoteParty);
        return avSession;
    }

    public static ObservableHashMap<Long, MyAVSession> getSessions() {
        return sessions;
    }

    /**
     * Null once released.
     */
    public static MyAVSession getSession(long id) {
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    /**
     * Drops the call from the list. The tinyWRAP session stays usable, so a hang-up that comes
     * after the release still reaches the other side.
     */
    public static void releaseSession(long id) {
        synchronized (sessions) {
            sessions.remove(id);
        }
    }

    public static void releaseSession(MyAVSession avSession) {
        if (avSession != null) {
            releaseSession(avSession.getId());
        }
    }

    /**
     * The first active call other than the given one (a call to put on hold), or null.
     */
    public static MyAVSession getFirstActiveCallAndNot(long id) {
        synchronized (sessions) {
            for (MyAVSession avSession : sessions.values()) {
                if (avSession.getId() != id && avSession.isActive()) {
                    return avSession;
                }
            }
        }
        return null;
    }

    /**
     * True while some call is connected.
     */
    public static boolean isSessionCallExist() {
        synchronized (sessions) {
            for (MyAVSession avSession : sessions.values()) {
                if (avSession.getState() == CallState.INCALL) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected SipSession getSession() {
        return session;
    }

    @Override
    protected HistoryEvent getHistoryEvent() {
        return historyEvent;
    }

    public CallState getState() {
        return state;
    }

    public void setState(CallState state) {
        this.state = state;
        // CALL_INCOMING, CALL_INPROGRESS and CALL_TERMINATED lose their prefix; the other names
        // are the same in both enums.
        setInviteState(InviteState.valueOf(state.name().replace("CALL_", "")));
    }

    public boolean makeAudioCall(String remoteUri) {
        return session.callAudio(remoteUri);
    }

    public boolean makeVideoCall(String remoteUri) {
        return session.callVideo(remoteUri);
    }

    public boolean acceptCall() {
        return session.accept();
    }

    /**
     * Ends the call; an incoming call not yet answered is declined.
     */
    public boolean hangUp() {
        return session.hangup();
    }

    public boolean holdCall() {
        return session.hold();
    }

    /**
     * Refuses an incoming call with 486 Busy Here.
     */
    public boolean busy() {
        ActionConfig config = new ActionConfig();
        config.setResponseLine((short) 486, "Busy Here");
        boolean ret = session.reject(config);
        config.delete();
        return ret;
    }

    /**
     * digit: 0-9, 10 for '*', 11 for '#'.
     */
    public boolean sendDTMF(int digit) {
        return session.sendDTMF(digit);
    }

    /**
     * Keeps the far end's video decoder fed while the camera is still. The video producer is a
     * device here, so there is nothing to push.
     */
    public void pushBlankPacket() {
    }

    public void setAudioOnPause(boolean pause) {
        audioPaused = pause;
    }

    public boolean isAudioPaused() {
        return audioPaused;
    }

    public void setSpeakOn(boolean speakOn) {
        this.speakOn = speakOn;
    }

    public boolean isSpeakOn() {
        return speakOn;
    }

    /**
     * Set once a 183 (early media) arrived: the far end plays its own ring-back.
     */
    public void setRec183(boolean rec183) {
        this.rec183 = rec183;
    }

    public boolean isRec183() {
        return rec183;
    }

    /**
     * Set while a failure tone plays, so the teardown waits for its end.
     */
    public void setNeedNotify(boolean needNotify) {
        this.needNotify = needNotify;
    }

    public boolean isNeedNotify() {
        return needNotify;
    }

    public boolean isIncomeCall() {
        return incoming;
    }

    public long getStartTime() {
        return historyEvent.getStartTime();
    }

    public long getEndTime() {
        return historyEvent.getEndTime();
    }

    public String getRemoteParty() {
        return remoteParty;
    }

    public void setRemoteParty(String remoteParty) {
        this.remoteParty = remoteParty;
    }

    /**
     * The calling screen showing this call, or null; video would be drawn in it.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
