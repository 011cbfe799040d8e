/*
 * Runs a dial pad screen where keypad buttons edit a field that has the soft keyboard switched
 * off, and every change to that text drives the list below it. Non-empty text starts a background
 * contact search. Its results are posted back to the UI thread, or an add-contact list when
 * nothing matches, and each is shown only if the shared latest counter still matches. Empty text
 * shows call history through the handler instead. Tapping a listed contact or history entry copies
 * its number into the field. A broadcast receiver is registered in onResume and unregistered in
 * onPause, and onResume also loads any number stored with setGotNumber before running the search.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.AddContactAdapter;
import com.talromex.mway.mobilepartner.adapter.CallAdapter;
import com.talromex.mway.mobilepartner.adapter.ResultContactAdapter;
import com.talromex.mway.mobilepartner.handler.TabHandler;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.CallData;
import com.talromex.mway.mobilepartner.model.ContactBean;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.utils.ContactMatchingUtil;
import com.talromex.mway.mobilepartner.utils.ContactSmartComparator;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.RecordMsgUtils;
import com.talromex.mway.mobilepartner.utils.SaveUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialPage extends Activity implements View.OnClickListener {

    /**
     * Counts searches and clears of the field. Each search thread keeps the value current when it
     * started and shows its result only if no newer search or clear has bumped it since, so a slow
     * search for an older prefix cannot replace the list for newer input. It is static, so all
     * instances share it.
     */
    private static int latest = 0;
    /**
     * Number handed in through setGotNumber. onResume copies it into the field once, moves the
     * cursor to its end and sets it back to null, so it is applied on the next resume only. Being
     * static, it can be set before this page exists.
     */
    private static String gotNumber = null;

    private Vibrator vibrator;
    private EditText telephoneEdittext = null;
    private Button downButton = null;
    private ListView contactListview = null;
    private ImageButton deleteButton = null;

    private ImageButton oneButton = null;
    private ImageButton twoButton = null;
    private ImageButton threeButton = null;
    private ImageButton fourButton = null;
    private ImageButton fiveButton = null;
    private ImageButton sixButton = null;
    private ImageButton sevenButton = null;
    private ImageButton eightButton = null;
    private ImageButton nineButton = null;
    private ImageButton xinButton = null;
    private ImageButton zeroButton = null;
    private ImageButton jinButtton = null;
    private TextView callButton = null;
    private TextView icallButton = null;
    private TextView msgButton = null;

    private LinearLayout linearLayout = null;
    private RelativeLayout relativeLayout;

    /**
     * True while the keypad layout is hidden. showKeyboard and hideKeyboard are the only writers;
     * the field click, the list scroll and both item taps read it to decide whether to bring the
     * keypad back.
     */
    private boolean isHidden = false;

    /**
     * Written by changeToHistoryAdapter just before it sends message 0, and read by the handler
     * when it builds the CallAdapter.
     */
    private ArrayList<CallData> callList;

    /**
     * Active only between onResume and onPause. A refresh broadcast only redraws the current
     * adapter, while a reload broadcast reruns the whole search for the text in the field.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST")) {
                refreshList();
            } else if (action.equals("com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST")) {
                searchList();
            } else if (action.equals("igt_register_message")) {
                intent.getShortExtra("code", (short) 0);
            }
        }
    };

    /**
     * Message 0 comes from changeToHistoryAdapter. It swaps in a CallAdapter over callList and the
     * history click listener together, so a tap reads CallData items rather than ContactBean
     * items.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    contactListview.setAdapter(new CallAdapter(DialPage.this,
                            callList, contactListview, false));
                    contactListview.setOnItemClickListener(toContactListener2);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dial);
        vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        telephoneEdittext = (EditText) findViewById(R.id.editText1);
        downButton = (Button) findViewById(R.id.button13);
        deleteButton = (ImageButton) findViewById(R.id.button14);
        oneButton = (ImageButton) findViewById(R.id.button1);
        twoButton = (ImageButton) findViewById(R.id.button2);
        threeButton = (ImageButton) findViewById(R.id.button3);
        fourButton = (ImageButton) findViewById(R.id.button4);
        fiveButton = (ImageButton) findViewById(R.id.button5);
        sixButton = (ImageButton) findViewById(R.id.button6);
        sevenButton = (ImageButton) findViewById(R.id.button7);
        eightButton = (ImageButton) findViewById(R.id.button8);
        nineButton = (ImageButton) findViewById(R.id.button9);
        xinButton = (ImageButton) findViewById(R.id.button10);
        zeroButton = (ImageButton) findViewById(R.id.button11);
        jinButtton = (ImageButton) findViewById(R.id.button12);
        callButton = (TextView) findViewById(R.id.button15);
        icallButton = (TextView) findViewById(R.id.button16);
        msgButton = (TextView) findViewById(R.id.button17);

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        contactListview = (ListView) findViewById(R.id.listView1);

        // Listeners are attached only after every view above has been found, since onActions uses
        // them all.
        onActions();
    }

    private void onActions() {
        // With no input type, tapping the field opens no system keyboard. Text arrives only
        // through addText, removeText and setText calls, and each of them places the cursor
        // itself.
        telephoneEdittext.setInputType(InputType.TYPE_NULL);
        downButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);
        sixButton.setOnClickListener(this);
        sevenButton.setOnClickListener(this);
        eightButton.setOnClickListener(this);
        nineButton.setOnClickListener(this);
        xinButton.setOnClickListener(this);
        zeroButton.setOnClickListener(this);
        jinButtton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        icallButton.setOnClickListener(this);
        msgButton.setOnClickListener(this);

        // Tapping the field while the keypad is hidden brings the keypad back; while it is shown,
        // the tap does nothing.
        telephoneEdittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHidden) {
                    showKeyboard();
                }
            }
        });// 当点击的时候单独显示
        telephoneEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every change lands here, including those made by setText from list taps, long
                // presses and onResume.
                final String keyword = String.valueOf(s);

                // A few exact texts ending in # switch debug logging or the save setting on or off
                // and show a toast. They start no search and do not bump the counter, so the list
                // keeps what it showed before.
                if (keyword.equals("673633284#")) {
                    LogHelper.openDebug();
                    Toast.makeText(DialPage.this, "open debug success",
                            Toast.LENGTH_SHORT).show();
                } else if (keyword.equals("2567333284#")) {
                    LogHelper.closeDebug();
                    Toast.makeText(DialPage.this, "close debug success",
                            Toast.LENGTH_SHORT).show();
                } else if (keyword.equals("728366#")) {
                    SaveUtils.setSaveOn(true);
                    Toast.makeText(DialPage.this, "save on success",
                            Toast.LENGTH_SHORT).show();
                } else if (keyword.equals("7283633#")) {
                    SaveUtils.setSaveOn(false);
                    Toast.makeText(DialPage.this, "save off success",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (keyword.length() > 0) {
                        // The counter is bumped before the thread starts, so this search owns the
                        // new value. For example, typing 1 and then 13 gives searches 5 and 6; if
                        // the search for 1 finishes last, its check still sees 6 and its list is
                        // dropped.
                        latest += 1;
                        final int currentIndex = latest;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                String word = keyword;
                                // A leading +86 is cut off, so +8613 searches for 13. The
                                // shortened word is also the key handed to the result adapter.
                                if (keyword.startsWith("+86")) {
                                    word = keyword.substring(3);
                                }

                                // The contacts query runs on this worker thread, not on the UI
                                // thread.
                                final List<ContactBean> list = fetchContactByKeyword(word);
                                // Only the newest search may update the list
                                if (isLatest(currentIndex)) {
                                    if (list.size() != 0) {
                                        final String key = word;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Checked again on the UI thread, because another
                                                // text change can land between posting this runnable
                                                // and running it.
                                                if (isLatest(currentIndex)) {
                                                    changeToContactAdapter1(list, key);
                                                }
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isLatest(currentIndex)) {
                                                    // No contact matched, so the list offers to add the
                                                    // typed number to a new or existing contact.
                                                    changeToAddContactAdapter();
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        }).start();
                    } else {
                        // Clearing the field bumps the counter too, so a search still running for
                        // older text cannot replace the history list.
                        latest += 1;
                        changeToHistoryAdapter();
                    }
                }
            }
        });
        // A long press on 0 inserts + at the cursor instead of 0, for prefixes such as +86.
        zeroButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                addText("+");
                return true;
            }
        });
        // A long press on delete empties the field, which fires the text watcher and so switches
        // the list to history.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                telephoneEdittext.setText("");
                telephoneEdittext.setSelection(0);
                return true;
            }
        });
        // A touch scroll hides the keypad. Photo loading stops during a fling and starts again on
        // touch or idle, and on idle refreshList also redraws the rows.
        contactListview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                switch (arg1) {
                    case SCROLL_STATE_TOUCH_SCROLL: {
                        if (!isHidden) {
                            hideKeyboard();
                        }
                        PhotoManager.getInstance().loadStart();
                        break;
                    }

                    case SCROLL_STATE_IDLE: {
                        PhotoManager.getInstance().loadStart();
                        refreshList();
                        break;
                    }

                    case SCROLL_STATE_FLING:
                        PhotoManager.getInstance().loadStop();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * This runs the same search as the text watcher, and it bumps and checks latest too. It is
     * called on resume, on the reload broadcast and after a number is added to a contact.
     */
    private void searchList() {
        // Unlike the text watcher, the worker here posts without checking the counter first; only
        // the UI-thread runnable checks it. The special # texts are searched like any other text.
        final String text = telephoneEdittext.getText().toString();
        latest += 1;
        final int currentIndex = latest;
        if (text != null && !text.equals("")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String word = text;
                    if (text.startsWith("+86")) {
                        word = text.substring(3);
                    }

                    final List<ContactBean> list = fetchContactByKeyword(word);

                    if (list.size() != 0) {
                        final String key = word;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isLatest(currentIndex)) {
                                    changeToContactAdapter1(list, key);
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isLatest(currentIndex)) {
                                    changeToAddContactAdapter();
                                }
                            }
                        });

                    }
                }
            }).start();
        } else {
            // Empty text goes straight to history on the calling thread. The counter was already
            // bumped above, so any search still pending is dropped.
            changeToHistoryAdapter();
        }
    }

    /**
     * Redraws the current adapter without rebuilding it, and does nothing before an adapter is
     * set. Every adapter this page sets must extend BaseAdapter for the cast to hold.
     */
    private void refreshList() {
        if (contactListview != null && contactListview.getAdapter() != null) {
            ((BaseAdapter) contactListview.getAdapter()).notifyDataSetChanged();
        }
    }

    private void updateLoginBtn() {

    }

    /**
     * Order matters here. The stored number is set before searchList runs, and setText also fires
     * the watcher, so that text is searched twice. The watcher takes counter n and searchList
     * takes n+1, so only the second result is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TabHandler.setText(getResources().getString(R.string.dial));
        listenNotify();
        updateLoginBtn();
        if (gotNumber != null) {
            telephoneEdittext.setText(gotNumber);
            telephoneEdittext.setSelection(gotNumber.length());
            gotNumber = null;
        }
        searchList();// 根据数量选择列表
    }

    /**
     * Unregistering pairs with listenNotify in onResume, so broadcasts sent while the page is
     * paused are not received.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopNotify();
    }

    private void listenNotify() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("igt_register_message");
        filter.addAction("com.talromex.mway.mobilepartner.REFRESH_CONTACT_LIST");
        filter.addAction("com.talromex.mway.mobilepartner.RELOAD_CONTACT_LIST");
        registerReceiver(receiver, filter);
    }

    private void stopNotify() {
        unregisterReceiver(receiver);
    }

    /**
     * Digit, star and hash keys vibrate for 20 ms and insert at the cursor. The keypad toggle and
     * delete do not vibrate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button13:
                hideOrShowKeyboard();
                break;
            case R.id.button14:
                removeText();
                break;
            case R.id.button1:
                vibrator.vibrate(20);
                addText("1");
                break;
            case R.id.button2:
                vibrator.vibrate(20);
                addText("2");
                break;
            case R.id.button3:
                vibrator.vibrate(20);
                addText("3");
                break;
            case R.id.button4:
                vibrator.vibrate(20);
                addText("4");
                break;
            case R.id.button5:
                vibrator.vibrate(20);
                addText("5");
                break;
            case R.id.button6:
                vibrator.vibrate(20);
                addText("6");
                break;
            case R.id.button7:
                vibrator.vibrate(20);
                addText("7");
                break;
            case R.id.button8:
                vibrator.vibrate(20);
                addText("8");
                break;
            case R.id.button9:
                vibrator.vibrate(20);
                addText("9");
                break;
            case R.id.button10:
                vibrator.vibrate(20);
                addText("*");
                break;
            case R.id.button11:
                vibrator.vibrate(20);
                addText("0");
                break;
            case R.id.button12:
                vibrator.vibrate(20);
                addText("#");
                break;
            // The plain call button shows a toast instead of calling when the field is empty.
            case R.id.button15:
                String number = telephoneEdittext.getText().toString();
                if (!TextUtils.isEmpty(number)) {
                    CallManager.callPhone(this, number);
                } else {
                    Toast.makeText(this, R.string.number_null,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // Unlike the two call buttons, no empty check is made before handing the text to
            // CallManager.
            case R.id.button17:
                String phone = telephoneEdittext.getText().toString();
                CallManager.sendMessageOrSms(this, phone);
                break;
            // The internet call needs a SIP service that exists and is registered. Without one, a
            // dialog offers to open the login screen, and Cancel just closes it.
            case R.id.button16:
                String number16 = telephoneEdittext.getText().toString();
                if (!TextUtils.isEmpty(number16)) {
                    SipService sipService = ServiceManager.getSipService();
                    if (sipService != null && sipService.isRegistered()) {
                        CallManager.makeCall(this, number16, MediaType.Audio);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.ask_login)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(DialPage.this, LoginActivity.class));
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();

                    }
                } else {
                    Toast.makeText(this, R.string.number_null,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.loginBtn:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            default:
                break;

        }
    }

    /**
     * @param keyword 电话例如 1358
     * @return contacts whose name matches first, then those whose number contains the keyword
     */
    private List<ContactBean> fetchContactByKeyword(String keyword) {

        // Every phone row is read, ordered by number, and filtered in memory. A row that matches
        // by name is never tested by number, so it appears only once.
        List<ContactBean> list_NumberMatched = new ArrayList<ContactBean>();
        List<ContactBean> list_NameMatched = new ArrayList<ContactBean>();
        Cursor nameCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                RecordMsgUtils.PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.NUMBER);
        try {
            if (nameCursor != null && nameCursor.moveToFirst()) {
                do {
                    // Columns 0 and 1 are read as name and number, so RecordMsgUtils.PROJECTION
                    // must list them in that order.
                    String name = nameCursor.getString(0);
                    String number = nameCursor.getString(1);
                    boolean isMatched = ContactMatchingUtil.isMatched(keyword, name);
                    if (isMatched) {
                        ContactBean contactBean = new ContactBean(name, number);
                        list_NameMatched.add(contactBean);
                    } else {
                        // The number test is a plain substring check: keyword 358 matches
                        // 13580000000. Rows with a null number can match only by name.
                        if (number != null && number.indexOf(keyword) != -1) {
                            ContactBean contactBean = new ContactBean(name, number);
                            list_NumberMatched.add(contactBean);
                        }
                    }
                } while (nameCursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when matching throws.
            if (nameCursor != null) {
                nameCursor.close();
            }
        }
        // Each list is sorted on its own and the number matches are appended after the name
        // matches, so every name match comes first.
        ContactSmartComparator comparator = new ContactSmartComparator();
        Collections.sort(list_NameMatched, comparator);
        Collections.sort(list_NumberMatched, comparator);
        list_NameMatched.addAll(list_NumberMatched);

        return list_NameMatched;
    }

    private void addText(String s) {
        String text = telephoneEdittext.getText().toString();// 现在的字符串
        // Inserts at the selection start and puts the cursor just after the new text. For example,
        // 1358 with the cursor at 2 and s = 9 gives 13958 with the cursor at 3. The +1 holds
        // because every caller passes a single character.
        int index = telephoneEdittext.getSelectionStart();
        String str1 = text.substring(0, index);
        String str2 = text.substring(index, text.length());
        String result = str1 + s + str2;
        telephoneEdittext.setText(result);
        telephoneEdittext.setSelection(index + 1);

    }

    private void removeText() {
        // Deletes the character before the cursor. For example, 13958 with the cursor at 3 gives
        // 1358 with the cursor at 2. With the cursor at 0 nothing changes and the watcher does not
        // fire.
        int index = telephoneEdittext.getSelectionStart();
        if (index != 0) {
            String text = telephoneEdittext.getText().toString();// 现在的字符串
            String str1 = text.substring(0, index);
            String str2 = text.substring(index, text.length());
            String result = str1.substring(0, str1.length() - 1) + str2;
            telephoneEdittext.setText(result);
            telephoneEdittext.setSelection(index - 1);
        }

    }

    private void hideOrShowKeyboard() {
        if (isHidden) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    private boolean isLatest(int i) {
        return i == latest;
    }

    private void showKeyboard() {
        linearLayout.setVisibility(View.VISIBLE);
        // The slide distance is 152 dp times 1.5, which is 228 dp, or 456 px at density 2. The
        // keypad and the relative layout both rise from that far below into place over 200 ms.
        float dis = getPixelsByDP(this, (float) 152 * 1.5f);
        TranslateAnimation ta1 = new TranslateAnimation(0, 0, dis, 0);
        ta1.setDuration(200);
        linearLayout.startAnimation(ta1);
        relativeLayout.startAnimation(ta1);
        downButton.setBackgroundResource(R.drawable.dial_smart_hide_selector);
        isHidden = false;
    }

    private void hideKeyboard() {
        // The keypad is set to GONE before its slide-down runs, while the relative layout drops in
        // from the same distance above.
        downButton.setBackgroundResource(R.drawable.dial_smart_show_selector);
        linearLayout.setVisibility(View.GONE);
        float dis = getPixelsByDP(this, (float) 152 * 1.5f);
        TranslateAnimation ta1 = new TranslateAnimation(0, 0, -1 * dis, 0);
        TranslateAnimation ta2 = new TranslateAnimation(0, 0, 0, dis);
        ta1.setDuration(200);
        ta2.setDuration(200);
        relativeLayout.startAnimation(ta1);
        linearLayout.startAnimation(ta2);
        isHidden = true;
    }

    /**
     * Converts dp to pixels by multiplying by the display density; for example, 10 dp at density
     * 1.5 gives 15 px.
     */
    public static float getPixelsByDP(Context context, float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float px = dp * dm.density;
        return px;
    }

    /**
     * Row 0 opens a new contact prefilled with the typed number. Row 1 picks an existing contact
     * with request code 0, which onActivityResult then handles; any other row does nothing.
     */
    private AdapterView.OnItemClickListener addContactListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (arg2 == 0) {
                String number = telephoneEdittext.getText().toString();
                Intent intent1 = new Intent(DialPage.this, AddContact.class);
                intent1.putExtra("number", number);
                startActivity(intent1);
            } else if (arg2 == 1) {
                Intent intent1 = new Intent(DialPage.this, ContactSingleSelectActivity.class);
                startActivityForResult(intent1, 0);
            }

        }
    };
    private AdapterView.OnItemClickListener toContactListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            // The item is a ContactBean because this listener is only set together with
            // ResultContactAdapter.
            ContactBean contactBean = (ContactBean) contactListview.getAdapter().getItem(arg2);
            String number = contactBean.getTelephone();
            telephoneEdittext.setText(number);
            telephoneEdittext.setSelection(number.length());// 光标移至最后
            if (isHidden) {
                showKeyboard();
            }

        }
    };
    private AdapterView.OnItemClickListener toContactListener2 = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            // The item is a CallData because this listener is only set together with the history
            // CallAdapter.
            CallData callData = (CallData) contactListview.getAdapter().getItem(arg2);
            String number = callData.getNumber();
            telephoneEdittext.setText(number);
            telephoneEdittext.setSelection(number.length());// 光标移至最后
            if (isHidden) {
                showKeyboard();
            }

        }
    };

    private void changeToAddContactAdapter() {
        AddContactAdapter adapter = new AddContactAdapter(this);
        contactListview.setAdapter(adapter);
        contactListview.setOnItemClickListener(addContactListener);
    }

    private void changeToContactAdapter1(List<ContactBean> list, String key) { // 这就是联系人
        ResultContactAdapter adapter = new ResultContactAdapter(this, contactListview, list, key);
        contactListview.setAdapter(adapter);
        contactListview.setOnItemClickListener(toContactListener);
    }

    private void changeToHistoryAdapter() {

        // History is loaded on the calling thread, and the adapter swap goes through the handler.
        // The handler was created during construction, so the swap runs on the main looper.
        callList = CallManager.getAllTypeHistory(0);
        handler.sendEmptyMessage(0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the contact picker. The number still in the field is added to the contact
        // whose id the picker returned. TabMainActivity is then given reload type 3, and the list
        // is searched again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    String number = telephoneEdittext.getText().toString();
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String id = bundle.getString("id");
                        PersonManager.getInstance().addNewPhoneToContact(
                                id, number);
                        Toast.makeText(this, R.string.save_ok, Toast.LENGTH_SHORT)
                                .show();
                        TabMainActivity.setReloadType(3);
                        searchList();
                    }
                    break;
            }
        }
    }

    public static String getGotNumber() {
        return gotNumber;
    }

    /**
     * Stores a number for the next onResume to load into the field and search for.
     */
    public static void setGotNumber(String gotNumber) {
        DialPage.gotNumber = gotNumber;
    }
}
