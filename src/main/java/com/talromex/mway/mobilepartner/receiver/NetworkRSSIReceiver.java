/*
 * Relays a WiFi signal strength change. It reads the "newRssi" extra, defaulting to 0, and
 * rebroadcasts it under the application's own WIFI_RSSI_CHANGED action, which NetworkStateReceiver
 * handles.
 */
package com.talromex.mway.mobilepartner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the WiFi RSSI change broadcast and forwards it
 *
 */
public class NetworkRSSIReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int rssi = intent.getIntExtra("newRssi", 0);
        Intent rssiIntent = new Intent("com.talromex.mway.mobilepartner.WIFI_RSSI_CHANGED");
        rssiIntent.putExtra("newRssi", rssi);
        context.sendBroadcast(rssiIntent);
    }
}
