package com.talromex.mway.mobilepartner;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;

/**
 * Holds the application context for code that has no Context of its own (managers, databases,
 * static initialisers), and sets up what is needed before any screen opens.
 */
public class MainApplication extends Application {

    /**
     * Null until onCreate.
     */
    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Login reads RcsSettings before ServiceManager (which also creates it) is started.
        RcsSettings.createInstance(this);
    }

    public static Context getContext() {
        return context;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Samsung's SMS composer wants ',' instead of ';' between recipients.
     */
    public static boolean isUseSamsungPhone() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Logs out of SIP; the SIP service comes with the SIP/IMS stack.
     */
    public static void unregister() {
    }

    /**
     * Kills the process. Nothing after this call runs.
     */
    public static void exitMe() {
        Process.killProcess(Process.myPid());
    }
}
