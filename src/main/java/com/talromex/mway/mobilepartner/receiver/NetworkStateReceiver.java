/*
 * Acts on the application's own network broadcasts: a state-change code drives the SIP service,
 * and an RSSI value is passed on to NetworkUtil. The SIP service is taken from ServiceManager each
 * time, and its start and stop calls run on new threads or a timer rather than on the receiving
 * thread. Codes 2, 3 and 4 restart the service through logoutAndLogin, which stops it and then
 * starts it two seconds later.
 */
package com.talromex.mway.mobilepartner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The "code" extra selects the case in onNetworkStateChanged. A missing extra reads -1 and
        // falls to the default branch, which does nothing.
        if ("com.talromex.mway.mobilepartner.NETWORK_STATE_CHANGED".equals(action)) {
            int code = intent.getIntExtra("code", -1);
            onNetworkStateChanged(context, code);
        } else if ("com.talromex.mway.mobilepartner.WIFI_RSSI_CHANGED".equals(action)) {
            int rssi = intent.getIntExtra("newRssi", 0);
            onRSSIChanged(context, rssi);
        }

    }

    /**
     * Codes 0 and 5 start the SIP service. Codes 1 and 6 show the offline notification and stop
     * it. Codes 2, 3 and 4 restart it. Any other code is ignored.
     */
    private void onNetworkStateChanged(Context context, int code) {
        final SipService sip = ServiceManager.getSipService();
        switch (code) {
            // The service reference is captured before the thread starts and null-checked inside
            // it, so a missing service is skipped silently.
            case 0:
                LogHelper.trace("网络状态由不可用转化为可用");
                Thread th = new Thread() {
                    public void run() {
                        super.run();
                        if (sip != null) {
                            sip.start();
                        }
                    }
                };
                th.start();
                break;
            case 1:
                LogHelper.trace("网络状态由可用转化为不可用");
                ServiceManager.showRegistartionNotif(R.drawable.notify_register_offline,
                        "已注销");

                Thread th1 = new Thread() {
                    public void run() {
                        super.run();
                        if (sip != null) {
                            sip.stop();
                        }
                    }
                };

                th1.start();
                break;
            // The NetworkUtil call here is made only for its effect; its result is not used.
            case 2:
                LogHelper.trace("网络状态由GPRS转化为WIFI");
                NetworkUtil.isUseChinaMobile(context);
                logoutAndLogin();
                break;

            case 3:
                LogHelper.trace("网络状态由WIFI转化为GPRS");
                // Both branches call logoutAndLogin, so the returned flag does not change the
                // outcome.
                boolean isUseGprs2 = NetworkUtil.isUseChinaMobile(context);
                if (isUseGprs2) {
                    logoutAndLogin();
                } else {
                    logoutAndLogin();
                }
                break;
            case 4:
                LogHelper.trace("切换了WiFi接入点");
                logoutAndLogin();
                break;
            case 5:
                LogHelper.trace("WiFi从已启动的状态，连接了接入点");
                Thread th3 = new Thread() {
                    public void run() {
                        super.run();
                        if (sip != null) {
                            sip.start();
                        }
                    }
                };
                th3.start();
                break;
            case 6:
                LogHelper.trace("WiFi与接入点断开了连接，但仍处于已启动状态");
               ServiceManager.showRegistartionNotif(R.drawable.notify_register_offline,
                        "已注销");
                Thread th2 = new Thread() {
                    public void run() {
                        super.run();
                        if (sip != null) {
                            sip.stop();
                        }
                    }
                };
                th2.start();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the offline notification at once, stops the SIP service on a new thread, and schedules
     * a start two seconds later.
     */
    private void logoutAndLogin() {
        final SipService sip = ServiceManager.getSipService();
        ServiceManager.showRegistartionNotif(R.drawable.notify_register_offline,
                "已注销");

        Thread t = new Thread() {
            public void run() {
                super.run();
                if (sip != null) {
                    sip.stop();
                }
            }
        };
        t.start();

        // The stop thread is not joined, so the 2000 ms delay is the only thing placing the start
        // after the stop.
        final Timer loginDelayTimer = new Timer();
        loginDelayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from inside its one task ends the timer's thread once the
                // start has been issued.
                loginDelayTimer.cancel();
                if (sip != null) {
                    sip.start();
                }
            }
        }, 2000);
    }

    /**
     * Passes the new RSSI to NetworkUtil and ignores the returned result.
     */
    private void onRSSIChanged(Context context, int rssi) {
        NetworkUtil.isWifiRSSIWeak(rssi);
    }
}
