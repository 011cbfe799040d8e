package com.talromex.mway.mobilepartner.session;

import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.HistoryEvent;

import java.io.File;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.MsrpSession;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.twrap_media_type_t;

/**
 * A file transfer: an INVITE offering the file over MSRP. The answer comes as stack events with
 * this session's id; file transfers are not in the call history.
 */
public class MyMsrpSession extends NgnInviteSession {
    private final MsrpSession session;
    private String remoteParty;

    private MyMsrpSession(MySipStack sipStack, MediaType mediaType) {
        super(sipStack);
        session = new MsrpSession(sipStack);
        mMediaType = mediaType;
        init();
        setSigCompId(sipStack.getSigCompId());
    }

    public static MyMsrpSession createOutgoingSession(MySipStack sipStack, MediaType mediaType) {
        return new MyMsrpSession(sipStack, mediaType);
    }

    @Override
    protected SipSession getSession() {
        return session;
    }

    @Override
    protected HistoryEvent getHistoryEvent() {
        return null;
    }

    public void setRemoteParty(String remoteParty) {
        this.remoteParty = remoteParty;
    }

    /**
     * Offers the file (the stack sends it once the other side accepts). False when toUri is null,
     * the file does not exist or the stack is not registered.
     */
    public boolean sendFile(String toUri, String filePath) {
        if (toUri == null || filePath == null || !new File(filePath).isFile()) {
            return false;
        }
        ActionConfig config = new ActionConfig();
        config.setMediaString(twrap_media_type_t.twrap_media_msrp, "file-path", filePath);
        boolean ret = session.callMsrp(toUri, config);
        config.delete();
        return ret;
    }
}
