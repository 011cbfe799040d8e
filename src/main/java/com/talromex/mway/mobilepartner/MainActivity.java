/*
 * Shows a screen where the user adds contacts to an XDM contact list and lists them, with
 * register, unregister and settings entries in the options menu. Button clicks start background
 * threads that call the XdmManager singleton. Each thread reports progress and results through
 * addMessage, which posts the text to the handler made in onCreate, so the TextView is only
 * updated on the UI thread. onCreate passes this activity to ServiceManager, and
 * setServiceUnreachableVisible sends a status line to the screen the same way.
 */
package com.talromex.mway.mobilepartner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.settings.UserProfileSettingsDisplay;
import com.talromex.mway.mobilepartner.xdm.Contact;
import com.talromex.mway.mobilepartner.xdm.Group;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.util.List;

public class MainActivity extends Activity {

	public static final int ACTION_NONE = 0;
	public static final int ACTION_SHOW_AVSCREEN = 1;
	public static final int ACTION_RESTORE_LAST_STATE = 2;
	public static final int ACTION_SHOW_HISTORY = 3;
	public static final int ACTION_SHOW_MSRP_INC_SCREEN = 4;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 5;
	public static final int ACTION_SHOW_AVCALLS_SCREEN = 6;
	public static final int ACTION_INTERCEPT_OUTGOING_CALL = 7;
	public static final int ACTION_SHOW_MESSAGE_SCREEN = 8;
	public static final int ACTION_CHECK_WIFI_SCREEN = 9;
	public static final int ACTION_SHOW_RECORD_MISS_CALL_SCREEN = 10;
	
	/**
	 * Menu item ids; MENU_REGISTER also serves as the group id for every item added in
	 * onPrepareOptionsMenu.
	 */
	private static final int MENU_REGISTER = 1;
	private static final int MENU_UNREGISTER = 2;
	private static final int MENU_SETTING = 3;
	
	private TextView textView;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it run there; addMessage relies
	 * on it being set before any post.
	 */
	private Handler handler;
	private EditText editText;
	private Button btnAdd, btnGet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ServiceManager.setMainActivity(this);
		handler = new Handler();
		
		textView = (TextView)findViewById(R.id.textView);
		editText = (EditText)findViewById(R.id.editText);
		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnGet = (Button)findViewById(R.id.btnGet);
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				addContact(editText.getText().toString());
			}
		});
		
		btnGet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getContact();
			}
		});
	}
	
	/**
	 * The XDM call runs on a new thread rather than the UI thread. The number is passed as both of
	 * the first two arguments, and the group name is percent-encoded, with "%20" standing for a
	 * space.
	 */
	public void addContact(final String number) {
		addMessage("正在添加好友...");
		new Thread() {
			public void run() {
				super.run();
				boolean b = XdmManager.getInstance().addContactToGroup(number, number, "Address%20List");
				if (b) {
					addMessage("添加好友成功");
				} else {
					addMessage("添加好友失败");
				}
			};
		}.start();
	}
	
	public void getContact() {
		addMessage("正在获取好友...");
		new Thread() {
			public void run() {
				super.run();
				String res = "获取到的好友：";
				List<Group> groups = XdmManager.getInstance().getGroupsWithOma();
				// A null or empty result still prints the header text, just with no entries under
				// it.
				if (groups == null || groups.isEmpty()) {
					addMessage(res);
					return;
				}
				// Only the first group returned is listed.
				List<Contact> contacts = groups.get(0).getContacts();
				// With two contacts, for example, the message is the header followed by two lines,
				// each holding one contact's URI.
				int len = contacts.size();
				for (int i = 0; i < len; i++) {
					res += "\n" + contacts.get(i).getUri();
				}
				addMessage(res);
			};
		}.start();
	}
	
	public void deleteContact(final String number) {
		addMessage("正在删除好友...");
		new Thread() {
			public void run() {
				super.run();
				boolean b = XdmManager.getInstance().removeContactFromGroup(number, "Address%20List");
				if (b) {
					addMessage("删除好友成功");
				} else {
					addMessage("删除好友失败");
				}
			};
		}.start();
	}
	
	/**
	 * Runs each time before the menu is shown. Clearing and rebuilding it keeps the register or
	 * unregister entry in step with the current SIP registration state.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		boolean register = ServiceManager.getSipService().isRegistered();
		if(register){
			menu.add(MENU_REGISTER, MENU_UNREGISTER, 0, "注销");
		} else {
			menu.add(MENU_REGISTER, MENU_REGISTER, 0, "注册");
		}
		
		menu.add(MENU_REGISTER, MENU_SETTING, 0, "设置");
		return true;
	}
	
	/**
	 * Returns true for any item, so every selection counts as handled, including ids not matched
	 * below.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==MENU_REGISTER){
			SipService sipService = ServiceManager.getSipService();
			sipService.register();
		} else if(item.getItemId()==MENU_UNREGISTER){
			MainApplication.unregister();
		} else if(item.getItemId()==MENU_SETTING){
			startActivity(new Intent(this, UserProfileSettingsDisplay.class));
		}
		return true;
	}
	
	public void setServiceUnreachableVisible() {
		// The message is posted here, and addMessage then posts again, so the text appears two
		// handler turns later.
		handler.post(new Runnable () {
			@Override
			public void run() {
				addMessage("注册失败超过3次，服务不可用");
			}
		});
	}
	
	/**
	 * Can be called from any thread. The appends run later on the handler's thread, in the order
	 * the posts were made, each message preceded by a separator line.
	 */
	public void addMessage(final String msg) {
		handler.post(new Runnable () {
			@Override
			public void run() {
				textView.append("---------------------\n");
				textView.append(msg + "\n");
			}
		});
	}
}
