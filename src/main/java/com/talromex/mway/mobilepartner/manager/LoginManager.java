/*
 * Drives the SMS-based account setup and login for the operator service. login stores the user's
 * choices in settings and the profile in RcsSettings, then opens LoginingActivity. The send
 * methods text the operator numbers or contacts and post send and delivery results to a caller's
 * Handler as the RESULT_ codes. Replies are caught by SmsContent, an observer that setHandler
 * installs on the SMS provider. It reads the newest inbox message from an operator address and
 * turns it into one of the ACTION_ broadcasts; the account reply carries username and password.
 * cancelAutoLogin removes the receivers and the observer.
 */
package com.talromex.mway.mobilepartner.manager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.activity.LoginActivity;
import com.talromex.mway.mobilepartner.activity.LoginingActivity;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class LoginManager {
    /**
     * Message what values posted to the caller's Handler; the first four mirror the sent-report
     * result codes that sendSMS maps.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_GENERIC_FAILURE = 1;
    public static final int RESULT_ERROR_RADIO_OFF = 2;
    public static final int RESULT_ERROR_NULL_PDU = 3;

    /**
     * Posted when the delivery report arrives, and only by the single-contact sendSMS.
     */
    public static final int RESULT_SEND_SUCCESS = 4;

    /**
     * Actions broadcast by SmsContent, one for each kind of operator reply it recognises.
     */
    public static final String ACTION_ORDER_CONFIRM = "com.mobilepartner.order_confirm";
    public static final String ACTION_GOT_ACCOUNT = "com.mobilepartner.got_account";
    public static final String ACTION_PACKAGE_CHANGED = "com.mobilepartner.package_changed";
    public static final String ACTION_PACKAGE_NO_CHANGED = "com.mobilepartner.package_no_changed";
    public static final String ACTION_NOT_ORDERED = "com.mobilepartner.not_ordered";
    /** The permission that these broadcasts are received with: no other app holds it. */
    public static final String BROADCAST_PERMISSION =
            "com.talromex.mway.mobilepartner.permission.BROADCAST";

    /**
     * The only sender addresses SmsContent accepts; sendOrder writes to the first and
     * sendCheckOrder to the second.
     */
    private static final String SMS_ADDRESS = "10086";
    private static final String SMS_ADDRESS_2 = "10658267";

    /**
     * Markers searched for in a reply body. SmsContent tests them in the order NOT_ORDERED,
     * ORDER_CONFIRM, ACCOUNT, PACKAGE_CHANGED, PACKAGE_NO_CHANGED and acts on the first one found.
     */
    private static final String SMS_BODY_NOT_ORDERED = "您还未开通I沟通业务";
    private static final String SMS_BODY_ORDER_CONFIRM = "您即将开通I沟通";
    private static final String SMS_BODY_PACKAGE_CHANGED = "变更请求已成功";
    private static final String SMS_BODY_PACKAGE_NO_CHANGED = "请不要重复订购";
    private static final String SMS_BODY_ACCOUNT = "I沟通业务登录密码";
    /**
     * Taken from the application when the instance is built; onChange fetches it again if it has
     * become null.
     */
    private Context context = MainApplication.getContext();
    private SmsManager sms = SmsManager.getDefault();

    /**
     * Actions of the PendingIntents given to SmsManager; the receivers registered in sendSMS
     * listen for them.
     */
    private static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    private static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
    
    /**
     * Receivers of the current send. Each sendSMS first unregisters the previous pair, so results
     * reach only the latest Handler.
     */
    private BroadcastReceiver sendReceiver;
    private BroadcastReceiver sendResultReceiver;

    /**
     * _id of the last inbox row SmsContent examined; -1 matches no row, so the first change is
     * always examined.
     */
    private int lastSmsId = -1;

    /**
     * Current SMS observer; setHandler replaces it and cancelAutoLogin removes it.
     */
    private SmsContent content;

    /**
     * Fallback XDM address and IMS domain that saveToProfile writes outside TEST mode.
     */
    public static final String DEFAULT_ADDR = "203.0.113.10:8081";
    /**
     * System property that, when set ("host:port"), replaces the XDM server addresses named in
     * the code (DEFAULT_ADDR, the TEST one and ManagerSetting's presets); runs and tests set it
     * to the local stand-in.
     */
    public static final String XDM_ADDR_PROPERTY = "mobilepartner.xdm.addr";
    public static final String DEFAULT_DOMAIN= "ims.operator.example";

    public static LoginManager instance;

    /**
     * Creates the one instance on the first call and returns that same instance afterwards.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        try {
            context.getContentResolver().unregisterContentObserver(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        content = new SmsContent(handler);
        context.getContentResolver().registerContentObserver(
                Uri.parse("content://sms/"), true, content);
    }

    /**
     * Returns false and saves nothing when telephone or password is empty. Otherwise it saves the
     * choices, writes the profile, starts LoginingActivity and returns true. The password setting
     * is cleared unless record is true.
     */
    public boolean login(Context context, String telephone, String password,
            boolean record, boolean auto, String state, boolean user_number) {
        boolean flag = true;
        if (TextUtils.isEmpty(telephone) || TextUtils.isEmpty(password)) {
            flag = false;
        } else {
            SettingUtils.setSetting(context, "telephone", telephone);
            if (record == true) {
                SettingUtils.setSetting(context, "password", password);
            } else {
                SettingUtils.setSetting(context, "password", "");
            }
            SettingUtils.setSetting(context, "remember", record);
            SettingUtils.setSetting(context, "auto_login", auto);
            SettingUtils.setSetting(context, "status", state);
            SettingUtils.setSetting(context, "one", "one");
            SettingUtils.setSetting(context, "user_number", user_number);

            String answer = "";
            // my_answer is read as a string. If that throws, it is read as an integer with default
            // 1 and stored back in string form, so later string reads succeed.
            try {
                answer = SettingUtils.getSetting(context, "my_answer", "");
            } catch (Exception e) {
                LogHelper.trace("load answer error:" + e.getMessage());
                Integer ans = SettingUtils.getSetting(context, "my_answer", 1);
                SettingUtils.delSetting(context, "my_answer");
                SettingUtils.setSetting(context, "my_answer", "" + ans);
                answer = "" + ans;
            }
            
            // With no stored answer, the choice follows user_number: 1 if set, 2 otherwise. A
            // stored 1 becomes 2 when user_number is false. The local answer is not updated, so
            // the log line shows the value as read.
            if (answer.equals("")) {
                if (user_number) {
                    MyInfoManager.getInstance().setMyAnswer("1");
                } else {
                    MyInfoManager.getInstance().setMyAnswer("2");
                }
            } else if (!user_number && answer.equals("1")) {
                MyInfoManager.getInstance().setMyAnswer("2");
            }

            LogHelper.trace("answer = " + answer);

            // The prefix is added after the settings are saved, so the telephone setting keeps
            // what was typed and only the profile gets the prefixed form; 13800000000 becomes
            // +8613800000000.
            if (!telephone.startsWith("+86"))
                telephone = "+86" + telephone;

            saveToProfile(telephone, password);

            Intent handInt = new Intent(context, LoginingActivity.class);
            context.startActivity(handInt);
        }
        return flag;
    }

    /**
     * Both branches write the same domain and feature flags. They differ only in the fallback XDM
     * address used when the system property is unset, and the values read from RcsSettings at the
     * start are overwritten either way. The XDM login is built from sip:, Utils.addV of the
     * telephone, @ and the domain, while the IMS user and display names take the telephone
     * unchanged.
     */
    public void saveToProfile(String telephone, String password) {
        String xdms = RcsSettings.getInstance().getUserProfileXdmServer();
        String domain = RcsSettings.getInstance().getUserProfileImsDomain();
        
        boolean telSupport = false;
        boolean fetionClient = false;
        boolean subscribeSupport = true;
        
        if (LoginActivity.TEST) {
            xdms = System.getProperty(XDM_ADDR_PROPERTY, "203.0.113.20:8081");
            domain = "ims.operator.example";
            
            telSupport = false;
            fetionClient = false;
            subscribeSupport = true;
            
            RcsSettings.getInstance().setUserProfileImsDomain(domain);
            RcsSettings.getInstance().setUserProfileXdmServer(xdms);

            RcsSettings.getInstance().setTelSupport(telSupport);
            RcsSettings.getInstance().setFetionClient(fetionClient);
            RcsSettings.getInstance().setSubscribeSupport(subscribeSupport);
        } else {
            xdms = System.getProperty(XDM_ADDR_PROPERTY, LoginManager.DEFAULT_ADDR);
            domain = LoginManager.DEFAULT_DOMAIN;
            
            telSupport = false;
            fetionClient = false;
            subscribeSupport = true;
            
            RcsSettings.getInstance().setUserProfileImsDomain(domain);
            RcsSettings.getInstance().setUserProfileXdmServer(xdms);

            RcsSettings.getInstance().setTelSupport(telSupport);
            RcsSettings.getInstance().setFetionClient(fetionClient);
            RcsSettings.getInstance().setSubscribeSupport(subscribeSupport);
        }

        String xdmsLogin = "sip:" + Utils.addV(telephone) + "@" + domain;
        RcsSettings.getInstance().setUserProfileImsUserName(telephone);
        RcsSettings.getInstance().setUserProfileImsDisplayName(telephone);
        RcsSettings.getInstance().setUserProfileXdmPassword(password);
        RcsSettings.getInstance().setUserProfileXdmLogin(xdmsLogin);
    }

    /**
     * Writes only these two values; the other profile fields keep what saveToProfile stored.
     */
    public void saveAddressDomain(String addr, String domain) {
        RcsSettings.getInstance().setUserProfileXdmServer(addr);
        RcsSettings.getInstance().setUserProfileImsDomain(domain);
    }

    /**
     * These calls only send fixed bodies to the operator's addresses; any reply is picked up later
     * by SmsContent.
     */
    public void sendCheckOrder(Handler handler) {
        sendSMS(SMS_ADDRESS_2, "mm", handler);
    }

    public void sendOrder(Handler handler, String order) {
        sendSMS(SMS_ADDRESS, order, handler);
    }

    /**
     * Answers an order confirmation at the given number, such as the number extra carried by
     * ACTION_ORDER_CONFIRM.
     */
    public void sendOrderConfirm(Handler handler, String number) {
        sendSMS(number, "是", handler);
    }
    
    public void sendSMSToInvite(String number, Handler handler) {
        sendSMS(number, getInviteContent(), handler);
    }
    
    public void sendSMSToInvite(String[] numbers, Handler handler) {
        String content = getInviteContent();
        sendSMS(numbers, content, handler);
    }
    
    public static String getInviteContent() {
        return MainApplication.getContext().getString(R.string.invite_content);
    }

    /**
     * Unregisters both receivers and clears their fields. An IllegalArgumentException, thrown for
     * a receiver that is no longer registered, is printed and ignored; this covers a receiver that
     * already removed itself.
     */
    private void unregisterSendReceivers() {
        if (sendReceiver != null) {
            try {
                context.unregisterReceiver(sendReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            sendReceiver = null;
        }
        if (sendResultReceiver != null) {
            try {
                context.unregisterReceiver(sendResultReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            sendResultReceiver = null;
        }
    }

    /**
     * Sends one message to one contact. The sent report maps the SmsManager result to a RESULT_
     * code, and the delivery report posts RESULT_SEND_SUCCESS. Both PendingIntents use request
     * code 0 and flags 0, so every call reuses the same PendingIntent for each action.
     */
    private void sendSMS(String contact, String message, final Handler handler) {
        unregisterSendReceivers();
        // ---sent message when smsMesssage is sent off---
        Intent smsIntent = new Intent(SENT_SMS_ACTION);
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, smsIntent,
                0);

        // ---when smsMesssage is delivered to the recipient
        smsIntent = new Intent(DELIVERED_SMS_ACTION);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                smsIntent, 0);

        // ---send sms---
        sendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context _context, Intent _intent) {
                // Unlisted result codes post nothing. The receiver then unregisters itself, so
                // only the first sent report of a split message reaches handler.
                switch (getResultCode()) {
                case Activity.RESULT_OK:
                    handler.sendEmptyMessage(RESULT_OK);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    handler.sendEmptyMessage(RESULT_ERROR_GENERIC_FAILURE);
                    break;

                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    handler.sendEmptyMessage(RESULT_ERROR_RADIO_OFF);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    handler.sendEmptyMessage(RESULT_ERROR_NULL_PDU);
                    break;
                default:
                    break;
                }
                
                try {
                    if (sendReceiver != null) {
                        context.unregisterReceiver(sendReceiver);
                        sendReceiver = null;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        };

        // ---send successful---
        sendResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context _context, Intent _intent) {
                handler.sendEmptyMessage(RESULT_SEND_SUCCESS);
                // In the same way, only the first delivery report is forwarded.
                if (sendResultReceiver != null) {
                    context.unregisterReceiver(sendResultReceiver);
                    sendResultReceiver = null;
                }
            }
        };

        // Both receivers are registered before anything is sent, so no report can arrive before
        // its listener.
        context.registerReceiver(sendReceiver, new IntentFilter(SENT_SMS_ACTION));

        context.registerReceiver(sendResultReceiver,
                new IntentFilter(DELIVERED_SMS_ACTION));

        SmsManager sms = SmsManager.getDefault();

        // 长消息分割成多条发送
        if (message.length() > 70) {
            // Bodies over 70 characters are split by divideMessage, and every part is sent with
            // the same PendingIntents.
            List<String> msgs = sms.divideMessage(message);
            for (String msg : msgs)
                sms.sendTextMessage(contact, null, msg, sentPI,
                        deliveredPI);
        } else {
            sms.sendTextMessage(contact, null, message, sentPI,
                    deliveredPI);
        }

    }
    
    /**
     * Sends one message to every contact with a single sent-report receiver and no delivery
     * receiver, so RESULT_SEND_SUCCESS is never posted here. total is the number of sent reports
     * expected: 3 contacts and a body divided into 2 parts give 6.
     */
    private void sendSMS(final String[] contacts, String message, final Handler handler) {
        unregisterSendReceivers();
        final int total = contacts.length
                * (message.length() > 70 ? sms.divideMessage(message).size() : 1);
        // ---sent message when smsMesssage is sent off---
        Intent smsIntent = new Intent(SENT_SMS_ACTION);
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, smsIntent,
                0);

        // ---when smsMesssage is delivered to the recipient
        smsIntent = new Intent(DELIVERED_SMS_ACTION);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                smsIntent, 0);

        // ---send sms---
        sendReceiver = new BroadcastReceiver() {
            
            // Counts reports of every result code, unlisted ones included, so the receiver
            // unregisters once all total have arrived. Its field stays set, so
            // unregisterSendReceivers' catch handles the second unregister.
            int count = 0;
            
            @Override
            public void onReceive(Context _context, Intent _intent) {
                switch (getResultCode()) {
                case Activity.RESULT_OK:
                    handler.sendEmptyMessage(RESULT_OK);
                    count ++;
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    count ++;
                    handler.sendEmptyMessage(RESULT_ERROR_GENERIC_FAILURE);
                    break;

                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    count ++;
                    handler.sendEmptyMessage(RESULT_ERROR_RADIO_OFF);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    count ++;
                    handler.sendEmptyMessage(RESULT_ERROR_NULL_PDU);
                    break;
                default:
                    count ++;
                    break;
                }
                
                if (count == total) {
                    try {
                        context.unregisterReceiver(sendReceiver);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        context.registerReceiver(sendReceiver, new IntentFilter(SENT_SMS_ACTION));

        // 长消息分割成多条发送
        for (String contact : contacts) {
            // Each contact's message is split and sent exactly as in the single-contact sendSMS.
            if (message.length() > 70) {
                List<String> msgs = sms.divideMessage(message);
                for (String msg : msgs)
                    sms.sendTextMessage(contact, null, msg, sentPI,
                            deliveredPI);
            } else {
                sms.sendTextMessage(contact, null, message, sentPI,
                        deliveredPI);
            }
        }
    }

    /**
     * Reacts only to a new newest inbox row from SMS_ADDRESS or SMS_ADDRESS_2, and turns its body
     * into a broadcast.
     */
    class SmsContent extends ContentObserver {
        public SmsContent(Handler handler) {
            super(handler);
        }

        /**
         * Only the row with the highest _id is examined. If several messages arrive before
         * onChange runs, the older ones are never parsed.
         */
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (context == null) {
                context = MainApplication.getContext();
            }
            LogHelper.trace("sms on change");

            Cursor cursor = context.getContentResolver().query(
                    Uri.parse("content://sms/inbox"), new String[] { "_id",
                            "address", "body" }, null, null, "_id desc");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(0);
                    if (id == lastSmsId) {
                        cursor.close();
                        return;
                    }
                    // lastSmsId is set before the address check, so the same row is skipped on
                    // later changes whoever sent it.
                    lastSmsId = id;
                    String msgbody = cursor.getString(cursor
                            .getColumnIndexOrThrow("body"));
                    String number = cursor.getString(cursor
                            .getColumnIndex("address"));

                    LogHelper.trace("message: " + "number = " + number);
                    // Only the operator's replies, from the addresses that it is asked at, count.
                    if (!SMS_ADDRESS.equals(number) && !SMS_ADDRESS_2.equals(number)) {
                        cursor.close();
                        return;
                    }

                    try {
                        // getBytes uses the platform default charset, which is UTF-8 on Android,
                        // so decoding as UTF-8 leaves the text unchanged and the real effect is
                        // the trim. The exception path leaves an empty body, which matches no
                        // marker.
                        msgbody = new String(msgbody.getBytes(), "utf8").trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        msgbody = "";
                    }

                    if (msgbody.contains(SMS_BODY_NOT_ORDERED)) {
                        sendBroadcast(ACTION_NOT_ORDERED);
                    } else if (msgbody.contains(SMS_BODY_ORDER_CONFIRM)) {
                        Intent i = new Intent(ACTION_ORDER_CONFIRM);
                        i.putExtra("number", number);
                        context.sendBroadcast(i);
                    } else if (msgbody.contains(SMS_BODY_ACCOUNT)) {
                        // The four indexes locate the markers around the number and the password.
                        // Each start marker is five characters long, so +5 is where the value
                        // begins, and a missing marker gives -1 and fails the check. For example,
                        // a number marker at 10 with its end marker at 26 gives the username as
                        // characters 15 to 25.
                        int userStart = msgbody.indexOf("您的号码：");
                        int userEnd = msgbody.indexOf("，您的I沟通");
                        int pwdStart = msgbody.indexOf("登录密码：");
                        int pwdEnd = msgbody.indexOf("，请妥善保管");
                        if (userStart < 0 || userEnd < userStart + 5
                                || pwdStart < 0 || pwdEnd < pwdStart + 5) {
                            cursor.close();
                            return;
                        }
                        String username = msgbody.substring(userStart + 5, userEnd);
                        String password = msgbody.substring(pwdStart + 5, pwdEnd);

                        LogHelper.trace("account: username = " + username);

                        Intent i = new Intent(ACTION_GOT_ACCOUNT);
                        // setPackage keeps this broadcast, which carries the password, inside this
                        // app.
                        i.setPackage(context.getPackageName());
                        i.putExtra("username", username);
                        i.putExtra("password", password);
                        context.sendBroadcast(i);
                    } else if (msgbody.contains(SMS_BODY_PACKAGE_CHANGED)) {
                        Intent i = new Intent(ACTION_PACKAGE_CHANGED);
                        context.sendBroadcast(i);
                    } else if (msgbody.contains(SMS_BODY_PACKAGE_NO_CHANGED)) {
                        Intent i = new Intent(ACTION_PACKAGE_NO_CHANGED);
                        context.sendBroadcast(i);
                    } else {
                        // Bodies with none of the markers are ignored.
                        cursor.close();
                        return;
                    }
                }
                // Every path that reads a row closes the cursor before it returns.
                cursor.close();
            }
        }

        /**
         * Broadcasts the bare action with no extras.
         */
        private void sendBroadcast(String action) {
            Intent i = new Intent(action);
            context.sendBroadcast(i);
        }
    }
    
    /**
     * Removes both send receivers and the SMS observer. Each field is cleared only when its
     * unregister succeeds, and any failure is printed. After this, setHandler must run again
     * before replies are recognised.
     */
    public void cancelAutoLogin() {
        if (sendReceiver != null) {
            try {
                context.unregisterReceiver(sendReceiver);
                sendReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (sendResultReceiver != null) {
            try {
                context.unregisterReceiver(sendResultReceiver);
                sendResultReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (content != null) {
            try {
                context.getContentResolver().unregisterContentObserver(content);
                content = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
