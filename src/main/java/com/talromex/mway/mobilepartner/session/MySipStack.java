package com.talromex.mway.mobilepartner.session;

import android.text.TextUtils;

import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.Utils;

import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;

/**
 * The SIP stack of one identity. SipService builds it from the IMS settings that login stored in
 * RcsSettings (createFromSettings).
 */
public class MySipStack extends SipStack {
    private static final String USER_AGENT = "IGoTone";
    private static final int DEFAULT_PROXY_PORT = 5060;

    private MySipStack(SipCallback callback, String realmUri, String impiUri, String impuUri) {
        super(callback, realmUri, impiUri, impuUri);
        addHeader("User-Agent", USER_AGENT);
    }

    /**
     * Identity "sip:" + user name with its "v" mark + "@" + home domain, as login builds it; the
     * private id, password and outbound proxy as login stored them. Null when no user is logged
     * in.
     */
    public static MySipStack createFromSettings(SipCallback callback) {
        RcsSettings settings = RcsSettings.getInstance();
        String userName = settings == null ? null : settings.getUserProfileImsUserName();
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        String domain = settings.getUserProfileImsDomain();
        String impu = "sip:" + Utils.addV(userName) + "@" + domain;
        MySipStack stack = new MySipStack(callback, "sip:" + domain,
                settings.getUserProfileImsPrivateId(), impu);
        stack.setPassword(settings.getUserProfileImsPassword());
        String port = settings.getUserProfileImsProxyPort();
        stack.setProxyCSCF(settings.getUserProfileImsProxyAddr(),
                port == null ? DEFAULT_PROXY_PORT : Integer.parseInt(port), "udp", "ipv4");
        return stack;
    }

    /**
     * The SigComp compartment of the stack's sessions. No setting turns SigComp on, so it is null
     * and messages go uncompressed.
     */
    public String getSigCompId() {
        return null;
    }
}
