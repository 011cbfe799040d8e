/*
 * Tracks whether Wi-Fi is enabled and whether a Wi-Fi network is connected, by listening to system
 * broadcasts. The constructor takes the WifiManager from the application context. start registers
 * wifiReceiver for the Wi-Fi state and network state actions and reads the configured networks;
 * stop unregisters the same receiver, so stop must follow a start. The receiver then rewrites the
 * wifiOpen and wifiConnect flags as broadcasts arrive.
 */
package com.talromex.mway.mobilepartner.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.talromex.mway.mobilepartner.MainApplication;

import java.util.List;

public class WifiService {

    private boolean wifiOpen = false;
    private boolean wifiConnect = false;
    private Context context;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private List<WifiConfiguration> wifiConfigurations;

    public WifiService() {
        wifiOpen=false;
        wifiConnect=false;
        context=MainApplication.getContext();
        this.wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean start() {
        listenNotify();


        // getConfiguredNetworks can return null, for example while Wi-Fi is off, hence the null
        // check below.
        wifiConfigurations=wifiManager.getConfiguredNetworks();

        if (wifiConfigurations != null) {
            for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
            }
        }

        return true;
    }

    public boolean stop() {
        stopNotify();
        return true;
    }

    private void listenNotify() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);
    }

    private void stopNotify() {
        context.unregisterReceiver(wifiReceiver);
    }

    /**
     * Reads the live state from WifiManager, not the wifiOpen field that the receiver and
     * setWifiOpen maintain.
     */
    public boolean isWifiOpen(){
        return this.wifiManager.isWifiEnabled();
    }

    public void setWifiOpen(boolean wifiOpen) {
        this.wifiOpen = wifiOpen;
    }

    /**
     * Returns the flag last written by the receiver or by setWifiConnect; it is false until one of
     * them updates it.
     */
    public boolean isWifiConnect(){
        return this.wifiConnect;
    }

    public void setWifiConnect(boolean wifiConnect) {
        this.wifiConnect = wifiConnect;
    }

    /**
     * The same instance must reach both registerReceiver and unregisterReceiver, since
     * unregistering needs the identical receiver object.
     */
    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra defaults to 0, which equals WIFI_STATE_DISABLING and is
                // therefore read as not open.
                int wifiState = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        0);
                // Only the fully enabled state sets the flag; the disabled, enabling, disabling
                // and unknown states all clear it.
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        WifiService.this.wifiOpen = false;
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        WifiService.this.wifiOpen = false;
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        WifiService.this.wifiOpen = true;
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        WifiService.this.wifiOpen = false;
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        WifiService.this.wifiOpen= false;

                        break;
                    default:
                        break;
                }

            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // If the network info extra is absent, wifiConnect keeps its previous value.
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                   // Follows the connected state of the network.
                   WifiService.this.wifiConnect = networkInfo.isConnected();
                }
            }
        }
    };
}
