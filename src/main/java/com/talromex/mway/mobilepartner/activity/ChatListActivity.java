package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.database.MessageDataBase;
import com.talromex.mway.mobilepartner.handler.TabHandler;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.HandlerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Message tab (tab 3 of TabMainActivity): one row per conversation, showing the latest message
 * of each contact from MessageDataBase. A tap opens ChatActivity for that contact, the button
 * opens NewChatActivity, and the options menu leads to ChatSelectActivity (batch delete) or
 * deletes every conversation.
 */
public class ChatListActivity extends Activity implements View.OnClickListener {

	private static final int LOAD_FINISHED = 0;

	/**
	 * Item ids of the options menu. They start at 1 because TabMainActivity's exit item, added
	 * through super.onCreateOptionsMenu, uses Menu.NONE (0).
	 */
	private static final int MENU_BATCH_DELETE = 1;
	private static final int MENU_DELETE_ALL = 2;

	private ListView listView;
	private Button btnInvite;
	private ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
	private ChatListAdapter adapter;

	/**
	 * Registered between onResume and onPause. MessageHandler sends receive_short_msg for every
	 * incoming message that is not shown in an open chat, so the list is reloaded then.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (HandlerUtils.RECEIVE_SHORT_MSG.equals(intent.getAction())) {
				updateList();
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_FINISHED:
				// The loaded list replaces the shown one on the UI thread only, so the adapter
				// never sees it change between getCount and getView.
				list = (ArrayList<ChatMessage>) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_list);
		listView = (ListView) findViewById(R.id.chatListView);
		btnInvite = (Button) findViewById(R.id.chatListBtnInvite);
		btnInvite.setOnClickListener(this);
		adapter = new ChatListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TabHandler.setText(getResources().getString(R.string.chat_list));
		// Reloaded on every resume, so a conversation read, sent or deleted in ChatActivity or
		// ChatSelectActivity shows its new state when coming back.
		updateList();
		IntentFilter filter = new IntentFilter();
		filter.addAction(HandlerUtils.RECEIVE_SHORT_MSG);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * Reads the conversations off the UI thread; LOAD_FINISHED hands them to the adapter.
	 */
	private void updateList() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				ArrayList<ChatMessage> sessions = MessageDataBase.getInstance()
						.getSessionList();
				handler.obtainMessage(LOAD_FINISHED, sessions).sendToTarget();
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chatListBtnInvite:
			startActivity(new Intent(this, NewChatActivity.class));
			break;
		default:
			break;
		}
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// ChatActivity looks the name up itself and clears the unread count when it resumes.
			Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
			intent.putExtra("number", list.get(arg2).getContact());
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
		menu.add(Menu.NONE, MENU_DELETE_ALL, 2, R.string.delete_all_chat);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BATCH_DELETE:
			startActivity(new Intent(this, ChatSelectActivity.class));
			return true;
		case MENU_DELETE_ALL:
			new AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage(R.string.ask_delete_all_chat)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MessageManager.getInstance().removeAllMessage();
									updateList();
								}
							}).setNegativeButton(R.string.cancel, null).show();
			return true;
		default:
			// Anything else (the exit item) is handled by TabMainActivity.
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * One chat_list_item row per conversation: contact name (or number), unread badge, time of
	 * day and the latest message. The row's CheckBox stays hidden here.
	 */
	public class ChatListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public ChatListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListHolder holder = null;
			if (null == convertView || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.chat_list_item, null);
				holder = new ListHolder();
				holder.userNameTV = (TextView) convertView
						.findViewById(R.id.chatListListItemName);
				holder.timeTV = (TextView) convertView
						.findViewById(R.id.chatListListItemTime);
				holder.contentTV = (TextView) convertView
						.findViewById(R.id.chatListListItemContent);
				holder.countTV = (TextView) convertView
						.findViewById(R.id.chatListListItemCount);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.chatListListItemPhoto);
				holder.regIcon = (ImageView) convertView
						.findViewById(R.id.chatListListItemRegIcon);
				convertView.setTag(holder);
			} else {
				holder = (ListHolder) convertView.getTag();
			}

			ChatMessage msg = list.get(position);
			String contact = msg.getContact();
			Integer count = MessageManager.getInstance().getUnreadMsgCount(
					contact);
			if (count > 0) {
				holder.countTV.setVisibility(View.VISIBLE);
				holder.countTV.setText("" + count);
			} else {
				holder.countTV.setVisibility(View.GONE);
			}
			// Call-reminder conversations show a fixed name and photo, without content, time or
			// registered icon, as in ChatSelectActivity.
			if (CallReminderUtil.isCallReminderNumber(contact)) {
				holder.userNameTV.setText(getString(R.string.call_reminder));
				holder.contentTV.setVisibility(View.GONE);
				holder.regIcon.setVisibility(View.GONE);
				holder.timeTV.setVisibility(View.GONE);
				holder.photoView.setTag(null);
				holder.photoView.setImageResource(R.drawable.call_reminder_head_photo);
				return convertView;
			}
			holder.contentTV.setVisibility(View.VISIBLE);
			holder.timeTV.setVisibility(View.VISIBLE);
			Person person = PersonManager.getInstance().getContactByNumber(
					contact);
			String name = contact;
			if (person != null) {
				name = person.getName();
			}
			holder.userNameTV.setText(name);

			if (msg.getContentType() == 1) {
				holder.contentTV.setText("[图片]");
			} else {
				holder.contentTV.setText(msg.getMessage());
			}
			// The time column holds epoch milliseconds; only the time of day is shown.
			Date date = new Date(Long.parseLong(msg.getTime()));
			holder.timeTV.setText(new SimpleDateFormat("HH:mm:ss").format(date));

			if (person == null) {
				holder.regIcon.setVisibility(View.GONE);
				holder.photoView.setTag(null);
				holder.photoView.setImageResource(R.drawable.contact_default_photo);
			} else {
				// A known PersonState marks a friend: registered icon, friend photo lookup.
				boolean bFriend = PersonManager.getInstance()
						.getPersonStateByNumber(contact) != null;
				holder.regIcon.setVisibility(bFriend ? View.VISIBLE : View.GONE);
				// The person id tags the photo so the async callback finds the row, or nothing
				// if the row has been reused for another contact.
				String tag = person.getId();
				holder.photoView.setTag(tag);
				Bitmap bitmap = PhotoManager.getInstance().getContactPhoto(
						contact, tag, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(final Bitmap bitmap,
									final String id) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (bitmap != null) {
											ImageView img = (ImageView) listView
													.findViewWithTag(id);
											if (img != null) {
												img.setImageBitmap(bitmap);
											}
										}
									}
								});
							}
						}, bFriend, 0);
				if (bitmap != null) {
					holder.photoView.setImageBitmap(bitmap);
				} else {
					holder.photoView.setImageResource(R.drawable.contact_default_photo);
				}
			}
			return convertView;
		}

		private class ListHolder {
			TextView userNameTV;
			TextView contentTV;
			TextView timeTV;
			TextView countTV;
			ImageView photoView;
			ImageView regIcon;
		}
	}
}
