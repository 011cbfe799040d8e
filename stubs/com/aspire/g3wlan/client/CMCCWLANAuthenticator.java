package com.aspire.g3wlan.client;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the CMCC WLAN portal library's authenticator (a sign-in service that cannot be had
 * here). It reaches no portal: login answers at once with the library's LOGIN broadcast, computed
 * from the credentials given (an empty user name is "not registered", code 1; an empty password
 * is "wrong password", code 3; anything else logs in).
 */
public class CMCCWLANAuthenticator {

    public static final String ACTION_LOGIN = "com.aspire.g3wlan.client.LOGIN";

    public static int MODE_STATIC_PWD = 1;

    private static CMCCWLANAuthenticator instance = new CMCCWLANAuthenticator();

    private static boolean loggedIn = false;

    private Context context;

    public static CMCCWLANAuthenticator getInstance() {
        return instance;
    }

    public static boolean checkIsLoginned() {
        return loggedIn;
    }

    public void initContext(Context context) {
        this.context = context;
    }

    public void login(String user, String pwd, int mode) {
        Intent intent = new Intent(ACTION_LOGIN);
        if (user == null || user.length() == 0) {
            intent.putExtra("loginResult", -1);
            intent.putExtra("loginFailedCode", 1);
            intent.putExtra("loginFailedReason", "user not registered");
        } else if (pwd == null || pwd.length() == 0) {
            intent.putExtra("loginResult", -1);
            intent.putExtra("loginFailedCode", 3);
            intent.putExtra("loginFailedReason", "wrong password");
        } else {
            loggedIn = true;
            intent.putExtra("loginResult", 1);
        }
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    public void logout() {
        loggedIn = false;
    }
}
