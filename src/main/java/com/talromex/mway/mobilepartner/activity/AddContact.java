/*
 * Runs a screen for creating a new contact or editing an existing one, and saves the name, phone
 * numbers, group ids and remark through PersonManager.addNewContact on a background thread.
 * onCreate fills the fields, taking stored data when a contactId extra is present and an optional
 * extra "number". initPhones redraws the phone rows from phoneList and showPhoneCount, so every
 * redraw is preceded by checkShowPhoneList, which copies typed text back into phoneList. Group
 * membership lives in groupId as an underscore-delimited string that the group dialogs rewrite.
 * Worker threads report back through handler message codes, so views are updated on the main
 * thread.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.model.ContactGroup;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.util.ArrayList;

public class AddContact extends Activity implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_NAME = 0;
	private static final int REQUEST_NUMBER = 1;
	private static final int REQUEST_REMARK = 2;
	/**
	 * Message codes (msg.what) dispatched in handler; they form a separate channel from the
	 * request codes above, so equal values do not clash.
	 */
	private static final int LOAD_GROUP_FINISH = 0;
	private static final int SAVE_CONTACT_OK = 1;
	private static final int SAVE_CONTACT_FAIL = 2;
	private static final int LOAD_REMARK_FINISH = 3;
	private static final int ADD_GROUP_SUCCESS = 4;
	private static final int ADD_GROUP_FAIL = 5;
	
	/** 用户输入的名称 */
	private EditText nameText;
	/** 用户选择的组 */
	private TextView groupText;
	/** 用户输入的联系方式 */
	private ArrayList<String> phoneList;
	/** 用户输入的备注 */
	private EditText remarkText;
	/** 要显示的分组列表 */
	private ArrayList<ContactGroup> groupShowList;
	/** 显示联系方式的LAYOUT */
	private LinearLayout phonesLayout;
	/** 当前显示几条联系方式 */
	private int showPhoneCount = 0;
	/**
	 * Non-empty means edit mode; saveContact also parses it as the long id passed to
	 * addNewContact.
	 */
	private String contactId;
	/**
	 * Shown by saveContact and dismissed by handler when the save result arrives.
	 */
	private ProgressDialog dlg;
	/** 调出输入框时，记住当前点击的是第几个PHONE，以便返回后更新显示 */
	private static int clickPhoneIndex = 0;
	/**
	 * One inflated row per shown phone, in the same order as phoneList; rebuilt by initPhones and
	 * read by checkShowPhoneList and getSavePhoneList.
	 */
	private ArrayList<LinearLayout> phonesLayoutList;
	
	/**
	 * Concatenated numbers as loaded, compared against the saved numbers in checkNeedReload.
	 */
	private String oldNumberString = "";
	/**
	 * Comma-joined display names built by updateContactGroup and shown in groupText.
	 */
	private String groupName;
	/**
	 * Group ids wrapped in underscores, e.g. groups 3 and 7 give "_3_7_"; empty means no group.
	 */
	private String groupId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact);
		groupShowList = PersonManager.getInstance().getGroupList();
		TextView titleText = (TextView)findViewById(R.id.add_contact_msg);
		ImageButton backBtn = (ImageButton)findViewById(R.id.backbtn);
		Button companyBtn = (Button)findViewById(R.id.addcontact_btn);
		phonesLayout = (LinearLayout) findViewById(R.id.contact_phones_layout);
		LinearLayout addContactGroup = (LinearLayout) findViewById(R.id.addcontactgroup_layout);
		nameText = (EditText) findViewById(R.id.addcontactname_textview);
		groupText = (TextView) findViewById(R.id.addcontactgroup_textview);
		remarkText = (EditText) findViewById(R.id.addcontact_note_textview);
		ImageButton addPhoneBtn = (ImageButton)findViewById(R.id.btnAddPhone);
		backBtn.setOnClickListener(this);
		addContactGroup.setOnClickListener(this);
		companyBtn.setOnClickListener(this);
		addPhoneBtn.setOnClickListener(this);
		
		// 是编辑要加上原来的数据
		contactId = getIntent().getStringExtra("contactId");
		// Edit mode: the row count starts at the stored number count, while group names and the
		// remark load asynchronously and arrive through handler.
		if (contactId != null && !contactId.equals("")) {
			titleText.setText(R.string.contact_edit);
			Person person = PersonManager.getInstance().getContactById(contactId);
			phoneList = PersonManager.getInstance().getPhoneListByContactId(contactId);
			showPhoneCount = phoneList.size();
			nameText.setText(person.getName());
			groupId = PersonManager.getInstance().getContactGroupId(contactId);
			LogHelper.trace("contactId"+contactId+",groupId="+groupId);
			updateContactGroup();
			loadContactRemark(person.getId());
		} else {
			titleText.setText(R.string.contact_add);
			groupName = "";
			groupId = "";
			phoneList = new ArrayList<String>();
			nameText.setText("");
		}
		
		// Snapshot taken before the "number" extra is appended, so opening an existing contact
		// with an extra number makes checkNeedReload see a change.
		oldNumberString = getNumberString();
		String number = getIntent().getStringExtra("number");
		if (number != null && !number.equals("")) {
			phoneList.add(number);
			showPhoneCount++;
		}
		// At least one row is always drawn so there is a field to type into; phoneList may then be
		// shorter than showPhoneCount, and initPhones leaves the extra row blank.
		if (showPhoneCount == 0) {
			showPhoneCount = 1;
		}
		initPhones();
		
		clickPhoneIndex = 0;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		// Typed text is saved into phoneList first; otherwise initPhones would rebuild rows from
		// the old list and lose edits. The empty entry gives the new row a matching index.
		case R.id.btnAddPhone:
			checkShowPhoneList();
			showPhoneCount++;
			phoneList.add("");
			initPhones();
			break;
		// Name and remark are edited in InputActivity with limits of 32 and 256 characters; the
		// result comes back through onActivityResult.
		case R.id.addcontactname_layout:
			String name = nameText.getText().toString();
			showInputActivity("姓名", name, InputType.TYPE_CLASS_TEXT, 32, REQUEST_NAME);
			break;
		case R.id.addcontactgroup_layout:
			showGroupDlg();
			break;
		case R.id.add_contact_note_layout:
			String remark = remarkText.getText().toString();
			showInputActivity("备注", remark, InputType.TYPE_CLASS_TEXT, 256, REQUEST_REMARK);
			break;
		case R.id.addcontact_btn:
			// Newlines in the name become spaces before trimming; saving needs a non-empty name
			// and at least one non-blank number.
			String n = nameText.getText().toString().replaceAll("\n"," ").trim();
			ArrayList<String> list = getSavePhoneList();
			if (n == null || n.equals("") || list.size() <= 0) {
				Toast.makeText(this, R.string.name_number_no_null, Toast.LENGTH_SHORT).show();
			} else {
				saveContact(list);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 保存用户设置的联系方式
	 */
	private void checkShowPhoneList(){
		// Rebuilds phoneList from the rows, trimmed, but keeps blank entries so indices still
		// match rows, unlike getSavePhoneList.
		int size = phonesLayoutList.size();
		phoneList = new ArrayList<String>();
		for (int i=0;i<size;i++) {
			LinearLayout layout = phonesLayoutList.get(i);
			EditText editText = (EditText)layout.findViewById(R.id.contacttelephone_textview);
			String number = editText.getText().toString();
			phoneList.add(number.trim());
		}
	}
	
	/**
	 * 获得要保存的联系方式
	 */
	private ArrayList<String> getSavePhoneList(){
		// Skips blank rows; e.g. rows "123", " ", " 456 " give ["123", "456"].
		int size = phonesLayoutList.size();
		ArrayList<String> ps = new ArrayList<String>();
		for (int i=0;i<size;i++) {
			LinearLayout layout = phonesLayoutList.get(i);
			EditText editText = (EditText)layout.findViewById(R.id.contacttelephone_textview);
			String number = editText.getText().toString();
			if (number == null || number.trim().equals("")){
				continue;
			}
			ps.add(number.trim());
		}
		return ps;
	}
	
	private void initPhones() {
		// Views and the row list are cleared, then rebuilt from phoneList and showPhoneCount.
		phonesLayout.removeAllViews();
		phonesLayoutList = new ArrayList<LinearLayout>();
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The code paths shown keep showPhoneCount at 1 or more before calling here; the else
		// branch draws a single bare row for a zero count.
		if (showPhoneCount > 0) {
			int size = phoneList.size();
			for (int i=0;i<showPhoneCount;i++) {
				LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.phone_layout, null);
				LinearLayout phoneLayout = (LinearLayout) layout.findViewById(R.id.phoneLayout);
				final EditText phoneText = (EditText) layout.findViewById(R.id.contacttelephone_textview);
				ImageView contactRegIcon = (ImageView) layout.findViewById(R.id.contact_reg_icon);
				final ImageButton delBtn = (ImageButton)layout.findViewById(R.id.delPhoneBtn);
				delBtn.setVisibility(View.VISIBLE);
				// Background shape by position: a lone row gets the standalone shape; with
				// several, the first is top, the last bottom and the rest middle, e.g. 3 rows give
				// top, middle, bottom.
				if (showPhoneCount == 1) {
					phoneLayout.setBackgroundResource(R.drawable.setting_remark_bg_s);
				} else {
					if (i == 0) {
						phoneLayout.setBackgroundResource(R.drawable.setting_bg_top_s);
					} else if (i == showPhoneCount-1) {
						phoneLayout.setBackgroundResource(R.drawable.setting_bg_bottom_s);
					} else {
						phoneLayout.setBackgroundResource(R.drawable.setting_bg_middle_s);
					}
				}
				contactRegIcon.setBackgroundResource(R.drawable.settings_pen);
				final int index = i;
				// Only rows backed by a phoneList entry get a delete action; a blank row added by
				// the minimum-one rule has none.
				if (i < size) {
					String number = phoneList.get(i);
					phoneText.setText(number);
					delBtn.setOnClickListener(new Button.OnClickListener(){
						@Override
						public void onClick(View v) {
							// 删除某一条
							checkShowPhoneList();
							phoneList.remove(index);
							showPhoneCount--;
							if (showPhoneCount < 1) {
								showPhoneCount = 1;
							}
							initPhones();
						}
						
					});
				} else {
					delBtn.setOnClickListener(null);
				}
				// Only with more than one row does the last row take focus, so a newly added row
				// gets the cursor.
				if (i == showPhoneCount-1 && showPhoneCount > 1) {
					phoneText.requestFocus();
					phoneText.requestFocusFromTouch();
				}
				phonesLayout.addView(layout);
				phonesLayoutList.add(layout);
			}
		} else {
			LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.phone_layout, null);
			LinearLayout phoneLayout = (LinearLayout) layout.findViewById(R.id.phoneLayout);
			phoneLayout.setBackgroundResource(R.drawable.setting_remark_bg_s);
			ImageView contactRegIcon = (ImageView) phoneLayout.findViewById(R.id.contact_reg_icon);
			contactRegIcon.setBackgroundResource(R.drawable.settings_pen);
			phonesLayout.addView(layout);
			phonesLayoutList.add(layout);
		}
	}
	
	/**
	 * The list arrives already filtered by getSavePhoneList; name, remark and groupId are read
	 * again inside the worker thread.
	 */
	private void saveContact(final ArrayList<String> list) {
		String title = getResources().getString(R.string.please_wait);
		String message = getResources().getString(R.string.saving_contact);
		dlg = ProgressDialog.show(this, title, message);
		new Thread(){
			public void run() {
				super.run();
				String name = nameText.getText().toString().replaceAll("\n"," ").trim();
				String remark = remarkText.getText().toString();
				ArrayList<String> groupList = new ArrayList<String>();
				// Splitting "_3_7_" on "_" gives "", "3", "7"; empty pieces are dropped, leaving
				// [3, 7], and an empty groupId yields no groups.
				String[] gs = groupId.split("_");
				int size = gs.length;
				for (int i=0;i<size;i++) {
					if (!gs[i].equals("")) {
						groupList.add(gs[i]);
					}
				}
				// Id 0 is passed for a new contact; edit mode passes the parsed contactId.
				long id = 0;
				if (contactId != null && !contactId.equals("")) {
					id = Long.parseLong(contactId);
				}
				boolean result = PersonManager.getInstance().addNewContact(id, name, list, groupList, remark);
				if (result) {
					handler.sendEmptyMessage(SAVE_CONTACT_OK);
				} else {
					handler.sendEmptyMessage(SAVE_CONTACT_FAIL);
				}
			}
		}.start();
	}
	
	/**
	 * Created as a field of the activity on the main thread, so handleMessage runs there and may
	 * touch views posted from worker threads.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SAVE_CONTACT_OK:
				dlg.dismiss();
				Toast.makeText(AddContact.this, R.string.save_contact_ok, Toast.LENGTH_SHORT).show();
				// The reload type for TabMainActivity is set before it is started and this screen
				// finishes.
				checkNeedReload();
				startActivity(new Intent(AddContact.this, TabMainActivity.class));
				finish();
				break;
			case SAVE_CONTACT_FAIL:
				dlg.dismiss();
				Toast.makeText(AddContact.this, R.string.save_contact_fail, Toast.LENGTH_SHORT).show();
				break;
			case LOAD_GROUP_FINISH:
				// 刷新分组信息
				groupText.setText(groupName);
				break;
			case LOAD_REMARK_FINISH:
				String remark = (String)msg.obj;
				remarkText.setText(remark);
				break;
			// Both outcomes reopen the group dialog; on success saveNewGroup has already refreshed
			// groupShowList, so the new group is listed.
			case ADD_GROUP_SUCCESS:
				Toast.makeText(AddContact.this, R.string.add_group_ok, Toast.LENGTH_SHORT).show();
				showGroupDlg();
				break;
			case ADD_GROUP_FAIL:
				Toast.makeText(AddContact.this, R.string.add_group_fail, Toast.LENGTH_SHORT).show();
				showGroupDlg();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * "count" carries the maximum input length for InputActivity.
	 */
	private void showInputActivity(String title, String content, int inputType, int count, int requestCode) {
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("inputType", inputType);
		intent.putExtra("count", count);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 显示分组对话框
	 */
	private void showGroupDlg() {
		// With no groups, the else branch offers to create one instead of showing an empty list.
		final int size = groupShowList.size();
		if (size > 0) {
			// 初始化分组信息
			final String[] items = new String[size];
			final boolean[] choices = new boolean[size];
			for (int i=0;i<size;i++) {
				items[i] = groupShowList.get(i).getName();
				String id = groupShowList.get(i).getId();
				// Wrapping the id in underscores matches whole ids only: "_1_" is not found in
				// "_12_".
				id = "_"+id+"_";
				if (groupId.contains(id)){
					choices[i] = true;
				} else {
					choices[i] = false;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choice_group).
					setMultiChoiceItems(items, choices, new DialogInterface.OnMultiChoiceClickListener(){
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// The choices array is updated in place and read when the dialog is
							// confirmed.
							choices[which] = isChecked;
						}
					});
			// The negative button slot serves as confirm and the positive slot opens the add-group
			// dialog.
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Builds the id string from checked items in list order; e.g. checked ids 2
					// and 5 give "_2_5" then "_2_5_", and no selection leaves "" for no group.
					String newId = "";
					for (int i=0;i<size;i++) {
						if (choices[i]) {
							String id =groupShowList.get(i).getId();
							newId = newId+"_";
							newId = newId+id;
						}
					}
					if (!newId.equals("")) {
						newId = newId+"_";
					}
					if (!newId.equals(groupId)) {
						groupId = newId;
					}
					// Names are resolved again even when the selection did not change.
					updateContactGroup();
				}
			});
			builder.setPositiveButton(R.string.add_new_group, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					showAddGroupDlg();
				}
			});
			AlertDialog ad = builder.create();
			ad.setCanceledOnTouchOutside(true);
			ad.show();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage(R.string.add_group_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// 显示添加分组对话框
							showAddGroupDlg();
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}
	}
	
	public void showAddGroupDlg() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.add_group_dlg, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.InputET);
		new AlertDialog.Builder(this).setTitle(R.string.add_new_group)
				.setView(textEntryView).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = editText.getText().toString();
						// Only an exactly empty name is rejected; the toast is shown and the
						// dialog is reopened.
						if (name.equals("")) {
							Toast.makeText(AddContact.this, R.string.name_no_null, Toast.LENGTH_LONG).show();
							showAddGroupDlg();
						} else {
							saveNewGroup(name);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
	
	private void saveNewGroup(final String name){
		new Thread(){
			public void run() {
				super.run();
				// The group list is refreshed on the worker thread before the message is sent, so
				// the reopened dialog includes the new group.
				boolean result = PersonManager.getInstance().addNewGroup(name);
				if (result) {
					groupShowList = PersonManager.getInstance().getGroupList();
					handler.sendEmptyMessage(ADD_GROUP_SUCCESS);
				} else {
					handler.sendEmptyMessage(ADD_GROUP_FAIL);
				}
			}
		}.start();
	}
	
	/**
	 * 读取联系人所在组信息
	 */
	private void updateContactGroup(){ 
		// With no group, an empty name is posted directly without starting a thread.
		if (groupId == null || groupId.equals("")) {
			groupName = "";
			handler.sendEmptyMessage(LOAD_GROUP_FINISH);
			return;
		}
		new Thread(){
			public void run() {
				super.run();
				String[] gs = groupId.split("_");
				groupName = "";
				int size = gs.length;
				for (int i=0;i<size;i++) {
					if (!gs[i].equals("")) {
						// Each name gets a leading full-width comma, and substring(1) removes the
						// first one; e.g. "_3_7_" gives "，A，B" and then "A，B".
						groupName += "，";
						groupName += PersonManager.getInstance().getGroupNameByGroupId(gs[i]);
					}
				}
				LogHelper.trace("groupName="+groupName);
				groupName = groupName.substring(1);
				handler.sendEmptyMessage(LOAD_GROUP_FINISH);
			}
		}.start();
	}
	
	private void loadContactRemark(final String contactId) {
		new Thread(){
			public void run() {
				super.run();
				// The remark travels to handler as msg.obj.
				String remark = PersonManager.getInstance().getContactNotes(contactId);
				Message msg = handler.obtainMessage(LOAD_REMARK_FINISH, remark);
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, leaving fields unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_NAME:
				String name = data.getStringExtra("content");
				nameText.setText(name);
				break;
			case REQUEST_NUMBER:
				String number = data.getStringExtra("content");
				// A returned number replaces the entry at clickPhoneIndex when that index exists;
				// otherwise a non-empty number is appended.
				if (clickPhoneIndex < phoneList.size()) {
					phoneList.remove(clickPhoneIndex);
					phoneList.add(clickPhoneIndex, number);
					initPhones();
				} else {
					if (number != null && !number.equals("")) {
						phoneList.add(number);
						initPhones();
					}
				}
				break;
			case REQUEST_REMARK:
				String remark = data.getStringExtra("content");
				remarkText.setText(remark);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Reload type 1 is used for a new contact or changed numbers, and type 2 when only other
	 * fields changed. phoneList is replaced by the filtered save list first, so blank rows do not
	 * count; e.g. old "123456" with saved ["123", "456"] compares equal and gives 2.
	 */
	private void checkNeedReload(){
		if (contactId == null || contactId.equals("")) {
			TabMainActivity.setReloadType(1);
		} else {
			phoneList = getSavePhoneList();
			String nowStr = getNumberString();
			LogHelper.trace("old="+oldNumberString+",new="+nowStr);
			if (!nowStr.equals(oldNumberString)) {
				TabMainActivity.setReloadType(1);
			} else {
				TabMainActivity.setReloadType(2);
			}
		}
		LogHelper.trace("load type=1");
	}
	
	/**
	 * Joins numbers in order with no separator.
	 */
	private String getNumberString(){
		String str = "";
		int size = phoneList.size();
		for (int i=0;i<size;i++) {
			String number = phoneList.get(i);
			str += number;
		}
		return str;
	}
}
