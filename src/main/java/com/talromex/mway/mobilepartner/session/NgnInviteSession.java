/*
 * Abstract base for call sessions that tracks call state, local and remote hold flags, media type
 * and a call history record. Subclasses supply the native invite session through getSession and
 * the history record through getHistoryEvent. setInviteState is the path by which call progress
 * fills the record's start time, end time and direction. INFO messages go out through the native
 * invite session, and the media manager is fetched on first use and cached.
 */
package com.talromex.mway.mobilepartner.session;

import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.HistoryEvent;

import java.nio.ByteBuffer;
import java.util.Date;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MediaSessionMgr;

public abstract class NgnInviteSession extends MySipSession {
    public enum InviteState {
        NONE,
        INCOMING,
        INPROGRESS,
        REMOTE_RINGING,
        EARLY_MEDIA,
        INCALL,
        TERMINATING,
        TERMINATED
    }

    protected MediaSessionMgr mMediaSessionMgr = null;
    protected boolean mLocalHold;
    protected boolean mRemoteHold;
    protected MediaType mMediaType;
    protected InviteState mState = InviteState.NONE;
    /**
     * Guards the end-time update so it happens at most once per session.
     */
    private boolean mEventAdded;
    /**
     * Remembers whether INCOMING or INPROGRESS was seen last, so INCALL can be labelled Incoming
     * or Outgoing; it starts false, so a call reaching INCALL without either is Outgoing.
     */
    private boolean mEventIncoming;

    public NgnInviteSession(MySipStack sipStack) {
        super(sipStack);
    }

    public MediaType getMediaType() {
        return this.mMediaType;
    }

    public InviteState getInviteState() {
        return mState;
    }

    /**
     * The state is stored before the history event is updated, so getInviteState already reports
     * the new value.
     */
    public void setInviteState(InviteState state) {
        this.mState = state;
        final HistoryEvent event = getHistoryEvent();

        //@formatter:off
        switch (state) {
            case INCOMING:
                mEventIncoming = true;
                break;

            case INPROGRESS:
                mEventIncoming = false;
                break;

            case INCALL:
                if (event != null) {
                    // The start time marks when the call is answered, not when it began ringing.
                    event.setStartTime(new Date().getTime());
                    event.setEndTime(event.getEndTime());
                    event.setStatus(mEventIncoming ? 
                            HistoryEvent.StatusType.Incoming : HistoryEvent.StatusType.Outgoing);
                }
                break;

            case TERMINATING:
            case TERMINATED:
                if (event != null) {
                    // A call that gets TERMINATING and then TERMINATED updates the record only on
                    // the first of the two.
                    if (!mEventAdded) {
                        mEventAdded = true;
                        // Missed calls keep whatever end time they already had.
                        if (event.getStatus() != HistoryEvent.StatusType.Missed) {
                            event.setEndTime(new Date().getTime());
                        }
                    }
                }
                break;

            case EARLY_MEDIA:
            case NONE:
            case REMOTE_RINGING:
            default:
                break;
        }
        //@formatter:on
    }

    protected abstract HistoryEvent getHistoryEvent();

    /**
     * INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA and INCALL count as active.
     */
    public boolean isActive() {
        return this.mState != InviteState.NONE
                && this.mState != InviteState.TERMINATING
                && this.mState != InviteState.TERMINATED;
    }

    /**
     * @return the mLocalHold
     */
    public boolean isLocalHeld() {
        return mLocalHold;
    }

    /**
     * @param localHold the localHold to set
     */
    public void setLocalHold(boolean localHold) {
        this.mLocalHold = localHold;
    }

    /**
     * @return the mRemoteHold
     */
    public boolean isRemoteHeld() {
        return mRemoteHold;
    }

    /**
     * @param remoteHold the remoteHold to set
     */
    public void setRemoteHold(boolean remoteHold) {
        this.mRemoteHold = remoteHold;
    }

    public boolean sendInfo(ByteBuffer content, String contentType) {
        boolean ret = false;
        // Null content returns false without touching the native session.
        if (content != null) {
            ActionConfig config = new ActionConfig();
            config.addHeader("Content-Type", contentType);
            ret = ((InviteSession)getSession()).sendInfo(content, content.capacity(), config);
            // The config is released after the send whatever the send returned.
            config.delete();
        }
        return ret;
    }

    public boolean sendInfo(String content, String contentType) {
        boolean ret = false;
        if (content != null) {
            ActionConfig config = new ActionConfig();
            config.addHeader("Content-Type", contentType);
            byte[] contentByte = content.getBytes();
            // The direct buffer is sized to the encoded byte count, so "hello" gives a 5-byte
            // buffer, and that capacity is passed as the length.
            ByteBuffer contentBuffer = ByteBuffer.allocateDirect(contentByte.length);
            contentBuffer.put(contentByte);
            ret = ((InviteSession)getSession()).sendInfo(contentBuffer, contentBuffer.capacity(),
                    config);
            config.delete();
        }
        return ret;
    }
    
    public MediaSessionMgr getMediaSessionMgr() {
        // Only a non-null manager stays cached, so a null result is looked up again on the next
        // call.
        if (mMediaSessionMgr == null) {
            mMediaSessionMgr = ((InviteSession)getSession()).getMediaMgr();
        }
        return mMediaSessionMgr;
    }
}
