package com.talromex.mway.mobilepartner.manager;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.talromex.mway.mobilepartner.utils.NetworkUtil;

/**
 * Switches Wi-Fi on for the login screen.
 */
public class WifiAdmin {

    private WifiManager wifiManager;

    public WifiAdmin(Context context) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
    }

    public WifiManager GetWifiManager() {
        return wifiManager;
    }

    /**
     * Asks the system to enable Wi-Fi; connecting to an access point is left to the system.
     */
    public void OpenWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Whether Wi-Fi is connected to an access point (same query as NetworkUtil.isConnectWifi).
     */
    public static boolean isConnectWifi() {
        return NetworkUtil.isConnectWifi();
    }
}
