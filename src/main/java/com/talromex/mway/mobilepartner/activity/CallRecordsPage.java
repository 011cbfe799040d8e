/*
 * Shows the call history in a list split into four tabs (index 0 to 3), loading the first page on
 * a background thread and further pages when the user asks. Worker threads post their results to
 * handler, which is the only place callList and adapter are replaced or extended. A null entry at
 * the end of callList marks a "load more" row whenever the last page came back full. Tab clicks,
 * the RELOAD broadcast, onResume and deletions all call changeShowType and then setListAdapter,
 * which resets page to 0 and reloads from scratch. The receiver is registered in onResume and
 * unregistered in onPause, so broadcasts are handled only while the page is in front.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.CallAdapter;
import com.talromex.mway.mobilepartner.handler.TabHandler;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.CallData;
import com.talromex.mway.mobilepartner.model.PersonState;

import java.util.ArrayList;

public class CallRecordsPage extends Activity implements View.OnClickListener {

    /**
     * Message code for a first-page result; arg1 is 1 when a full page came back and more may
     * follow.
     */
    private static final int LOAD_FINISHED = 0;

    private Button btnAll;
    private Button btnYijie;
    private Button btnYibo;
    private Button btnWeijie;
    private ListView listview = null;

    /**
     * Message code for an extra-page result; arg1 is the more flag and arg2 the page number that
     * was requested.
     */
    private static final int LOAD_MORE_FINISHED = 1;

    /**
     * Ends with a null placeholder while hasMore is true; replaced wholesale on every
     * LOAD_FINISHED.
     */
    private ArrayList<CallData> callList;
    private CallAdapter adapter;
    /**
     * Selected tab, 0 to 3, matching btnAll, btnYijie, btnYibo and btnWeijie in that order.
     */
    private int index;
    /**
     * Zero-based number of the last page requested; changeShowType resets it to 0, and each
     * LOAD_MORE_FINISHED reply is compared with it.
     */
    private int page = 0;
    private boolean hasMore = true;
    /**
     * Lets only one extra-page request run at a time; it is cleared by every LOAD_MORE_FINISHED
     * reply, even one that is then dropped as stale.
     */
    private boolean loadingMore = false;

    /**
     * Holds the number between the contact picker being opened and onActivityResult. Being static,
     * it is shared by every instance of this page.
     */
    private static String selectedNumber = "";
    
    private AdapterView.OnItemClickListener contactItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The last row is the placeholder only while hasMore is true, so a tap on it fetches
            // the next page instead of opening the call menu.
            if (hasMore && arg2 == callList.size() - 1) {
                loadMore();
            } else {
                String number = callList.get(arg2).getNumber();
                String originNumber = callList.get(arg2).getOriginNumber();
                // This local index shadows the tab field and holds the value SecondNumberManager
                // returns for the record's origin number.
                String index = SecondNumberManager.getIndexByOriginNumber(originNumber);
                // Numbers with no contact always get the menu with the friend flag false. Known
                // contacts get true only when PersonManager also has a state for the number.
                if(PersonManager.getInstance().getContactByNumber(number) == null) {
                    CallManager.showOperaMenu(CallRecordsPage.this, number, index, false);
                } else {
                   boolean bFriend = false;
                   PersonState state = PersonManager.getInstance().getPersonStateByNumber(number);
                   if (state != null) {
                       bFriend = true;
                   }
                   CallManager.showOperaMenu(CallRecordsPage.this, number, index, bFriend);
                }
            }
        }

    };

    /**
     * REFRESH only redraws the rows already loaded, while RELOAD fetches page 0 of the current tab
     * again.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST")) {
                refreshList();
            } else if (action.equals("com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST")) {
                changeShowType(index);
                setListAdapter(index);
            }
        }
    };

    /**
     * Runs on the main thread, so the list and adapter are only changed here and never by the
     * worker threads.
     */
    Handler handler = new Handler () {
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_FINISHED:
                    // Replacing the list and creating a new adapter drops any pages loaded
                    // earlier.
                    callList = (ArrayList<CallData>) msg.obj;
                    hasMore = msg.arg1 == 1;
                    if (hasMore) {
                        // The adapter is also given hasMore and shows this null entry as the "load
                        // more" row.
                        callList.add(null);
                    }
                    adapter = new CallAdapter(CallRecordsPage.this, callList, listview, hasMore);
                    listview.setAdapter(adapter);
                    break;
                case LOAD_MORE_FINISHED:
                    loadingMore = false;
                    // Drops replies that no longer match. For example, the user requests page 1 of
                    // tab 0 and then switches to tab 2: page is reset to 0, the reply carries arg2
                    // = 1, and it is ignored.
                    if (msg.arg2 != page) {
                        break;
                    }
                    hasMore = msg.arg1 == 1;
                    // Removes the old placeholder before appending, so it never sits between
                    // records.
                    callList.remove(callList.size() - 1);
                    // Assumes a placeholder was present, which holds because loadMore is only
                    // reached by tapping it.
                    callList.addAll((ArrayList<CallData>) msg.obj);
                    if (hasMore) {
                        callList.add(null);
                    }
                    // Updates the existing adapter in place instead of creating a new one.
                    adapter.setHasMore(hasMore);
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
        setContentView(R.layout.callrecords);

        btnAll = (Button) findViewById(R.id.allbtn);
        btnYijie = (Button) findViewById(R.id.yijiebtn);
        btnYibo = (Button) findViewById(R.id.yibobtn);
        btnWeijie = (Button) findViewById(R.id.weijiebtn);
        listview = (ListView) findViewById(R.id.callrecords_list);

        btnAll.setOnClickListener(this);
        btnYijie.setOnClickListener(this);
        btnYibo.setOnClickListener(this);
        btnWeijie.setOnClickListener(this);

        listview.setOnItemClickListener(contactItemListener);

        // Init var
        index = 0;
        // Index 0 makes the first visit open the "all" tab, and onResume then loads it.
        page = 0;
        hasMore = true;
        // Needed for a long press on a row to reach onCreateContextMenu.
        registerForContextMenu(listview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 0 of the current tab each time the page comes to the front, so changes made
        // on other screens appear.
        TabHandler.setText(getResources().getString(R.string.callrecords_page));
        CallManager.cancalMissCallNotify();
        changeShowType(index);
        setListAdapter(index);
        listenNotify();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with listenNotify in onResume, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        stopNotify();
    }

    private void listenNotify() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST");
        filter.addAction("com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST");
        registerReceiver(receiver, filter);
    }

    private void stopNotify() {
        unregisterReceiver(receiver);
    }

    /**
     * Only redraws the current rows. The guard covers a broadcast that arrives before the first
     * load has set an adapter.
     */
    private void refreshList() {
        if (listview != null && listview.getAdapter() != null) {
            ((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Clicking the tab that is already selected does nothing. Any other tab is highlighted and its
     * page 0 is loaded.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.allbtn:
            if (index != 0) {
                index = 0;
                changeShowType(index);
                setListAdapter(index);
            }
            break;
        case R.id.yijiebtn:
            if (index != 1) {
                index = 1;
                changeShowType(index);
                setListAdapter(index);
            }
            break;
        case R.id.yibobtn:
            if (index != 2) {
                index = 2;
                changeShowType(index);
                setListAdapter(index);
            }
            break;
        case R.id.weijiebtn:
            if (index != 3) {
                index = 3;
                changeShowType(index);
                setListAdapter(index);
            }
            break;
        }
    }

    /**
     * The index parameter shadows the field, so the thread uses the tab that was current when this
     * was called.
     */
    private void setListAdapter(final int index) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<CallData> list = new ArrayList<CallData>();
                // An index outside 0 to 3 leaves the list empty, so more is false and an empty
                // list is shown.
                switch (index) {
                case 0:
                    list = CallManager.getAllTypeHistory(0);
                    break;
                case 1:
                    list = CallManager.getYiJieHistory(0);
                    break;
                case 2:
                    list = CallManager.getYiBoHistory(0);
                    break;
                case 3:
                    list = CallManager.getWeiJieHistory(0);
                    break;
                default:
                    break;
                }
                boolean more;
                // A page of exactly 20 records is taken to mean another may exist. With 40
                // records, pages 0 and 1 each return 20, and page 2 returns 0, so the placeholder
                // is removed and not added back.
                if (list.size() == 20) {
                    more = true;
                } else {
                    more = false;
                }
                // arg2 is unused here and left at 0.
                handler.obtainMessage(LOAD_FINISHED, more ? 1 : 0, 0, list).sendToTarget();
            }
        }.start();
    }

    /**
     * Resetting page here makes any pending extra-page reply stale. The left, middle and right
     * drawables then highlight only the selected button.
     */
    private void changeShowType(int type) {
        page = 0;
        switch (type) {
        case 0:
            btnAll.setBackgroundResource(R.drawable.left_light);
            btnYijie.setBackgroundResource(R.drawable.middle_normal);
            btnYibo.setBackgroundResource(R.drawable.middle_normal);
            btnWeijie.setBackgroundResource(R.drawable.right_normal);
            break;
        case 1:
            btnAll.setBackgroundResource(R.drawable.left_normal);
            btnYijie.setBackgroundResource(R.drawable.middle_light);
            btnYibo.setBackgroundResource(R.drawable.middle_normal);
            btnWeijie.setBackgroundResource(R.drawable.right_normal);
            break;
        case 2:
            btnAll.setBackgroundResource(R.drawable.left_normal);
            btnYijie.setBackgroundResource(R.drawable.middle_normal);
            btnYibo.setBackgroundResource(R.drawable.middle_light);
            btnWeijie.setBackgroundResource(R.drawable.right_normal);
            break;
        case 3:
            btnAll.setBackgroundResource(R.drawable.left_normal);
            btnYijie.setBackgroundResource(R.drawable.middle_normal);
            btnYibo.setBackgroundResource(R.drawable.middle_normal);
            btnWeijie.setBackgroundResource(R.drawable.right_light);
            break;
        }
    }

    private void loadMore() {
        // Stops a quick second tap on the placeholder from advancing page twice.
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        // page is advanced before the request is made, and page and tab are copied so the thread
        // works with the values from the moment it started.
        page++;
        final int nextPage = page;
        final int tab = index;
        new Thread() {
            @Override
            public void run() {
                ArrayList<CallData> list = new ArrayList<CallData>();
                switch (tab) {
                case 0:
                    list = CallManager.getAllTypeHistory(nextPage);
                    break;
                case 1:
                    list = CallManager.getYiJieHistory(nextPage);
                    break;
                case 2:
                    list = CallManager.getYiBoHistory(nextPage);
                    break;
                case 3:
                    list = CallManager.getWeiJieHistory(nextPage);
                    break;
                default:
                    break;
                }
                boolean more;
                if (list.size() == 20) {
                    more = true;
                } else {
                    more = false;
                }
                // LOAD_MORE_FINISHED swaps the placeholder for these records and adds a new one at
                // the end if hasMore.
                handler.obtainMessage(LOAD_MORE_FINISHED, more ? 1 : 0, nextPage, list).sendToTarget();
            }
        }.start();
    }

    /**
     * Item ids are consumed by onContextItemSelected: 0 adds the number to a contact, 1 shows the
     * contact, 2 removes this record, and 3 clears the whole tab. Only one of 0 and 1 is offered,
     * depending on whether the number is a known contact.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes callList directly, and the placeholder row returns an empty menu.
        CallData data = callList.get(info.position);
        // The "load more" row holds no call record
        if (data == null) {
            return;
        }
        menu.setHeaderTitle(R.string.menu_title);
        String number = data.getNumber();
        if(PersonManager.getInstance().getContactByNumber(number) == null) {
            menu.add(0, 0, 0, R.string.add_to_contact);
        } else {
            menu.add(0, 1, 1, R.string.show_contact);
        }
        menu.add(0, 2, 2, R.string.remove_from_list);
        int text;
        // The label for clearing matches the current tab, and any unexpected index falls back to
        // the label for all records.
        switch (index) {
        case 0:
            text = R.string.clear_all_record;
            break;
        case 1:
            text = R.string.clear_all_accept;
            break;
        case 2:
            text = R.string.clear_all_outcall;
            break;
        case 3:
            text = R.string.clear_all_miss;
            break;
        default:
            text = R.string.clear_all_record;
            break;
        }
        menu.add(0, 3, 3, text);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The placeholder never reaches this point, because no items are added to its menu.
        final CallData msg = (CallData) listview.getItemAtPosition(info.position);
        final String number = msg.getNumber();
        switch (item.getItemId()) {
            case 0:
                // Choice 0 opens AddContact with the number. Choice 1 saves the number in
                // selectedNumber and opens the picker with request code 0, which onActivityResult
                // handles.
                String[] choice = {getResources().getString(R.string.add_contact), getResources().getString(R.string.append_contact)};
                new AlertDialog.Builder(CallRecordsPage.this)
                        .setTitle(R.string.menu_title)
                        .setItems(choice, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (arg1 == 0) {
                                    Intent intent = new Intent(CallRecordsPage.this, AddContact.class);
                                    intent.putExtra("number", number);
                                    startActivity(intent);
                                } else if (arg1 == 1) {
                                    selectedNumber = number;
                                    Intent selectIntent = new Intent(CallRecordsPage.this, ContactSingleSelectActivity.class);
                                    startActivityForResult(selectIntent, 0);
                                }
                            }
                        }).show();
                break;
            case 1:
                Intent infoIntent = new Intent(this, ContactDetails.class);
                // Item 1 is only offered when getContactByNumber was non-null while the menu was
                // being built.
                String contactId = PersonManager.getInstance().getContactByNumber(number).getId();
                infoIntent.putExtra("contactId", contactId);
                startActivity(infoIntent);
                break;
            case 2:
                String id = msg.getId();
                // After deleting one record, page 0 of the current tab is reloaded.
                CallManager.deleteOneData(id);
                changeShowType(index);
                setListAdapter(index);
                break;
            case 3:
                int message;
                int type;
                // Tab 0 and any unexpected index pass -1 to deleteAllData, while tabs 1 to 3 pass
                // their own number.
                switch (index) {
                case 0:
                    message = R.string.ask_clear_all_record;
                    type = -1;
                    break;
                case 1:
                    message = R.string.ask_clear_all_accept;
                    type = 1;
                    break;
                case 2:
                    message = R.string.ask_clear_all_outcall;
                    type = 2;
                    break;
                case 3:
                    message = R.string.ask_clear_all_miss;
                    type = 3;
                    break;
                default:
                    message = R.string.ask_clear_all_record;
                    type = -1;
                    break;
                }
                final int tt = type;
                new AlertDialog.Builder(CallRecordsPage.this)
                        .setTitle(R.string.tip).setMessage(message)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Records are deleted only after the user confirms; Cancel
                                        // closes the dialog and changes nothing.
                                        CallManager.deleteAllData(tt);
                                        changeShowType(index);
                                        setListAdapter(index);

                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the contact picker started from context item 0, and the picked
        // contact's id arrives in the "id" extra.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 0:
                Bundle b = data.getExtras();
                if (b == null) {
                    return;
                } else {
                    String contactId = b.getString("id");
                    // Adds the number saved in selectedNumber before the picker was opened to the
                    // chosen contact, then redraws the rows.
                    PersonManager.getInstance().addNewPhoneToContact(contactId, selectedNumber);
                    Toast.makeText(this, R.string.save_contact_ok, Toast.LENGTH_SHORT).show();
                    TabMainActivity.setReloadType(3);
                    ((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
                }
                break;
            default:
                break;
            }
        }
    }

}
