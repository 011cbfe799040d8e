package com.aspire.g3wlan.client;

/**
 * Stand-in for the CMCC WLAN portal library's probe. It probes nothing: the internet is reachable
 * through the portal only after a login through CMCCWLANAuthenticator.
 */
public class AuthenPortal {

    public boolean isConnectedToInternet() {
        return CMCCWLANAuthenticator.checkIsLoginned();
    }
}
