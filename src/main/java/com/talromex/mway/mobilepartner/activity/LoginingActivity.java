/*
 * Runs the sign-in sequence on a status screen: it checks Wi-Fi, checks for an app update, fetches
 * IMS account data from the XDM server, loads the user's own info, then starts the background
 * service and opens the main tabs. Work moves between the UI thread and two worker threads through
 * the handler: each worker posts a message code, and handleMessage picks the next step. The
 * broadcast receiver and the Wi-Fi dialogs all lead into checkUpdate, which starts its thread at
 * most once. A failure or the back key goes through loginFail, which sets bDestroyed so queued
 * handler work is dropped, and then opens the detailed login screen.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.database.ContactDataBase;
import com.talromex.mway.mobilepartner.database.MessageDataBase;
import com.talromex.mway.mobilepartner.database.PlaceDataBase;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.manager.PlaceManager;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.manager.UpdateManager;
import com.talromex.mway.mobilepartner.manager.WifiAdmin;
import com.talromex.mway.mobilepartner.manager.WifiHandler;
import com.talromex.mway.mobilepartner.model.IMSInfo;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.model.Version;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.CallReminderService;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.utils.Utils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginingActivity extends Activity implements WifiHandler  {
	
    private TextView textView;
    public static final String LOGIN_WITH_WIFI = "login_with_wifi";
    public static final String REGISTE_FINISH = "igt_register_finish";
    public static final String REGISTE_MESSAGE = "igt_register_message";
    /**
     * Delay in milliseconds after turning Wi-Fi on before the "not connected" prompt appears, if
     * no connection has been reported by then.
     */
    private static final int TIME_OUT = 10000;
    private WifiAdmin wifiAdmin;
    private Timer openWifiSettingTimer;
    /**
     * True while the receiver is not registered; onPause and onDestroy check it so
     * unregisterReceiver is called once per registration.
     */
    boolean stopListen = false;
    /**
     * Counts connected-network broadcasts. onWifiConnect acts only while it is still zero, so only
     * the first connection leads on to the update check.
     */
    private int count = 0; 
    /**
     * Message codes for handler: the worker threads send them so the next step runs on the UI
     * thread.
     */
    private static final int LOAD_IMSINO_SUCCESS = 2; 
    private static final int LOAD_IMSINO_FAIL = 3; 
    private static final int LOAD_MYINFO_FINISHED = 4; 
    private static final int CHECK_UPDATE_FINISHED = 5; 
    private static final int LOAD_SECOND_NUMBER_FINISHED = 6; 
    private static final int LOAD_ROAMING_RINGTONE_FINISHED = 7;
    /**
     * Each thread object is built once in initThread and can be started only once, so its start
     * goes through a guarded path.
     */
    private Thread checkUpdateThread;
    private Thread loadImsThread;

    /**
     * Set by the first checkUpdate call, so later Wi-Fi events or dialog choices do not start
     * checkUpdateThread a second time.
     */
    private boolean bCheckUpdate = false;
    /**
     * Set by loginFail. After that, handler and the delayed launch of the main tabs do nothing.
     */
    private boolean bDestroyed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logining);
		// Stops ServiceManager off the UI thread. AsyncServiceTask starts it again once my info
		// has loaded.
		new Thread(){
        	@Override
        	public void run(){
				super.run();
				stopService(new Intent(LoginingActivity.this, ServiceManager.class));
			}
		}.start();
		ContactDataBase.initInstance();
		MessageDataBase.initInstance();
		PlaceDataBase.initInstance();
		PlaceManager.getInstance().init();
		XdmManager.getInstance().init();
		PhotoManager.getInstance().removeAllPhoto();
		ServiceManager.setLogActivity(this);
		// Created here so showOpenWifiDlg and onDestroy can cancel it even when nothing was ever
		// scheduled.
		openWifiSettingTimer = new Timer();
		wifiAdmin = new WifiAdmin(this);
        textView = (TextView) this.findViewById(R.id.loginingText);
        // Only builds the threads; the Wi-Fi check started from onResume is what leads to them
        // running.
        initThread();
	}
	
	private void initThread(){
		checkUpdateThread = new Thread(){
        	public void run(){
        		super.run();
        		// The interrupt flag is checked only here, before any work. An interrupt during
        		// UpdateManager.checkUpdate does not stop it, but bDestroyed then makes handler
        		// drop the resulting message.
        		if (!Thread.currentThread().isInterrupted()){
        			// Stores under LOGIN_WITH_WIFI whether Wi-Fi was connected when the update
        			// check began.
        			SettingUtils.setSetting(LoginingActivity.this, LOGIN_WITH_WIFI, WifiAdmin.isConnectWifi());
        			UpdateManager.checkUpdate();
        			handler.sendEmptyMessage(CHECK_UPDATE_FINISHED);
        		}
        	}
        };
        
        loadImsThread  = new Thread(){
        	@Override
        	public void run() {
        		super.run();
        		if ( !Thread.currentThread().isInterrupted()){
        			Result result = XdmManager.getInstance().getIMSInfo();
        			// Any code other than 200 is a failure, and the result data is sent on as the
        			// error text.
        			if (result.getCode() == 200){
		        		IMSInfo imsInfo = new IMSInfo();
		        		// If the data is not an IMSInfo the cast throws; this is reported as a
		        		// parse error and the thread ends without storing anything.
		        		try{
		        			imsInfo = (IMSInfo) result.getData();
		        		}catch (Exception e) {
		        			handler.obtainMessage(LOAD_IMSINO_FAIL, getString(R.string.parse_error)).sendToTarget();
		        			return;
						}
		        		
		        		// Example: user name "u" after Utils.addV and realm "r" give private ID
		        		// "u@r", XDM login "sip:u@r" and conference URI "sip:message@r".
		        		String publicID = RcsSettings.getInstance().getUserProfileImsUserName();
		    			String homeDomain = imsInfo.getRealm();
		    			publicID = Utils.addV(publicID);
		    			String privateID = publicID + "@" + homeDomain;
		    			String sip = "sip:" + publicID + "@"+homeDomain;
		    			String conf = "sip:message@" + homeDomain;
		        		
		    			RcsSettings.getInstance().setUserProfileImsDomain(homeDomain);
		    			RcsSettings.getInstance().setUserProfileImsPassword(imsInfo.getPassword());
		    			String addr = imsInfo.getHost();
		    			
		    			// The proxy address is stored as an IP. A host name is resolved first; if
		    			// resolution fails, getAddrByName returns the name unchanged.
		    			boolean bAddr = isIPAddr(addr);
		    			LogHelper.trace("addr="+addr+",bAddr="+bAddr);
		    			if (!bAddr){
		    				addr = getAddrByName(addr);
		    				LogHelper.trace("addr="+addr);
		    			}
		    			RcsSettings.getInstance().setUserProfileImsProxyAddr(addr);
		    			RcsSettings.getInstance().setUserProfileImsProxyPort(imsInfo.getPort());
		    			// When LoginActivity.NEIWANG is set, a fixed proxy address and port
		    			// replace the values from the server.
		    			if (LoginActivity.NEIWANG){
		    				RcsSettings.getInstance().setUserProfileImsProxyAddr("10.185.40.196");
		    				RcsSettings.getInstance().setUserProfileImsProxyPort("5066");
		    			}
		    			
		    			RcsSettings.getInstance().setUserProfileXdmLogin(sip);
		    			RcsSettings.getInstance().setUserProfileImConferenceUri(conf);
		    			RcsSettings.getInstance().setUserProfileImsPrivateId(privateID);
		    			// Success is posted before my info loads, so the status text changes while
		    			// loadMyInfo runs on this thread.
		    			handler.sendEmptyMessage(LOAD_IMSINO_SUCCESS);
		    			
		    			// Skipped if loginFail interrupted this thread in the meantime;
		    			// LOAD_MYINFO_FINISHED is then never sent.
		    			if (!this.isInterrupted()){        			
		        			loadMyInfo();
		        			handler.sendEmptyMessage(LOAD_MYINFO_FINISHED);
		    			}
	        		}else{
	        			// handler casts obj to String for the toast, so this data has to be text.
	        			Message msg = handler.obtainMessage(LOAD_IMSINO_FAIL, result.getData());
	        			handler.sendMessage(msg);
	        		}
        		}
        	}
        };
	}

	
    /**
     * A blocking DNS lookup, so it runs on loadImsThread rather than the UI thread. Any exception
     * is logged and the input comes back unchanged.
     */
    private String getAddrByName(String domain){
    	String addr = domain;
		try {
			InetAddress address = InetAddress.getByName(domain);
			String ip = address.getHostAddress();
			LogHelper.trace(ip);
			addr = ip;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.trace("域名解析出错");
		}
		return addr;
	}
    
    private boolean isIPAddr(String addr){
    	String reg = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
    	Pattern p = Pattern.compile(reg);
    	Matcher m  = p.matcher(addr);
    	return m.matches();
    }
    
	/**
	 * Runs on every resume. Wi-Fi on and connected: nothing happens here, and the receiver's
	 * connected event leads on. On but not connected: a prompt offers the settings. Off: a dialog
	 * asks to enable it.
	 */
	private void checkWifiState() {
		// check wifi if available
        textView.setText(R.string.detecting_network);
        
        WifiManager manager = wifiAdmin.GetWifiManager();
        boolean enable = manager.isWifiEnabled();
        if (enable) {
            if (!WifiAdmin.isConnectWifi()) {
                openWifiSetting();
            }
        } else {
        	showOpenWifiDlg();
        }
	}

    /**
     * The isFinishing guard keeps the dialog off a closing activity, for example when the timer
     * fires late. OK opens the system Wi-Fi settings, and coming back runs onResume again; Cancel
     * goes on without Wi-Fi.
     */
    private void openWifiSetting() {
    	if(!isFinishing()) {
    		new AlertDialog.Builder(this)
    				.setTitle(R.string.tip)
    				.setMessage(R.string.wifi_no_connect)
    				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    						startActivity(intent);
    					}
    				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						checkUpdate();
    					}
    					
    				}).show();
    	}
    }
    
    private void showOpenWifiDlg() {
    	String msg = getString(R.string.ask_open_wifi);
    	// While roaming, a roaming notice is appended to the question.
    	if (CallManager.isRoaming()){
    		msg += getString(R.string.roaming);
    	}
    	new AlertDialog.Builder(this)
    	.setTitle(R.string.tip)
    	.setMessage(msg)
    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {    		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				wifiAdmin.OpenWifi();
	            // A cancelled Timer cannot schedule again, so a fresh one is made. Repeated OK
	            // taps leave only the latest 10-second prompt pending.
	            openWifiSettingTimer.cancel();
	            openWifiSettingTimer = new Timer();
	            openWifiSettingTimer.schedule(new TimerTask() {					
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread; post moves the dialog onto the
						// UI thread.
						handler.post(new Runnable() {						
							@Override
							public void run() {
								openWifiSetting();									
							}
						});
					}
				}, TIME_OUT);								                   
			}
    	})
    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining Wi-Fi continues with the update check over whatever connection exists.
				checkUpdate();
			}
			
		}).show();
    }
    
    private void loadImsInfo(){
    	textView.setText(R.string.verify_number);
    	// Reached only from the update-finished case, which follows the single checkUpdate run. A
    	// second start of the same thread object would throw IllegalThreadStateException.
    	loadImsThread.start();
    }
    
    private void loadMyInfo(){
    	MyInfoManager.getInstance().loadMyInfoFromNet();	
    }
    
    private void loadSecondNumber(){
    	XdmManager.getInstance().postQueryFHM();
    	SecondNumberManager.getInstance().reloadList();    	
    }
    
    private void queryRoamingRingtone(){
    	XdmManager.getInstance().postQueryRoamingTone();
    }
    
    private void startRegisterService(){
    	// Starts ServiceManager from AsyncTask's background thread.
    	new AsyncServiceTask().execute();
    }
    
    
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// After loginFail, every message is ignored, including ones already queued.
			if (!bDestroyed){
				switch (msg.what) {			
				case LOAD_IMSINO_SUCCESS:
					textView.setText(R.string.load_personal_setting);
					break;
				case LOAD_MYINFO_FINISHED :				
					PersonManager.getInstance().clearState();
					textView.setText(R.string.load_starting_service);
					startRegisterService();
					// The reminder poll stops itself when the query finds it not ordered.
					startService(new Intent(LoginingActivity.this, CallReminderService.class));
					// The main tabs open 2000 ms later. bDestroyed is checked again because back
					// may call loginFail during the wait.
					postDelayed(new Runnable() {						
						@Override
						public void run() {
							if (bDestroyed) {
								return;
							}
							finish();
							startActivity(new Intent(LoginingActivity.this, TabMainActivity.class));
						}
					}, 2000);		
					break;				
				case LOAD_SECOND_NUMBER_FINISHED :
					textView.setText(R.string.load_roaming_ringtone);
					break;
				case LOAD_ROAMING_RINGTONE_FINISHED:
					textView.setText(R.string.load_starting_service);
					break;					
				case LOAD_IMSINO_FAIL :	
					// Turns the auto_login setting off before showing the error and leaving.
					SettingUtils.setSetting(LoginingActivity.this, "auto_login", false);
					String errInfo = (String)msg.obj;
					loginFail(errInfo);
					break;
				case CHECK_UPDATE_FINISHED : {
					// No new version: continue. A forced update with LoginActivity.TEST off opens
					// UpdateDialog, and this screen does not go on to load IMS info. An optional
					// update shows a notification and continues.
					if (UpdateManager.getNewVersion() == null) {
						loadImsInfo();
					}else {
						Version v = UpdateManager.getNewVersion();
						if (v.isForceUpdate() && !LoginActivity.TEST){
							startActivity(new Intent(LoginingActivity.this, UpdateDialog.class));
						}else{
							ServiceManager.showUpdateNotif();
							loadImsInfo();		
						}
					}			
					break;
				}
				default:
					break;
				}
			}
		}

	};
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
       @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
               int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
               switch (wifiState) {
               case WifiManager.WIFI_STATE_DISABLED:
                   textView.setText(R.string.wifi_closed);
                   break;
               case WifiManager.WIFI_STATE_DISABLING:
                   textView.setText(R.string.wifi_closing);
                   break;
               case WifiManager.WIFI_STATE_ENABLED:
                   textView.setText(R.string.wifi_wait_connect);
                   break;
               case WifiManager.WIFI_STATE_ENABLING:
                   textView.setText(R.string.wifi_opening);
                   break;
               case WifiManager.WIFI_STATE_UNKNOWN:
                   textView.setText(R.string.wifi_unknow);
                   break;
                default:
                   break;
               }
           } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
               Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
               // Only an available, connected network counts. count rises after the call, so
               // onWifiConnect sees zero only the first time.
               if (null != parcelableExtra) {
                   NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                   boolean available = networkInfo.isAvailable();
                   if (available) {
                       if (networkInfo.isConnected()) {
                    	   onWifiConnect();
                    	   count++;
                       }
                   }
               }
           }
        }
    };
    
    /**
     * Shared exit for errors and the back key. bDestroyed is set first so nothing still queued or
     * delayed can reach the UI or open the main tabs.
     */
    private void loginFail(String errInfo) {
    	bDestroyed = true;
    	// Interrupting only stops work that has not begun; code already running still finishes.
    	checkUpdateThread.interrupt();
    	loadImsThread.interrupt();
    	new Thread(){
        	@Override
        	public void run(){
				super.run();
				stopService(new Intent(LoginingActivity.this, ServiceManager.class));
			}
		}.start();
    	Toast.makeText(LoginingActivity.this, errInfo, Toast.LENGTH_LONG).show();
		startActivity(new Intent(LoginingActivity.this, DetailedLoginActivity.class));
		finish();
    }
    
    /**
     * Cancels any pending Wi-Fi prompt. The receiver is unregistered only if onPause has not
     * already done so.
     */
    protected void onDestroy() {
        openWifiSettingTimer.cancel();
        if (!stopListen) {
            stopNotify();
        }
        super.onDestroy();
    }

    private void listenNotify() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registers for both Wi-Fi state changes and network connection changes; onPause undoes
        // this.
        registerReceiver(receiver, filter);
        stopListen = false;
    }

    private void stopNotify() {
        stopListen = true;
        unregisterReceiver(receiver);
    }
    
    class AsyncServiceTask extends AsyncTask<String, Integer, Object>{    	
   	 
		@Override
		protected Object doInBackground(String... params) {
			startService(new Intent(LoginingActivity.this, ServiceManager.class));
			return null;
		}
		
	}
    
    /**
     * Cancels the pending settings prompt because the network is up, then moves on to the update
     * check.
     */
    private synchronized void onWifiConnect(){
    	if (count <= 0){
    		openWifiSettingTimer.cancel();
    		LogHelper.trace("onWifiConnect");
    		checkUpdate();
    	}
    }

	/**
	 * WifiHandler callback; this screen has nothing to do here.
	 */
	@Override
	public void showLoginDialog() {
		
	}
	
	/**
	 * Back aborts login: same cleanup as a failure, then the detailed login screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			loginFail(getString(R.string.login_canceled));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onResume() {
        super.onResume();
        listenNotify();
        checkWifiState();
    }
	
	/**
	 * Unregisters on every pause; onResume registers again and repeats the Wi-Fi check.
	 */
	protected void onPause() {
        if (!stopListen) {
            stopNotify();
        }
        super.onPause();
    }

	/**
	 * The update thread is started at most once. The flag is set before the start, so callers from
	 * the receiver and from dialogs cannot both start it.
	 */
	private synchronized void checkUpdate(){
		if (!bCheckUpdate){
			bCheckUpdate = true;
			textView.setText(R.string.checking_update);
			checkUpdateThread.start();
		}
	}

}
