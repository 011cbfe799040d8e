/*
 * Routes the app's communication actions: SIP audio/video calls, cellular calls, SMS and chat,
 * plus the call-history log and the missed-call notification. makeCall and receiveCall open
 * CallingActivity for a MyAVSession, and that activity registers itself through setCallingActivity
 * so getActivity can hand it back to code holding the same session id. Contact menus
 * (showOperaMenu, showOperaUnknowMenu) map a tapped row position to an action through the opera*
 * switches, which fan out to makeCall, callPhone, sendMessage or startChat. Cellular calls and SMS
 * first offer a chooser of secondary numbers from SecondNumberManager and otherwise fall back to
 * the system dialer or messaging app. All state is static and shared by every caller.
 */
package com.talromex.mway.mobilepartner.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.activity.AddContact;
import com.talromex.mway.mobilepartner.activity.CallingActivity;
import com.talromex.mway.mobilepartner.activity.ChatActivity;
import com.talromex.mway.mobilepartner.activity.LoginActivity;
import com.talromex.mway.mobilepartner.database.SystemCallDatabase;
import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.CallData;
import com.talromex.mway.mobilepartner.model.Configuration;
import com.talromex.mway.mobilepartner.model.ObservableHashMap;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.model.SecondNumber;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.session.MyAVSession;
import com.talromex.mway.mobilepartner.session.MySipStack;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;
import com.talromex.mway.mobilepartner.utils.UriUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.util.ArrayList;

public class CallManager {
    /**
     * The CallingActivity currently showing a call; getActivity only returns it while the caller's
     * session id matches currentId, and destroyActivity clears it.
     */
    private static CallingActivity activity;
    /**
     * Session id paired with activity; destroyActivity sets it to -1 so no later lookup can match.
     */
    private static long currentId;
    /**
     * Running count of missed calls shown in the notification text; grows by one per
     * showNewMissCallNotify and returns to 0 only in cancalMissCallNotify.
     */
    private static int MISS_CALL_COUNT = 0;

    /**
     * Starts an outgoing SIP call and returns true only when a session was created and the calling
     * screen opened; each refusal shows a toast and returns false. The checks run in order: no
     * other session may exist, SIP must be registered, the number must be non-empty, and it must
     * not be the user's own number.
     */
    public static boolean makeCall(Context context, String number, MediaType mediaType) {
        boolean bReturn = false;
        ObservableHashMap<Long, MyAVSession> sessions = MyAVSession.getSessions();
        // Only one SIP session at a time is allowed; any entry in the shared session map, incoming
        // or outgoing, blocks a new call.
        if (sessions != null && sessions.size() > 0) {
            Toast.makeText(context, R.string.call_existed, Toast.LENGTH_LONG).show();
            return bReturn;
        }

        SipService sip = ServiceManager.getSipService();
        if (sip == null || !sip.isRegistered()) {
            Toast.makeText(context, R.string.no_login, Toast.LENGTH_SHORT).show();
            return bReturn;
        }
        if (null == number || number.equals("")) {
            Toast.makeText(context, R.string.number_cant_null, Toast.LENGTH_SHORT).show();
            return bReturn;
        }

        // Numbers are normalised to carry the "+86" prefix before any comparison, so "12345"
        // becomes "+8612345" while "+8612345" stays as is.
        if (!number.startsWith("+86")) {
            number = "+86" + number;
        }

        String myNum = RcsSettings.getInstance().getUserProfileImsUserName();
        // The self-call check runs on the prefixed form, so it only matches when the profile user
        // name is stored in that same prefixed form.
        if (myNum.equals(number)) {
            Toast.makeText(context, R.string.cant_call_myself, Toast.LENGTH_SHORT).show();
            return bReturn;
        }
        
        NetworkUtil.getNetworkState();

        // The number is passed through Utils.addV and then formatUri, which may replace a tel: URI
        // with one found by ENUM lookup.
        final String uri = formatUri(Utils.addV(number));

        // The session is created on the UI thread so its id exists before CallingActivity is
        // launched with it; the network dialing itself happens on the worker thread below.
        final MyAVSession avSession = MyAVSession.createOutgoingSession(
                ServiceManager.getSipService().getStack(), mediaType);
        avSession.setRemoteParty(uri);
        showCallActivity(context, avSession.getId(), number);
        // Dialing runs on a separate thread so the hold and invite do not block the caller, which
        // is typically a click handler on the main thread.
        new Thread() {
            public void run() {
                super.run();
                // Any other active call is put on hold before the new one is placed, so the user
                // never has two unheld calls.
                MyAVSession activeCall = MyAVSession.getFirstActiveCallAndNot(avSession.getId());
                if (activeCall != null) {
                    activeCall.holdCall();
                }
                // Video places a video call through makeVideoCall; the other branches call
                // makeAudioCall.
                switch (mediaType) {
                    case Video:
                        avSession.makeVideoCall(uri);
                        break;
                    case AudioVideo:
                        avSession.makeAudioCall(uri);
                        break;
                    default:
                        avSession.makeAudioCall(uri);
                        break;
                }
            }
        }.start();
        bReturn = true;
        return bReturn;
    }

    /**
     * Asks whether to open the system Wi-Fi settings when the device is on a GPRS data connection;
     * the positive button starts Settings.ACTION_WIFI_SETTINGS and the negative one just closes
     * the dialog.
     */
    private static void showWifiSetting(final Context context) {
        new AlertDialog.Builder(context)
        .setTitle("提示")
        .setMessage("当前使用的是GPRS网络，无法发起呼叫，是否打开WIFI设置界面配置WIFI?")
        .setPositiveButton("确定",
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(
                                Settings.ACTION_WIFI_SETTINGS);
                        context.startActivity(intent);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Turns user input into a dialable SIP or tel URI and returns null when UriUtils cannot make
     * one. Only tel: URIs with an extractable phone number go through ENUM, using the domain from
     * configuration with "e164.org" as the default and the E2U+SIP service; when the lookup finds
     * nothing the tel: URI is returned unchanged.
     */
    public static String formatUri(String remoteUri) {
        String returnUri = UriUtils.makeValidSipUri(remoteUri);
        if (returnUri == null) {
            return null;
        }
        
        // ENUM for TEL URIs only
        if (returnUri.startsWith("tel:")) {
            // The SIP stack is needed for the DNS ENUM query; without one the tel: URI is returned
            // as is.
            MySipStack sipStack = ServiceManager.getSipService().getStack();
            if (sipStack != null) {
                String number = UriUtils.getValidPhoneNumber(returnUri);
                if (number != null) {
                    // Get the domain name to use with ENUM
                    final String ENUM_DOMAIN = ServiceManager.getConfigurationService()
                            .getString(Configuration.CONFIGURATION_SECTION.GENERAL,
                                Configuration.CONFIGURATION_ENTRY.ENUM_DOMAIN,
                                    "e164.org");
                    final String ENUM_METHOD = "E2U+SIP";
                    // Use ENUM
                    String enumUri = sipStack.dnsENUM(ENUM_METHOD, number, ENUM_DOMAIN);
                    if (enumUri != null) {
                        returnUri = enumUri;
                    }
                }
            }
        } // end - ENUM for TEL URIs only
        
        return returnUri;
    }
    
    /**
     * Handles an incoming session by opening the calling screen for it; the remote party's address
     * is reduced to a bare number with Utils.delV for display. Always returns true.
     */
    public static boolean receiveCall(Context context, MyAVSession avSession) {
        String uri = avSession.getRemoteParty();
        String number = UriUtils.extractNumberFromAddress(uri);
        number = Utils.delV(number);
        // Logs the Wi-Fi state and whether a session already exists, which helps when tracing
        // incoming calls that arrive during another call.
        LogHelper.trace("receiveCall " + number
                + "," + WifiAdmin.isConnectWifi()
                + "," + MyAVSession.isSessionCallExist());
        
        showCallActivity(context, avSession.getId(), number);        
        return true;
    }
    
    /**
     * Rejects an incoming call: the session answers busy, is removed from the session map, is
     * logged as history type 3 with length 0, and raises the missed-call notification with sound.
     */
    public static void hangUpCall(MyAVSession avSession) {
        String uri = avSession.getRemoteParty();
        String number = UriUtils.extractNumberFromAddress(uri);
        number = Utils.delV(number);
        avSession.busy();
        // Releasing the session here keeps the session map empty, so makeCall and
        // callPhoneWithoutSelect do not treat the rejected call as still in progress.
        MyAVSession.releaseSession(avSession);
        addOneWeiJie(number, System.currentTimeMillis() + "");
        showNewMissCallNotify(true);
    }
    
    /**
     * CallingActivity reads the "id" extra to find its MyAVSession and "number" for display;
     * NEW_TASK lets this start from a non-Activity context such as a service.
     */
    private static void showCallActivity(Context context, long id, String number) {
        Intent intent = new Intent(context, CallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", id);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }
    
    /**
     * History type codes are shared with the addOne* methods: -1 asks for every type, 1 matches
     * addOneYiJie, 2 matches addOneYiBo, 3 matches addOneWeiJie.
     */
    public static ArrayList<CallData> getAllTypeHistory(int limit) {
        return SystemCallDatabase.getInstance().getHistoryByType(-1, limit);
    }

    public static ArrayList<CallData> getYiBoHistory(int limit) {
        return SystemCallDatabase.getInstance().getHistoryByType(2, limit);
    }

    public static ArrayList<CallData> getYiJieHistory(int limit) {
        return SystemCallDatabase.getInstance().getHistoryByType(1, limit);
    }

    public static ArrayList<CallData> getWeiJieHistory(int limit) {
        return SystemCallDatabase.getInstance().getHistoryByType(3, limit);
    }

    /**
     * Builds one CallData row and stores it in SystemCallDatabase; the stored time is the current
     * clock in milliseconds, written as a decimal string.
     */
    private static void addOneHistory(String contact, String startTime, int length, int type) {
        CallData one = new CallData();
        one.setLength(length);
        one.setNumber(contact);
        one.setTime(System.currentTimeMillis() + "");
        one.setType(type);
        SystemCallDatabase.getInstance().addMessage(one);
        
        LogHelper.trace("add call history");
    }

    public static void addOneYiBo(String contact, String startTime, int length) {
        addOneHistory(contact, startTime, length, 2);
    }

    public static void addOneYiJie(String contact, String startTime, int length) {
        addOneHistory(contact, startTime, length, 1);
    }

    /**
     * Missed entries always have length 0.
     */
    public static void addOneWeiJie(String contact, String startTime) {
        addOneHistory(contact, startTime, 0, 3);
    }

    /**
     * Places a cellular call, first letting the user pick the main number or one of the enabled
     * secondary numbers. Row 0 of the chooser is the main number and row i+1 maps to list entry i;
     * for example with two enabled entries the dialog has three rows, and tapping row 2 calls
     * through list.get(1) by its index. With no enabled entries it dials directly.
     */
    public static void callPhone(final Context context, final String number) {
        final ArrayList<SecondNumber> list = SecondNumberManager.getInstance().getEnableList();
        if (list.size() > 0) {
            String[] titleList = new String[list.size() + 1];
            titleList[0] = context.getString(R.string.main_number);
            for (int i = 0, size = list.size(); i < size; i++) {
                SecondNumber one = list.get(i);
                int type = one.getType();
                String strNumber = one.getNumber();
                // Type 2 entries are shown with a "95096" prefix added when missing; this changes
                // only the label, since the call goes through the entry's index.
                if (2 == type) {
                    if (!strNumber.startsWith("95096")) {
                        strNumber = "95096" + strNumber;
                    }
                }
                titleList[i + 1] = one.getTitle() + "    " + strNumber;
            }

            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.cs_call))
                    .setItems(titleList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                callPhoneWithoutSelect(context, number);
                            } else {
                                SecondNumberManager.getInstance().makeCallByIndex(list.get(which - 1).getIndex(), number);
                            }
                        }
                    }).show();
        }else{
            callPhoneWithoutSelect(context, number);
        }

    }

    /**
     * Like callPhone but without a main-number row, so the tapped row maps straight to
     * list.get(which); with no enabled secondary numbers it still falls back to the main number
     * through the system dialer.
     */
    public static void callPhoneOnlyFHM(final Context context, final String number) {
        final ArrayList<SecondNumber> list = SecondNumberManager.getInstance().getEnableList();
        if (list.size() > 0) {
            String[] titleList = new String[list.size()];
            for (int i = 0, size = list.size(); i < size; i++) {
                SecondNumber one = list.get(i);
                int type = one.getType();
                String strNumber = one.getNumber();
                if (2 == type) {
                    if (!strNumber.startsWith("95096")) {
                        strNumber = "95096" + strNumber;
                    }
                }
                titleList[i] = one.getTitle() + "    " + strNumber;
            }
    
            new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.second_number_call))
            .setItems(titleList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SecondNumberManager.getInstance().makeCallByIndex(list.get(which).getIndex(), number);
                }
            }).show();
        }else{
            callPhoneWithoutSelect(context, number);
        }
    }

    /**
     * Hands the number to the system dialer with ACTION_CALL, so the call goes out over the
     * cellular network rather than SIP. It is refused while any SIP session exists so the two
     * kinds of call do not overlap.
     */
    public static void callPhoneWithoutSelect(final Context context, final String number) {
        ObservableHashMap<Long, MyAVSession> sessions = MyAVSession.getSessions();
        if (sessions != null && sessions.size() > 0) {
            Toast.makeText(context, R.string.call_existed, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (!TextUtils.isEmpty(number)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.number_null, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks between in-app chat and SMS. A registered user writing to a known contact whose
     * presence state is available goes straight to chat. Every other case shows a confirm dialog
     * whose positive button sends an SMS through sendMessage. When SIP is not registered, the
     * negative button becomes a Login shortcut instead of Cancel.
     */
    public static void sendMessageOrSms(final Context context, final String number) {
        if (number.equals("")) {
            Toast.makeText(context, R.string.number_null, Toast.LENGTH_SHORT).show();
            return;
        }

        boolean bNeedLogin = false;
        String message = "";
        SipService sip = ServiceManager.getSipService();
        if (sip != null && sip.isRegistered()) {
            Person person = PersonManager.getInstance().getContactByNumber(number);
            if (person != null) {
                // A known contact without a presence state is offered SMS instead of chat.
                if (PersonManager.getInstance().getPersonStateByNumber(number) == null) {
                    message = context.getString(R.string.send_by_sms);
                } else {
                    startChat(context, number);
                    return;
                }
            } else {
                message = context.getString(R.string.person_null_send_by_sms);
            }
        } else {
            bNeedLogin = true;
            message = context.getString(R.string.no_login_send_by_sms);
        }

        // Copied into a final local so the anonymous click listeners below can read it.
        final boolean needLogin = bNeedLogin;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        sendMessage(context, number);
                    }
                });

        String negativeText;
        if (needLogin) {
            negativeText = context.getString(R.string.login);
        } else {
            negativeText = context.getString(R.string.cancel);
        }
        builder.setNegativeButton(negativeText, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (needLogin) {
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            }
        }).setCancelable(true).show();
    }

    public static void sendMessage(final Context context, final String number) {
        sendMessage(context, number, "");
    }

    /**
     * Opens an SMS to the number, with content as the prefilled body. Numbers starting with
     * "95096" are refused. When true-type secondary numbers exist, a chooser offers the main
     * number at row 0 and each entry at row i+1, the same mapping as callPhone.
     */
    public static void sendMessage(final Context context, final String number, final String content) {
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, R.string.number_null, Toast.LENGTH_SHORT).show();
        } else if (number.startsWith("95096")){
            Toast.makeText(context, R.string.virtual_number_cant_send_sms, Toast.LENGTH_SHORT).show();
        } else {
            // This chooser uses getTrueTypeList, not the enabled list that the call choosers use,
            // so the two menus can list different secondary numbers.
            final ArrayList<SecondNumber> list = SecondNumberManager.getInstance().getTrueTypeList();
            if (list.size() > 0) {
                String[] titleList = new String[list.size() + 1];
                titleList[0] = context.getString(R.string.main_number);
                for (int i = 0, size = list.size(); i < size; i++) {
                    SecondNumber one = list.get(i);
                    String strNumber = one.getNumber();
                    titleList[i + 1] = one.getTitle() + "    " + strNumber;
                }
    
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.send_sms_to_group))
                        .setItems(titleList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    sendMessageWithoutSelect(context, number, content);
                                } else {
                                    SecondNumberManager.getInstance().sendSMSByIndex(list.get(which - 1).getIndex(), number, content);
                                }
                            }
                        }).show();
            }else{
                sendMessageWithoutSelect(context, number, content);
            }
        }
    }

    /**
     * Opens the default messaging app through ACTION_SENDTO with an smsto: URI, putting content in
     * the "sms_body" extra. It repeats the empty and "95096" checks so that direct callers such as
     * operaContact are covered too.
     */
    public static void sendMessageWithoutSelect(final Context context, final String number, final String content) {
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, R.string.number_null, Toast.LENGTH_SHORT).show();
        } else if (number.startsWith("95096")){
            Toast.makeText(context, R.string.virtual_number_cant_send_sms, Toast.LENGTH_SHORT).show();
        } else {
            Uri smsUri = Uri.parse("smsto:" + number);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sms_body", content);
            context.startActivity(intent);
        }
    }

    public static void startChat(Context context, String number) {
        startChat(context, number, "");
    }
    
    /**
     * Opens ChatActivity for the number, passing content as the draft text; requires a non-empty
     * number and a registered SIP service. The intent has no NEW_TASK flag, so the context is
     * expected to be an Activity.
     */
    public static void startChat(Context context, String number, String content) {
        if (!TextUtils.isEmpty(number)) {
            SipService sip = ServiceManager.getSipService();
            if (sip != null && sip.isRegistered()) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("number", number);
                intent.putExtra("content", content);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.no_login, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.number_null, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showOperaMenu(final Context context, final String number,
            final boolean bFriend) {
        showOperaMenu(context, number, null, bFriend);
    }
    
    /**
     * Shows the action list for a contact; the order of strings in friend_opera or contact_opera
     * must match the case numbers in operaFriend or operaContact, because the tapped position is
     * passed through unchanged. A non-empty FHMIndex makes the cellular-call row dial through that
     * secondary number without showing a chooser.
     */
    public static void showOperaMenu(final Context context, final String number, final String FHMIndex,
            final boolean bFriend) {
        String[] item;
        if (bFriend) {
            item = context.getResources().getStringArray(R.array.friend_opera);
        } else {
            item = context.getResources().getStringArray(R.array.contact_opera);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_title);
        builder.setItems(item, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                if (bFriend) {
                    operaFriend(context, number, FHMIndex, which);
                } else {
                    operaContact(context, number, FHMIndex, which);
                }
            }
        });

        AlertDialog ad = builder.create();
        // Tapping outside the dialog dismisses it without running any action.
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Menu for numbers with no matching contact; row positions in unknow_opera map to the cases of
     * operaUnKnow.
     */
    public static void showOperaUnknowMenu(final Context context, final String number) {
        String[] item = context.getResources().getStringArray(R.array.unknow_opera);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_title);
        builder.setItems(item, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                operaUnKnow(context, number, which);
            }
        });

        AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Rows: 0 SIP audio call, 1 chat, 2 cellular call (secondary number by FHMIndex when given,
     * otherwise through the callPhone chooser), 3 SMS, 4 open AddContact with the number
     * prefilled. Any other index does nothing.
     */
    private static void operaFriend(final Context context, final String number,
            final String FHMIndex, int index) {
        switch (index) {
            case 0: {// audio
                makeCall(context, number, MediaType.Audio);
            }
                break;
            case 1: {
                startChat(context, number);
            }
                break;
            case 2: {
                if (TextUtils.isEmpty(FHMIndex)) {
                    callPhone(context, number);
                } else {
                    SecondNumberManager.getInstance().makeCallByIndex(FHMIndex, number);
                }
            }
                break;
            case 3: {
                sendMessage(context, number);
            }
                break;
            case 4:{
                Intent addIntent = new Intent(context, AddContact.class);
                addIntent.putExtra("number", number);
                context.startActivity(addIntent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rows: 0 SIP audio call, 1 cellular call, 2 SMS through the chooser, 3 invitation SMS with
     * invite_content sent straight from the main number, skipping the chooser.
     */
    private static void operaContact(final Context context, final String number,
            final String FHMIndex, int index) {
        switch (index) {
            case 0: {// audio
                makeCall(context, number, MediaType.Audio);
            }
                break;
            case 1: {
                if (TextUtils.isEmpty(FHMIndex)) {
                    callPhone(context, number);
                } else {
                    SecondNumberManager.getInstance().makeCallByIndex(FHMIndex, number);
                }
            }
                break;
            case 2: {
                sendMessage(context, number);
            }
                break;
            case 3: {
                sendMessageWithoutSelect(context, number, context.getString(R.string.invite_content));
            }
                break;
            default:
                break;
        }
    }

    /**
     * Rows: 0 SIP audio call, 1 cellular call through the chooser, 2 SMS; an unknown number gets
     * no chat, no invite and no FHMIndex shortcut.
     */
    private static void operaUnKnow(final Context context, final String number, int index) {
        switch (index) {
            case 0: {// audio
                makeCall(context, number, MediaType.Audio);
            }
                break;
            case 1: {
                callPhone(context, number);
            }
                break;
            case 2: {
                sendMessage(context, number);
            }
                break;
            default:
                break;
        }
    }

    /**
     * Confirms before opening an invitation SMS prefilled with invite_content; Cancel only closes
     * the dialog.
     */
    private static void showInviteConfirmDialog(final Context context, final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.ask_send_invite);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMessageWithoutSelect(context, number, context.getString(R.string.invite_content));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes one history row, identified by the timestamp string that was stored when it was
     * added.
     */
    public static void deleteOneData(String timeStamp) {
        SystemCallDatabase.getInstance().deleteOneMessage(timeStamp);
    }

    /**
     * Takes the same type codes as the get*History methods.
     */
    public static void deleteAllData(int type) {
        SystemCallDatabase.getInstance().deleteAllMessages(type);
    }

    /**
     * Returns false when there is no active network or it is not connected, so only a connected
     * roaming network reports true.
     */
    public static boolean isRoaming() {
        boolean bRoam = false;

        ConnectivityManager cm = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            bRoam = ni.isRoaming();
            LogHelper.trace("isRoam=" + bRoam);
        }
        
        return bRoam;
    }
    
    /**
     * Each call adds one to the count and reposts the notification with the new total; for example
     * three rejected calls in a row show the count 3 until cancalMissCallNotify resets it.
     */
    public static void showNewMissCallNotify(boolean sound) {
        MISS_CALL_COUNT ++;
        ServiceManager.showNewMissCallNotif("您有" + MISS_CALL_COUNT + "个未接来电", sound);
    }
    
    public static void cancalMissCallNotify() {
        MISS_CALL_COUNT = 0;
        ServiceManager.cancelNewMissCallNotif();
    }
    
    //只用于通话activity
    public static void setCallingActivity(CallingActivity activity, long id) {
        // Overwrites any earlier registration, so only the most recently registered calling screen
        // can be found through getActivity.
        CallManager.activity = activity;
        currentId = id;
    }
    
    /**
     * Called when the calling screen goes away, so later lookups get null instead of a destroyed
     * activity.
     */
    public static void destroyActivity() {
        activity = null;
        currentId = -1;
    }
    
    /**
     * Returns the registered calling screen only for the session it was registered with; for any
     * other id, and before any registration, the result is null.
     */
    public static CallingActivity getActivity(long sessionId) {
        return (sessionId == currentId) ? activity : null;
    }
}
