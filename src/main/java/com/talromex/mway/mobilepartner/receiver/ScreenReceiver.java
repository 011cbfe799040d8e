/*
 * Forwards screen on and screen off broadcasts to ServiceManager, as unlock and lock events, each
 * on a new thread so that the work does not run on the receiver's thread. On a
 * close-system-dialogs broadcast it queries the keyguard state and discards the result.
 * isScreenLocked is a static helper that reports whether the keyguard is restricting input.
 */
package com.talromex.mway.mobilepartner.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.utils.LogHelper;

/**
 * Receiver SCREEN ACTION_ON/ACTION_OFF
 *
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            LogHelper.trace("screen on");
            // onReceive runs on the main thread, so the ServiceManager call is moved onto its own
            // thread.
            Thread th = new Thread() {
                public void run() {
                    super.run();
                    ServiceManager.onScreenUnLock();

                }
            };
            th.start();

        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            LogHelper.trace("screen off");
            Thread th = new Thread() {
                public void run() {
                    super.run();
                    ServiceManager.onScreenLock();

                }
            };
            th.start();

        } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // The returned lock state is not used, so this branch has no lasting effect.
            isScreenLocked(context);
        }
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);

        // KeyguardManager reports true while the keyguard is showing or input is otherwise
        // restricted.
        boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
        return isLocked;
    }
}
