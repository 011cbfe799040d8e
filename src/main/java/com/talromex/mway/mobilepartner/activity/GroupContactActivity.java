/*
 * Lists the contacts of one custom group, whose id arrives in the "groupId" extra, and lets the
 * user add members, remove them, delete contacts and jump to a letter. Every load goes through a
 * worker thread that fills contactList from PersonManager and then posts LOAD_CONTACT_FINISH, and
 * handler rebuilds the adapter on the main thread. onResume reloads each time the screen comes
 * back, so changes made in other screens show up. LetterView calls back through LetterInterface to
 * show the floating letter and scroll the list.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.ContactListAdapter;
import com.talromex.mway.mobilepartner.interfaces.LetterInterface;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.model.Person;

import java.util.ArrayList;

public class GroupContactActivity extends Activity implements LetterInterface {

	/**
	 * The only message handler acts on; it is sent after contactList has been replaced.
	 */
	private static final int LOAD_CONTACT_FINISH = 0;
	
	private TextView textView;
	private ListView listView;
	private LetterView letterView;
	private TextView floatText;
	private ArrayList<Person> contactList;
	
	private String groupId;
	private ImageButton btnBack;
	private ImageButton btnAdd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_contact);
		
		groupId= this.getIntent().getStringExtra("groupId");
		
		// With no group id the views are never looked up, so listView stays null and onResume
		// skips loading.
		if(groupId == null || groupId.equals("")){
			return;
		}
		
		btnBack = (ImageButton) this.findViewById(R.id.groupBtnBack);
		btnAdd = (ImageButton) this.findViewById(R.id.groupBtnAdd);
		textView = (TextView) this.findViewById(R.id.groupName);
		listView = (ListView) this.findViewById(R.id.groupListView);
		floatText = (TextView) this.findViewById(R.id.floatText);
		letterView = (LetterView) this.findViewById(R.id.letterView);
		letterView.setActivity(this);
		
		textView.setText(PersonManager.getInstance().getGroupNameByGroupId(groupId));
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				GroupContactActivity.this.finish();
			}
		});
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final Intent intent = new Intent(GroupContactActivity.this, ContactSelectActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("groupId", groupId);
				// Request code 1 is matched in onActivityResult, which expects the picker to
				// return the selected contact ids in the "ids" extra.
				GroupContactActivity.this.startActivityForResult(intent, 1);
			}
		});
		
		/**注册上下文菜单*/
		this.registerForContextMenu(listView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(listView != null){
			loadContact();
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there,
	 * where listView may be touched. A new ContactListAdapter is built for every load rather than
	 * the old one being updated.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_CONTACT_FINISH:
				/**填充数据*/
				ListAdapter adapteradd = new ContactListAdapter(GroupContactActivity.this, contactList, listView, false,null,false);
				listView.setAdapter(adapteradd);
				listView.setOnItemClickListener(contactItemListener);
				break;
			}
		}
	};
	
	/**
	 * 加载联系人
	 */
	private void loadContact(){
		// Reading the group's contacts happens on a background thread; only the handler message
		// brings the result back to the UI.
		new Thread(){
			public void run(){
				super.run();
				/**加载联系人*/
				contactList = PersonManager.getInstance().getContactListByGroup(groupId);
				handler.sendEmptyMessage(LOAD_CONTACT_FINISH);
			}
		}.start();
	}
	 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode== RESULT_OK){
			switch(requestCode){
			 
				case 1:
					final String ids = data.getStringExtra("ids");
					if(ids != null && !ids.equals("")){
						addNewContactToGroup(ids);
					}
					break;
			}
		}
	};
	
	private void addNewContactToGroup(final String ids){
		new Thread(){
			public void run() {
				// ids holds contact ids separated by ';'. Empty segments, as in ";3;;7", are
				// skipped, and every other segment must parse as a long, as must groupId. For
				// "3;7" the loop adds contacts 3 and 7 to the group, then reloads all contacts
				// from the database before rebuilding the list.
				long gId = Long.parseLong(groupId);
				String[] id = ids.split(";");
				int size = id.length;
				for(int i = 0; i < size; i++){
					 if(!id[i].equals("")){
						 long contactId = Long.parseLong(id[i]);
						 PersonManager.getInstance().addContactToGroup(contactId, gId);
					 }
				}
				
				/**完成所有工作后，重新将联系人加载到内存中*/
				PersonManager.getInstance().loadAllContactFromDB();
				/**加载联系人*/
				contactList = PersonManager.getInstance().getContactListByGroup(groupId);
				handler.sendEmptyMessage(LOAD_CONTACT_FINISH);
			}
		}.start();
	}
	
	/**
	 * Opens ContactDetails for the tapped row, passing that Person's id as "contactId".
	 */
	private AdapterView.OnItemClickListener contactItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
			String contactId = ((Person) adapterView.getItemAtPosition(index)).getId();
			final Intent intent = new Intent(GroupContactActivity.this, ContactDetails.class);
			intent.putExtra("contactId", contactId);
			GroupContactActivity.this.startActivity(intent);
		}
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// info.position indexes the rows of the adapter currently shown.
		Person person = (Person) listView.getItemAtPosition(info.position);
		String contactId = person.getId();
		// Item ids 0 and 1 are the ones added in onCreateContextMenu.
		switch(item.getItemId()){
		case 0:
			/**从自定义组中删除*/
			removeContactFromGroup(contactId);
			break;
		case 1:
			/**删除联系人*/
			deletcContact(contactId);
			break;
		}
		return true;
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Cleared first so repeated long presses do not stack duplicate items.
		menu.clear();
		menu.setHeaderTitle(R.string.menu_title);
		menu.add(0, 0, 0, R.string.remove_from_group);//自定组删除上下文菜单
		menu.add(1, 1, 1, R.string.delete_contact);//删除联系人上下文菜单
    }
	
	/**
	 * 从自定义组中删除联系人
	 * @param contactId
	 */
	private void removeContactFromGroup(String contactId){
		// The removal itself runs on the calling UI thread; only the reload is moved to a worker
		// thread.
		PersonManager.getInstance().removeContactFromGroup(contactId, groupId);
		loadContact();
	}
	
	/**
	 * 删除联系人
	 * @param contactId
	 */
	private void deletcContact(String contactId){
		// As with removal, the delete runs on the UI thread before the list reloads in the
		// background.
		PersonManager.getInstance().deleteContact(contactId);
		loadContact();
	}

	@Override
	public void loading() {
		this.setTextVisibility(true);
	}

	@Override
	public void noLoading() {
		this.setTextVisibility(false);
	}
	
	/**
	 * Scans rows from the top and selects the first Person whose alpha equals the letter; with no
	 * match or an empty list the position stays where it was, but floatText still shows the
	 * letter.
	 */
	public void setListSeletion(String letter) {
		floatText.setText(letter);
		int size = listView.getCount();
		if(size > 0){
			for(int i = 0; i < size; i++){
				Person person =(Person) listView.getItemAtPosition(i);
				String alpha = person.getAlpha();
				if(letter.equals(alpha)){
					listView.setSelection(i);
					return;
				}
			}
		}
	}

	/**
	 * Backs loading() and noLoading(), which LetterView calls on touch down and touch up.
	 */
	public void setTextVisibility(boolean visible){
		if(visible){
			floatText.setVisibility(View.VISIBLE);
		}else{
			floatText.setVisibility(View.GONE);
		}
	}
	
}
