/*
 * Hosts the five-tab main screen (call records, contacts, dial, chat list, settings) and keeps its
 * login banner and contact data current. onCreate first sends the user to the login screens on
 * first run or a pending auto-login; otherwise it builds the tabs and, while the place_inserted
 * setting is false, imports bundled place SQL on a worker thread. onResume registers a broadcast
 * receiver for short messages, registration results and connectivity changes, then uses the static
 * reloadType to choose between a database contact reload, a network state load or a background
 * change check. Worker threads report through the handler, which broadcasts list reload or refresh
 * intents and resets reloadType to LOAD_DEFAULT.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.database.PlaceDataBase;
import com.talromex.mway.mobilepartner.handler.TabHandler;
import com.talromex.mway.mobilepartner.interfaces.TabInterface;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.manager.PlaceManager;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.utils.AES;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TabMainActivity extends TabActivity implements OnClickListener,
		TabInterface {
	/**
	 * Index of the dial tab, selected at startup and whenever an incoming intent carries a phone
	 * number.
	 */
	private static final int DEFAULT_TAB = 2;
	private TabHost tabHost;
	private TextView infoText;
	private TextView titleText;
	private Button loginBtn;
	private Button helpBtn;
	private TabWidget tabWidget;
	/**
	 * Values for reloadType: LOAD_CONTACT_STATE reloads contacts from the database and then loads
	 * state from the network, LOAD_CONTACT_ONLY reloads contacts only, LOAD_STATE_ONLY loads
	 * network state only.
	 */
	public static final int LOAD_DEFAULT = 0;
	public static final int LOAD_CONTACT_STATE = 1;
	public static final int LOAD_CONTACT_ONLY = 2;
	public static final int LOAD_STATE_ONLY = 3;
	private static final int TAB_COUNT = 5;
	private static final int TAB_NO_SELECTED = R.drawable.nav_back;
	private static final int TAB_SELECTED = R.drawable.nav_back_light;

	/**
	 * Icons indexed by tab position, this array for unselected tabs and tab_icon_p for the
	 * selected one; both need TAB_COUNT entries because updateTabIcon indexes them from 0 to
	 * TAB_COUNT-1.
	 */
	private static final int[] tab_icon = { R.drawable.callrecords_normal,
			R.drawable.contact_normal, R.drawable.dial_normal,
			R.drawable.shortmessage_normal, R.drawable.setting_normal };

	private static final int[] tab_icon_p = { R.drawable.callrecords_light,
			R.drawable.contact_light, R.drawable.dial_light,
			R.drawable.shortmessage_light, R.drawable.setting_light };
	
	/**
	 * Static, so a value set through setReloadType by other code before this activity resumes is
	 * seen by onResume; the handler sets it back to LOAD_DEFAULT once a load finishes.
	 */
	private static int reloadType = LOAD_DEFAULT;
	
	public static void setReloadType(int type){
		reloadType = type;
	}
	
	/**
	 * Values of the "action" int extra that onNewIntent acts on.
	 */
	public static final int ACTION_EXIT = 2;
	public static final int ACTION_SHOW_CONTACT = 11;
	private ProgressDialog dlg;
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);
		// The default of true sends a fresh install to LoginActivity; the flag is cleared first so
		// the next launch gets past this check, and finish plus return skip all view setup.
		boolean first = SettingUtils.getSetting(this, "first", true);
		if(first){
			SettingUtils.setSetting(this, "first", false);
		    Intent intent = new Intent(TabMainActivity.this, LoginActivity.class);
		    startActivity(intent);
		    finish();
		    return;
		}
		
		boolean autoLogin = SettingUtils.getSetting(this, "auto_login", false);
		// Hands off to LoginingActivity only when a number and password are both stored and
		// ServiceManager has not started yet.
		if(autoLogin){
			String number = SettingUtils.getSetting(this, "telephone", "");
			String password = SettingUtils.getSetting(this, "password", "");
			if(!TextUtils.isEmpty(number) && !TextUtils.isEmpty(password) && !ServiceManager.isStarted()){
				Intent intent = new Intent(this, LoginingActivity.class);
				startActivity(intent);
				finish();
				return;
			}
		}
		LoginActivity.isContactListShow = true;
		this.infoText = (TextView) findViewById(R.id.infoText);
		this.loginBtn = (Button) findViewById(R.id.loginBtn);
		this.helpBtn = (Button) findViewById(R.id.helpBtn);
		this.titleText = (TextView) findViewById(R.id.top_msg);
		this.loginBtn.setOnClickListener(this);
		this.helpBtn.setOnClickListener(this);
		tabHost = this.getTabHost();
		tabWidget = tabHost.getTabWidget();
		tabWidget.setStripEnabled(false);

		// Each indicator is its own inflated tab_item layout; updateTabIcon later looks up
		// tabItemLayout, tabItemImage and unreadCount inside these views.
		RelativeLayout[] top_layout = new RelativeLayout[TAB_COUNT];
		for (int i = 0; i < top_layout.length; i++) {
			top_layout[i] = new RelativeLayout(this);
			LayoutInflater.from(this).inflate(R.layout.tab_item, top_layout[i],
					true);
		}

		// The order of these addTab calls fixes tab indices 0 to 4, which the icon arrays,
		// DEFAULT_TAB and every setCurrentTab call rely on.
		tabHost.addTab(tabHost.newTabSpec("tab0")
				.setIndicator(top_layout[0])
				.setContent(new Intent(this, CallRecordsPage.class)));
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(top_layout[1])
				.setContent(new Intent(this, ContactListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(top_layout[2])
				.setContent(new Intent(this, DialPage.class)));
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator(top_layout[3])
				.setContent(new Intent(this, ChatListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setIndicator(top_layout[4])
				.setContent(new Intent(this, SettingsPage.class)));
		
		// Any exception from getNumberFromIntent is swallowed, leaving number null so nothing is
		// passed to DialPage.
		String number = null;
		try{
		   number = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);	
		}catch(Exception e){
			
		}
		if(number != null){
			DialPage.setGotNumber(PhoneNumberUtils.stripSeparators(number));	
		}
		// An action extra of 10 opens tab 0; any other value, including the -1 default, opens the
		// dial tab.
		if(getIntent().getIntExtra("action", -1) == 10){			
			tabHost.setCurrentTab(0);
		}else{
		    tabHost.setCurrentTab(DEFAULT_TAB);
		}
		// The listener is attached after the first setCurrentTab, so the starting tab's icons are
		// drawn by the updateTabIcon call in onResume instead.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int index = tabHost.getCurrentTab();
				updateTabIcon(index);
			}
		});
		
		// The flag becomes true only after the import thread gets past reading the resource, so a
		// failed read leads to another attempt on the next onCreate.
		boolean insertedPlace = SettingUtils.getSetting(this, "place_inserted", false);
		if(!insertedPlace){
			showInsertDlg();
		}
	}
	 
	 /**
	  * Shows a progress dialog, then on a worker thread reads the raw sql_insert resource into a
	  * list with one statement per line and hands it to PlaceDataBase.execSQL. PlaceManager is
	  * stopped for the import and started again afterwards even when it fails, and INSERT_FINISHED
	  * goes through the handler so the dialog is dismissed on the UI thread.
	  */
	 private void showInsertDlg(){
		 dlg = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.inserting_place));
		 new Thread(){
			 public void run() {
				super.run();
				PlaceManager.getInstance().stop();
				try {
					InputStreamReader r = new InputStreamReader(getResources().openRawResource(R.raw.sql_insert));
					BufferedReader reader = new BufferedReader(r);
					String line = null;
					ArrayList<String> sqls = new ArrayList<String>();
					try{
						while((line = reader.readLine()) != null){
							sqls.add(line);
						}
					}finally{
						reader.close();
					}
					try{
						// Errors from execSQL are caught here, so place_inserted is still set
						// after a failed execution; only an error opening or reading the resource
						// skips it.
						PlaceDataBase.getInstance().execSQL(sqls);
					}catch(Exception e){
						e.printStackTrace();
					}
					SettingUtils.setSetting(TabMainActivity.this, "place_inserted", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				PlaceManager.getInstance().start();
				handler.sendEmptyMessage(INSERT_FINISHED);
			}
		 }.start();
	 }
	 
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String number = null;
		try{
    		number = PhoneNumberUtils.getNumberFromIntent(intent, this);
		}catch(Exception e){
			
		}
		if(number != null && !number.equals("")){
			DialPage.setGotNumber(PhoneNumberUtils.stripSeparators(number));
			tabHost.setCurrentTab(DEFAULT_TAB);	
	    }else{
			LogHelper.trace("onNewIntent");
		    int action = intent.getIntExtra("action", -1);
			if(action == 10){
				tabHost.setCurrentTab(0);
			}else if(action == ACTION_SHOW_CONTACT){
				tabHost.setCurrentTab(1);
			}else if(action == ACTION_EXIT){
				Intent exitIntent = new Intent(this, DetailedLoginActivity.class);
				exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(exitIntent);
				finish();
			}						
		}
	}
	private void showInfo(String text) {
		infoText.setVisibility(View.VISIBLE);
		infoText.setText(text);
	}

	private void hideInfo() {
		infoText.setVisibility(View.GONE);
	}

	/**
	 * Walks all TAB_COUNT indicators, giving the tab at index the light icon and light background
	 * and every other tab the normal ones, then sets each badge; tab 3 shows MessageManager's
	 * unread total when it is above zero, for example 4 shows "4".
	 */
	private void updateTabIcon(int index) {
		for(int i =0; i<TAB_COUNT; i++){	
		View layout = tabWidget.getChildAt(i).findViewById(R.id.tabItemLayout);
		ImageView img = (ImageView)tabWidget.getChildAt(i).findViewById(R.id.tabItemImage);	
		if (index == i){
			img.setBackgroundResource(tab_icon_p[i]);
			layout.setBackgroundResource(TAB_SELECTED);
		}else{
			img.setBackgroundResource(tab_icon[i]);
			layout.setBackgroundResource(TAB_NO_SELECTED);
		} 
		TextView count = (TextView)tabWidget.getChildAt(i).findViewById(R.id.unreadCount);
		if(i == 0){
			int unreadCount = 0;
			if (unreadCount > 0) {
				count.setText(unreadCount + "");
				count.setVisibility(View.VISIBLE);
			} else {
				count.setVisibility(View.GONE);
			}
		}else if(i == 3){
			int  unreadCount = MessageManager.getInstance()
					.getAllUnreadCount();
			if (unreadCount > 0) {
				count.setText(unreadCount + "");
				count.setVisibility(View.VISIBLE);
			} else {
				count.setVisibility(View.GONE);
			}
	    }else {
			count.setVisibility(View.GONE);
		}
	}
	}

	/**
	 * Registered in onResume and unregistered in onPause, so views are updated only while this
	 * activity is in the foreground.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("receive_short_msg")) {
				int index = tabHost.getCurrentTab();
				updateTabIcon(index);
			} else if (action.equals("igt_register_message")) {
				// The code is read as a short with default 0, which matches no case and changes
				// nothing.
				short messageCode = intent.getShortExtra("code", (short)0);
				String phrase = intent.getStringExtra("phrase");
				switch (messageCode) {
				case 900:
					showInfo(getString(R.string.logining));
					loginBtn.setVisibility(View.GONE);
					break;
				case 901:
					hideInfo();
					loginBtn.setVisibility(View.GONE);
					// A network state load starts here only when PersonManager reports a negative
					// state size.
					if(PersonManager.getInstance().getStateSize() < 0){
						loadPersonStateFormNet();
					}
					break;
				case 903:
					// The phrase is matched by substring and replaced with a localized message;
					// the "parallel registrations" case also stops the ServiceManager service so
					// the login button is the way back in.
					if(phrase.contains("parallel registrations")){
						phrase = getString(R.string.user_already_login);
						Intent stopService = new Intent(TabMainActivity.this, ServiceManager.class);
						stopService(stopService);
					}else if(phrase.contains("user unknown")){
						phrase = getString(R.string.user_unknow);								
					}else if(phrase.contains("Dialog terminated")){
						phrase = getString(R.string.time_out);
					}
					loginBtn.setVisibility(View.VISIBLE);
					showInfo(getString(R.string.login_fail) + "，" + phrase);
					break;
				}

			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean ava = NetworkUtil.isNetworkAvailable();
				LogHelper.trace("network action:" + ava);
				// When the network returns, updateLoginBtn recomputes the banner from the
				// SipService state instead of just hiding it.
				if (ava) {
					updateLoginBtn();
				} else {
					showInfo(getString(R.string.network_enable));
				}

			}

		}

	};
	
	private static final int LOAD_NET_CONTACT_FINISHED = 1;
	private static final int RELOAD_CONTACT_FINISHED = 4; //重新加载联系人完成
	private static final int CONTACT_CHANGE = 5; //联系人有改变
	private static final int CONTACT_NO_CHANGE = 6; //联系人没有改变
	private static final int INSERT_FINISHED = 8;
    /**
     * Created on the main thread together with the activity, so messages posted by the worker
     * threads run where views and dialogs can be touched.
     */
    Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case RELOAD_CONTACT_FINISHED:
				// With contacts loaded and LOAD_CONTACT_STATE requested, the list reload broadcast
				// is followed by a network state load; other types only mark the load as
				// succeeded. With no contacts, state is loaded from the network whatever the type.
				if(PersonManager.getInstance().getContactSize() > 0){
				   if(reloadType == LOAD_CONTACT_STATE){				
					    Intent intent = new Intent(
								"com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST");
					    sendBroadcast(intent);
						loadPersonStateFormNet();
				   }else{
					    ContactListActivity.bLoadContactSucceed = true;
						Intent intent = new Intent(
								"com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST");
						sendBroadcast(intent);
				    }
				}else{
					ContactListActivity.bLoadContactSucceed = true;
					Intent intent = new Intent(
							"com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST");
					sendBroadcast(intent);
					loadPersonStateFormNet();
				}
				reloadType = LOAD_DEFAULT;
				break;
			case LOAD_NET_CONTACT_FINISHED:
				ContactListActivity.bLoadContactSucceed = true;
				// Only the verify-number failure in loadPersonStateFormNet attaches error text;
				// the early returns there send a null obj and so take the success path with its
				// PhotoManager cleanup and refresh broadcast.
				String error = (String)msg.obj;
				if(error != null && !error.equals("")){
					showInfo(error);
					reloadType = LOAD_DEFAULT;
					return;
				}else{
					PhotoManager.getInstance().removeNullList();
						Intent intent = new Intent(
								"com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST");
				        sendBroadcast(intent);
					reloadType = LOAD_DEFAULT;
				}
				break;
			case CONTACT_CHANGE:
				// Forcing LOAD_CONTACT_STATE makes the RELOAD_CONTACT_FINISHED case follow the
				// database reload with a network state load.
				reloadType = LOAD_CONTACT_STATE;
				reloadContact();
				break;
			case INSERT_FINISHED:
				if(dlg != null && dlg.isShowing()){
					dlg.dismiss();
				}
				sendBroadcast(new Intent("com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST"));
				break;
			}
		}
    };
    
	@Override
	protected void onPause() {
		super.onPause();
		// Detaching the TabHandler interface here pairs with setInterface in onResume, so setText
		// calls only reach a resumed activity.
		TabHandler.removeInterface();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogHelper.trace("TabMainActivity onResume");
		updateLoginBtn();
		TabHandler.setInterface(this);
		IntentFilter intentFilter = new IntentFilter();		
		intentFilter.addAction("receive_short_msg");	
		intentFilter.addAction("igt_register_message");	
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, intentFilter);
		int index = tabHost.getCurrentTab();
		updateTabIcon(index);
		// With no explicit request, a negative contact size upgrades to a full reload and a
		// negative state size to a state-only load; otherwise checkContact runs in the background.
		if(reloadType == LOAD_DEFAULT){			
			if(PersonManager.getInstance().getContactSize() < 0){
		    	reloadType = LOAD_CONTACT_STATE;
			 }else if(PersonManager.getInstance().getStateSize() < 0){
			    reloadType = LOAD_STATE_ONLY;
			 }
		}
		LogHelper.trace("load type = " + reloadType);
		if(reloadType != LOAD_DEFAULT){
		    checkReload();
		}else{
			checkContact();
		}
		
	}
	
	/**
	 * Runs PersonManager.isContactChange off the UI thread and posts CONTACT_CHANGE or
	 * CONTACT_NO_CHANGE for the handler.
	 */
	private void checkContact(){
		new Thread(){
			
			@Override
			public void run() {
				super.run();
		        boolean change = PersonManager.getInstance().isContactChange();
		        LogHelper.trace("contact change=" + change);
		        if(change){
		        	handler.sendEmptyMessage(CONTACT_CHANGE);
		        }else{
		        	handler.sendEmptyMessage(CONTACT_NO_CHANGE);
		        }
			}
		}.start();
	}

	/**
	 * LOAD_CONTACT_STATE and LOAD_CONTACT_ONLY both start reloadContact; they differ only in how
	 * the handler treats the result.
	 */
	private void checkReload() {
		switch (reloadType) {
		case LOAD_CONTACT_STATE:
			reloadContact();
			break;
		case LOAD_STATE_ONLY:
			loadPersonStateFormNet();
			break;
		case LOAD_CONTACT_ONLY:
			reloadContact();
			break;
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.clear();
		// The exit item is added with item id Menu.NONE, which is the case onOptionsItemSelected
		// matches.
		menu.add(Menu.NONE, Menu.NONE, 0, R.string.exit).setIcon(R.drawable.menu_exit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		switch (itemId) {
		case Menu.NONE:
			// Exits through MainApplication.exitMe and then finishes this activity.
			MainApplication.exitMe();
			finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Loads all contacts from the database on a worker thread, then posts RELOAD_CONTACT_FINISHED
	 * so the handler can broadcast and decide on a state load.
	 */
	private void reloadContact(){
		new Thread(){


			@Override
			public void run() {
				super.run();
				PersonManager.getInstance().loadAllContactFromDB();
				handler.sendEmptyMessage(RELOAD_CONTACT_FINISHED);
			}
		}.start();
		
	}

	/**
	 * Every path posts LOAD_NET_CONTACT_FINISHED. Without a network or a started service it posts
	 * at once with no error. When SipService is null, registered or registering, a worker thread
	 * fetches IMS info first if the AES key is empty, stopping with the verify-number error unless
	 * the result code is 200, then refreshes all contacts from the network. Otherwise it starts
	 * SipService and posts at once.
	 */
	private void loadPersonStateFormNet() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Message msg = handler.obtainMessage(LOAD_NET_CONTACT_FINISHED);
			handler.sendMessage(msg);
			return;
		}
		if (!ServiceManager.isStarted()) {
			Message msg = handler.obtainMessage(LOAD_NET_CONTACT_FINISHED);
			handler.sendMessage(msg);
			return;
		}
		SipService sipService = null;
		sipService = ServiceManager.getSipService();
		if (sipService == null || sipService.isRegistered()
				|| sipService.isRegisting()) {
			new Thread() {
				public void run() {
					super.run();
					if(TextUtils.isEmpty(AES.getKey())){
						LogHelper.trace("key null");
						Result result = XdmManager.getInstance().getIMSInfo();
						if(result.getCode() == 200){
							  MyInfoManager.getInstance().loadMyInfoFromNet();
						}else{
							Message msg = handler.obtainMessage(LOAD_NET_CONTACT_FINISHED, getString(R.string.verify_number_error));
							handler.sendMessage(msg);
							return;
						}
					}
					XdmManager.getInstance().refreshAllContactFromNet();
					Message msg = handler.obtainMessage();
					msg.what = LOAD_NET_CONTACT_FINISHED;
					handler.sendMessage(msg);
				}

			}.start();
		} else {
			sipService.start();
			Message msg = handler.obtainMessage(LOAD_NET_CONTACT_FINISHED);
			handler.sendMessage(msg);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginBtn:
			Intent intent = new Intent(TabMainActivity.this, LoginActivity.class);
            startActivity(intent);
			break;
		case R.id.helpBtn:
            startActivity(new Intent(this, HelpActivity.class));
			break;
		}

	}

	/**
	 * Maps the SipService state to the banner: no service or not registered shows the
	 * not-logged-in text with the login button, registering shows the logging-in text, registered
	 * hides both.
	 */
	private void updateLoginBtn() {
		SipService sipService = null;
		sipService = ServiceManager.getSipService();
		if (sipService == null) {
			showInfo(getString(R.string.no_login));
			loginBtn.setVisibility(View.VISIBLE);
		} else if (sipService.isRegisting()) {
			showInfo(getString(R.string.logining));
			loginBtn.setVisibility(View.GONE);
		} else if (sipService.isRegistered()) {
			hideInfo();
			loginBtn.setVisibility(View.GONE);
		} else {
			showInfo(getString(R.string.no_login));
			loginBtn.setVisibility(View.VISIBLE);
		}
	}
    
	/**
	 * Called through TabInterface, which TabHandler holds only between onResume and onPause, to
	 * change the top title text.
	 */
	@Override
	public void setText(String text) {
		titleText.setText(text);
	}
}
