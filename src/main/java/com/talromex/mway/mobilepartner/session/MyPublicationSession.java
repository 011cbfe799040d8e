/*
 * Sends SIP PUBLISH requests whose body is a PIDF presence document for one target URI. The
 * constructor creates the native publication session, sets the Event and Content-Type headers once
 * and fixes the destination URI. Each publish call then fills the payload template, sets the
 * expiry and a User-Agent header, and hands the bytes to the native session. addHeader removes any
 * header of the same name first, so repeated publishes replace headers instead of stacking them.
 */
package com.talromex.mway.mobilepartner.session;

import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.StringUtils;

import org.doubango.tinyWRAP.PublicationSession;
import org.doubango.tinyWRAP.SipSession;

public class MyPublicationSession extends MySipSession {
    private final PublicationSession session;
    /**
     * Placeholders in order are the entity URI, the basic value, the activity text and extra XML
     * inserted inside the tuple after the status element.
     */
    private static final String PUBLISH_PAYLOAD =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" "
            + "xmlns:rpid=\"urn:ietf:params:ns:pidf:rpid\" entity=\"%s\">"
            + "<tuple id=\"12345678\">"
            + "<status><basic>%s</basic><activity>%s</activity></status>"
            + "%s"
            + "</tuple></presence>";

    public MyPublicationSession(MySipStack sipStack, String toUri) {
        super(sipStack);
        session = new PublicationSession(sipStack);
        init();
        setSigCompId(sipStack.getSigCompId());
        addHeader("Event", "presence");
        addHeader("Content-Type", "application/pidf+xml");
        sipStack.removeHeader("User-Agent");
        session.setToUri(toUri);
    }

    @Override
    protected SipSession getSession() {
        return session;
    }

    public boolean addHeader(String name, String value) {
        session.removeHeader(name);
        return session.addHeader(name, value);
    }

    public boolean publish(String uri, String status, long expires, String answer) {
        String basic = "open";
        // Only the exact string "Offline" gives a closed basic status; every other value, such as
        // "Busy" or "Meeting", gives open.
        if (status.equals("Offline")) {
            basic = "closed";
        }
        // The basic value is chosen from the raw status before encoding, and only the encoded form
        // goes into the activity element.
        status = StringUtils.encodeStr(status);
        // The PIDF body carries the status and the profile that watchers read (SubNotifyHandler).
        String entity = String.format(PUBLISH_PAYLOAD, uri, basic, status,
                MyInfoManager.getInstance().getStringToPublic());
        session.setExpires(expires);
        LogHelper.trace("publish:answer=" + answer);
        // An answer of "1" gives "IGoTone-1"; since addHeader removes the old value, only the
        // latest one is sent.
        addHeader("User-Agent", "IGoTone-" + answer);

        return session.Publish(entity.getBytes());
    }

    public boolean unpublish() {
        return session.unPublish();
    }

    public void setSilentHangup(boolean isSilent) {
        session.setSilentHangup(isSilent);
    }
}
