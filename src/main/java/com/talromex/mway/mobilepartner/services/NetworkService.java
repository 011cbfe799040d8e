/*
 * Manages the device's network link for the app. It reads the local IP and DNS addresses, holds a
 * Wi-Fi lock while a usable bearer is active, and runs a chain of Android handlers and broadcast
 * receivers that scans for Wi-Fi, offers to join the CMCC_SSID network and logs in to it through
 * CMCCWLANAuthenticator. scanWifiNetWork, reached through checkWifi, reads the Wi-Fi state and
 * posts the first message. progressDialogHandler runs the background waits behind spinners,
 * dialogHandler shows the prompts, toastHandler reports outcomes and loginHandler reacts to the
 * authenticator's login broadcast. Boolean fields shared by these handlers, receivers and worker
 * threads gate steps such as showing the login dialog once per scan; start must run before
 * getDnsServer has a WifiManager, and stop releases the lock, posts a logout and removes the scan
 * and signal receivers.
 */
package com.talromex.mway.mobilepartner.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.aspire.g3wlan.client.AuthenPortal;
import com.aspire.g3wlan.client.CMCCWLANAuthenticator;
import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.model.Configuration;
import com.talromex.mway.mobilepartner.utils.CMCCConfigurationBean;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

public class NetworkService {

    /**
     * Serves as the log tag and also as the name of the Wi-Fi lock created in acquire.
     */
    private static final String TAG = NetworkService.class.getCanonicalName();

    /**
     * Compared with the SSID of the current connection in scanWifiNetWork and CMCC_WLAN_LOGIN, and
     * with each scan result in showWifiScanList.
     */
    public static final String CMCC_SSID = "CMCC";
    /**
     * Codes carried in Message.what. TEST_NETWORK and NETWORK_CONNECTION_OK share the value 16,
     * but the first is only sent to progressDialogHandler and the second only to toastHandler, so
     * each switch sees one meaning. Handlers also use the plain codes 1, 2, 3 and 4, which sit
     * outside this list.
     */
    private static final int SCAN_CMCC_WLAN_SUCCEED = 10;
    private static final int SCAN_CMCC_WLAN_FAIL = 11;
    private static final int AUTO_CONNECT_CMCC_WLAN = 12;
    private static final int SHOW_SCAN_LIST = 13;
    private static final int CONNECT_CMCC_WLAN_SUCCEED = 14;
    private static final int CMCC_WLAN_LOGIN = 15;
    private static final int TEST_NETWORK = 16;
    private static final int NETWORK_CONNECTION_OK = 16;
    private static final int NO_SCAN_LIST = 17;
    private static final int WIFI_SIGNAL_CHANGED = 18;
    private static final int WIFI_STATE_CHANGED = 20;
    private static final int NETWORK_CONNECTION_ERROR = 21;
    private static final int CONNECT_CMCC_WLAN_ERROR = 22;
    private static final int SCAN_CMCC_WLAN_AGAIN = 23;

    /**
     * Flags shared between the main thread, receivers and worker threads. The ones read by the
     * code below are isScanResultAvailable, hasShowCMCCLoginDialog, hasSendMsg, hasScanAgain,
     * hasCMCCWLAN, isRegisterWifiStatusReceiver and isNeededUnregisterLoginStateReceiver.
     */
    boolean isReadyScanList = false;
    boolean isFirstTime = false;
    boolean isAnotherFirstTime = false;
    boolean hasSendMsg = false;
    boolean checkStatusAgain = false;
    boolean isRegister = false;
    boolean isRegisterWifiStatusReceiver = false;
    /**
     * WifiReceiver sets this flag when scan results arrive. The SHOW_SCAN_LIST worker polls it,
     * and showWifiScanList clears it when it consumes the list.
     */
    boolean isScanResultAvailable = false;
    boolean alertNeeded = true;
    /**
     * showWifiScanList sets this flag as soon as any scan result matches CMCC_SSID, and then uses
     * it to choose the dialog to post.
     */
    boolean hasCMCCWLAN = false;
    boolean isLogin = false;
    boolean isNeededUnregisterLoginStateReceiver = false;
    boolean unregisterReceiverWifiFlag = true;
    /**
     * Keeps the credentials dialog to one showing. scanWifiNetWork resets it at the start of each
     * pass, and confirming a login-failure dialog also resets it so the dialog can be shown again.
     */
    boolean hasShowCMCCLoginDialog = false;
    /**
     * scanWifiNetWork resets this flag to false, and showWifiScanList reads it to choose between
     * the SCAN_CMCC_WLAN_FAIL and SCAN_CMCC_WLAN_AGAIN messages.
     */
    boolean hasScanAgain = false;

    /**
     * Matches the platform's WiMAX value for NetworkInfo.getType(). acquire accepts it as a data
     * bearer alongside TYPE_MOBILE.
     */
    private static int ConnectivityManager_TYPE_WIMAX = 6;
    /**
     * Assigned only when the user confirms the credentials dialog. logoutHandler skips the logout
     * while this is still null.
     */
    private CMCCWLANAuthenticator authenticator;

    /**
     * Holds the single current spinner. Each step replaces it, and worker threads or
     * LoginStateReceiver cancel whichever spinner is current when they finish.
     */
    private ProgressDialog xh_pDialog;
    private LoginStateReceiver loginStateReceiver;

    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private Toast toast;

    /**
     * Selects one of the dns1 to dns4 keys that getDnsServer looks up in the DHCP info text.
     */
    public static enum DNS_TYPE {
        DNS_1, DNS_2, DNS_3, DNS_4
    };

    /**
     * Filled by start or acquire. getDnsServer returns null while this is still unset.
     */
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    /**
     * Makes acquire return early once it has succeeded. Only release clears it.
     */
    private boolean acquired;

    /**
     * Caches the WifiManager when the shared context exists. It always reports true, even when no
     * context was available.
     */
    public boolean start() {
        if (ServiceManager.getCONTEXT() != null) {
            wifiManager = (WifiManager) ServiceManager.getCONTEXT().getSystemService(
                    Context.WIFI_SERVICE);
        }

        return true;
    }

    /**
     * Releases the Wi-Fi lock first, then posts the logout to logoutHandler, then drops the scan
     * and signal receivers. Always returns true.
     */
    public boolean stop() {
        this.release();
        this.logoutCmcc();
        this.unregisterWifiReceivers();

        return true;
    }

    /**
     * Maps the enum to a key name, with DNS_1 falling to the default "dns1", then searches the
     * whitespace-split text of DhcpInfo for that key.
     */
    public String getDnsServer(DNS_TYPE type) {
        String dns = "dns1";
        switch (type) {
            case DNS_2:
                dns = "dns2";
                break;

            case DNS_3:
                dns = "dns3";
                break;

            case DNS_4:
                dns = "dns4";
                break;

            default:
                break;
        }

        String dnsIP = null;
        if (null != wifiManager) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            String val = dhcpInfo.toString();
            String[] split = val.split(" ");

            // the DHCP info text is "name value" pairs: return the value after the key
            for (int i = 0; i < split.length;) {
                // The first i++ steps past the token being tested, so the second split[i++] reads
                // the token that follows the key, which is its value.
                if (split[i++].equals(dns)) {
                    dnsIP = split[i++];
                    break;
                }
            }
        }

        // Returns null when there is no WifiManager or the key never appears.
        return dnsIP;
    }

    /**
     * On Wi-Fi it returns the Wi-Fi address and ignores the ipv6 flag. Otherwise it returns the
     * first non-loopback interface address of the requested family. If there is none, it opens a
     * TCP connection and returns the local address the OS bound to it. It returns null when every
     * step fails.
     */
    public String getLocalIP(boolean ipv6) {
        String connectIp = null;
        if (NetworkUtil.isConnectWifi()) {
            connectIp = getWifiIp();
        } else {
            // Iterate all NICs (network interface cards)...
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                        .hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    // Iterate all IP addresses assigned to each card...
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                            .hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        Log.d(TAG, inetAddress.getHostAddress().toString());
                        // Loopback addresses are skipped so that only an externally usable address
                        // is returned. The family test pairs Inet4Address with ipv6 false and
                        // Inet6Address with ipv6 true.
                        if (!inetAddress.isLoopbackAddress()) {
                            if ((inetAddress instanceof Inet4Address && ipv6 == false)
                                    || (inetAddress instanceof Inet6Address && ipv6 == true)) {
                                return inetAddress.getHostAddress().toString();
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                Log.e(TAG, ex.toString());
            }
            try {
                // The connection is opened only to learn which local address the OS picks for
                // outbound traffic. No data is sent, and the finally block closes the socket.
                Socket socket = new Socket((ipv6 ? "ipv6.google.com" : "google.com"), 80);
                try {
                    Log.d(TAG, socket.getLocalAddress().getHostAddress());
                    return socket.getLocalAddress().getHostAddress();
                } finally {
                    socket.close();
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, e.toString());
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        // In the non-Wi-Fi path connectIp is never assigned, so reaching this line there yields
        // null.
        return connectIp;
    }

    /**
     * Looks up its own WifiManager through MainApplication rather than using the cached field. Any
     * exception is printed and turned into a null result.
     */
    private String getWifiIp() {
        WifiManager wifiManager = null;
        WifiInfo wifiInfo = null;
        String connectIp = null;
        try {
            wifiManager = (WifiManager) MainApplication.getContext().getSystemService(
                    Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            connectIp = intToIp(ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectIp;
    }

    /**
     * Reads the packed address one byte at a time, low byte first. Example: 0x0501A8C0 gives
     * C0=192, A8=168, 01=1, 05=5, so 192.168.1.5. Each & 0xFF also removes the sign bits that >>
     * brings in for negative values.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /**
     * Succeeds only when the active network is a configured bearer that is really connected. For
     * Wi-Fi it also takes a Wi-Fi lock, which release later frees.
     */
    public boolean acquire() {
        if (this.acquired) {
            return true;
        }

        boolean connected = false;

        // Without the shared context there is no way to reach the system services, so it fails and
        // acquired stays false.
        if (ServiceManager.getCONTEXT() == null) {
            return false;
        }

        wifiManager = (WifiManager) ServiceManager.getCONTEXT().getSystemService(
                Context.WIFI_SERVICE);

        ConnectivityManager connectivityManager = (ConnectivityManager) ServiceManager
                .getCONTEXT().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network counts as failure, and the WifiManager fetched above stays
        // cached.
        if (networkInfo == null) {
            Log.d(TAG, "Failed to get Network information");
            return false;
        }

        int netType = networkInfo.getType();
        int netSubType = networkInfo.getSubtype();
        Log.d(TAG, String.format("netType=%d and netSubType=%d", netType, netSubType));

        // Try to acquire the first available active connection
        // Prefer WiFi
        boolean wifi_bearer = ServiceManager.getConfigurationService().getBoolean(
                Configuration.CONFIGURATION_SECTION.NETWORK,
                Configuration.CONFIGURATION_ENTRY.WIFI, true);
        boolean data_bearer = ServiceManager.getConfigurationService().getBoolean(
                Configuration.CONFIGURATION_SECTION.NETWORK,
                Configuration.CONFIGURATION_ENTRY.THREE_3G, true);
        // Wi-Fi is tested first, so a Wi-Fi network never falls through to the data check. The
        // mobile branch accepts subtypes 1, 2 and 3 or above, so only subtype 0 or a negative
        // value is rejected.
        if (wifi_bearer && (netType == ConnectivityManager.TYPE_WIFI)) {
            if (wifiManager.isWifiEnabled()) {
                wifiLock = wifiManager.createWifiLock(TAG);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null && wifiLock != null) {
                    // Maps the supplicant state to a detailed state. Only CONNECTED, CONNECTING
                    // and OBTAINING_IPADDR count as usable; for any other state no lock is
                    // acquired and connected stays false.
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo
                            .getSupplicantState());
                    if (state == NetworkInfo.DetailedState.CONNECTED ||
                            state == NetworkInfo.DetailedState.CONNECTING ||
                            state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        wifiLock.acquire();
                        connected = true;
                    }
                }
            } else {
                Log.d(TAG, "WiFi not enabled");
            }
        } else if (data_bearer
                && (netType == ConnectivityManager.TYPE_MOBILE || netType == ConnectivityManager_TYPE_WIMAX)
                && (netSubType >= 3 || netSubType == 1 || netSubType == 2)) {
            // any known mobile subtype is accepted
            connected = true;
        }

        // Reached with connected false when the bearer is disabled in the configuration, Wi-Fi is
        // off or idle, or the network type or subtype is not accepted.
        if (!connected) {
            Log.d(TAG, "No active network");
            return false;
        }

        this.acquired = true;
        return true;
    }

    /**
     * Can be called when no lock is held; it then only clears acquired. Always returns true.
     */
    public boolean release() {
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }

        this.acquired = false;

        return true;
    }

    /**
     * The newest registered receivers. checkWifi replaces receiverWifi and
     * wifiSingalStatusReceiver, and the signal receiver or registerWifiStatusReceiver replaces
     * wifiStatusReceiver.
     */
    private WifiReceiver receiverWifi;
    private WifiStatusReceiver wifiStatusReceiver;

    /**
     * Null until WifiReceiver first runs. showWifiScanList and getLevel read it afterwards.
     */
    private List<ScanResult> wifiList;

    /**
     * Fetched lazily in several places. Case 2 of progressDialogHandler relies on scanWifiNetWork
     * having set it first.
     */
    private WifiManager mainWifi;
    private WifiSingalStatusReceiver wifiSingalStatusReceiver;

    /**
     * Registers fresh receiver instances on every call after removing the earlier ones. The fields
     * keep only the newest.
     */
    public void checkWifi() {
        try {
            // Set on every call. Nothing shown reads these two flags.
            isFirstTime = true;
            isAnotherFirstTime = true;

            // Removing the old receivers first stops repeated calls from stacking duplicate
            // registrations.
            unregisterWifiReceivers();
            receiverWifi = new WifiReceiver();
            if (ServiceManager.getCONTEXT() != null) {
                ServiceManager.getCONTEXT().registerReceiver(receiverWifi,
                        new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                wifiSingalStatusReceiver = new WifiSingalStatusReceiver();
                ServiceManager.getCONTEXT().registerReceiver(
                        wifiSingalStatusReceiver,
                        new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
                // Runs only after both receivers are registered, so results from a scan it leads
                // to reach WifiReceiver and signal changes reach the signal receiver.
                scanWifiNetWork();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That is caught and printed, and the field is cleared either way.
     */
    private void unregisterWifiReceivers() {
        if (ServiceManager.getCONTEXT() == null) {
            return;
        }
        try {
            if (receiverWifi != null) {
                ServiceManager.getCONTEXT().unregisterReceiver(receiverWifi);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        receiverWifi = null;
        try {
            if (wifiSingalStatusReceiver != null) {
                ServiceManager.getCONTEXT().unregisterReceiver(wifiSingalStatusReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        wifiSingalStatusReceiver = null;
    }

    /**
     * Listens for network state changes only when Wi-Fi is already connected or connecting. In any
     * other state nothing is registered.
     */
    public void registerWifiStatusReceiver() {
        if (ServiceManager.getCONTEXT() != null) {
            if (checkWifiConnectStat() == NetworkInfo.State.CONNECTED
                    || checkWifiConnectStat() == NetworkInfo.State.CONNECTING) {
                wifiStatusReceiver = new WifiStatusReceiver();
                ServiceManager.getCONTEXT().registerReceiver(wifiStatusReceiver,
                        new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            }
        }
    }

    /**
     * Type 1 is ConnectivityManager.TYPE_WIFI, so this returns the Wi-Fi network's state. It needs
     * the shared context to be set.
     */
    public NetworkInfo.State checkWifiConnectStat() {
        ConnectivityManager cmanager = (ConnectivityManager) ServiceManager.getCONTEXT()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = cmanager.getNetworkInfo(1).getState();
        return wifi;
    }

    /**
     * Type 0 is ConnectivityManager.TYPE_MOBILE, so this returns the mobile data network's state.
     */
    public NetworkInfo.State check3GConnectStat() {
        ConnectivityManager cmanager = (ConnectivityManager) ServiceManager.getCONTEXT()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = cmanager.getNetworkInfo(0).getState();
        return mobile;
    }

    /**
     * Returns the raw WIFI_STATE_* value, such as WIFI_STATE_ENABLED. Callers compare it with the
     * WifiManager constants.
     */
    public int checkWifiStat(WifiManager mainWifi1) {
        return mainWifi1.getWifiState();
    }

    /**
     * Stores the latest scan results and raises isScanResultAvailable, which ends the wait loop in
     * the SHOW_SCAN_LIST worker.
     */
    class WifiReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            System.out.println("@@@@WifiReceiver onReceive");
            if (mainWifi == null) {
                mainWifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            }
            wifiList = mainWifi.getScanResults();
            isScanResultAvailable = true;
        }
    }

    /**
     * Posts WIFI_STATE_CHANGED when mobile data is connected or connecting, whatever the Wi-Fi
     * state, or when Wi-Fi is disconnecting or disconnected. In every other case it stays
     * registered and does nothing.
     */
    class WifiStatusReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            System.out.println("@@@@WIFI连接状态改变：：：WifiStatusReceiver onReceive");
            NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State state = info.getState();
            NetworkInfo.State Mobile3GState = check3GConnectStat();
            System.out.println("@@@@WIFI连接状态改变：：：Mobile3GState!=State.CONNECTED:::"
                    + Mobile3GState.toString());
            System.out.println("@@@@WIFI连接状态改变：：：NetWorkState1!=State.CONNECTED:::"
                    + state.toString());
            System.out
                    .println("@@@@WIFI连接状态改变：：：NetWorkState2!=State.CONNECTED:::"
                            + checkWifiConnectStat().toString());

            if (Mobile3GState == NetworkInfo.State.CONNECTED
                    || Mobile3GState == NetworkInfo.State.CONNECTING) {
                // Unregistering before posting means one registration yields at most one loss
                // prompt. Another prompt needs a new registration through
                // registerWifiStatusReceiver or the signal receiver.
                ServiceManager.getCONTEXT().unregisterReceiver(this);
                System.out
                        .println("@@@@WIFI连接状态改变：：：Mobile3GState==State.CONNECTED");
                System.out.println("@@@@789102345 else");
                Message msg = Message.obtain();
                msg.what = WIFI_STATE_CHANGED;
                msg.obj = state;
                dialogHandler.sendMessage(msg);
            } else {
                System.out.println("@@@@WIFI连接状态改变：：："
                        + "Mobile3GState!=State.CONNECTED");
                if (state == NetworkInfo.State.DISCONNECTED || state == NetworkInfo.State.DISCONNECTING) {
                    System.out.println("@@@@WIFI连接状态改变：：：state==State.DISCONNECTED");
                    ServiceManager.getCONTEXT().unregisterReceiver(this);
                    System.out.println("@@@@1234556 if");
                    Message msg = Message.obtain();
                    msg.what = WIFI_STATE_CHANGED;
                    msg.obj = state;
                    dialogHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this service. Each case shows a spinner on the log activity and then hands the slow
     * work to a new thread. That thread cancels the spinner and reports through toastHandler.
     */
    public Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Skipped when there is no live activity, because a dialog needs a window to
                // attach to.
                case AUTO_CONNECT_CMCC_WLAN:
                    if (ServiceManager.getLogActivity() == null
                            || ServiceManager.getLogActivity().isFinishing()) {
                        break;
                    }
                    xh_pDialog = new ProgressDialog(ServiceManager.getLogActivity());
                    xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    xh_pDialog.setTitle("连接CMCC WLAN中");
                    xh_pDialog.setMessage("请稍候...");
                    xh_pDialog.setIndeterminate(false);
                    xh_pDialog.setCancelable(true);
                    xh_pDialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Adds and enables the network, then polls until Wi-Fi reports
                                // CONNECTED before reporting success. When connectWithCMCCWLAN
                                // returns false, the error toast is posted instead.
                                if (connectWithCMCCWLAN(null, null)) {
                                    while (checkWifiConnectStat() != NetworkInfo.State.CONNECTED) {
                                    }
                                    System.out.println("进度条取消");
                                    xh_pDialog.cancel();
                                    toastHandler.sendEmptyMessage(CONNECT_CMCC_WLAN_SUCCEED);
                                    System.out
                                            .println("######################### hasShowCMCCLoginDialog="
                                                    + hasShowCMCCLoginDialog);
                                    // Shares its guard with connectWLANDialog, so the credentials
                                    // dialog is posted at most once until the flag is reset.
                                    if (!hasShowCMCCLoginDialog) {
                                        dialogHandler.sendEmptyMessage(CMCC_WLAN_LOGIN); // login CMCC
                                        hasShowCMCCLoginDialog = true;
                                    }
                                } else {
                                    xh_pDialog.cancel();
                                    toastHandler.sendEmptyMessage(CONNECT_CMCC_WLAN_ERROR);
                                }
                            } catch (Exception e) {
                                // An exception only closes the spinner; no toast is shown for it.
                                xh_pDialog.cancel();
                            }
                        }
                    }.start();
                    break;
                case TEST_NETWORK:
                    System.out.println("@@@@@TEST_NETWORK");
                    if (ServiceManager.getLogActivity() == null
                            || ServiceManager.getLogActivity().isFinishing()) {
                        break;
                    }

                    xh_pDialog = new ProgressDialog(ServiceManager.getLogActivity());
                    xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    xh_pDialog.setTitle("测试网络连接中");
                    xh_pDialog.setMessage("请稍候...");
                    xh_pDialog.setIndeterminate(false);
                    xh_pDialog.setCancelable(true);
                    xh_pDialog.show();

                    new Thread() {
                        @Override
                        public void run() {
                            // The internet check runs on this worker thread, not on the handler's
                            // thread, and only the result is passed back as a toast code.
                            if (haveInternet()) {
                                System.out.println("@@@@after connectWLANDialog 网络连接正常！");
                                xh_pDialog.cancel();
                                toastHandler.sendEmptyMessage(NETWORK_CONNECTION_OK);
                            } else {
                                System.out.println("@@@@网络连接有问题，请重试！");
                                xh_pDialog.cancel();
                                toastHandler.sendEmptyMessage(NETWORK_CONNECTION_ERROR);
                            }
                        }
                    }.start();
                    break;
                case SHOW_SCAN_LIST:
                    System.out.println("@@@@@SHOW_SCAN_LIST");
                    if (mainWifi == null) {
                        mainWifi = (WifiManager) ServiceManager.getCONTEXT()
                                .getSystemService(Context.WIFI_SERVICE);
                    }
                    // The scan starts before the activity check, so it runs even when no spinner
                    // can be shown.
                    mainWifi.startScan();

                    if (ServiceManager.getLogActivity() == null
                            || ServiceManager.getLogActivity().isFinishing()) {
                        break;
                    }
                    xh_pDialog = new ProgressDialog(ServiceManager.getLogActivity());
                    xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    xh_pDialog.setTitle("搜索WIFI网络中");
                    xh_pDialog.setMessage("请稍候...");
                    xh_pDialog.setIndeterminate(false);
                    xh_pDialog.setCancelable(true);
                    xh_pDialog.show();

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Polls the flag set by WifiReceiver and gives up after 60000 ms,
                                // which is one minute. After a timeout showWifiScanList still runs
                                // but finds the flag false and does nothing.
                                final Long beforeTime = System.currentTimeMillis();
                                System.out.println("@@@beforeTimebeforeTime==" + beforeTime);
                                // wait for scan results, giving up after one minute
                                while (true) {
                                    if (isScanResultAvailable) {
                                        System.out.println("@@@@@@@@@@@进度条取消取消取消取消取消取消取消");
                                        xh_pDialog.cancel();
                                        break;
                                    }
                                    if (System.currentTimeMillis() - beforeTime > 60000) {
                                        System.out.println("@@@@@@@@@@@搜索超时超时"
                                                + System.currentTimeMillis());
                                        xh_pDialog.cancel();
                                        toastHandler.sendEmptyMessage(NO_SCAN_LIST);
                                        break;
                                    }
                                }
                                showWifiScanList();
                            } catch (Exception e) {
                                xh_pDialog.cancel();
                            }
                        }
                    }.start();
                    break;
                // Posted when the user accepts the prompt from case 1 of dialogHandler. It turns
                // Wi-Fi on, reports code 3 or code 4 through toastHandler, and on success posts
                // SHOW_SCAN_LIST.
                case 2:
                    // enable WiFi, then start scanning
                    if (ServiceManager.getLogActivity() == null
                            || ServiceManager.getLogActivity().isFinishing()) {
                        LogHelper.trace("logining activity is null");
                        break;
                    }
                    LogHelper.trace("logining activity is no null");
                    xh_pDialog = new ProgressDialog(ServiceManager.getLogActivity());
                    xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    xh_pDialog.setTitle("启动WIFI中");
                    xh_pDialog.setMessage("请稍候...");
                    xh_pDialog.setIndeterminate(false);
                    xh_pDialog.setCancelable(true);
                    xh_pDialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                mainWifi.setWifiEnabled(true);
                                // Spins until the state is ENABLED, giving up after one minute
                                // as the scan wait does, and then reports the failure.
                                final long beforeTime = System.currentTimeMillis();
                                while (checkWifiStat(mainWifi) != WifiManager.WIFI_STATE_ENABLED) {
                                    if (System.currentTimeMillis() - beforeTime > 60000) {
                                        xh_pDialog.cancel();
                                        toastHandler.sendEmptyMessage(4);
                                        return;
                                    }
                                }
                                xh_pDialog.cancel();
                                toastHandler.sendEmptyMessage(3);
                                // Scanning follows only after the state reaches ENABLED. A timeout
                                // returns earlier and posts code 4 instead.
                                progressDialogHandler.sendEmptyMessage(SHOW_SCAN_LIST);
                            } catch (Exception e) {
                                e.printStackTrace();
                                xh_pDialog.cancel();
                            }
                        }
                    }.start();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shows the user-facing prompts on the creating thread's looper. Most cases skip the dialog
     * when the log activity is missing or finishing.
     */
    public Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN_CMCC_WLAN_SUCCEED:
                    if (ServiceManager.getLogActivity() == null
                            || ServiceManager.getLogActivity().isFinishing()) {
                        break;
                    }

                    builder = new AlertDialog.Builder(ServiceManager.getLogActivity());
                    builder.setTitle("检测到CMCC WLAN");
                    builder.setMessage("是否连接CMCC?");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming starts the automatic join. Declining opens the system
                            // Wi-Fi settings, and FLAG_ACTIVITY_NEW_TASK is needed because the
                            // start uses the shared context rather than an activity.
                            progressDialogHandler.sendEmptyMessage(AUTO_CONNECT_CMCC_WLAN);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ServiceManager.getCONTEXT().startActivity(intent);
                        }
                    });
                    builder.create().show();
                    break;

                // The no-network message and the retry message both open the Wi-Fi settings; the
                // two cases act the same.
                case SCAN_CMCC_WLAN_FAIL:
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ServiceManager.getCONTEXT().startActivity(intent);
                    break;

                case SCAN_CMCC_WLAN_AGAIN:
                    Intent intent2 = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ServiceManager.getCONTEXT().startActivity(intent2);
                    break;

                // Reached from WifiStatusReceiver, or from CMCC_WLAN_LOGIN when Wi-Fi is no longer
                // connected. Confirming starts a new scan.
                case WIFI_STATE_CHANGED:
                    if (ServiceManager.getLogActivity() == null
                            || ServiceManager.getLogActivity().isFinishing()) {
                        break;
                    }
                    builder = new AlertDialog.Builder(ServiceManager.getLogActivity());
                    builder.setTitle("当前WiFi网络失去连接");
                    builder.setMessage("是否重新搜索网络?");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialogHandler.sendEmptyMessage(SHOW_SCAN_LIST);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    break;

                // Posted by scanWifiNetWork when Wi-Fi is disabled or disabling. Confirming posts
                // code 2 to progressDialogHandler to turn Wi-Fi on.
                case 1:
                    // WiFi is disabled: offer to enable it
                    if (ServiceManager.getLogActivity() == null
                            || ServiceManager.getLogActivity().isFinishing()) {
                        break;
                    }
                    builder = new AlertDialog.Builder(ServiceManager.getLogActivity());
                    builder.setTitle("WiFi功能未启动");
                    builder.setMessage("建议启动WiFi，体验更好的语音通话质量");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialogHandler.sendEmptyMessage(2);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The condition has an empty body, so declining only closes the
                            // dialog.
                            if (ServiceManager.getLogActivity() != null
                                    && ServiceManager.getLogActivity().isFinishing()) {
                            }
                        }
                    });
                    builder.create().show();
                    break;

                case CMCC_WLAN_LOGIN:
                    // 状态2：WIFI已开启，且有连接存在wifi
                    if (checkWifiConnectStat() == NetworkInfo.State.CONNECTED) {
                        System.out.println("CMCC_WLAN_LOGIN 状态2：WIFI已启动，且有连接存在wifi"
                                + "==State.CONNECTED");
                        // Shows the credentials dialog only while connected to CMCC_SSID. If Wi-Fi
                        // is connected to any other SSID, nothing is shown.
                        mainWifi = (WifiManager) ServiceManager.getCONTEXT()
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = mainWifi.getConnectionInfo();
                        String SSIDStr = wifiInfo.getSSID();
                        if (CMCC_SSID.equals(SSIDStr) || SSIDStr == CMCC_SSID) {
                            LayoutInflater inflater = (LayoutInflater) ServiceManager.getCONTEXT()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Loads the saved credentials from the app's files directory to
                            // prefill both fields.
                            final CMCCConfigurationBean cmccCfg = new CMCCConfigurationBean(
                                    ServiceManager.getCONTEXT());
                            cmccCfg.setConfig(ServiceManager.getCONTEXT().getFilesDir());
                            final View layout = inflater.inflate(R.layout.dialog, null);
                            final EditText cmccNameContentSet = (EditText) layout
                                    .findViewById(R.id.cmcc_name_content);
                            final EditText cmccPwdContentSet = (EditText) layout
                                    .findViewById(R.id.cmcc_pwd_content);
                            final CheckBox is_record_pwd = (CheckBox) layout
                                    .findViewById(R.id.is_record_pwd);

                            cmccNameContentSet.setText(cmccCfg.getCMCC_USERNAME());
                            cmccPwdContentSet.setText(cmccCfg.getCMCC_PWD());
                            if (ServiceManager.getLogActivity() == null
                                    || ServiceManager.getLogActivity().isFinishing()) {
                                // Leaving here skips the dialog but still returns from
                                // handleMessage, just as the outer break does.
                                break;
                            }
                            builder = new AlertDialog.Builder(ServiceManager.getLogActivity());
                            builder.setTitle("请输入您的CMCC WLAN账号和密码");
                            builder.setView(layout);
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText cmccNameContent = (EditText) layout
                                            .findViewById(R.id.cmcc_name_content);
                                    EditText cmccPwdContent = (EditText) layout
                                            .findViewById(R.id.cmcc_pwd_content);
                                    // When remember is unchecked, the saved name and password are
                                    // overwritten with empty strings, so the next dialog opens
                                    // blank.
                                    if (is_record_pwd.isChecked()) {
                                        cmccCfg.saveCMCC_USERNAME(cmccNameContent.getText()
                                                .toString());
                                        cmccCfg.saveCMCC_PWD(cmccPwdContent.getText().toString());
                                    } else {
                                        cmccCfg.saveCMCC_USERNAME("");
                                        cmccCfg.saveCMCC_PWD("");
                                    }
                                    // Cleared so that the LoginStateReceiver registered below can
                                    // deliver one result message.
                                    hasSendMsg = false;
                                    authenticator = CMCCWLANAuthenticator.getInstance();
                                    authenticator.initContext(ServiceManager.getCONTEXT());
                                    authenticator.login(
                                            cmccNameContent.getText().toString(),
                                            cmccPwdContent.getText().toString(),
                                            CMCCWLANAuthenticator.MODE_STATIC_PWD);
                                    // The receiver is registered after login is called, and it
                                    // listens for the authenticator's LOGIN broadcast action.
                                    IntentFilter filter = new IntentFilter(
                                            "com.aspire.g3wlan.client.LOGIN");
                                    loginStateReceiver = new LoginStateReceiver();
                                    ServiceManager.getCONTEXT().registerReceiver(
                                            loginStateReceiver, filter);
                                    isNeededUnregisterLoginStateReceiver = true;

                                    if (ServiceManager.getLogActivity() == null
                                            || ServiceManager.getLogActivity().isFinishing()) {
                                        return;
                                    }

                                    // The spinner is cancelled by LoginStateReceiver once a result
                                    // arrives.
                                    xh_pDialog = new ProgressDialog(ServiceManager
                                            .getLogActivity());
                                    xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    xh_pDialog.setTitle("登录中");
                                    xh_pDialog.setMessage("请稍候...");
                                    xh_pDialog.setIndeterminate(false);
                                    xh_pDialog.setCancelable(true);
                                    xh_pDialog.show();
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } else {
                        // Wi-Fi is not connected, so the user gets the lost-connection prompt
                        // instead.
                        dialogHandler.sendEmptyMessage(WIFI_STATE_CHANGED);
                    }
                    break;

                // The signal receiver posts here with msg.arg1 holding the RSSI, but this case
                // shows a fixed message.
                case WIFI_SIGNAL_CHANGED:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "WIFI连接信号弱!",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Delegates to AuthenPortal. Callers run it on worker threads.
     */
    private boolean haveInternet() {
        AuthenPortal p = new AuthenPortal();
        return p.isConnectedToInternet();
    }

    /**
     * Only posts TEST_NETWORK; the spinner and the check happen in progressDialogHandler.
     */
    public void testInternetConnect() {
        progressDialogHandler.sendEmptyMessage(TEST_NETWORK);
    }

    /**
     * Codes 3 and 4 are plain numbers, separate from the named constants. Both are sent by the
     * Wi-Fi enable step.
     */
    public Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every case builds a new Toast and stores it in the shared toast field, replacing the
            // previous one.
            switch (msg.what) {
                case 3:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "WiFi已启动",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                case 4:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "WiFi启动失败",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                case NO_SCAN_LIST:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "搜索超时!",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                // Reads the signal strength from arg1 and appends it to the message.
                case WIFI_SIGNAL_CHANGED:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(),
                            "WiFi连接信号太弱，请调整设备方向，以免影响通讯效果："
                                    + msg.arg1, Toast.LENGTH_SHORT);
                    toast.setDuration(10);
                    toast.show();
                    break;

                case CONNECT_CMCC_WLAN_SUCCEED:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "已连接至CMCC WLAN!",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                case NETWORK_CONNECTION_ERROR:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "网络连接失败，请重试!",
                            Toast.LENGTH_LONG);
                    toast.setDuration(5);
                    toast.show();
                    break;

                case NETWORK_CONNECTION_OK:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "网络连接正常!",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                case CONNECT_CMCC_WLAN_ERROR:
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "连接CMCC WLAN出错，请手动连接!",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Uses the results only once per arrival, because it clears isScanResultAvailable before
     * walking the list. It posts SCAN_CMCC_WLAN_SUCCEED when the CMCC_SSID network was seen, and
     * otherwise FAIL or AGAIN depending on hasScanAgain.
     */
    public void showWifiScanList() {
        if (ServiceManager.getCONTEXT() != null) {
            // The authenticator is set up on a local variable; the authenticator field is left as
            // it was.
            CMCCWLANAuthenticator authenticator = CMCCWLANAuthenticator.getInstance();
            authenticator.initContext(ServiceManager.getCONTEXT());
            if (isScanResultAvailable) {
                isScanResultAvailable = false;
                for (int i = 0; i < wifiList.size(); i++) {
                    ScanResult s = wifiList.get(i);
                    if (s.SSID == CMCC_SSID
                            || CMCC_SSID.equals(s.SSID)) {
                        hasCMCCWLAN = true;
                    }
                    System.out.println("@@@@@@@@@@@@@@@@@@ 系统扫描结果：：："
                            + s.SSID);
                }

                if (hasCMCCWLAN) {
                    dialogHandler.sendEmptyMessage(SCAN_CMCC_WLAN_SUCCEED);
                } else {
                    if (this.hasScanAgain)
                        dialogHandler.sendEmptyMessage(SCAN_CMCC_WLAN_FAIL);
                    else {
                        dialogHandler.sendEmptyMessage(SCAN_CMCC_WLAN_AGAIN);
                    }
                }
                System.out.println("@@@@@@@@@@@@@@@@@@扫描结果2 ：：：" + wifiList);
            }
        }
    }

    /**
     * True only when Wi-Fi is enabled or enabling, Wi-Fi is connected or connecting, and the
     * device is either not on CMCC_SSID or already logged in. Example: Wi-Fi on and connected to
     * CMCC_SSID but not logged in gives false.
     */
    public boolean checkWifiConnected() {
        boolean result = false;
        Context context = MainApplication.getContext();

        if (context != null && isWifiEnable(context)
                && isWifiConnected(context)) {
            if (!isConnectedToCMCC(context) || isCMCCLoginned()) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isWifiEnable(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();

        return (wifiState == WifiManager.WIFI_STATE_ENABLED
                || wifiState == WifiManager.WIFI_STATE_ENABLING);
    }

    /**
     * Uses ServiceManager's context rather than the one passed in, so the shared context must be
     * set.
     */
    private static boolean isWifiConnected(Context context) {
        ConnectivityManager cmanager = (ConnectivityManager) ServiceManager
                .getCONTEXT()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = cmanager.getNetworkInfo(1).getState();

        return (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING);

    }

    /**
     * Matches the current connection's SSID against the same text as CMCC_SSID.
     */
    private static boolean isConnectedToCMCC(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        String SSIDStr = wifiInfo.getSSID();
        return ("CMCC".equals(SSIDStr) || SSIDStr == "CMCC");
    }

    private static boolean isCMCCLoginned() {
        return CMCCWLANAuthenticator.checkIsLoginned();
    }

    /**
     * Resets the per-pass flags and then branches on the Wi-Fi state. Disabled or disabling offers
     * to turn Wi-Fi on. Enabled or enabling and connected to CMCC_SSID checks for internet access.
     * Enabled or enabling and disconnected goes to SHOW_SCAN_LIST. Any other combination does
     * nothing.
     */
    public void scanWifiNetWork() {
        hasScanAgain = false;
        hasShowCMCCLoginDialog = false;
        if (ServiceManager.getCONTEXT() != null) {
            mainWifi = (WifiManager) ServiceManager.getCONTEXT().getSystemService(
                    Context.WIFI_SERVICE);
            int wifiState = checkWifiStat(mainWifi);
            LogHelper.trace("wifi state=" + wifiState);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED
                    || wifiState == WifiManager.WIFI_STATE_DISABLING) {
                dialogHandler.sendEmptyMessage(1);
            } else if (wifiState == WifiManager.WIFI_STATE_ENABLED
                    || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                NetworkInfo.State wifi = checkWifiConnectStat();
                // 状态2：WIFI已开启，且有连接存在
                if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                    mainWifi = (WifiManager) ServiceManager.getCONTEXT()
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = mainWifi.getConnectionInfo();
                    String SSIDStr = wifiInfo.getSSID();
                    if (CMCC_SSID.equals(SSIDStr)
                            || SSIDStr == CMCC_SSID) {
                        // The internet check runs on a new thread. A failed check means the
                        // current connection has not been authenticated, so the credentials dialog
                        // is requested.
                        new Thread(new Runnable() {
                            public void run() {
                                if (!haveInternet()) {
                                    // 当前WIFI网络未进行认证
                                    connectWLANDialog();
                                }
                            }
                        }).start();
                    }
                } else if (wifi == NetworkInfo.State.DISCONNECTED || wifi == NetworkInfo.State.DISCONNECTING) {
                    // 状态3：WIFI已开启，没有连接存在
                    progressDialogHandler.sendEmptyMessage(SHOW_SCAN_LIST);
                }
            }
        }
    }

    /**
     * Posts the credentials dialog only while the guard is clear, and sets the guard so that later
     * callers are ignored.
     */
    public void connectWLANDialog() {
        if (!hasShowCMCCLoginDialog) {
            dialogHandler.sendEmptyMessage(CMCC_WLAN_LOGIN);
            hasShowCMCCLoginDialog = true;
            System.out
                    .println("######################### connectWLANDialog hasShowCMCCLoginDialog="
                            + hasShowCMCCLoginDialog);
        }
    }

    /**
     * netId is used as an index into the latest scan list. It throws when no scan has arrived or
     * the index is out of range.
     */
    public int getLevel(int netId) {
        int level = wifiList.get(netId).level;
        return level;
    }

    /**
     * Reacts to RSSI changes. At -70 dBm or lower it registers the network-state receiver once per
     * flag reset. At -77 dBm or lower it also posts WIFI_SIGNAL_CHANGED. Example: -72 registers
     * only, while -80 does both.
     */
    class WifiSingalStatusReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            // If the extra is missing it defaults to 0, which is above both thresholds, so nothing
            // happens.
            final int newSignalStrength = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            Message msg = Message.obtain();
            msg.what = WIFI_SIGNAL_CHANGED;
            msg.arg1 = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            System.out.println("@@@@wifi 信号改变@！！！");
            if (newSignalStrength <= -70 && !isRegisterWifiStatusReceiver) {
                isRegisterWifiStatusReceiver = true;
                wifiStatusReceiver = new WifiStatusReceiver();
                ServiceManager.getCONTEXT().registerReceiver(wifiStatusReceiver,
                        new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            }
            if (newSignalStrength <= -77) {
                dialogHandler.sendMessage(msg);
            }
            System.out.println("@@@新信号强度！！：："
                    + intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
        }
    }

    /**
     * Handles the authenticator's LOGIN broadcast. It closes the login spinner and forwards
     * loginResult in arg1, and on -1 also forwards the failure code in arg2 and the reason in obj.
     */
    class LoginStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.aspire.g3wlan.client.LOGIN".equals(action)) {
                try {
                    xh_pDialog.cancel();
                    int result = intent.getIntExtra("loginResult", 0);
                    Message msg = Message.obtain();
                    msg.arg1 = result;
                    System.out.println("@@@loginResult::" + result);
                    if (result == -1) {
                        System.out.println("@@@failedCode:::"
                                + intent.getIntExtra("loginFailedCode", 0));
                        msg.arg2 = intent.getIntExtra("loginFailedCode", 0);
                        msg.obj = intent.getStringExtra("loginFailedReason");
                    }
                    // hasSendMsg makes sure only the first broadcast after a login attempt reaches
                    // loginHandler.
                    if (!hasSendMsg) {
                        loginHandler.sendMessage(msg);
                        hasSendMsg = true;
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    // Unregistering in finally runs even when the catch returns, so the receiver
                    // handles at most one broadcast.
                    unregisterLoginStateReceiver();
                }
            }
        }
    }

    /**
     * Switches on arg1, the login result. 0 and 1 show success toasts, -1 shows a failure dialog
     * built from arg2, and any other value is ignored.
     */
    public Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("@@@@@@@@@@@loginHandler handleMessage");
            switch (msg.arg1) {
                case 0:
                    unregisterLoginStateReceiver();
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "登录成功!",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                case 1:
                    unregisterLoginStateReceiver();
                    toast = Toast.makeText(ServiceManager.getCONTEXT(), "登录成功了!",
                            Toast.LENGTH_SHORT);
                    toast.setDuration(5);
                    toast.show();
                    break;

                case -1:
                    // Both this block and the call that follows try to unregister. The second
                    // attempt throws, and its exception is caught and printed.
                    if (isNeededUnregisterLoginStateReceiver) {
                        try {
                            ServiceManager.getCONTEXT().unregisterReceiver(loginStateReceiver);
                        } catch (Exception e) {
                        }
                    }

                    unregisterLoginStateReceiver();
                    if (ServiceManager.getLogActivity() == null
                            || ServiceManager.getLogActivity().isFinishing()) {
                        break;
                    }
                    builder = new AlertDialog.Builder(ServiceManager.getLogActivity());
                    builder.setTitle("登录失败");

                    // Maps the failure code in arg2 to a message. Any code not listed, including
                    // the 0 default used when the extra is missing, falls to the generic
                    // network-error text.
                    if (msg.arg2 == -1) {
                        // 登录失败
                        builder.setMessage("登录失败。");
                    } else if (msg.arg2 == 1) {
                        // 用户未注册该业务
                        builder.setMessage("用户未注册该业务。");
                    } else if (msg.arg2 == 2) {
                        // 用户当前处于非正常状态
                        builder.setMessage("用户当前处于非正常状态。");
                    } else if (msg.arg2 == 3) {
                        // 用户密码错
                        builder.setMessage("用户密码错误。");
                    } else if (msg.arg2 == 7) {
                        // 用户IP地址不匹配
                        builder.setMessage("用户IP地址不匹配。");
                    } else if (msg.arg2 == 8) {
                        // AC名称不匹配
                        builder.setMessage("AC名称不匹配。");
                    } else if (msg.arg2 == 15) {
                        // 用户认证被拒绝
                        builder.setMessage("用户认证被拒绝。");
                    } else if (msg.arg2 == 17) {
                        // 同一用户正在认证中
                        builder.setMessage("同一用户正在认证中。");
                    } else if (msg.arg2 == 26) {
                        // 用户与在线用户名不一致
                        builder.setMessage("用户与在线用户名不一致。");
                    } else if (msg.arg2 == 40) {
                        // 用户免认证到期或者失败
                        builder.setMessage("用户免认证到期或者失败。");
                    } else if (msg.arg2 == 99) {
                        // 异常错误，请联系10086
                        builder.setMessage("异常错误，请联系10086。");
                    } else if (msg.arg2 == 999) {
                        // 其它已登录
                        builder.setMessage("您已经通过其他方式连接了CMCC WLAN网络，不需要再次登录，请直接使用。");
                    } else if (msg.arg2 == 888) {
                        builder.setMessage("登录失败！网络连接失败。");
                    } else {
                        // 其他
                        builder.setMessage("登录失败！网络异常。");
                    }

                    // Confirming clears the guard and asks for the credentials dialog again, so
                    // the user can retry.
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            hasShowCMCCLoginDialog = false;
                            connectWLANDialog();
                        }
                    });
                    builder.create().show();

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Any failure, such as the receiver not being registered, is caught and printed.
     */
    public void unregisterLoginStateReceiver() {
        try {
            ServiceManager.getCONTEXT().unregisterReceiver(loginStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an open-network configuration for the quoted CMCC SSID with key management NONE and a
     * high priority, adds it, and enables it. enableNetwork with true also disables the other
     * saved networks. The result is false when there is no context or enabling fails.
     */
    public boolean connectWithCMCCWLAN(String ssidStrAccout, String ssidStrPwd) {
        boolean b = false;
        if (ServiceManager.getCONTEXT() != null) {
            WifiManager wifi = (WifiManager) ServiceManager.getCONTEXT()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration wc = new WifiConfiguration();

            // WifiConfiguration requires a plain-text SSID to be wrapped in double quotes.
            wc.SSID = "\"CMCC\"";
            wc.hiddenSSID = true;
            wc.status = 0x00000002;
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.priority = 100000;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            // addNetwork returns the new network id, or -1 on failure; that id is then passed
            // straight to enableNetwork.
            int res = wifi.addNetwork(wc);

            System.out.println("@@@@@@@@@@@@@@@@@@WifiPreference::::::addNetwork returned "
                    + res);

            Log.d("WifiPreference", "add Network returned " + res);

            b = wifi.enableNetwork(res, true);
            System.out.println("@@@@@@@@@@@@@@@@@@WifiPreference:::::enableNetwork returned "
                    + b);
        }
        return b;
    }

    /**
     * Posts to logoutHandler, so the logout runs on that handler's looper rather than on the
     * caller's thread.
     */
    public void logoutCmcc() {
        logoutHandler.sendEmptyMessage(0);
    }

    /**
     * Logs out only when a login was attempted in this session, because authenticator is set only
     * in the credentials dialog.
     */
    public Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (authenticator != null)
                authenticator.logout();
        }
    };
}
