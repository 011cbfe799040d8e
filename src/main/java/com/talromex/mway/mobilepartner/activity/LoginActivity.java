/*
 * Decides where sign-in starts and offers the buttons for automatic login, manual login,
 * registration and help. On creation it routes the user onward: to the main tabs if the SIP
 * service is already registered, to the welcome screen on first run, or into a login screen based
 * on saved settings. Otherwise it wires the buttons. Automatic login and registration run as a
 * broadcast-driven sequence: LoginManager is given the shared handler, and autoLoginReceiver moves
 * through the order, order-confirm and got-account steps. One progress dialog and one 30-second
 * TimerTask are shared by those steps, and every ending path calls LoginManager.cancelAutoLogin.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.session.PresenceStatus;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.SettingUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * Settings key for a boolean flag; when true, onCreate skips this screen and goes straight to
     * LoginingActivity or DetailedLoginActivity.
     */
    public static final String AUTO_LOGIN = "auto_login";

    /**
     * When true, onCreate closes this screen at once and starts a login with fixed values,
     * bypassing all stored settings.
     */
    public static boolean TEST = false;

    public static boolean isContactListShow = false;

    public static boolean NEIWANG = false;

    /**
     * Shared by every step of auto login and registration; when it is already showing, only its
     * message is replaced, so steps never stack dialogs.
     */
    private ProgressDialog autoLoginProgressDialog;

    /**
     * Set by the register button and cleared by auto login; decides whether a got_account
     * broadcast only reports success or also logs in and closes the screen.
     */
    private boolean isRegister = false;

    /**
     * Assigned only in the onCreate branch that also installs the click listeners, so onClick
     * always sees it set; that branch hides it right away.
     */
    private CheckBox checkRem;

    // Wait for 30 seconds, dismiss progress dialog
    private static final int AUTO_LOGIN_TIMEOUT = 30 * 1000;

    // Handles order and account broadcasts during auto login and registration
    public BroadcastReceiver autoLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is one step of the order sequence; nothing arrives here until
            // registerAutoLoginReceiver has run from a button press.
            String action = intent.getAction();
            // No order yet: switch the dialog text, which restarts the 30 s timeout, and order the
            // first entry of PRICE_SET.
            if ("com.mobilepartner.not_ordered".equals(action)) {
                showAutoLoginProgressDialog(
                        getString(R.string.please_wait),
                        getString(R.string.ordering));
                LoginManager.getInstance().sendOrder(handler, PRICE_SET[0]);
            } else if ("com.mobilepartner.order_confirm".equals(action)) {
                showAutoLoginProgressDialog(
                        getString(R.string.please_wait),
                        getString(R.string.confirming_order));
                // The confirmation request needs the number carried in the broadcast extra.
                String number = intent.getStringExtra("number");
                LoginManager.getInstance().sendOrderConfirm(handler, number);
            } else if ("com.mobilepartner.got_account".equals(action)) {
                dismissAutoLoginProgressDialog();
                // Registration ends here with a success toast and the user stays on this screen.
                if (isRegister) {
                    toastLong(getString(R.string.oder_success));
                } else {
                    String username = intent.getStringExtra("username");
                    String password = intent.getStringExtra("password");
                    // Logs in with the credentials carried by the broadcast, with the boolean
                    // flags fixed to true and status Online, then closes this screen.
                    LoginManager.getInstance().login(LoginActivity.this,
                            username, password, true, true,
                            PresenceStatus.Online.toString(), true);
                    finish();
                }
            } else if ("com.mobilepartner.package_changed".equals(action)) {
                // Both package results end the flow; the dismiss also cancels the timeout and the
                // pending auto login before the outcome is shown.
                dismissAutoLoginProgressDialog();
                toastLong(getString(R.string.settings_package_changed));
            } else if ("com.mobilepartner.package_no_changed".equals(action)) {
                dismissAutoLoginProgressDialog();
                toastLong(getString(R.string.settings_package_no_changed));
            }
        }
    };

    /**
     * One timer for the activity's lifetime, cancelled in onDestroy.
     */
    private Timer dismissTimer = new Timer();
    /**
     * Only the latest timeout task is kept; showAutoLoginProgressDialog cancels the previous one
     * before replacing it.
     */
    private TimerTask dismissTask;

    /**
     * Created on the main thread, so its messages and posted runnables run there; LoginManager
     * reports step results to it, and the timeout task posts UI work through it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 1, 2 and 3 all mean the SMS step failed; any other code is ignored here.
            switch (msg.what) {
                case 1:
                case 2:
                case 3:
                    LogHelper.trace("msg.what=" + msg.what);
                    dismissAutoLoginProgressDialog();
                    toastLong(getString(R.string.send_sms_fail));
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // check if online, jump to TabMainActivity
        SipService sip = ServiceManager.getSipService();
        if (sip != null && sip.isRegistered()) {
            startActivity(new Intent(this, TabMainActivity.class));
            finish();
        } else {
            // Check if already shown welcome screen.
            final boolean welcomeshown =
                    SettingUtils.getSetting(this, "wel_shown", false);
            // A missing wel_shown setting reads as false, so the first run always goes through the
            // welcome screen.
            if (!welcomeshown) {
                startActivity(new Intent(this, WelcomeIntroductionScreen.class));
                finish();
            } else {
                if (TEST) {
                    finish();
                    // test
                    LoginManager
                            .getInstance()
                            .login(this,
                                    "+8600000000000",
                                    "<password>",
                                    true,
                                    true,
                                    PresenceStatus.Online
                                            .toString(),
                                    true);
                } else {

                    // auto login

                    boolean autoLogin =
                            SettingUtils.getSetting(this, AUTO_LOGIN, false);

                    // With both telephone and password saved, go to LoginingActivity, else to
                    // manual entry; either way this screen closes and the return skips the button
                    // setup.
                    if (autoLogin) {
                        String phone = SettingUtils.getSetting(
                                this, "telephone", "");
                        String password = SettingUtils.getSetting(
                                this, "password", "");
                        if (!phone.equals("") && !password.equals("")) {
                            startActivity(new Intent(this,
                                    LoginingActivity.class));
                        } else {
                            toastShort(getString(R.string.number_pwd_cant_null));
                            startActivity(new Intent(this,
                                    DetailedLoginActivity.class));
                        }
                        finish();
                        return;
                    }

                    // Any non-empty "one" setting sends the user straight to manual login; a
                    // missing or empty value keeps this screen.
                    String yesorno = SettingUtils.getSetting(this, "one", null);
                    if (!TextUtils.isEmpty(yesorno)) {
                        startActivity(new Intent(this,
                                DetailedLoginActivity.class));
                        finish();
                    } else {
                        TextView textview1 =
                                (TextView) findViewById(R.id.login_msg1);
                        TextView textview2 =
                                (TextView) findViewById(R.id.login_msg2);
                        Button autobtn =
                                (Button) findViewById(R.id.auto_login);
                        Button handbtn =
                                (Button) findViewById(R.id.hand_login);
                        Button registerbtn =
                                (Button) findViewById(R.id.account_register);
                        Button helpbtn = (Button) findViewById(R.id.help);
                        checkRem =
                                (CheckBox) findViewById(R.id.checkRemember);
                        // yesorno is always empty in this branch, so the two messages and the
                        // register button are always visible.
                        textview1
                                .setVisibility(TextUtils.isEmpty(yesorno) ? View.VISIBLE
                                        : View.INVISIBLE);
                        textview2
                                .setVisibility(TextUtils.isEmpty(yesorno) ? View.VISIBLE
                                        : View.INVISIBLE);
                        registerbtn
                                .setVisibility(TextUtils.isEmpty(yesorno) ? View.VISIBLE
                                        : View.GONE);

                        checkRem.setVisibility(View.GONE);
                        autobtn.setOnClickListener(this);
                        handbtn.setOnClickListener(this);
                        registerbtn.setOnClickListener(this);
                        helpbtn.setOnClickListener(this);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auto_login:
                // Auto login stores login_type 0 and manual login stores 1, but only when the
                // remember box is shown and ticked.
                setRemember(0);
                // Clearing the flag makes a later got_account broadcast log in instead of only
                // reporting success.
                isRegister = false;
                autoLogin();

                break;
            case R.id.hand_login:
                setRemember(1);
                Intent autoInt = new Intent(this, DetailedLoginActivity.class);
                startActivity(autoInt);
                finish();

                break;
            case R.id.account_register:
                // Registration skips the check-order step and orders the first package directly;
                // the receiver and handler are set before the order is sent, so replies arriving
                // afterward reach this activity.
                isRegister = true;
                registerAutoLoginReceiver();
                LoginManager.getInstance().setHandler(handler);
                showAutoLoginProgressDialog(getString(R.string.please_wait),
                        getString(R.string.ordering));
                LoginManager.getInstance().sendOrder(handler, PRICE_SET[0]);
                break;
            case R.id.help:
                startActivity(new Intent(this, HelpActivity.class));

            default:
                break;
        }
    }

    private void setRemember(int type) {
        // Both conditions must hold; otherwise the previously stored login_type is left unchanged.
        if (checkRem.isShown()) {
            if (checkRem.isChecked()) {
                SettingUtils.setSetting(this, "login_type", type);
            }
        }
    }

    private void autoLogin() {
        // With no stored credentials the account is looked up through the order check; otherwise
        // LoginingActivity takes over while this screen stays open.
        if (hasNoSetting()) {
            checkOrder();
        } else {
            Intent handInt = new Intent(this, LoginingActivity.class);
            startActivity(handInt);
        }
    }

    private boolean hasNoSetting() {
        String telephone = SettingUtils.getSetting(this, "telephone", null);
        String password = SettingUtils.getSetting(this, "password", null);
        // Null and empty strings count alike as missing, and either field missing is enough.
        return TextUtils.isEmpty(telephone) || TextUtils.isEmpty(password);
    }

    private void checkOrder() {
        // The receiver is registered and the timeout started before the request goes out, so an
        // early reply finds both in place.
        registerAutoLoginReceiver();
        showAutoLoginProgressDialog(getString(R.string.please_wait),
                getString(R.string.getting_pwd));
        sendCheckOrderMessage();
    }

    private void registerAutoLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mobilepartner.not_ordered");
        filter.addAction("com.mobilepartner.order_confirm");
        filter.addAction("com.mobilepartner.got_account");
        filter.addAction("com.mobilepartner.package_changed");
        filter.addAction("com.mobilepartner.package_no_changed");
        // Unregistering first lets each button press call this again without a double
        // registration; the exception thrown when nothing was registered yet is discarded.
        try {
            unregisterReceiver(autoLoginReceiver);
        } catch (Exception e) {}
        // Only senders holding LoginManager.BROADCAST_PERMISSION can deliver these actions.
        registerReceiver(autoLoginReceiver, filter, LoginManager.BROADCAST_PERMISSION, null);
    }

    private void sendCheckOrderMessage() {
        // The check-order request runs on a separate thread, off the UI thread; setHandler is
        // repeated so LoginManager reports back to this activity's handler.
        new Thread() {
            public void run() {
                super.run();
                LoginManager.getInstance().setHandler(handler);
                LoginManager.getInstance().sendCheckOrder(handler);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering throws if no flow ever registered the receiver, which is ignored; the
        // timer cancel drops any pending timeout and cancelAutoLogin stops a flow still running.
        try {
            unregisterReceiver(autoLoginReceiver);
        } catch (Exception e) {}
        dismissTimer.cancel();
        LoginManager.getInstance().cancelAutoLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    private void toastShort(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void toastLong(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showAutoLoginProgressDialog(String title, String message) {
        // Cancel last task for waiting dialog
        if (dismissTask != null) {
            // Each call restarts the 30 s window: an order step at 0 s followed by a confirm step
            // at 20 s keeps the dialog up until 50 s unless a later step dismisses it.
            dismissTask.cancel();
        }

        // Create task for waiting dialog
        dismissTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the toast and the dismissal are
                // posted to the main-thread handler.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this,
                                R.string.login_timeout, Toast.LENGTH_SHORT)
                                .show();
                        dismissAutoLoginProgressDialog();
                    }
                });

            }
        };

        // Begin task
        dismissTimer.schedule(dismissTask, AUTO_LOGIN_TIMEOUT);

        // Modify dialog message and show it
        if (autoLoginProgressDialog != null && autoLoginProgressDialog.isShowing()) {
            // The title argument is used only when a new dialog is created.
            autoLoginProgressDialog.setMessage(message);
        } else {
            // Indeterminate and cancelable, so Back cancels it and triggers the listener below.
            autoLoginProgressDialog =
                    ProgressDialog.show(this, title, message, true, true);
            autoLoginProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A user cancel stops the timeout so no timeout toast follows, and aborts the
                    // LoginManager flow.
                    if (dismissTask != null) {
                        dismissTask.cancel();
                    }
                    toastLong(getString(R.string.login_cancel));
                    LoginManager.getInstance().cancelAutoLogin();
                }
            });
        }
    }

    private void dismissAutoLoginProgressDialog() {
        // Cancel waiting task
        if (dismissTask != null) {
            dismissTask.cancel();
        }
        if (autoLoginProgressDialog != null && autoLoginProgressDialog.isShowing()) {
            autoLoginProgressDialog.dismiss();
        }
        LoginManager.getInstance().cancelAutoLogin();
    }

    /**
     * Package codes sent with an order, index for index with the labels in PRICE_SET_DESCRIPTION;
     * registration and the not_ordered step always send index 0.
     */
    public static final String[] PRICE_SET =
            new String[] {
                    "ktigt", "ktigt5", "ktigt10"
            };

    public static final String[] PRICE_SET_DESCRIPTION =
            new String[] {
                    "自由套餐","5元套餐","10元套餐"
            };

    private void showSelectSetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choice_package);
        // The tapped position indexes PRICE_SET, so both arrays must keep the same length and
        // order.
        builder.setItems(PRICE_SET_DESCRIPTION,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showAutoLoginProgressDialog(
                                getString(R.string.please_wait),
                                getString(R.string.ordering));
                        LoginManager.getInstance().sendOrder(handler,
                                PRICE_SET[which]);
                    }
                });

        builder.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(R.string.price_intro,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	startActivity(new Intent(LoginActivity.this, HelpActivity.class));
                    }
                });
        // Cancelling the picker, through its cancel button (dialog.cancel fires this listener) or
        // Back, also closes the progress dialog and aborts the flow.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissAutoLoginProgressDialog();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the main tabs instead of leaving the app, and returning true consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 跳转到首页
            startActivity(new Intent(this, TabMainActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
