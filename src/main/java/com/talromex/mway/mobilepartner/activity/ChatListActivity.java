package com.talromex.mway.mobilepartner.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.handler.TabHandler;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.utils.HandlerUtils;

/**
 * Message tab (tab 3 of TabMainActivity): one row per conversation of MessageDataBase, loaded
 * and drawn by ChatSelectActivity (rows without tick boxes). A tap opens ChatActivity for that
 * contact, the button opens NewChatActivity, and the options menu ChatSelectActivity to delete
 * conversations.
 */
public class ChatListActivity extends ChatSelectActivity {

	/**
	 * Item id of the options menu. TabMainActivity's exit item, added through
	 * super.onCreateOptionsMenu, uses Menu.NONE (0).
	 */
	private static final int MENU_BATCH_DELETE = 1;

	/**
	 * Registered between onResume and onPause. MessageHandler sends receive_short_msg for every
	 * incoming message that is not shown in an open chat, so the list is reloaded then.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateList();
		}
	};

	private boolean resumedBefore = false;

	/**
	 * ChatSelectActivity sets up its own screen and starts loading; this layout replaces it, and
	 * its list is the one that gets the loaded adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_list);
		listView = (ListView) findViewById(R.id.chatListView);
		listView.setOnItemClickListener(openChat);
		findViewById(R.id.chatListBtnInvite).setOnClickListener(this);
	}

	@Override
	protected boolean showsCheckBoxes() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		TabHandler.setText(getResources().getString(R.string.chat_list));
		// Reloaded on every resume but the first (super.onCreate has just started the load), so a
		// conversation read, sent or deleted in ChatActivity or ChatSelectActivity shows its new
		// state when coming back.
		if (resumedBefore) {
			updateList();
		}
		resumedBefore = true;
		registerReceiver(receiver, new IntentFilter(HandlerUtils.RECEIVE_SHORT_MSG));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chatListBtnInvite) {
			startActivity(new Intent(this, NewChatActivity.class));
		}
	}

	private AdapterView.OnItemClickListener openChat = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ChatActivity looks the name up itself and clears the unread count when it resumes.
			Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
			intent.putExtra("number",
					((ChatMessage) parent.getItemAtPosition(position)).getContact());
			startActivity(intent);
		}
	};

	/**
	 * super adds TabMainActivity's exit item (the parent's menu), so it stays available on this
	 * tab.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_BATCH_DELETE, 1, R.string.batch_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_BATCH_DELETE) {
			startActivity(new Intent(this, ChatSelectActivity.class));
			return true;
		}
		// Anything else (the exit item) is handled by TabMainActivity.
		return super.onOptionsItemSelected(item);
	}
}
