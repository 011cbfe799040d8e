/*
 * Shows contacts in one ListView in three modes (registered contacts, all contacts, or contact
 * groups), switched by three tab buttons. Every mode change goes through changeShowType, which
 * sets showType and showRegisted, toggles the search, group and letter views, and swaps the
 * item-click listener and context-menu registration. List data comes from PersonManager, often on
 * a worker thread, and is posted to the main-thread handler, which builds a fresh adapter.
 * Searches carry a sequence number so only the newest result is shown. Two broadcast actions and
 * the static bReSetAdapter flag let other code ask for a refresh or a full reload.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.ContactListAdapter;
import com.talromex.mway.mobilepartner.adapter.GroupAdapter;
import com.talromex.mway.mobilepartner.handler.ContactHandler;
import com.talromex.mway.mobilepartner.handler.TabHandler;
import com.talromex.mway.mobilepartner.interfaces.LetterInterface;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.ContactGroup;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.utils.HandlerUtils;

import java.util.ArrayList;

/**
 * The letterView is handed this activity in onCreate; setListSeletion, loading and noLoading drive
 * the floating letter label it shows.
 */
public class ContactListActivity extends Activity implements LetterInterface {
    private Button btnRegisted, btnAll, btnGroup;
    private TextView floatText, tvGroupCount;
    private LetterView letterView;
    private ListView listView;
    private ArrayList<Person> contactList;
    private ArrayList<ContactGroup> groupList;
    private EditText etSearch;
    private ImageButton btnClear, btnAddContact, btnAddGroup;
    /**
     * Passed as the last ContactListAdapter argument; changeShowType sets it true only for mode 0.
     */
    private boolean showRegisted = false;
    /**
     * Read from the "groupId" intent extra, with null turned into an empty string; onCreate uses
     * it once to pick the first list through getContactListByGroup.
     */
    public String currentGroupId = "";
    private LinearLayout layoutSearch, layoutGroup;
    /**
     * 0 means registered contacts, 1 all contacts, 2 groups; it is assigned only in
     * changeShowType.
     */
    private int showType = 0;
    /**
     * Every text change bumps this, including clearing, so results from older searches are
     * dropped. Example: typing "a" starts search 1 and "ab" starts search 2; if search 1 finishes
     * last, its arg1 of 1 differs from 2 and is ignored.
     */
    private int searchSeq = 0;
    /**
     * The what codes for handler; the nine values 0 to 3 and 5 to 9 are all distinct, so each case
     * in handleMessage is reached by one code only.
     */
    private static final int SEARCH_FINISHED = 5;
    private static final int CHANGE_TYPE_FINISHED = 6;
    private static final int CHANGE_TO_GROUP_FINISHED = 7;
    private static final int ADD_GROUP_SUCCESS = 8;
    private static final int ADD_GROUP_FAIL = 9;
    private static final int DEL_GROUP_SUCCESS = 0;
    private static final int DEL_GROUP_FAIL = 1;
    private static final int GET_GROUP_NUMBERS_FINISH = 2;
    private static final int GET_GROUP_NUMBERS_NULL = 3;

    /**
     * Set true in onCreate when PersonManager already holds contacts.
     */
    public static boolean bLoadContactSucceed = true;
    /**
     * onResume checks this; when true it runs reloadList once and clears the flag, so each set
     * causes one reload.
     */
    public static boolean bReSetAdapter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);

        // getStringExtra gives null when the extra is absent, hence the fallback below.
        currentGroupId = getIntent().getStringExtra("groupId");
        if (null == currentGroupId) {
            currentGroupId = "";
        }

        layoutSearch = (LinearLayout) findViewById(R.id.contactSearchLayout);
        layoutGroup = (LinearLayout) findViewById(R.id.contactGroupLayout);

        btnRegisted = (Button) findViewById(R.id.contactRegisted);
        btnAll = (Button) findViewById(R.id.contactAll);
        btnGroup = (Button) findViewById(R.id.contactGroup);

        floatText = (TextView) findViewById(R.id.floatText);
        listView = (ListView) findViewById(R.id.contactListView);
        tvGroupCount = (TextView) findViewById(R.id.tvGroupCount);
        letterView = (LetterView) findViewById(R.id.letterView);
        btnClear = (ImageButton) findViewById(R.id.btnClear);
        etSearch = (EditText) findViewById(R.id.etSearch);
        btnAddContact = (ImageButton) findViewById(R.id.ibAddContact);
        btnAddGroup = (ImageButton) findViewById(R.id.ibAddGroup);

        // The mode is switched first, so showRegisted is already true when the handler builds the
        // adapter from the list fetched on the worker thread.
        btnRegisted.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeShowType(0);
                new Thread(){
                    @Override
                    public void run() {                    
                        super.run();
                        contactList = PersonManager.getInstance().getRegistedContact();
                        handler.sendEmptyMessage(CHANGE_TYPE_FINISHED);
                    }
                }.start();
            }
        });

        btnAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the registered tab, the full list is fetched on the UI thread; the
                // adapter is still built later, when handler takes CHANGE_TYPE_FINISHED.
                changeShowType(1);                
                contactList = PersonManager.getInstance().getAllContactList();
                handler.sendEmptyMessage(CHANGE_TYPE_FINISHED);
            }
        });

        btnGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Group mode builds the GroupAdapter at once and shows the group count from
                // groupList.size() in tvGroupCount.
                changeShowType(2);
                groupList = PersonManager.getInstance().getGroupList();
                listView.setAdapter(new GroupAdapter(ContactListActivity.this, groupList));
                tvGroupCount.setText("\u663e\u793a" + groupList.size() + "\u4e2a\u8054\u7cfb\u4eba\u7fa4\u7ec4");
            }
        });

        btnAddContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ContactListActivity.this, AddContact.class);
                startActivity(intent);
            }
        });

        btnAddGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddGroupDlg();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                etSearch.setText("");
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Non-empty text matches the input against all contacts off the UI thread; the
                // result travels in obj with the sequence number in arg1.
                if (s.length() > 0) {
                    btnClear.setVisibility(View.VISIBLE);
                    final String input = s.toString();                    
                    final int seq = ++searchSeq;
                    new Thread(){
                        @Override
                        public void run() {
                            ArrayList<Person> result = PersonManager.getInstance().mathContact(input,
                                        PersonManager.getInstance().getAllContactList());
                            handler.obtainMessage(SEARCH_FINISHED, seq, 0, result).sendToTarget();
                        }
                    }.start();
                    
                } else {
                    btnClear.setVisibility(View.GONE);
                    // Emptying the field bumps the sequence so any search still running is
                    // discarded, then restores the list for the current mode.
                    searchSeq++;
                    if (showType == 0) {
                        // In mode 0 the registered list is refetched on a worker thread, and
                        // handler sets the adapter again once it arrives.
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                contactList = PersonManager.getInstance().getRegistedContact();
                                handler.sendEmptyMessage(CHANGE_TYPE_FINISHED);
                            }
                        }.start();
                    } else if (showType == 1) {
                        contactList = PersonManager.getInstance().getAllContactList();
                    }
                    // This adapter uses whatever contactList holds right now; in mode 0 the
                    // handler's adapter from the thread above replaces it.
                    listView.setAdapter(new ContactListAdapter(ContactListActivity.this,
                            contactList, listView, false, null, showRegisted));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Photo loading is paused while the list flings and resumed on touch scrolling or when it
        // stops.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                    PhotoManager.getInstance().loadStart();
                    BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                    if (adapter != null) {
                        // When scrolling stops, notifying the adapter rebinds the visible rows
                        // after photo loading resumes.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

                    // Touch scrolling hides the keyboard opened by the search field.
                    closeKB();
                    PhotoManager.getInstance().loadStart();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                    PhotoManager.getInstance().loadStop();
                    break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // The screen opens in mode 1. The adapter is set only if PersonManager already has
        // contacts; otherwise the list stays empty until a reload broadcast or bReSetAdapter
        // triggers reloadList.
        changeShowType(1);
        if (PersonManager.getInstance().getContactSize() > 0) {
            contactList = PersonManager.getInstance().getContactListByGroup(currentGroupId);
            bLoadContactSucceed = true;
            listView.setAdapter(new ContactListAdapter(ContactListActivity.this,
                    contactList, listView, false, null, showRegisted));
        } 

        letterView.setActivity(this);
        // Registers a ContactHandler for this activity with HandlerUtils; listenNotify's receiver
        // is unregistered again in onDestroy.
        HandlerUtils.setContactHandler(new ContactHandler(this));
        listenNotify();
    }

    /**
     * Asks for a new group name, at most 8 characters. An empty name shows a long toast (duration
     * 1 is LENGTH_LONG) and reopens the dialog; any other text goes to saveNewGroup.
     */
    public void showAddGroupDlg() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.add_group_dlg, null);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.InputET);
        editText.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(8)
        });
        new AlertDialog.Builder(this).setTitle(R.string.add_group).setView(textEntryView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = editText.getText().toString();
                        if (name.equals("")) {
                            Toast.makeText(ContactListActivity.this, R.string.name_no_null, 1).show();
                            showAddGroupDlg();
                        } else {
                            saveNewGroup(name);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Prefilled with the current name and with no length filter. The input is trimmed before the
     * empty check, and an empty result reopens the dialog with the original name.
     */
    public void showEditGroupDlg(final String groupId, final String groupName) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.add_group_dlg, null);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.InputET);
        editText.setText(groupName);
        new AlertDialog.Builder(this).setTitle(R.string.edit_group).setView(textEntryView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = editText.getText().toString();
                        name = name.trim();
                        if (name.equals("")) {
                            Toast.makeText(ContactListActivity.this, R.string.name_no_null, 1).show();
                            showEditGroupDlg(groupId, groupName);
                        } else {
                            editGroupName(groupId, name);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Runs the add on a worker thread. On success, groupList is refetched before ADD_GROUP_SUCCESS
     * is posted, so the handler shows the updated groups; on failure ADD_GROUP_FAIL shows a short
     * toast.
     */
    private void saveNewGroup(final String name) {
        new Thread() {
            public void run() {
                super.run();
                boolean result = PersonManager.getInstance().addNewGroup(name);
                if (result) {
                    groupList = PersonManager.getInstance().getGroupList();
                    handler.sendEmptyMessage(ADD_GROUP_SUCCESS);
                } else {
                    handler.sendEmptyMessage(ADD_GROUP_FAIL);
                }
            }
        }.start();
    }

    /**
     * The outcome of PersonManager.editGroupName is not checked; the groups are refetched and
     * ADD_GROUP_SUCCESS is posted so the handler redraws the group list.
     */
    private void editGroupName(final String groupId, final String groupName) {
        new Thread() {
            public void run() {
                super.run();
                PersonManager.getInstance().editGroupName(groupId, groupName);
                groupList = PersonManager.getInstance().getGroupList();
                handler.sendEmptyMessage(ADD_GROUP_SUCCESS);
            }
        }.start();
    }

    /**
     * Hides the soft keyboard bound to the search field's window, but only while the input method
     * is active.
     */
    public void closeKB() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }
    
    /**
     * In mode 0 the registered subset is refetched because membership may have changed; other
     * modes only redraw the current adapter's existing rows.
     */
    public void refreshList() {        
        if (showType == 0) {
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    contactList = PersonManager.getInstance().getRegistedContact();
                    handler.sendEmptyMessage(CHANGE_TYPE_FINISHED);
                }
            }.start();

        } else {
            BaseAdapter adapter = ((BaseAdapter) listView.getAdapter());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Forces mode 1 and replaces the list with all contacts; the adapter is built when handler
     * takes CHANGE_TYPE_FINISHED.
     */
    public void reloadList() {
        changeShowType(1);
        contactList = PersonManager.getInstance().getAllContactList();
        handler.sendEmptyMessage(CHANGE_TYPE_FINISHED);
    }

    public void setAdapterNull() {
        listView.setAdapter(null);
    }

    /**
     * Created during construction without a Looper argument, so it binds to the thread building
     * the activity. Worker-thread results land here, and each list case installs a new adapter
     * instead of changing the old one.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SEARCH_FINISHED:
                // A result whose arg1 no longer matches searchSeq belongs to a superseded search.
                if (msg.arg1 != searchSeq) {
                    break;
                }
                contactList = (ArrayList<Person>) msg.obj;
                // Search results are always shown with the registered flag false, whatever the
                // mode.
                listView.setAdapter(new ContactListAdapter(ContactListActivity.this,
                        contactList, listView, false, null, false));
                break;

            case CHANGE_TYPE_FINISHED:
                listView.setAdapter(new ContactListAdapter(ContactListActivity.this,
                        contactList, listView, false, null, showRegisted));
                break;

            case CHANGE_TO_GROUP_FINISHED:
                listView.setAdapter(new ContactListAdapter(ContactListActivity.this,
                        contactList, listView, false, null, showRegisted));
                break;

            // Also posted after a rename, so both add and edit end with the group list and its
            // count label redrawn.
            case ADD_GROUP_SUCCESS:
                listView.setAdapter(new GroupAdapter(ContactListActivity.this, groupList));
                tvGroupCount.setText("\u663e\u793a" + groupList.size() + "\u4e2a\u8054\u7cfb\u4eba\u7fa4\u7ec4");
                break;

            case ADD_GROUP_FAIL:
                Toast.makeText(ContactListActivity.this, R.string.add_group_fail, 0).show();
                break;
                
            case DEL_GROUP_SUCCESS:
                listView.setAdapter(new GroupAdapter(ContactListActivity.this, groupList));
                tvGroupCount.setText("\u663e\u793a" + groupList.size() + "\u4e2a\u8054\u7cfb\u4eba\u7fa4\u7ec4");
                break;
                
            case DEL_GROUP_FAIL:
                Toast.makeText(ContactListActivity.this, R.string.del_group_fail, 0).show();
                break;
                
            case GET_GROUP_NUMBERS_FINISH:
                // dlg was opened by sendGroupSMS; both group-number outcomes close it before
                // continuing.
                dlg.dismiss();
                String numbers = "" + msg.obj;
                // Opens the system SMS composer, passing the joined numbers in the "address"
                // extra.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("address", numbers);
                intent.setType("vnd.android-dir/mms-sms");
                ContactListActivity.this.startActivity(intent);
                break;
                
            case GET_GROUP_NUMBERS_NULL:
                dlg.dismiss();
                // Duration 0 is LENGTH_SHORT.
                Toast.makeText(ContactListActivity.this, R.string.group_number_null, 0).show();
                break;
            }
        }
    };
    /**
     * Registered in onCreate; REFRESH_CONTACT_LIST runs refreshList and RELOAD_CONTACT_LIST runs
     * reloadList, and other actions are ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST")){
                refreshList();                
            }else if (action.equals("com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST")){
                reloadList();
            }
            
        }
    };
    
    /**
     * Listens for the two contact-list actions; stopNotify undoes this in onDestroy.
     */
    private void listenNotify(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST");
        filter.addAction("com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST");
        registerReceiver(receiver, filter);
    }

    private void stopNotify(){
        unregisterReceiver(receiver);
    }
    
    @Override
    protected void onResume() {        
        super.onResume();        
        // The tab title is reset each time the screen resumes, before any pending reload.
        TabHandler.setText(getResources().getString(R.string.contact));
        
        if (bReSetAdapter) {
            reloadList();
            bReSetAdapter = false;
        }
    }  

    @Override
    protected void onDestroy() {        
        stopNotify();
        super.onDestroy();
    }

    /**
     * Shows the letter in the floating label, then scans rows from the top and jumps to the first
     * whose getAlpha equals str. Example: with rows A, A, B, C, the letter "C" selects index 3;
     * with no match the position is left as is. Each row is cast to Person.
     */
    public void setListSeletion(String str) {        
        floatText.setText(str);
        int size = listView.getCount();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String al = ((Person) listView.getItemAtPosition(i)).getAlpha();
                if (str.equals(al)) {
                    listView.setSelection(i);
                    return;
                }
            }
        }
    }

    /**
     * Shows or hides the floating letter label; loading and noLoading call this.
     */
    public void setTextVisibility(boolean b) {        
        if (b) {
            floatText.setVisibility(View.VISIBLE);
        } else {
            floatText.setVisibility(View.GONE);
        }
    }

    /**
     * Each known mode sets showRegisted, the visible layouts, the highlighted tab drawable and the
     * item-click listener. Only mode 2 registers the list for the context menu; modes 0 and 1
     * unregister it. Any other value changes nothing but still restarts photo loading.
     */
    private void changeShowType(int type) {        
        showType = type;

        switch (showType) {
        case 0:

            showRegisted = true;
            layoutSearch.setVisibility(View.VISIBLE);
            layoutGroup.setVisibility(View.GONE);
            letterView.setVisibility(View.GONE);

            btnRegisted.setBackgroundResource(R.drawable.left_light);
            btnAll.setBackgroundResource(R.drawable.middle_normal);
            btnGroup.setBackgroundResource(R.drawable.right_normal);

            listView.setOnItemClickListener(contactItemListener);
            unregisterForContextMenu(listView);
            break;

        case 1:

            showRegisted = false;
            layoutSearch.setVisibility(View.VISIBLE);
            layoutGroup.setVisibility(View.GONE);
            letterView.setVisibility(View.VISIBLE);

            btnRegisted.setBackgroundResource(R.drawable.left_normal);
            btnAll.setBackgroundResource(R.drawable.middle_light);
            btnGroup.setBackgroundResource(R.drawable.right_normal);

            listView.setOnItemClickListener(contactItemListener);
            unregisterForContextMenu(listView);
            break;

        case 2:

            showRegisted = false;
            layoutSearch.setVisibility(View.GONE);
            layoutGroup.setVisibility(View.VISIBLE);
            letterView.setVisibility(View.GONE);

            btnRegisted.setBackgroundResource(R.drawable.left_normal);
            btnAll.setBackgroundResource(R.drawable.middle_normal);
            btnGroup.setBackgroundResource(R.drawable.right_light);
            listView.setOnItemClickListener(groupItemListener);
            registerForContextMenu(listView);

            break;
        default:

            break;
        }
        PhotoManager.getInstance().loadStart();
    }

    /**
     * Opens ContactDetails for the tapped Person, passing its id as "contactId".
     */
    private AdapterView.OnItemClickListener contactItemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the rows of the adapter currently shown.
            String contactId = ((Person) parent.getItemAtPosition(position)).getId();
            Intent intent = new Intent(ContactListActivity.this, ContactDetails.class);
            intent.putExtra("contactId", contactId);
            startActivity(intent);
        }
    };

    /**
     * Used in group mode; opens GroupContactActivity with the tapped group's id as "groupId".
     */
    private AdapterView.OnItemClickListener groupItemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the rows of the adapter currently shown.
            final String groupId = ((ContactGroup) parent.getItemAtPosition(position)).getId();
            final Intent intent = new Intent(ContactListActivity.this, GroupContactActivity.class);
            intent.putExtra("groupId", groupId);
            startActivity(intent);
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Context-menu positions index the rows of the adapter currently shown; the menu is
        // registered solely in group mode (showType 2), where the adapter shows groups.
        final ContactGroup group = (ContactGroup) listView.getItemAtPosition(menuInfo.position);

        switch (item.getItemId()) {
        case 0:
            showEditGroupDlg(group.getId(), group.getName());
            break;
        case 1:
            // The group is deleted on a worker thread. On success groupList is refetched before
            // DEL_GROUP_SUCCESS is posted; otherwise DEL_GROUP_FAIL shows a short toast.
            new Thread() {
                public void run() {
                    super.run();
                    boolean result = PersonManager.getInstance().deleteGroup(group.getId());
                    if (result) {
                        groupList = PersonManager.getInstance().getGroupList();
                        handler.sendEmptyMessage(DEL_GROUP_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(DEL_GROUP_FAIL);
                    }
                }
            }.start();
            break;
        case 2:
            sendGroupSMS(group.getId());
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Cleared first so items are not added twice; the group id, item id and order of each
        // entry share one value, and the item id is what onContextItemSelected switches on.
        menu.clear();
        menu.setHeaderTitle(R.string.menu_title);
        menu.add(0, 0, 0, R.string.edit_group);
        menu.add(1, 1, 1, R.string.delete_group);
        menu.add(2, 2, 2, R.string.send_sms_to_group);
    }

    /**
     * Shows the floating letter label; noLoading below hides it.
     */
    public void loading() {
        setTextVisibility(true);
    }

    public void noLoading() {
        setTextVisibility(false);
    }

    /**
     * Set by sendGroupSMS and dismissed by handler when the numbers arrive or are missing.
     */
    private ProgressDialog dlg;

    /**
     * Shows a progress dialog, then fetches the group's numbers on a worker thread. A null or
     * blank result posts GET_GROUP_NUMBERS_NULL and returns, so exactly one message is sent. When
     * MainApplication.isUseSamsungPhone is true, semicolons become commas, so "111;222" turns into
     * "111,222".
     */
    private void sendGroupSMS(final String groupId) {
        dlg = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.getting_contact));
        new Thread() {
            public void run() {
                super.run();
                String numbers = PersonManager.getInstance().getNumbersByGroupId(groupId);
                if (numbers == null || "".equals(numbers.trim())) {
                    handler.sendEmptyMessage(GET_GROUP_NUMBERS_NULL);
                    return;
                }
                if (MainApplication.isUseSamsungPhone()) {
                    numbers = numbers.replaceAll(";", ",");
                }
                Message msg = handler.obtainMessage(GET_GROUP_NUMBERS_FINISH, numbers);
                handler.sendMessage(msg);
            }
        }.start();
    }
}
