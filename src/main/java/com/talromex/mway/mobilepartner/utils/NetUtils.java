package com.talromex.mway.mobilepartner.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetUtils {
    public static boolean checkWifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports only whether Wi-Fi is switched on, not whether it is connected.
        return wifiManager.isWifiEnabled();
    }
}
