package com.talromex.mway.mobilepartner;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.talromex.mway.mobilepartner.error.ErrorReporter;
import com.talromex.mway.mobilepartner.handler.MessageHandler;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.utils.HandlerUtils;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;
import com.talromex.mway.mobilepartner.utils.SaveUtils;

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
        // Crash reports from here on.
        ErrorReporter.getInstance();
        // Built here on the main thread, so incoming messages are handled on the main looper.
        HandlerUtils.setMessageHandler(new MessageHandler(this));
        // The dev flags saved by the dial pad's codes, the trace folder, and the network state
        // that NetworkReceiver compares the next change with.
        LogHelper.init();
        SaveUtils.initFile();
        NetworkUtil.init();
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
     * Logs out of SIP. Does nothing when there is no SIP service.
     */
    public static void unregister() {
        SipService sipService = ServiceManager.getSipService();
        if (sipService != null) {
            sipService.unregister();
        }
    }

    /**
     * Stops ServiceManager and its services, then kills the process. Nothing after this call
     * runs.
     */
    public static void exitMe() {
        if (context != null) {
            context.stopService(new Intent(context, ServiceManager.class));
        }
        // stopService only schedules onDestroy, which the kill below would skip, so the services
        // are stopped here directly.
        ServiceManager.stop();
        Process.killProcess(Process.myPid());
    }
}
