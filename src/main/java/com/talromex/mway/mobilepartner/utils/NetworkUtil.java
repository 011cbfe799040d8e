package com.talromex.mway.mobilepartner.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.talromex.mway.mobilepartner.MainApplication;

/**
 * Network checks. getNetworkState() returns the state read by the last init(); NetworkReceiver
 * reads it on either side of init() to tell what changed.
 */
public class NetworkUtil {

    private static final int NETWORK_NONE = -1;
    private static final int NETWORK_WIFI = 1;
    /**
     * Any connected network other than Wi-Fi; CallingActivity labels it GPRS.
     */
    private static final int NETWORK_GPRS = 2;

    private static final String ACTION_NETWORK_STATE_CHANGED =
            "com.talromex.mway.mobilepartner.NETWORK_STATE_CHANGED";

    /**
     * Codes sent in the "code" extra; NetworkStateReceiver acts on them.
     */
    private static final int CODE_AVAILABLE = 0;
    private static final int CODE_UNAVAILABLE = 1;
    private static final int CODE_GPRS_TO_WIFI = 2;
    private static final int CODE_WIFI_TO_GPRS = 3;
    private static final int CODE_WIFI_AP_CHANGED = 4;
    private static final int CODE_WIFI_AP_CONNECTED = 5;
    private static final int CODE_WIFI_AP_LOST = 6;

    /**
     * SIM operator (MCC+MNC) of China Mobile.
     */
    private static final String CHINA_MOBILE = "46000";

    /**
     * RSSI (dBm) at or below which the signal is weakest, and at or above which it is strongest.
     */
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;
    /**
     * Levels given by getWifiRSSILevel: 0 weak, 1 normal, 2 strong.
     */
    private static final int RSSI_LEVELS = 3;

    private static boolean initialized = false;
    private static int networkState = NETWORK_NONE;
    /**
     * BSSID of the access point at the last init(), null when not on Wi-Fi.
     */
    private static String wifiBssid = null;
    private static String lastWifiBssid = null;

    /**
     * Reads the active network again. The previous access point is kept so that
     * notifyNetworkStateChanged can tell a change of access point.
     */
    public static synchronized void init() {
        Context context = MainApplication.getContext();
        lastWifiBssid = wifiBssid;
        networkState = NETWORK_NONE;
        wifiBssid = null;
        if (context != null) {
            NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkState = NETWORK_WIFI;
                    WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
                    if (wifiInfo != null) {
                        wifiBssid = wifiInfo.getBSSID();
                    }
                } else {
                    networkState = NETWORK_GPRS;
                }
            }
        }
        initialized = true;
    }

    /**
     * -1 none, 1 Wi-Fi, 2 another network (mobile data). Reads the network on the first call.
     */
    public static synchronized int getNetworkState() {
        if (!initialized) {
            init();
        }
        return networkState;
    }

    /**
     * Broadcasts NETWORK_STATE_CHANGED with the code of the change from stateBefore to stateAfter;
     * sends nothing when nothing changed.
     */
    public static void notifyNetworkStateChanged(Context context, int stateBefore, int stateAfter) {
        int code = -1;
        if (stateBefore == NETWORK_NONE) {
            if (stateAfter == NETWORK_WIFI) {
                code = CODE_WIFI_AP_CONNECTED;
            } else if (stateAfter != NETWORK_NONE) {
                code = CODE_AVAILABLE;
            }
        } else if (stateAfter == NETWORK_NONE) {
            if (stateBefore == NETWORK_WIFI && checkWifiState(context)) {
                code = CODE_WIFI_AP_LOST;
            } else {
                code = CODE_UNAVAILABLE;
            }
        } else if (stateBefore == NETWORK_GPRS && stateAfter == NETWORK_WIFI) {
            code = CODE_GPRS_TO_WIFI;
        } else if (stateBefore == NETWORK_WIFI && stateAfter == NETWORK_GPRS) {
            code = CODE_WIFI_TO_GPRS;
        } else if (stateBefore == NETWORK_WIFI && stateAfter == NETWORK_WIFI) {
            String before = lastWifiBssid;
            String after = wifiBssid;
            if (before != null && after != null && !before.equals(after)) {
                code = CODE_WIFI_AP_CHANGED;
            }
        }

        if (code != -1) {
            LogHelper.trace("network state " + stateBefore + "->" + stateAfter + ", code=" + code);
            Intent intent = new Intent(ACTION_NETWORK_STATE_CHANGED);
            // Addressed to this package, so the manifest receiver gets it and no other app does.
            intent.setPackage(context.getPackageName());
            intent.putExtra("code", code);
            context.sendBroadcast(intent);
        }
    }

    public static boolean isNetworkAvailable() {
        Context context = MainApplication.getContext();
        if (context == null) {
            return false;
        }
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether Wi-Fi is connected to an access point.
     */
    public static boolean isConnectWifi() {
        Context context = MainApplication.getContext();
        if (context == null) {
            return false;
        }
        NetworkInfo info = getConnectivityManager(context).getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    private static boolean checkWifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports only whether Wi-Fi is switched on, not whether it is connected.
        return wifiManager.isWifiEnabled();
    }

    /**
     * Whether the SIM is China Mobile's.
     */
    public static boolean isUseChinaMobile(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && CHINA_MOBILE.equals(tm.getSimOperator());
    }

    /**
     * RSSI in dBm of the current Wi-Fi connection.
     */
    public static int getWifiRssi(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        return info == null ? Integer.MIN_VALUE : info.getRssi();
    }

    /**
     * 0 weak, 1 normal, 2 strong.
     */
    public static int getWifiRSSILevel(int rssi) {
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return RSSI_LEVELS - 1;
        }
        // Even split of the range between MIN_RSSI and MAX_RSSI.
        return (rssi - MIN_RSSI) * (RSSI_LEVELS - 1) / (MAX_RSSI - MIN_RSSI);
    }

    public static boolean isWifiRSSIWeak(int rssi) {
        return getWifiRSSILevel(rssi) == 0;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
    }
}
