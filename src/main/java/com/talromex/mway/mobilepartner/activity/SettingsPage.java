/*
 * Shows the settings tab for a SIP user: the photo, name, note and presence status, plus rows that
 * open the profile, password, package, backup, answer-mode, invitation, update and help screens.
 * Clicks routed to onClick act only while ServiceManager's SipService reports itself registered,
 * while the rows with their own listeners in onCreate act regardless. Registration broadcasts
 * received between onResume and onPause fill or clear the header, and initFinish records whether
 * initSetting has already filled it. Slow work such as saving the answer mode, checking for
 * updates and publishing presence runs on plain threads and reports back through handler. Package
 * ordering reports through packageHandler and changePkgReceiver, with a 30-second dismissTimer
 * that closes the wait dialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.handler.TabHandler;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.manager.UpdateManager;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.session.PresenceStatus;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.RoamingRingtoneUtil;
import com.talromex.mway.mobilepartner.utils.SettingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for the rows that need a registered session; rows that must also
 * work logged out get anonymous listeners in onCreate.
 */
public class SettingsPage extends Activity implements View.OnClickListener {

    private TextView nameText;
    private TextView noteText;
    private ImageView statusImage;

    private TextView statusText;
    /**
     * Progress dialog opened by changeAnswer for the background save; handler closes it when the
     * result arrives.
     */
    private ProgressDialog dlg;

    /**
     * Status icons, kept index-aligned with menu_name_array: entry i of one pairs with entry i of
     * the other in showDlg and initSetting. The eight entries here match onCreate's eight names,
     * and initArray rebuilds both arrays at the same length.
     */
    private int[] menu_image_array = {R.drawable.login_inline,
            R.drawable.login_stealth, R.drawable.login_busy,
            R.drawable.login_leave, R.drawable.login_inline,R.drawable.login_inline,R.drawable.login_inline,R.drawable.login_inline};
    private String[] menu_name_array;

    /**
     * What codes for handler: the first two report the outcome of changeAnswer's background save,
     * and the third marks the end of checkUpdate's thread.
     */
    private final static int PUT_ANSWER_SUCCESS = 0;
    private final static int PUT_ANSWER_FAIL = 1;
    private final static int CHECK_UPDATE_FINISHED = 2;
    /**
     * Current presence value, static so every instance shares it. It holds a PresenceStatus name
     * for the four fixed states, or the user's own text for a custom one, and it is what
     * changeStatus saves and publicState sends.
     */
    public static String state = "";

    /**
     * Request code shared by both invite launchers; onActivityResult reads the picked numbers
     * under it.
     */
    private static final int REQUEST_CODE_PICK_INVITE_NUMBERS = 0;

    private ImageView photoView;

    /**
     * In-memory copy of the stored auto_login flag; initAuto loads it and autoLogin flips it.
     */
    private boolean auto = true;
    private ImageView autoView = null;

    private TextView callTextview = null;
    /**
     * Maps the answer code from MyInfoManager ("1" to "3") to the string resource that describes
     * it; filled in onCreate.
     */
    private HashMap<String, Integer> callValuesMap;

    /**
     * True once initSetting has filled the status and answer views for a registered session. It is
     * cleared whenever the screen falls back to the logged-out view, so the next registration
     * fills it again.
     */
    private boolean initFinish = false;

    /**
     * Static so that only one batch of invite SMS runs at a time across instances; set when a
     * batch starts and cleared by InviteHandler when the last success arrives.
     */
    public static boolean isInviting = false;

    /**
     * Registered only between onResume and onPause, so registration changes that happen while the
     * screen is in the background are picked up by onResume instead.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("igt_register_message")) {
                // The code defaults to 0 when the extra is absent; 0 matches neither case, so the
                // views stay as they are.
                short code = intent.getShortExtra("code", (short) 0);

                switch (code) {
                    // 901: fills the header for the registered session unless initSetting has
                    // already run; these are the same steps as onResume's registered branch.
                    case 901:
                        if (!initFinish) {
                            initSetting();
                            String myNum = RcsSettings.getInstance()
                                    .getUserProfileImsUserName();
                            if (myNum != null && !myNum.equals("")) {
                                PhotoManager.getInstance().setPhotoToImage(myNum,
                                        null, photoView, true);
                            }
                            String display = MyInfoManager.getInstance()
                                    .getMyInfo().getName();
                            String note = MyInfoManager.getInstance()
                                    .getMyInfo().getNote();
                            nameText.setText(display);
                            noteText.setText(note);
                        }
                        break;
                    // 903: returns to the logged-out header and clears initFinish, so a later 901
                    // rebuilds everything.
                    case 903:
                        initFinish = false;
                        photoView.setBackgroundResource(R.drawable.contact_head);
                        nameText.setText(R.string.no_login);
                        noteText.setText("");
                        break;
                }
            }

        }
    };

    /**
     * Runs on the thread that created the activity, so the worker threads send their results here
     * rather than touching views directly.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case PUT_ANSWER_SUCCESS:
                    // Both outcomes close the progress dialog before showing the toast.
                    dlg.dismiss();
                    Toast.makeText(SettingsPage.this, R.string.save_ok,
                            Toast.LENGTH_SHORT).show();
                    break;
                case PUT_ANSWER_FAIL:
                    dlg.dismiss();
                    Toast.makeText(SettingsPage.this, R.string.save_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
                case CHECK_UPDATE_FINISHED:
                    // UpdateManager.checkUpdate has already run on the worker thread. A non-null
                    // new version opens UpdateDialog; otherwise the user is told there is nothing
                    // newer.
                    if (UpdateManager.getNewVersion() != null) {
                        Intent intent = new Intent().setClass(SettingsPage.this,
                                UpdateDialog.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(SettingsPage.this,
                                R.string.version_has_no_new, Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by the order and order-confirm flows; showAutoLoginProgressDialog reuses it while it
     * is showing.
     */
    private ProgressDialog autoLoginProgressDialog;
    /**
     * Pending 30-second timeout for autoLoginProgressDialog. At most one is live, because each
     * show or dismiss cancels the previous one.
     */
    private TimerTask dismissTask;

    /**
     * Receives LoginManager's results for package orders. What values 1, 2 and 3 all mean the SMS
     * step failed and end the wait; any other value is ignored here.
     */
    Handler packageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                case 2:
                case 3:
                    // The code is logged because the three failures share a single toast.
                    LogHelper.trace("msg.what=" + msg.what);
                    dismissAutoLoginProgressDialog();
                    toastLong(getString(R.string.send_sms_fail));
            }
        }
    };

    /**
     * Registered by registerChangePkgReceiver when the package row is clicked. An order_confirm
     * broadcast keeps the wait dialog open with a new message and sends the confirmation. Either
     * package_changed or package_no_changed ends the wait with the same toast.
     */
    public BroadcastReceiver changePkgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mobilepartner.order_confirm".equals(action)) {
                showAutoLoginProgressDialog(getString(R.string.please_wait),
                        getString(R.string.confirming_order));
                // The number to confirm comes from the broadcast's number extra, and the result
                // comes back through packageHandler.
                String number = intent
                        .getStringExtra("number");
                LoginManager.getInstance().sendOrderConfirm(packageHandler,
                        number);
            } else if ("com.mobilepartner.package_changed".equals(action)
                    || "com.mobilepartner.package_no_changed".equals(action)) {

                dismissAutoLoginProgressDialog();
                toastLong(getString(R.string.settings_package_changed));

            }
        }
    };
    /**
     * Badges marked as new until the matching row is first clicked; the click_* settings remember
     * that click across starts.
     */
    private ImageView newSecondNumber;
    private ImageView newRoamingRingtone;
    private ImageView newCallReminder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any of the findViewById calls below.
        setContentView(R.layout.settings);

        // Default eight names for the status menu, in the same order as menu_image_array;
        // initArray replaces both arrays once a registered session is shown.
        menu_name_array = new String[] { getString(R.string.online),
        getString(R.string.hide), getString(R.string.busy),
        getString(R.string.leave), getString(R.string.meeting),getString(R.string.eating),getString(R.string.holiday),getString(R.string.define) };

        callValuesMap = new HashMap<String, Integer>();
        callValuesMap.put("1", R.string.phone_answer);
        callValuesMap.put("2", R.string.icall_answer);
        callValuesMap.put("3", R.string.no_icall);
        initFinish = false;

        photoView = (ImageView) findViewById(R.id.settings_head);

        autoView = (ImageView) findViewById(R.id.auto_imageview);
        callTextview = (TextView) findViewById(R.id.callpriority_textview);

        nameText = (TextView) findViewById(R.id.settings_name_textview);
        noteText = (TextView) findViewById(R.id.settings_signature_textview);
        statusText = (TextView) findViewById(R.id.statusText);
        statusImage = (ImageView) findViewById(R.id.statusImage);
        newSecondNumber = (ImageView) findViewById(R.id.second_number_new);
        newRoamingRingtone=(ImageView) findViewById(R.id.roaming_ringtone_new);
        newCallReminder=(ImageView) findViewById(R.id.call_reminder_new);

        LinearLayout stateLayout = (LinearLayout) findViewById(R.id.settingsstate);
        LinearLayout material = (LinearLayout) findViewById(R.id.settingsmaterial);

        LinearLayout password = (LinearLayout) findViewById(R.id.settingsPassword);
        LinearLayout packages = (LinearLayout) findViewById(R.id.settingsPackage);
        LinearLayout contactbackup = (LinearLayout) findViewById(R.id.contactbackup);
        LinearLayout callpriority = (LinearLayout) findViewById(R.id.callpriority);
        LinearLayout autologin = (LinearLayout) findViewById(R.id.autologin);

        LinearLayout about = (LinearLayout) findViewById(R.id.settingsabout);
        LinearLayout update = (LinearLayout) findViewById(R.id.softwareupdate);

        LinearLayout invited = (LinearLayout) findViewById(R.id.settingsinvited);
        LinearLayout businessrecommend = (LinearLayout) findViewById(R.id.businessrecommend);

        LinearLayout help = (LinearLayout) findViewById(R.id.settingsHelp);
        RelativeLayout msgLayout = (RelativeLayout) findViewById(R.id.second_number);

        RelativeLayout roamingToneLayout = (RelativeLayout)findViewById(R.id.roaming_ringtone);

        Button logoutBtn = (Button) findViewById(R.id.logoutBtn);

        stateLayout.setOnClickListener(this);
        material.setOnClickListener(this);

        password.setOnClickListener(this);
        packages.setOnClickListener(this);
        contactbackup.setOnClickListener(this);
        callpriority.setOnClickListener(this);
        // The logout button has its own listener, so it works whether or not the session is
        // registered, and onClick is not involved.
        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SipService sip = ServiceManager.getSipService();
                // When registered, it asks first. It then clears the stored auto-login and
                // remember flags, the password, the phone number and the IMS user name, so the
                // login screen does not sign in again automatically, and logs out.
                if (sip != null && sip.isRegistered()) {
                    new AlertDialog.Builder(SettingsPage.this)
                            .setTitle(R.string.tip).setMessage(R.string.ask_logout)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    SettingUtils.setSetting(SettingsPage.this,
                                            "auto_login", false);
                                    SettingUtils.setSetting(SettingsPage.this,
                                            "remember", false);
                                    SettingUtils.setSetting(SettingsPage.this,
                                            "password", "");
                                    SettingUtils.setSetting(SettingsPage.this,
                                            "telephone", "");
                                    RcsSettings.getInstance().setUserProfileImsUserName("");
                                    logout();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                } else {
                    // When not registered there is nothing to unregister, so it goes straight to
                    // the login screen and closes this one.
                    LoginActivity.isContactListShow = false;
                    startActivity(new Intent(SettingsPage.this,
                            DetailedLoginActivity.class));
                    finish();
                }
            }
        });

        // The about, update, invite, auto-login, recommend and help rows get their own listeners,
        // so unlike the onClick rows they do not require a registered session.
        about.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent aboutInt = new Intent(SettingsPage.this,
                        AboutActivity.class);
                startActivity(aboutInt);
            }
        });

        update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                checkUpdate();
            }
        });

        invited.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // This invite entry opens ContactNumberSelectActivity with showReg set to false.
                // The result comes back to onActivityResult under the same request code as
                // onClick's invite case.
                Intent invietIntent = new Intent(SettingsPage.this,
                        ContactNumberSelectActivity.class);
                invietIntent.putExtra("showReg", false);
                startActivityForResult(invietIntent,
                        REQUEST_CODE_PICK_INVITE_NUMBERS);
            }
        });

        autologin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                autoLogin();
            }
        });

        businessrecommend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(SettingsPage.this,
                        RecommendActivity.class));
            }
        });

        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent aboutInt = new Intent(SettingsPage.this,
                        HelpActivity.class);
                startActivity(aboutInt);
            }
        });

        // Each new badge stays visible until its click_* setting is set to true by the first click
        // on that row in onClick; the default of false shows it.
        if (SettingUtils
                .getSetting(this, "click_second_number", false)) {
            newSecondNumber.setVisibility(View.GONE);
        } else {
            newSecondNumber.setVisibility(View.VISIBLE);
        }

        if (SettingUtils.getSetting(this, "click_roaming_ringtone", false)) {
            newRoamingRingtone.setVisibility(View.GONE);
        } else {
            newRoamingRingtone.setVisibility(View.VISIBLE);
        }

        if(SettingUtils.getSetting(this, "click_call_reminder", false)){
            newCallReminder.setVisibility(View.GONE);
        } else {
            newCallReminder.setVisibility(View.VISIBLE);
        }
        // Sets the auto-login checkbox from the stored setting before the screen appears.
        initAuto();
    }

    /**
     * Rebuilds the status menu from the four fixed states, up to two user-defined states and a
     * final define entry, keeping names and icons the same length. For example, with state_one_str
     * "Gym" and state_two_str empty, the names become online, hide, busy, leave, Gym, define: six
     * entries, with the custom one using the online icon.
     */
    private void initArray() {
        ArrayList<String> strList = new ArrayList<String>();

        strList.add(getString(R.string.online));
        strList.add(getString(R.string.hide));
        strList.add(getString(R.string.busy));
        strList.add(getString(R.string.leave));


        String state1 = SettingUtils.getSetting(this, "state_one_str", "");
        String state2 = SettingUtils.getSetting(this, "state_two_str", "");

        ArrayList<Integer> iconList = new ArrayList<Integer>();

        iconList.add(R.drawable.login_inline);
        iconList.add(R.drawable.login_stealth);
        iconList.add(R.drawable.login_busy);
        iconList.add(R.drawable.login_leave);

        // An empty saved string means that slot is unused, so it adds no menu entry.
        if (!state1.equals("")) {
            strList.add(state1);
            iconList.add(R.drawable.login_inline);
        }

        if (!state2.equals("")) {
            strList.add(state2);
            iconList.add(R.drawable.login_inline);
        }

        // The define entry always comes last; showDlg treats the last index as the request to edit
        // the custom states.
        strList.add(getString(R.string.define));
        iconList.add(R.drawable.login_inline);

        // Fresh arrays are sized to the lists and filled element by element, because
        // menu_image_array needs primitive ints.
        menu_name_array = new String[strList.size()];
        menu_image_array = new int[iconList.size()];

        int size = strList.size();
        for (int i = 0; i < size; i++) {
            menu_name_array[i] = strList.get(i);
            menu_image_array[i] = iconList.get(i);
        }
    }
    /**
     * Fills the answer-mode text and the status row, but only when registered. Otherwise
     * initFinish stays false, and a later onResume or 901 broadcast tries again.
     */
    private void initSetting() {
        SipService sip = ServiceManager.getSipService();
        if (sip != null && sip.isRegistered()) {
            String answer = MyInfoManager.getInstance().getMyAnswer();
            LogHelper.trace("answer=" + answer);
            // The stored answer code is looked up in callValuesMap to get the string resource to
            // show.
            callTextview.setText(callValuesMap.get(answer));

            initArray();

            // The saved status defaults to Online when nothing is stored.
            state = SettingUtils.getSetting(this, "status",
                    PresenceStatus.Online.toString());

            // Maps the saved status to a menu index. A value that matches no PresenceStatus name,
            // such as a custom state saved as its own text, stays at -1.
            int position = -1;

            if (state.equals(PresenceStatus.Online.toString())) {
                position = 0;
            } else if (state.equals(PresenceStatus.Hide.toString())) {
                position = 1;
            } else if (state.equals(PresenceStatus.Busy.toString())) {
                position = 2;
            } else if (state.equals(PresenceStatus.Leave.toString())) {
                position = 3;
            } else if(state.equals(PresenceStatus.Meeting.toString())){
                position = 4;
            } else if(state.equals(PresenceStatus.Eating.toString())){
                position = 5;
            } else if(state.equals(PresenceStatus.Holiday.toString())){
                position = 6;
            }
            // For an unknown status it shows the online icon with the saved text itself as the
            // label; for example, a saved "Gym" appears as the online icon labelled Gym. save is
            // false because the value came from storage.
            if (position < 0) {
                changeStatus(menu_image_array[0], state, false);
            } else {
                changeStatus(menu_image_array[position],
                        menu_name_array[position], false);
            }
            initFinish = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the shared tab title for this screen on every return.
        TabHandler.setText(getResources().getString(R.string.settings));
        // Registers the receiver here to pair with stopNotify in onPause.
        listenNotify();
        // Retries the fill in case registration finished while the screen was hidden.
        if (!initFinish) {
            initSetting();
        }
        SipService sip = ServiceManager.getSipService();
        if (sip != null && sip.isRegistered()) {
            String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
            // An empty or null IMS user name skips the photo lookup and keeps the current image.
            if (myNum != null && !myNum.equals("")) {
                PhotoManager.getInstance().setPhotoToImage(myNum, null, photoView, true);
            }
            String display = MyInfoManager.getInstance().getMyInfo().getName();
            String note = MyInfoManager.getInstance().getMyInfo().getNote();
            nameText.setText(display);
            noteText.setText(note);
        } else {
            // When not registered it shows the default head image and the no-login name, and
            // clears initFinish so the registered view is rebuilt later.
            initFinish = false;
            photoView.setBackgroundResource(R.drawable.contact_head);
            nameText.setText(R.string.no_login);
            noteText.setText("");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with listenNotify in onResume; unregisterReceiver fails for a receiver that is not
        // registered, so the two calls must stay matched.
        stopNotify();
    }

    private void listenNotify() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("igt_register_message");
        registerReceiver(receiver, filter);
    }

    private void stopNotify() {
        unregisterReceiver(receiver);
    }

    /**
     * Handles the rows that need a live session: each case opens the screen or dialog for that
     * setting. Without a registered SipService, only a no-login toast is shown.
     */
    @Override
    public void onClick(View v) {
        SipService sip = ServiceManager.getSipService();
        if (sip != null && sip.isRegistered()) {
            switch (v.getId()) {
                case R.id.settingsstate:
                    showDlg();
                    break;
                case R.id.settingsmaterial:
                    Intent intent = new Intent(this, SettingsMaterialActivity.class);
                    startActivity(intent);
                    break;
                case R.id.settingsPassword:
                    Intent passwordIntent = new Intent(this,ChangePassword.class);
                    startActivity(passwordIntent);
                    break;
                case R.id.settingsPackage:
                    // The package receiver has to be in place before the order dialog can lead to
                    // broadcasts.
                    registerChangePkgReceiver();
                    showSelectSetDialog();
                    break;
                case R.id.contactbackup:
                    Intent backupInt = new Intent(this, ContactBackup.class);
                    startActivity(backupInt);
                    break;
                case R.id.callpriority:
                    choiceCall();
                    break;
                case R.id.second_number:
                    // The first visit hides the new badge and stores that, so the badge stays
                    // hidden on later starts.
                    if (newSecondNumber.isShown()) {
                        newSecondNumber.setVisibility(View.GONE);
                        SettingUtils.setSetting(this, "click_second_number", true);
                    }
                    // Which screen opens depends on whether a second number already exists; the
                    // roaming-ringtone and call-reminder cases below follow the same pattern with
                    // their own order checks.
                    if (SecondNumberManager.getInstance().hasSecondNumber()) {
                        startActivity(new Intent(this, SecondNumber1.class));
                    } else {
                        startActivity(new Intent(this,SecondNumber0_v.class));
                    }
                    break;
                case R.id.roaming_ringtone:
                    if (newRoamingRingtone.isShown()) {
                        newRoamingRingtone.setVisibility(View.GONE);
                        SettingUtils.setSetting(this, "click_roaming_ringtone", true);
                    }
                    if (RoamingRingtoneUtil.isHasOrder()) {
                       startActivity(new Intent(this, RoamingToneActivity1.class));
                    } else {
                       startActivity(new Intent(this, RoamingToneActivity0_v.class));
                    }
                    break;
                case R.id.call_reminder:
                    if (newCallReminder.isShown()) {
                        newCallReminder.setVisibility(View.GONE);
                        SettingUtils.setSetting(this, "click_call_reminder", true);
                    }
                   if (CallReminderUtil.isHasOrder()) {
                       startActivity(new Intent(this, CallReminder1.class));
                    } else {
                       startActivity(new Intent(this, CallReminder0_v.class));
                    }
                    break;
                case R.id.autologin:
                    autoLogin();
                    break;
                case R.id.settingsinvited:
                    // This path uses ContactSelectActivity with type 1 but shares the request
                    // code, so onActivityResult treats both launchers alike.
                    Intent invietIntent = new Intent(this,
                            ContactSelectActivity.class);
                    invietIntent.putExtra("type", 1);
                    startActivityForResult(invietIntent,
                            REQUEST_CODE_PICK_INVITE_NUMBERS);
                    break;
                case R.id.softwareupdate:
                    checkUpdate();
                    break;
                case R.id.settingsabout:
                    Intent aboutInt = new Intent(this, AboutActivity.class);
                    startActivity(aboutInt);
                    break;
                case R.id.businessrecommend:
                    startActivity(new Intent(this, RecommendActivity.class));
                    break;
                case R.id.logoutBtn:
                    new AlertDialog.Builder(this).setTitle(getString(R.string.tip))
                            .setMessage(R.string.ask_logout)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    logout();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();

                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Flips the auto-login flag and stores it together with login_type (0 when on, -1 when off),
     * then redraws the checkbox. For example, starting from false, one click stores true and 0.
     */
    private void autoLogin() {
        auto = !auto;
        SettingUtils.setSetting(this, "auto_login", auto);
        if (auto) {
            SettingUtils.setSetting(this, "login_type", 0);
            autoView.setBackgroundResource(R.drawable.checkbox_light);
        } else {
            SettingUtils.setSetting(this, "login_type", -1);
            autoView.setBackgroundResource(R.drawable.checkbox_normal);
        }
    }

    private void initAuto() {
        // The flag reads as false when it was never saved, which draws the unchecked image.
        auto = SettingUtils.getSetting(SettingsPage.this, "auto_login", false);
        if (auto) {
            autoView.setBackgroundResource(R.drawable.checkbox_light);
        } else {
            autoView.setBackgroundResource(R.drawable.checkbox_normal);
        }
    }

    /**
     * Shows a single-choice list of answer modes and applies the chosen one. The user_number
     * setting, true by default, decides which pair of string arrays supplies the labels and
     * values, and the two arrays are read as index-aligned.
     */
    private void choiceCall() {
        boolean user_number = SettingUtils.getSetting(SettingsPage.this,
                "user_number", true);
        String[] items;
        String[] values;
        if (user_number) {
            items = getResources().getStringArray(R.array.answer_array);
            values = getResources().getStringArray(R.array.answer_value_array);
        } else {
            items = getResources().getStringArray(R.array.answer_array2);
            values = getResources().getStringArray(R.array.answer_value_array2);
        }

        String answer = MyInfoManager.getInstance().getMyAnswer();

        // The current mode's label is matched by text against the items to preselect it. For
        // example, answer "2" gives the icall_answer text, and if that label is the second item,
        // choice becomes 1; with no match, the first item stays selected.
        String value = getResources().getString(callValuesMap.get(answer));

        int choice = 0;
        for (int i = 0, size = items.length; i < size; i++) {
            if (value.equals(items[i])) {
                choice = i;
                break;
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsPage.this);
        dialog.setTitle(getString(R.string.change_call_answer));
        // Final copies let the click listener read the arrays.
        final String[] itemNames = items;
        final String[] itemValues = values;
        dialog.setSingleChoiceItems(items, choice,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The label changes at once; changeAnswer then saves the value in the
                        // background and reports back through handler.
                        callTextview.setText(itemNames[item]);
                        changeAnswer(itemValues[item]);
                        dialog.cancel();
                    }
                });
        dialog.setNegativeButton(R.string.cancel, null);

        dialog.show();
    }

    /**
     * Shows a blocking progress dialog held in dlg, then saves the answer on a new thread. handler
     * closes dlg and shows success or failure according to saveMyAnswer's boolean.
     */
    private void changeAnswer(final String priority) {
        dlg = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.saving));
        new Thread() {
            @Override
            public void run() {
                super.run();
                handler.sendEmptyMessage(MyInfoManager.getInstance().saveMyAnswer(priority)
                        ? PUT_ANSWER_SUCCESS : PUT_ANSWER_FAIL);
            }
        }.start();
    }

    /**
     * Builds list rows that pair each name with the icon at the same index for the item_menu
     * layout; menuImageArray must be at least as long as menuNameArray.
     */
    public SimpleAdapter getMenuAdapter(String[] menuNameArray,
                                        int[] menuImageArray) {
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", menuImageArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }
        SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
                R.layout.item_menu, new String[] { "itemImage", "itemText" },
                new int[] { R.id.item_image, R.id.item_text });
        return simperAdapter;

    }

    /**
     * Shows the status menu. Picking the last entry opens showInputDlg instead of changing the
     * status. Indices 0 to 3 set state to the fixed PresenceStatus names, and any other index
     * stores the entry's own text. For example, with six entries, index 5 edits the custom states
     * and index 4 sets state to the custom text, such as Gym.
     */
    public void showDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(getMenuAdapter(menu_name_array, menu_image_array),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        if (which == menu_name_array.length-1) {
                            showInputDlg();
                        } else {
                            if (which == 0) {
                                state = PresenceStatus.Online.toString();
                            } else if (which == 1) {
                                state = PresenceStatus.Hide.toString();
                            } else if (which == 2) {
                               state = PresenceStatus.Busy.toString();
                            } else if(which==3){
                               state = PresenceStatus.Leave.toString();
                            }else{
                                state=menu_name_array[which];

                            }

                            // state is set before this call because changeStatus saves it and
                            // publicState reads the static field on its thread.
                            changeStatus(menu_image_array[which], menu_name_array[which], true);
                            publicState();
                        }
                    }
                });

        AlertDialog dlg = builder.create();
        // Touching outside dismisses the menu without changing anything.
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Sends the current state through SipService on a worker thread, with the fixed value 3600;
     * nothing is sent when no service exists.
     */
    private void publicState() {
        new Thread() {
            public void run() {
                super.run();
                SipService sip = ServiceManager.getSipService();
                if (sip != null) {
                    sip.sendPublic(state, 3600L);
                }

            }
        }.start();

    }

    /**
     * Updates the status row. With save set to true it also stores state (not the label) under
     * status, which is what initSetting reads back.
     */
    public void changeStatus(int resourceId, String text, boolean save) {
        if(save){
            SettingUtils.setSetting(this, "status", state);
        }
        statusImage.setImageResource(resourceId);
        statusText.setText(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the invite request is handled. A semicolon-separated numbers extra such as "a;b;c"
        // splits into three entries that go to the confirm dialog, while a null or blank string
        // does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_INVITE_NUMBERS:
                    String numbers = data.getStringExtra("numbers");
                    if (numbers != null && !"".equals(numbers.trim())) {
                        String[] numberArray = numbers.split(";");
                        showInviteConfirmDialog(numberArray);
                    }
                    break;
            }

        }
    }

    private void toastLong(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void toastShort(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void showInviteConfirmDialog(final String[] numberArray) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tip);
        // Asks before sending; the message states how many invitation SMS will go out and gives
        // the invite text from LoginManager.
        builder.setMessage("即将发送" + numberArray.length + "条邀请短信，内容为“"
                + LoginManager.getInviteContent() + "”，是否确定发送？");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A batch that is already running blocks a new one, so two batches cannot
                        // overlap; otherwise the flag is set before sending.
                        if (isInviting) {
                            toastShort(getString(R.string.fail_inviting));
                        } else {
                            toastShort(getString(R.string.start_invite));
                            isInviting = true;
                            // A new InviteHandler for each batch counts successes against that
                            // batch's size.
                            InviteHandler inviteHandler = new InviteHandler(
                                    numberArray.length);
                            LoginManager loginManager = LoginManager
                                    .getInstance();
                            loginManager
                                    .sendSMSToInvite(numberArray, inviteHandler);

                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Counts the success messages (what 0) from LoginManager's invite sender. For example, with 3
     * numbers, the first two successes toast progress of 1 of 3 and 2 of 3, and the third toasts
     * that all 3 were sent and clears isInviting. Other message codes are ignored, so the count
     * moves only on success.
     */
    class InviteHandler extends Handler {

        int numbersCount;
        int count;

        public InviteHandler(int numbersCount) {
            this.numbersCount = numbersCount;
            count = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    count++;
                    if (count >= numbersCount) {
                        toastShort("所有邀请短信（" + numbersCount + "条）发送成功");
                        isInviting = false;
                    } else {
                        toastShort("已发送邀请" + count + "条，共" + numbersCount + "条");
                    }
                    break;
            }
        }
    }

    /**
     * Edits the two custom status texts in a dialog prefilled with the saved values. OK stores
     * both, even when empty, and initArray rebuilds the menu so the next showDlg reflects the
     * change.
     */
    public void showInputDlg() {
        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.edit_state_dlg, null);

        final EditText editText1 = (EditText) textEntryView.findViewById(R.id.InputET);
        final EditText editText2 = (EditText) textEntryView.findViewById(R.id.InputET2);

        String state1 = SettingUtils.getSetting(this, "state_one_str", "");
        String state2 = SettingUtils.getSetting(this, "state_two_str", "");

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
                                SettingUtils.setSetting(SettingsPage.this,
                                        "state_one_str", state1);
                                SettingUtils.setSetting(SettingsPage.this,
                                        "state_two_str", state2);
                                initArray();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Unregisters through MainApplication, then opens the detailed login screen and finishes this
     * one, so Back does not return to a logged-out settings page.
     */
    private void logout() {
        MainApplication.unregister();
        LoginActivity.isContactListShow = false;

        startActivity(new Intent(SettingsPage.this, DetailedLoginActivity.class));
        finish();
    }

    /**
     * Runs UpdateManager.checkUpdate off the main thread; handler then checks getNewVersion to
     * choose between UpdateDialog and a no-update toast.
     */
    private void checkUpdate() {
        Toast.makeText(this, R.string.checking_update, Toast.LENGTH_SHORT)
                .show();
        new Thread() {
            @Override
            public void run() {
                super.run();

                UpdateManager.checkUpdate();
                handler.sendEmptyMessage(CHECK_UPDATE_FINISHED);
            }
        }.start();
    }
    /**
     * Shared timer for every dismissTask; it is cancelled in onDestroy, after which it accepts no
     * more tasks.
     */
    private Timer dismissTimer = new Timer();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changePkgReceiver may never have been registered, so the exception from unregistering it
        // is swallowed. Pending auto-login work and the timer are then stopped as well.
        try {
            unregisterReceiver(changePkgReceiver);
        } catch (Exception e) {
        }
        LoginManager.getInstance().cancelAutoLogin();
        dismissTimer.cancel();
    }

    /**
     * Unregistering first lets repeated clicks on the package row re-register without stacking
     * registrations; the first call throws because nothing is registered yet, and that is ignored.
     * Only senders holding LoginManager.BROADCAST_PERMISSION reach the receiver.
     */
    private void registerChangePkgReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mobilepartner.order_confirm");
        filter.addAction("com.mobilepartner.package_changed");
        filter.addAction("com.mobilepartner.package_no_changed");
        try {
            unregisterReceiver(changePkgReceiver);
        } catch (Exception e) {}
        registerReceiver(changePkgReceiver, filter, LoginManager.BROADCAST_PERMISSION, null);
    }

    /**
     * Opens or updates the wait dialog and restarts the 30-second timeout. The previous timeout is
     * cancelled first, so only the most recent call's timer can fire.
     */
    private void showAutoLoginProgressDialog(String title, String message) {
        if (dismissTask != null){
            dismissTask.cancel();
        }

        // Give up after 30 seconds without a result
        dismissTask = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's own thread, so the timeout toast and the
                // dismissal are posted to packageHandler to run on the main thread.
                packageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingsPage.this, R.string.login_timeout,
                                Toast.LENGTH_SHORT).show();
                        dismissAutoLoginProgressDialog();
                    }
                });
            }
        };
        dismissTimer.schedule(dismissTask, 30 * 1000);
        // While the dialog is already showing, only its message changes (for example, from
        // ordering to confirming order), so one dialog covers the whole flow.
        if (autoLoginProgressDialog != null && autoLoginProgressDialog.isShowing()) {
            autoLoginProgressDialog.setMessage(message);
        } else {
            // The dialog is indeterminate and cancelable; cancelling it stops the timeout, tells
            // the user and cancels auto-login in LoginManager.
            autoLoginProgressDialog = ProgressDialog.show(this, title, message, true, true);
            autoLoginProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    if (dismissTask != null){
                        dismissTask.cancel();
                    }
                    toastLong(getString(R.string.login_cancel));
                    LoginManager.getInstance().cancelAutoLogin();
                }
            });
        }
    }

    /**
     * Common end of every wait: it stops the timeout, closes the dialog if it is showing and
     * cancels auto-login in LoginManager. Both fields are checked, so it can run even when no
     * dialog was ever opened.
     */
    private void dismissAutoLoginProgressDialog() {
        if (dismissTask != null){
            dismissTask.cancel();
        }
        if (autoLoginProgressDialog != null && autoLoginProgressDialog.isShowing()) {
            autoLoginProgressDialog.dismiss();
        }
        LoginManager.getInstance().cancelAutoLogin();
    }

    /**
     * Lists the package descriptions from LoginActivity, read as index-aligned with PRICE_SET.
     * Choosing entry i opens the wait dialog and sends the order for PRICE_SET[i], and the outcome
     * arrives through packageHandler and changePkgReceiver.
     */
    private void showSelectSetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choice_package);
        builder.setItems(LoginActivity.PRICE_SET_DESCRIPTION, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showAutoLoginProgressDialog(getString(R.string.please_wait), getString(R.string.ordering));
                LoginManager.getInstance().setHandler(packageHandler);
                LoginManager.getInstance().sendOrder(packageHandler, LoginActivity.PRICE_SET[i]);
            }
        });
        // Cancel sits on the positive button and the price intro on the negative one; cancelling
        // the dialog, by this button or by Back, runs the cancel listener below.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.setNegativeButton(R.string.price_intro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(SettingsPage.this, HelpActivity.class));
            }
        });
        // When the list is cancelled without a choice, any wait dialog is closed and
        // cancelAutoLogin is called.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissAutoLoginProgressDialog();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
