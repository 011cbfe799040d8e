/*
 * Runs the manual login screen. It restores the saved number, password, check boxes and presence
 * status, then either logs in with the typed credentials or drives an automatic account flow. In
 * that flow a progress dialog with a 30 second timeout is shown, LoginManager requests go out on
 * worker threads, and broadcasts registered on autoLoginReceiver advance the steps until an
 * account arrives and is logged in. Worker threads report back through the two Handlers, so toasts
 * and dialog changes run on the main thread. Presence choices come from a menu of the four
 * built-in states plus up to two user-defined texts.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.session.PresenceStatus;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/*
 * detailed login not just auto login
 */

public class DetailedLoginActivity extends Activity implements View.OnClickListener {
    /**
     * Timeout in milliseconds (30 * 1000 = 30 000) after which the progress dialog is closed and a
     * timeout toast is shown.
     */
    public static final int DISMISS_DELAY = 30 * 1000;
    /**
     * Private message codes that getMyPassword sends to handler; they are kept clear of the codes
     * 1 to 3 that the same handler also receives.
     */
    private static final int GET_PSW_SUCCESS = 8;
    private static final int GET_PSW_FAIL = 9;

    /**
     * Menu labels, rebuilt by initArray so that index i always pairs with menu_image_array[i].
     */
    private String[] menu_name_array;
    /**
     * Presence value passed to LoginManager.login: the PresenceStatus string for the built-in
     * entries, or the raw text of a user-defined entry.
     */
    private String state;
    private ImageView statusImage;
    private TextView statusText;
    private EditText phoneEditText = null;
    private EditText passwordEditText = null;
    private CheckBox recordCheckBox = null;
    private CheckBox loginCheckBox = null;
    private CheckBox userNumberCheckBox = null;
    /**
     * Mirrors of the three check boxes, updated by their listeners and read when login is pressed.
     */
    private boolean record = false;
    private boolean auto = false;
    private boolean user_number = false;

    /**
     * Single progress dialog shared by the ordering, confirming and password steps; it is reused
     * while it is showing.
     */
    private ProgressDialog autoLoginProgressDialog;
    /**
     * Timeout task for the current progress dialog; it is cancelled whenever the dialog is
     * reshown, dismissed or cancelled.
     */
    private TimerTask dismissTask;

    /**
     * Starts with the four built-in icons, and initArray replaces it with an array of the same
     * length as menu_name_array.
     */
    int[] menu_image_array = { R.drawable.login_inline,
            R.drawable.login_stealth,
            R.drawable.login_busy,
            R.drawable.login_leave };

    /**
     * Created on the main thread, so messages sent from worker threads or posted by the timeout
     * task run their toasts and dialog calls on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_PSW_SUCCESS:
                Toast.makeText(DetailedLoginActivity.this,
                        R.string.get_pwd_success, Toast.LENGTH_SHORT).show();
                break;
            case GET_PSW_FAIL:
                Toast.makeText(DetailedLoginActivity.this, R.string.get_pwd_fail, Toast.LENGTH_SHORT).show();
                break;
            // Codes 1 to 3 come from the LoginManager requests that use this handler; each one
            // closes the progress dialog and reports the failure.
            case 1:
            case 2:
            case 3:
                LogHelper.trace("msg.what=" + msg.what);
                dismissAutoLoginProgressDialog();
                toastLong(DetailedLoginActivity.this
                        .getString(R.string.send_sms_fail));
                break;
                
            default:
                break;
            }
        };
    };

    /**
     * One timer serves every progress-dialog timeout; it is cancelled only in onDestroy.
     */
    private Timer dismissTimer = new Timer();
    /**
     * Handler passed to sendOrder: code 0 shows that the order message went out and leaves the
     * dialog open, while codes 1 to 3 close it and report the failure.
     */
    Handler regHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                toastLong(getString(R.string.reg_sms_sent));
                break;
            case 1:
            case 2:
            case 3:
                dismissAutoLoginProgressDialog();
                toastLong(getString(R.string.send_sms_fail));
                break;
            }
        }
    };

    /**
     * Builds the screen: stops ServiceManager, wires the views, restores the saved settings and
     * shows the saved presence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailed);
        // stopService is called off the main thread; it is not awaited, so the screen builds at
        // once.
        new Thread() {
            public void run() {
                super.run();
                stopService(new Intent(DetailedLoginActivity.this, ServiceManager.class));
            }
        }.start();
        phoneEditText = (EditText) findViewById(R.id.phone_edittext);
        passwordEditText = (EditText) findViewById(R.id.password_edittext);
        recordCheckBox = (CheckBox) findViewById(R.id.recordpassword);
        loginCheckBox = (CheckBox) findViewById(R.id.autologincheckbox);
        userNumberCheckBox = (CheckBox) findViewById(R.id.usernumbercheckbox);
        LinearLayout statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
        statusText = (TextView) findViewById(R.id.statusText);
        statusImage = (ImageView) findViewById(R.id.statusImage);
        menu_name_array = getResources().getStringArray(R.array.choice_state);
        Button forgetBtn = (Button) findViewById(R.id.password_btn);
        Button loginBtn = (Button) findViewById(R.id.login_button);
        Button regBtn = (Button) findViewById(R.id.reg_button);
        final Button autoBtn = (Button) findViewById(R.id.auto_login);

        forgetBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        statusLayout.setOnClickListener(this);
        regBtn.setOnClickListener(this);

        // Keeps remember and auto-login consistent: clearing remember also clears auto-login, and
        // each change is saved under "remember".
        recordCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton,
                            boolean isChecked) {
                        if (isChecked) {
                            record = true;
                        } else {
                            record = false;
                            loginCheckBox.setChecked(false);
                        }
                        SettingUtils.setSetting(DetailedLoginActivity.this,
                                "remember", record);
                    }
                });

        // Checking auto-login also checks remember, which runs the listener above and saves
        // remember as true; the auto value itself is saved under "auto_login".
        loginCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton,
                            boolean isChecked) {
                        if (isChecked) {
                            auto = true;
                            recordCheckBox.setChecked(true);
                        } else {
                            auto = false;
                        }
                        SettingUtils.setSetting(DetailedLoginActivity.this,
                                "auto_login", auto);
                    }
                });

        // Only updates the field and the auto button's enabled state; this listener does not save
        // the value.
        userNumberCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton,
                            boolean isChecked) {
                        if (isChecked) {
                            user_number = true;
                        } else {
                            user_number = false;
                        }

                        updateAutoBtn(autoBtn, isChecked);
                    }
                });

        // The listeners are already attached, so any restore below that changes a box runs them.
        // For example, a saved auto-login of true with remember false checks remember and saves it
        // as true.
        String number = SettingUtils.getSetting(this, "telephone", "");
        String password = SettingUtils.getSetting(this, "password", "");

        record = SettingUtils.getSetting(this, "remember", false);
        auto = SettingUtils.getSetting(this, "auto_login", false);
        // Defaults to true when nothing is saved, so the auto button starts enabled.
        user_number = SettingUtils.getSetting(this, "user_number", true);

        phoneEditText.setText(number);
        phoneEditText.setSelection(number.length());
        passwordEditText.setText(password);
        recordCheckBox.setChecked(record);
        loginCheckBox.setChecked(auto);
        userNumberCheckBox.setChecked(user_number);

        // Called directly because setChecked does not run the listener when the restored value
        // leaves the box unchanged.
        updateAutoBtn(autoBtn, user_number);

        // Must run before the status mapping below, because it replaces the resource-loaded names
        // with the built-in labels plus custom entries.
        initArray();

        // Maps the saved status to its menu index, 0 to 3 for the built-ins. Any other saved text,
        // such as a custom state, keeps position -1 and is shown as typed with the first icon.
        state = SettingUtils.getSetting(this, "status",
                PresenceStatus.Online.toString());
        int position = -1;
        if (state.equals(PresenceStatus.Online.toString())) {
            position = 0;
        } else if (state.equals(PresenceStatus.Hide.toString())) {
            position = 1;
        } else if (state.equals(PresenceStatus.Busy.toString())) {
            position = 2;
        } else if (state.equals(PresenceStatus.Leave.toString())) {
            position = 3;
        }
        if (position < 0) {
            changeStatus(menu_image_array[0], state);
        } else {
            changeStatus(menu_image_array[position], menu_name_array[position]);
        }
    }

    /**
     * Enables or disables the auto-login button and gives it a different text colour for each
     * state.
     */
    private void updateAutoBtn(Button btn, boolean enable) {
        btn.setEnabled(enable);
        if (enable) {
            btn.setTextColor(0xff5f5f5f);
        } else {
            btn.setTextColor(0xffaaaaaa);
        }
    }

    /**
     * Dispatches clicks for the views registered in onCreate.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.backbtn:
            this.back();
            break;
        case R.id.helpBtn:
            startActivity(new Intent(this, HelpActivity.class));
            break;
        case R.id.password_btn:// getMyPassword
            // Saves the typed number before the prefix is added, then fetches the password for the
            // prefixed number, for example "12345" becomes "+8612345".
            String number = phoneEditText.getText().toString();
            if (number == null || number.equals("")) {
                Toast.makeText(this, R.string.number_cant_null,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.getting_pwd, Toast.LENGTH_SHORT).show();
                SettingUtils.setSetting(this, "telephone", number);
                if (!number.startsWith("+86")) {
                    number = "+86" + number;
                }
                getMyPassword(number);
            }
            
            break;
        case R.id.statusLayout:
            this.showDlg();
            break;
        case R.id.login_button:// login
            // login returns false when it refuses the input, and the toast then asks for a number
            // and password; on success the screen closes.
            String telephone = phoneEditText.getText().toString();
            String password = passwordEditText.getText().toString();
            if (LoginManager.getInstance().login(this, telephone, password,
                    record, auto, state, user_number)) {
                finish();
            } else {
                Toast.makeText(this, R.string.number_pwd_cant_null,
                        Toast.LENGTH_SHORT).show();
            }
            break;

        // Starts the automatic flow at its first step, the order check.
        case R.id.auto_login:
            this.checkOrder();
            break;
        case R.id.reg_button:// reg
            // The operator's replies (order confirmation, then the account) go on as in checkOrder.
            registerAutoLoginReceiver();
            // handler is handed to LoginManager as in sendCheckOrderMessage, while the order
            // request itself reports through regHandler.
            LoginManager.getInstance().setHandler(handler);
            this.showAutoLoginProgressDialog(getString(R.string.please_wait),
                    getString(R.string.ordering));
            LoginManager.getInstance().sendOrder(regHandler,
                    LoginActivity.PRICE_SET[0]);
            break;
        }
    }

    /**
     * Rebuilds the menu arrays in this order: the four built-in states, the non-empty custom
     * states from settings, and a final "define" entry that opens the editor. With one custom
     * state the menu has 6 entries and "define" is at index 5.
     */
    private void initArray() {
        ArrayList<String> strList = new ArrayList<String>();
        strList.add(getString(R.string.online));
        strList.add(getString(R.string.hide));
        strList.add(getString(R.string.busy));
        strList.add(getString(R.string.leave));
        String state1 = SettingUtils.getSetting(DetailedLoginActivity.this,
                "state_one_str", "");
        String state2 = SettingUtils.getSetting(DetailedLoginActivity.this,
                "state_two_str", "");

        ArrayList<Integer> iconList = new ArrayList<Integer>();
        iconList.add(R.drawable.login_inline);
        iconList.add(R.drawable.login_stealth);
        iconList.add(R.drawable.login_busy);
        iconList.add(R.drawable.login_leave);

        // Empty custom entries are left out, so the menu size ranges from 5 to 7 entries.
        if (!state1.equals("")) {
            strList.add(state1);
            iconList.add(R.drawable.login_inline);
        }
        if (!state2.equals("")) {
            strList.add(state2);
            iconList.add(R.drawable.login_inline);
        }

        // "define" is always last; showDlg relies on this and treats the last index as the editor.
        strList.add(getString(R.string.define));
        iconList.add(R.drawable.login_inline);

        // The lists are copied by index, so names and icons keep equal length and matching
        // positions.
        menu_name_array = new String[strList.size()];
        menu_image_array = new int[iconList.size()];
        int size = strList.size();
        for (int i = 0; i < size; i++) {
            menu_name_array[i] = strList.get(i);
            menu_image_array[i] = iconList.get(i);
        }
    }

    /**
     * Runs the lookup on a worker thread and reports the result through handler as GET_PSW_SUCCESS
     * or GET_PSW_FAIL.
     */
    private void getMyPassword(final String number) {
        new Thread() {
            public void run() {
                super.run();
                // The number is stored in the profile with an empty password before the lookup
                // runs.
                LoginManager.getInstance().saveToProfile(number, "");

                Result result = XdmManager.getInstance().getMyPassword();
                // Only result code 200 counts as success; every other code shows the failure
                // toast.
                if (result.getCode() == 200) {
                    handler.sendEmptyMessage(GET_PSW_SUCCESS);
                } else {
                    handler.sendEmptyMessage(GET_PSW_FAIL);
                }
            }
        }.start();
    }

    /**
     * Create menu adapter
     */
    public SimpleAdapter getMenuAdapter(String[] menuNameArray,
            int[] imageResourceArray) {
        // Builds one row per name, and each row uses the icon at the same index, so
        // imageResourceArray must be at least as long as menuNameArray.
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }
        SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
                R.layout.item_menu, new String[] { "itemImage", "itemText" },
                new int[] { R.id.item_image, R.id.item_text });
        return simperAdapter;
    }

    /**
     * Shows the status menu and applies the choice to state and to the status view. The choice is
     * not saved here; it reaches the settings only through login.
     */
    public void showDlg() {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setAdapter(getMenuAdapter(menu_name_array, menu_image_array),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The last row is the "define" entry added by initArray, so it opens the
                        // custom-state editor instead of choosing a status.
                        if (arg1 == menu_name_array.length - 1) {
                            showInputDlg();
                        } else {
                            if (arg1 == 0) {
                                state = PresenceStatus.Online.toString();
                            } else if (arg1 == 1) {
                                state = PresenceStatus.Hide.toString();
                            } else if (arg1 == 2) {
                                state = PresenceStatus.Busy.toString();
                            } else if (arg1 == 3) {
                                state = PresenceStatus.Leave.toString();
                            } else {
                                // Indexes 4 and above, except the last, are custom texts and are
                                // used directly as the presence value.
                                state = menu_name_array[arg1];
                            }
                            changeStatus(menu_image_array[arg1],
                                    menu_name_array[arg1]);
                        }
                    }
                });

        AlertDialog dlg = d.create();
        // Touching outside closes the menu and leaves the current state unchanged.
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Edits the two custom status texts, prefilled from settings; OK saves both, including empty
     * ones.
     */
    public void showInputDlg() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.edit_state_dlg,
                null);
        final EditText editText1 = (EditText) textEntryView
                .findViewById(R.id.InputET);
        final EditText editText2 = (EditText) textEntryView
                .findViewById(R.id.InputET2);

        String state1 = SettingUtils.getSetting(DetailedLoginActivity.this,
                "state_one_str", "");
        String state2 = SettingUtils.getSetting(DetailedLoginActivity.this,
                "state_two_str", "");
        editText1.setText(state1);
        editText2.setText(state2);

        new AlertDialog.Builder(this)
                .setTitle(R.string.define_state)
                .setView(textEntryView)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                String state1 = editText1.getText().toString();
                                String state2 = editText2.getText().toString();
                                SettingUtils.setSetting(
                                        DetailedLoginActivity.this,
                                        "state_one_str", state1);
                                SettingUtils.setSetting(
                                        DetailedLoginActivity.this,
                                        "state_two_str", state2);
                                // Rebuilds the menu so that the next showDlg reflects the edits;
                                // the current state and the status view stay unchanged.
                                initArray();
                            }
                        })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Updates only the displayed icon and text; the state field is set by the caller.
     */
    public void changeStatus(int imageId, String state) {
        statusImage.setImageResource(imageId);
        statusText.setText(state);
    }

    /**
     * Quits the whole application when no SIP service exists or it is not registered, and
     * otherwise only closes this screen.
     */
    private void back() {
        SipService sip = ServiceManager.getSipService();
        if (sip == null || !sip.isRegistered()) {
            MainApplication.exitMe();
        }
        finish();
    }

    /**
     * Key code 4 is the back key, which opens TabMainActivity and closes this screen instead of
     * running back().
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == 4) {
            startActivity(new Intent(this, TabMainActivity.class));
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Item id 0 opens ManagerSetting; every item is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0: {
            startActivity(new Intent(this, ManagerSetting.class));
        }
        }
        return true;
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    private void showRegisteSetDialog() {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 0:
                    toastLong(getString(R.string.reg_sms_sent));
                    break;
                case 1:
                case 2:
                case 3:
                    dismissAutoLoginProgressDialog();
                    toastLong(getString(R.string.send_sms_fail));
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choice_package);
        builder.setItems(LoginActivity.PRICE_SET_DESCRIPTION,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showAutoLoginProgressDialog(
                                getString(R.string.please_wait),
                                getString(R.string.ordering));
                        LoginManager.getInstance().sendOrder(handler,
                                LoginActivity.PRICE_SET[which]);
                    }
                });
        builder.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(R.string.price_intro,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(DetailedLoginActivity.this,
                                HelpActivity.class));
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissAutoLoginProgressDialog();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void toastLong(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Restarts the 30 second timeout on each call, so a new step such as confirming gets a fresh
     * window. The timeout task runs on the timer thread and posts its work to handler.
     */
    private void showAutoLoginProgressDialog(String title, String msg) {
        if (dismissTask != null) {
            dismissTask.cancel();
        }
        dismissTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DetailedLoginActivity.this,
                                R.string.login_timeout, Toast.LENGTH_SHORT)
                                .show();
                        dismissAutoLoginProgressDialog();
                    }
                });
            }
        };
        dismissTimer.schedule(dismissTask, DISMISS_DELAY);
        // A dialog is created only when none is showing. Otherwise the showing dialog gets the new
        // title and message, so consecutive steps share one dialog.
        if (autoLoginProgressDialog == null
                || !autoLoginProgressDialog.isShowing()) {
            autoLoginProgressDialog = ProgressDialog.show(this, title, msg,
                    true, true);
            autoLoginProgressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (dismissTask != null) {
                                dismissTask.cancel();
                            }
                            toastLong(getString(R.string.login_cancel));
                            LoginManager.getInstance().cancelAutoLogin();
                        }
                    });
        } else {
            // Cancelling by the user stops the timeout and aborts the automatic login in
            // LoginManager.
            autoLoginProgressDialog.setMessage(msg);
            autoLoginProgressDialog.setTitle(title);
        }
    }

    /**
     * Closes the progress state: cancels the timeout, dismisses the dialog if it is showing, and
     * always aborts the automatic login in LoginManager, including after a successful account.
     */
    private void dismissAutoLoginProgressDialog() {
        if (dismissTask != null) {
            dismissTask.cancel();
        }
        if (autoLoginProgressDialog != null
                && autoLoginProgressDialog.isShowing()) {
            autoLoginProgressDialog.dismiss();
        }
        LoginManager.getInstance().cancelAutoLogin();
    }

    /**
     * The receiver is registered before the request goes out, so replies broadcast by
     * LoginManager's flow can be handled.
     */
    private void checkOrder() {
        registerAutoLoginReceiver();
        showAutoLoginProgressDialog(getString(R.string.please_wait),
                getString(R.string.getting_pwd));
        sendCheckOrderMessage();
    }

    /**
     * Listens for the three broadcasts that advance the automatic flow.
     */
    private void registerAutoLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mobilepartner.not_ordered");
        intentFilter.addAction("com.mobilepartner.order_confirm");
        intentFilter.addAction("com.mobilepartner.got_account");
        // From API 33 the receiver is registered as not exported, and before that with the
        // permission that only this app holds, so broadcasts from other apps are not delivered.
        try {
            // unregisterReceiver throws when the receiver is not registered, so the exception is
            // ignored. Unregistering first keeps repeated calls from registering the receiver
            // twice.
            unregisterReceiver(autoLoginReceiver);
        } catch (Exception e) {}
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(autoLoginReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(autoLoginReceiver, intentFilter,
                    LoginManager.BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Sets handler in LoginManager and sends the order check from a worker thread; failures come
     * back on handler as codes 1 to 3.
     */
    private void sendCheckOrderMessage() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                LoginManager.getInstance().setHandler(handler);
                LoginManager.getInstance().sendCheckOrder(handler);
            }
        }.start();
    }

    /**
     * Advances the flow on each broadcast: not_ordered places an order, order_confirm confirms it
     * with the "number" extra, and got_account ends the flow and logs in.
     */
    public BroadcastReceiver autoLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mobilepartner.not_ordered".equals(action)) {
                showAutoLoginProgressDialog(getString(R.string.please_wait),
                        getString(R.string.ordering));
                LoginManager.getInstance().sendOrder(regHandler,
                        LoginActivity.PRICE_SET[0]);
            } else if ("com.mobilepartner.order_confirm".equals(action)) {
                // The same progress dialog stays open with a new message, and the timeout
                // restarts.
                showAutoLoginProgressDialog(getString(R.string.please_wait),
                        getString(R.string.confirming_order));
                String number = intent.getStringExtra("number");
                LoginManager.getInstance().sendOrderConfirm(handler, number);
            } else if ("com.mobilepartner.got_account".equals(action)) {
                // The progress dialog is closed before the login attempt, so a refused login only
                // shows the toast.
                dismissAutoLoginProgressDialog();
                String username = intent.getStringExtra("username");
                String password = intent.getStringExtra("password");
                // Logs in with remember, auto-login and user-number all set to true and the status
                // Online, whatever the screen shows.
                if (LoginManager.getInstance().login(
                        DetailedLoginActivity.this, username, password, true,
                        true, PresenceStatus.Online.toString(), true)) {
                    finish();
                } else {
                    Toast.makeText(DetailedLoginActivity.this,
                            R.string.number_pwd_cant_null, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };

    /**
     * Releases the flow's resources: the receiver, the timer with any pending timeout, and any
     * automatic login still running in LoginManager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(autoLoginReceiver);
        } catch (Exception e) {
        }
        // After this the shared timer accepts no new tasks, so no timeout can fire after the
        // screen is gone.
        dismissTimer.cancel();
        LoginManager.getInstance().cancelAutoLogin();
    }
}
