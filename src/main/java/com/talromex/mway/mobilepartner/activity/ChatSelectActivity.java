/*
 * Shows the chat sessions as a list of tickable rows and deletes the messages of the ticked
 * contacts. onCreate wires the list and two buttons, then calls updateList, which fetches sessions
 * on a worker thread and posts message 0 to handler. On the UI thread, message 0 builds a new
 * ChatListAdapter, whose constructor replaces list and checkList with an all-false tick list of
 * the same size. Row clicks and the select-all button change checkList, redraw the list and call
 * refreshBtn, which recounts ticks into count; onClick reads count to decide whether deletion may
 * start. deleteSelected removes the ticked contacts' messages on a worker thread, and message 1
 * then closes the progress dialog and reloads.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.database.MessageDataBase;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatSelectActivity extends Activity implements
		View.OnClickListener {

	ListView listView;

	/**
	 * Runs parallel to list by index: entry i says whether row i is ticked. It stays null until
	 * the first load reaches the handler.
	 */
	private ArrayList<Boolean> checkList;
	private ArrayList<ChatMessage> list;
	/**
	 * Toggled by each select-all press and used only for that button's label and fill value;
	 * single row clicks never change it.
	 */
	boolean selectAll = false;
	private ChatListAdapter adapter;
	private Button delBtn;
	private Button selectAllBtn;
	private ProgressDialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.chat_list_select);
		listView = (ListView) findViewById(R.id.contactSelectListView);
		delBtn = (Button) findViewById(R.id.contactSelectBtnOK);
		selectAllBtn = (Button) findViewById(R.id.contactSelectBtnAll);
		listView.setOnItemClickListener(itemListener);
		delBtn.setOnClickListener(this);
		selectAllBtn.setOnClickListener(this);
		updateList();
	}

	/**
	 * Loads the sessions from MessageDataBase off the UI thread. Message 0 then builds a fresh
	 * adapter on the UI thread, which sets list and checkList, so every tick is cleared.
	 */
	public void updateList() {
		new Thread() {
			@Override
			public void run() {
				handler.obtainMessage(0, MessageDataBase.getInstance().getSessionList())
						.sendToTarget();
			}
		}.start();
	}

	/**
	 * Called after every change to checkList. It sets the toggle label and recounts ticks into
	 * count, so the delete label and the guard in onClick match the rows, e.g. two ticked rows
	 * give the delete text followed by "(2)". checkList must already be loaded.
	 */
	public void refreshBtn() {
		if (selectAll) {
			selectAllBtn.setText(R.string.cancel_select);
		} else {
			selectAllBtn.setText(R.string.select_all);
		}
		int size = checkList.size();
		count = 0;
		for (int i = 0; i < size; i++) {
			if (checkList.get(i)) {
				count++;
			}
		}
		delBtn.setText(getString(R.string.delete)+"("+count+")");
	}

	/**
	 * Written only by refreshBtn; while it is 0, the delete button shows a toast instead of a
	 * dialog.
	 */
	int count = 0;

	@Override
	public void onClick(View arg0) {

		switch (arg0.getId()) {

		case R.id.contactSelectBtnOK:
			// With 3 rows ticked, count is 3 and the confirm dialog names 3 sessions; the removal
			// itself starts only from its positive button.
			if (count > 0) {
				new AlertDialog.Builder(ChatSelectActivity.this)
						.setTitle(R.string.tip)
						.setMessage("确定删除选中的"+count+"个会话吗？")
						.setPositiveButton(R.string.delete,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										deleteSelected();
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();

			} else {
				Toast.makeText(this, R.string.select_empty, Toast.LENGTH_SHORT)
						.show();
			}

			break;
		case R.id.contactSelectBtnAll:
			setSelectAll();
			break;
		default:
			break;
		}
	}

	private void setSelectAll() {
		// Nothing is listed before the first load ends.
		if (checkList == null) {
			return;
		}
		// The whole list is flipped from the toggle, not from the rows: after select-all,
		// unticking one row leaves selectAll true, so the next press clears every row.
		selectAll = !selectAll;
		int size = checkList.size();
		// The list is rebuilt at its old size, so indexes still line up with list.
		checkList.clear();
		for (int i = 0; i < size; i++) {
			checkList.add(selectAll);
		}

		adapter.notifyDataSetChanged();
		refreshBtn();
	}

	private void deleteSelected() {

		dlg = ProgressDialog.show(ChatSelectActivity.this,
				getString(R.string.please_wait),
				getString(R.string.deleteing_choiced));
		new Thread() {
			public void run() {
				super.run();
				// Both list and checkList are read by the same index, so they must still come from
				// the same adapter load.
				int size = checkList.size();
				for (int i = 0; i < size; i++) {
					if (checkList.get(i)) {
						String number = list.get(i).getContact();
						MessageManager.getInstance().removeMessage(number);

					}
				}
				// UI work is left to the handler, because this thread must not touch views or
				// dialogs.
				handler.sendEmptyMessage(1);
			};
		}.start();
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// arg2 is the clicked row's position and indexes checkList directly.
			boolean b = checkList.get(arg2);

			// Removing and re-inserting at the same index negates one entry and keeps every other
			// position in place.
			checkList.remove(arg2);
			checkList.add(arg2, !b);
			adapter.notifyDataSetChanged();
			refreshBtn();
		}
	};

	// 0: adapter loaded, 1: deletion finished
	Handler handler = new Handler() {
		// The handler is created while the activity is built, so its messages and posted runnables
		// run on the UI thread, where the worker results are applied.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// msg.obj is the session list sent by updateList; building the adapter resets list
				// and clears every tick.
				adapter = new ChatListAdapter(ChatSelectActivity.this,
						(ArrayList<ChatMessage>) msg.obj);
				listView.setAdapter(adapter);
				refreshBtn();
				break;
			case 1:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				// Reloading drops the deleted sessions and rebuilds checkList to the new size.
				updateList();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Whether the rows show their tick boxes; the message tab (ChatListActivity) hides them.
	 */
	protected boolean showsCheckBoxes() {
		return true;
	}

	/**
	 * The constructor writes the activity's list and checkList, so each new adapter owns the tick
	 * state; getView reads both by position.
	 */
	public class ChatListAdapter extends BaseAdapter {

		Context myContext;
		LayoutInflater mInflater;

		public ChatListAdapter(Context context, ArrayList<ChatMessage> sessions) {

			myContext = context;
			mInflater = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list = sessions;
			checkList = new ArrayList<Boolean>();
			int size = list.size();
			for (int i = 0; i < size; i++) {
				checkList.add(false);
			}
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ListHolder holder = null;
			// A recycled row is reused only if it carries a ListHolder tag; otherwise a fresh row
			// is inflated.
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
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			} else {
				holder = (ListHolder) convertView.getTag();
			}

			ChatMessage msg = list.get(position);
			String contact = msg.getContact();
			Integer count = MessageManager.getInstance().getUnreadMsgCount(
					contact);
			// The unread badge shows only a positive count and is hidden at 0.
			if (count > 0) {

				holder.countTV.setVisibility(View.VISIBLE);
				holder.countTV.setText("" + count);
			} else {
				holder.countTV.setVisibility(View.GONE);
			}
			holder.checkBox.setVisibility(showsCheckBoxes() ? View.VISIBLE : View.GONE);
			holder.checkBox.setChecked(checkList.get(position));
			// Only a known contact's row waits for a photo under its tag.
			holder.photoView.setTag(null);
			// A call-reminder row gets a fixed title and picture and returns early, with content,
			// time and registration icon hidden; its photo tag stays null, so no async image is
			// put on it.
			if (CallReminderUtil.isCallReminderNumber(contact)) {
				holder.userNameTV.setText(getString(R.string.call_reminder));
				holder.contentTV.setVisibility(View.GONE);
				holder.regIcon.setVisibility(View.GONE);
				holder.timeTV.setVisibility(View.GONE);
				holder.photoView.setImageResource(R.drawable.call_reminder_head_photo);
				return convertView;
			}
			// A recycled row may come from a call-reminder row with these views hidden, so they
			// are shown again here.
			holder.contentTV.setVisibility(View.VISIBLE);
			holder.timeTV.setVisibility(View.VISIBLE);
			Person person = PersonManager.getInstance().getContactByNumber(
					contact);

			// If the number matches no contact, the raw number is shown as the name.
			String name = contact;

			if (person != null) {
				name = person.getName();
			}
			holder.userNameTV.setText(name);

			int contentType = msg.getContentType();
			if (contentType == 0) {
				holder.contentTV.setText(msg.getMessage());
			} else if (contentType == 1) {
				holder.contentTV.setText("[图片]");
			}
			// getTime holds epoch milliseconds as a string; only the time of day is shown, never
			// the date.
			Date date = new Date(Long.parseLong(msg.getTime()));
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			String sendTimeStr = dateFormat.format(date);
			holder.timeTV.setText(sendTimeStr);

			boolean bFriend = false;

			if (person == null) {
				holder.regIcon.setVisibility(View.GONE);
				holder.photoView
						.setImageResource(R.drawable.contact_default_photo);
			} else {
				PersonState state = PersonManager.getInstance()
						.getPersonStateByNumber(contact);
				// The person id is set below as the photo tag, and the image callback looks the
				// view up by this tag. If the row has been recycled for another contact, the
				// lookup misses, so a late photo can't land on the wrong row.
				String tag = person.getId();
				if (state != null) {
					// A known PersonState both shows the registration icon and is passed to
					// getContactPhoto as bFriend.
					bFriend = true;
					holder.regIcon.setVisibility(View.VISIBLE);
				} else {
					holder.regIcon.setVisibility(View.GONE);
				}
				holder.photoView.setTag(tag);
				Bitmap bitmap = PhotoManager.getInstance().getContactPhoto(
						contact, tag, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(final Bitmap bitmap,
									final String id) {
								// The view update is posted to handler, so it runs on the UI
								// thread whatever thread delivers the image.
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

				// A bitmap returned at once is shown now; otherwise the default photo stays until
				// the callback replaces it.
				if (bitmap != null) {
					holder.photoView.setImageBitmap(bitmap);
				} else {
					holder.photoView
							.setImageResource(R.drawable.contact_default_photo);
				}
			}

			return convertView;
		}

		/**
		 * Caches a row's views so a recycled row doesn't repeat findViewById.
		 */
		private class ListHolder {
			TextView userNameTV;
			TextView contentTV;
			TextView timeTV;
			TextView countTV;
			ImageView photoView;
			ImageView regIcon;
			CheckBox checkBox;

		}
	}

}
