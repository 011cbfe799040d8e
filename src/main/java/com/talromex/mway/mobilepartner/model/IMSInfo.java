package com.talromex.mway.mobilepartner.model;

/**
 * IMS account data from the getIMSInfo reply: proxy host (name or IP), proxy port (as text), realm
 * (home domain) and password. Plain holder; fields start null.
 */
public class IMSInfo {
    private String host;
    private String port;
    private String realm;
    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
