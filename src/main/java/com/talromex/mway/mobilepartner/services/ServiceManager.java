/*
 * Runs as an Android service that keeps the app's shared back-end objects in static fields and
 * posts its status-bar notifications. A static initializer loads the native library, registers the
 * audio and video proxy plugins and builds the configuration, network, SIP, sound and storage
 * services. onCreate then gets the notification manager, attaches registration and invite handlers
 * to a new SIP service, may take a partial wake lock, and registers phone-state, connectivity and
 * screen listeners before it calls start(). Static helpers let other code reach those services and
 * show or cancel the notifications for registration, calls, messages, missed calls and updates.
 * The started flag links start() and stop() so that each body runs once per cycle, and onDestroy
 * removes the listeners and wake lock before it calls stop().
 */
package com.talromex.mway.mobilepartner.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talromex.mway.mobilepartner.MainActivity;
import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.activity.CallingActivity;
import com.talromex.mway.mobilepartner.activity.ChatActivity;
import com.talromex.mway.mobilepartner.activity.LoginingActivity;
import com.talromex.mway.mobilepartner.activity.TabMainActivity;
import com.talromex.mway.mobilepartner.activity.UpdateDialog;
import com.talromex.mway.mobilepartner.database.ContactDataBase;
import com.talromex.mway.mobilepartner.database.MessageDataBase;
import com.talromex.mway.mobilepartner.database.PlaceDataBase;
import com.talromex.mway.mobilepartner.handler.AVInviteEventHandler;
import com.talromex.mway.mobilepartner.handler.RegistrationEventHandler;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.media.MyProxyPluginMgr;
import com.talromex.mway.mobilepartner.model.ObservableHashMap;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.receiver.NetworkReceiver;
import com.talromex.mway.mobilepartner.receiver.ScreenReceiver;
import com.talromex.mway.mobilepartner.session.MyAVSession;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.util.HashMap;

import org.doubango.tinyWRAP.ProxyAudioConsumer;
import org.doubango.tinyWRAP.ProxyAudioProducer;
import org.doubango.tinyWRAP.ProxyVideoConsumer;
import org.doubango.tinyWRAP.ProxyVideoProducer;

public class ServiceManager extends Service {
    public static final String INTENTS = "com.talromex.mway.mobilepartner.service.ServiceManager";

    private static final String TAG = ServiceManager.class.getCanonicalName();

    /**
     * Defaults to false, so showRegistartionNotif posts nothing, including the "logining..."
     * notice from onCreate, until some code sets this first.
     */
    public static boolean showRegNotify = false;
    /**
     * Set in onCreate; most helpers below check it for null, so they do nothing before the service
     * has been created. showUpdateNotif fetches it on its own.
     */
    private static NotificationManager notifManager;

    private static final int NOTIF_REGISTRATION_ID = 20123891;
    private static final int NOTIF_AVCALL_ID = 20121234;
    private static final int NOTIF_NEW_MESSSGE_ID = 20121237;
    private static final int NOTIF_NEW_MISS_CALL_ID = 20121238;
    private static final int NOTIF_CONTSHARE_ID = 19833894;
    private static final int NOTIF_UPDATE_ID = 20121199;

    private static final String CONTENT_TITLE = "i沟通";
    private static final String MSG_CONTENT_TITLE = "新的消息";
    private static final String NEW_MISS_CALL_TITLE = "新的未接来电";

    private static final String SYSTEM_SLEEP = "system_sleep";

    /**
     * Next candidate notification id for a contact's message notice. It only grows, and it skips
     * the missed-call and registration ids.
     */
    private static int existID = NOTIF_NEW_MESSSGE_ID;

    /**
     * Shared by start() and stop(), so a second start() does nothing and stop() does nothing
     * unless start() ran first.
     */
    private static boolean started = false;

    private static Vibrator vibrator;
    private static ConfigurationService configurationService;
    private static NetworkService networkService;
    private static SipService sipService;
    private static SoundService soundService;
    private static StorageService storageService;

    private static MainActivity mainActivity;
    private static LoginingActivity logActivity;

    /**
     * Maps a contact number, after Utils.delV, to the notification id that contact was given.
     */
    private static HashMap<String, Integer> contactMsgIdMap = new HashMap<String, Integer>();
    
    private PowerManager.WakeLock wakeLock = null;
    private TelephonyManager phoneManager;
    
    private NetworkReceiver networkReceiver;
    private ScreenReceiver screenReceiver;
    
    /**
     * Zero until the first lock. onScreenLock stores the lock time here, and onScreenUnLock resets
     * it to 1 after each unlock.
     */
    private static long lockScreenTime = 0L;
    /**
     * Written only by MyPhoneListener when the cellular service state changes, and read through
     * isPhoneInService().
     */
    private static boolean phoneInService = true;
    private MyPhoneListener phoneListener;

    static {
        // Any load or plugin failure is only logged, so the class still loads and the services
        // below are still built.
        try {
            // Load the library
            System.load(String.format("/data/data/%s/lib/libjni.so", MainActivity.class
                    .getPackage().getName()));

            // Force plugins initialization
            MyProxyPluginMgr.Initialize();
            // Registers the four proxy plugins for video and audio, each as producer and consumer,
            // after the plugin manager has been initialized.
            ProxyVideoProducer.registerPlugin();
            ProxyVideoConsumer.registerPlugin();
            ProxyAudioProducer.registerPlugin();
            ProxyAudioConsumer.registerPlugin();
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(MainActivity.class.getCanonicalName(),
                    "Native code library failed to load.\n" + e.getMessage());
        }

        // Instantiates services
        try {
            // Built once per process when the class loads, so the static getters can return them
            // before any service instance exists. If a constructor throws, the ones after it stay
            // null.
            configurationService = new ConfigurationService();
            networkService = new NetworkService();
            sipService = new SipService();
            soundService = new SoundService();
            storageService = new StorageService();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        RcsSettings.createInstance(getApplicationContext());
        
        // Replaces the SipService built by the static initializer, so the handlers added below
        // belong to the object that getSipService() now returns.
        sipService = new SipService();

        // Must come before the registration notice below, because showNotification does nothing
        // while notifManager is null.
        notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        ServiceManager.showRegistartionNotif(R.drawable.notify_register_offline, "logining...");

        sipService.addRegistrationEventHandler(new RegistrationEventHandler(this));
        sipService.addInviteEventHandler(new AVInviteEventHandler());

        PowerManager pm;
        // The system_sleep setting defaults to true. When it is true, a partial wake lock keeps
        // the CPU running while the screen is off.
        boolean sleep = SettingUtils.getSetting(this, SYSTEM_SLEEP, true);
        pm = (PowerManager) MainApplication.getContext().getSystemService(
                Context.POWER_SERVICE);
        wakeLock = (pm == null) ? null : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MobilePartner");
        // The isHeld check stops the lock from being acquired twice, which matters because
        // onDestroy releases it only once.
        if (sleep && wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        
        phoneListener = new MyPhoneListener();
        phoneManager = (TelephonyManager) MainApplication.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        // Asks only for service-state changes, which MyPhoneListener uses to track cellular
        // coverage.
        phoneManager.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        MainApplication.getContext().registerReceiver(networkReceiver, filter);
        
        registerScreenReceiver();

        // start() does not start the SIP service; SIP is started elsewhere, for example from
        // onScreenUnLock.
        start();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy().");
        super.onDestroy();

        // Released only if held, since the lock is not taken when system_sleep is false.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // LISTEN_NONE detaches the phone listener that onCreate registered.
        phoneManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        if (networkReceiver != null) {
            MainApplication.getContext().unregisterReceiver(networkReceiver);
        }
    
        if (screenReceiver != null) {
            MainApplication.getContext().unregisterReceiver(screenReceiver);
        }
        // stop() clears started, so a later onCreate can run start() again.
        stop();
        started = false;
    }

    /**
     * Starts every service except SIP and always returns true, even when a service fails; failures
     * are only logged. The &= operator evaluates each start() call even after a false result, but
     * an exception skips every service after the one that threw. started is set to true in both
     * cases, so a failed start is not retried.
     */
    public static boolean start() {
        if (!started) {
            boolean success = true;

            // start services
            try {
                success &= configurationService.start();
                success &= networkService.start();
                success &= soundService.start();
                success &= storageService.start();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }

            if (!success) {
                Log.e(TAG, "Failed to start services");
            }
            started = true;
        }

        return true;
    }

    /**
     * Listens for screen on, screen off, user present (unlock) and close-system-dialogs broadcasts
     * on the application context; onDestroy unregisters it.
     */
    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver();

        IntentFilter sfilter = new IntentFilter();
        sfilter.addAction(Intent.ACTION_SCREEN_ON);
        sfilter.addAction(Intent.ACTION_SCREEN_OFF);
        sfilter.addAction(Intent.ACTION_USER_PRESENT);
        sfilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        MainApplication.getContext().registerReceiver(screenReceiver, sfilter);
    }

    /**
     * Returns true when every stop() call succeeded, and also when nothing was started. The
     * databases are closed first, then the services are stopped in order. Because &= is not
     * short-circuit, each service's stop() still runs after an earlier one returns false. The last
     * step cancels the fixed-id notifications; message ids handed out past the base id stay in
     * place.
     */
    public static boolean stop() {
        boolean success = true;

        if (started) {
            Log.i(TAG, "*** stop ServiceManager");
            closeAllDataBase();
            // stop services
            success = true;
            success &= sipService.stop();
            success &= configurationService.stop();
            success &= networkService.stop();
            success &= soundService.stop();
            success &= storageService.stop();

            notifManager.cancel(NOTIF_REGISTRATION_ID);
            notifManager.cancel(NOTIF_AVCALL_ID);
            notifManager.cancel(NOTIF_NEW_MESSSGE_ID);
            notifManager.cancel(NOTIF_NEW_MISS_CALL_ID);
            if (!success) {
                Log.e(TAG, "Failed to stop services");
            }

            started = false;
        }

        return success;
    }
    
    /**
     * Closes the message, contact and place database singletons, one after another.
     */
    private static void closeAllDataBase() {
        
        MessageDataBase.getInstance().close();
        
        ContactDataBase.getInstance().close();
        
        PlaceDataBase.getInstance().close();
    }

    public static void setMainActivity(MainActivity mainActivity) {
        ServiceManager.mainActivity = mainActivity;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Gets the system vibrator the first time it is needed and reuses it, sharing it with the
     * pattern variant and stopVibrate().
     */
    public static void vibrate(long milliseconds) {
        if (vibrator == null) {
            vibrator = (Vibrator) MainApplication.getContext().getSystemService(
                    Context.VIBRATOR_SERVICE);
        }

        vibrator.vibrate(milliseconds);
    }

    /**
     * Vibrates only in vibrate or normal ringer mode; in silent mode, or an unrecognised mode, it
     * does nothing. The repeat index 0 makes the pattern loop from its start until stopVibrate()
     * cancels it.
     */
    public static void vibrate(long[] pattern) {
        AudioManager mAudioManager = (AudioManager) MainApplication.getContext().getSystemService(
                Context.AUDIO_SERVICE);
        int mode = mAudioManager.getRingerMode();
        boolean flag = false;
        if (mode == AudioManager.RINGER_MODE_SILENT) {
            flag = false;
        } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
            flag = true;
        } else if (mode == AudioManager.RINGER_MODE_NORMAL) {
            flag = true;
        }
        if (flag) {
            if (vibrator == null) {
                vibrator = (Vibrator) MainApplication.getContext().getSystemService(
                        Context.VIBRATOR_SERVICE);
            }

            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * A null vibrator means nothing has vibrated yet, so there is nothing to cancel.
     */
    public static void stopVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public static void showRegistartionNotif(int drawable, String tickerText) {
        if (showRegNotify) {
            showNotification(NOTIF_REGISTRATION_ID, drawable, tickerText);
        }
    }

    /**
     * Shows an ongoing call notice with the session count; "In Call" with two sessions gives "In
     * Call (2)". The session id is added only when at least one session exists. With the fixed
     * request code and FLAG_UPDATE_CURRENT, each call reuses one PendingIntent and replaces its
     * extras.
     */
    public static void showAVCallNotif(int drawable, String tickerText, long sessionId) {
        if (notifManager != null) {
            Notification notification = new Notification(drawable, CONTENT_TITLE,
                    System.currentTimeMillis());

            Intent intent = new Intent(MainApplication.getContext(), CallingActivity.class);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
             Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ObservableHashMap<Long, MyAVSession> sessions = MyAVSession.getSessions();
            String message = String.format("%s (%d)", tickerText, sessions.size());
            if (sessions.size() > 0) {
                intent.putExtra("id", sessionId);
            }
            PendingIntent contentIntent = PendingIntent.getActivity(MainApplication.getContext(),
                    NOTIF_AVCALL_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(MainApplication.getContext(), CONTENT_TITLE, message,
                    contentIntent);

            // Assigning the flags, rather than OR-ing them in, leaves only FLAG_ONGOING_EVENT set,
            // so the user cannot swipe the notice away; only cancelAVCallNotif or stop() removes
            // it.
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            notifManager.notify(NOTIF_AVCALL_ID, notification);
        }
    }

    /**
     * Builds an ongoing notice that opens TabMainActivity, with text formed as "<own
     * number>:<ticker>". The notification id doubles as the PendingIntent request code, so each id
     * keeps its own intent.
     */
    private static void showNotification(int notifId, int drawable, String tickerText) {
        if (notifManager != null) {
            Notification notification = new Notification(drawable, "", System.currentTimeMillis());

            Intent intent = new Intent(MainApplication.getContext(), TabMainActivity.class);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
             Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent;
            // Only the AV-call id is changed here: the session count is added to the ticker, and
            // an action extra is set when sessions exist.
            switch (notifId) {
                case NOTIF_AVCALL_ID:
                    ObservableHashMap<Long, MyAVSession> sessions = MyAVSession.getSessions();
                    tickerText = String.format("%s (%d)", tickerText, sessions.size());
                    if (sessions.size() > 0) {
                        // open the audio/video session view
                        intent.putExtra("action", 6);
                    }
                    break;
            }

            contentIntent = PendingIntent.getActivity(MainApplication.getContext(), notifId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String myNumber = RcsSettings.getInstance().getUserProfileImsUserName();
            // With no IMS user name configured, the placeholder text is shown in place of the
            // number.
            if (myNumber == null || myNumber.equals("")) {
                myNumber = "未配置";
            } else {
                myNumber  = Utils.delV(myNumber);
            }
            notification.setLatestEventInfo(MainApplication.getContext(), CONTENT_TITLE, myNumber + ":"
                    + tickerText, contentIntent);

            notification.flags = Notification.FLAG_ONGOING_EVENT;

            notifManager.notify(notifId, notification);
        }
    }

    /**
     * Cancels the call notice when no sessions remain; otherwise it points the notice at the first
     * session in the map.
     */
    public static void refreshAVCallNotif(int drawable) {
        if (MyAVSession.getSessions().size() == 0) {
            cancelAVCallNotif();
        } else {
            showAVCallNotif(drawable, "In Call", MyAVSession.getSessions().getAt(0).getId());
        }
    }

    public static void cancelAVCallNotif() {
        if (notifManager != null) {
            notifManager.cancel(NOTIF_AVCALL_ID);
        }
    }

    /**
     * Posts an auto-cancelling notice that opens ChatActivity for the sender, with one
     * notification id per contact, so two contacts get two notices and a second message from the
     * same contact replaces the first.
     */
    public static void showNewMessageNotif(String contact, String message, boolean sound) {
        if (notifManager != null) {
            String number = Utils.delV(contact);
            String name = PersonManager.getInstance().getPersonNameByNumber(number);
            Intent intent = new Intent(MainApplication.getContext(), ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("number", number);
            intent.putExtra("name", name);

            // IDs are handed out from NOTIF_NEW_MESSSGE_ID upward, past the missed-call and
            // registration ids, and kept in a static map. The map outlives the service instance
            // and is only cleared per contact. The id is also the request code, so that each
            // contact's notification keeps its own intent.
            Integer id = contactMsgIdMap.get(number);
            // Worked example: the first new contact gets 20121237. The next value, 20121238, is
            // the missed-call id, so the loop moves on and the second contact gets 20121239, and
            // existID becomes 20121240.
            if (id == null) {
                while (existID == NOTIF_NEW_MISS_CALL_ID || existID == NOTIF_REGISTRATION_ID) {
                    existID++;
                }
                id = existID;
                contactMsgIdMap.put(number, id);
                existID++;
            }
            // FLAG_UPDATE_CURRENT replaces the stored number and name extras each time the same
            // contact's notice is posted again.
            PendingIntent contentIntent = PendingIntent.getActivity(MainApplication.getContext(),
                    id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification(R.drawable.sms_into_45,
                    name + "：" + message, System.currentTimeMillis());

            notification.setLatestEventInfo(MainApplication.getContext(), MSG_CONTENT_TITLE, name
                    + "：" + message, contentIntent);

            // When sound is requested, the default sound and default vibration are added together;
            // when it is not, the notice appears silently.
            if (sound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notifManager.notify(id, notification);
        }
    }

    /**
     * Looks the contact up in the id map as given and removes the entry after cancelling, so the
     * contact's next message is given a new id.
     */
    public static void cancelNewMessageNotif(String contact) {
        if (notifManager != null) {
            Integer id = contactMsgIdMap.get(contact);
            if (null != id) {
                notifManager.cancel(id);
                contactMsgIdMap.remove(contact);
            }
        }
    }

    /**
     * Cancels only the base id, which is the id given to the first contact that received a message
     * notice.
     */
    public static void cancelNewMessageNotif() {
        if (notifManager != null) {
            notifManager.cancel(ServiceManager.NOTIF_NEW_MESSSGE_ID);
        }
    }

    /**
     * Uses one fixed id, so a later missed call replaces the earlier notice rather than stacking;
     * tapping it opens TabMainActivity with action 10.
     */
    public static void showNewMissCallNotif(String name, boolean sound) {
        if (notifManager != null) {
            Notification notification = new Notification(R.drawable.miss_call_45,
                    NEW_MISS_CALL_TITLE, System.currentTimeMillis());

            Intent intent = new Intent(MainApplication.getContext(), TabMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // open the call history view
            intent.putExtra("action", 10);

            PendingIntent contentIntent = PendingIntent.getActivity(MainApplication.getContext(),
                    NOTIF_NEW_MISS_CALL_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(MainApplication.getContext(), NEW_MISS_CALL_TITLE,
                    name, contentIntent);

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if (sound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            notifManager.notify(NOTIF_NEW_MISS_CALL_ID, notification);
        }
    }

    public static void cancelNewMissCallNotif() {
        if (notifManager != null) {
            notifManager.cancel(NOTIF_NEW_MISS_CALL_ID);
        }
    }

    public static void cancelContShareNotif() {
        notifManager.cancel(NOTIF_CONTSHARE_ID);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * True between start() and stop().
     */
    public static boolean isStarted() {
        return started;
    }

    /**
     * Null-checked because the static SipService construction may have failed.
     */
    public static boolean isRegister() {
        return sipService != null && sipService.isRegistered();
    }

    public static boolean isRegisting() {
        return sipService != null && sipService.isRegisting();
    }

    public static Context getCONTEXT() {
        return MainApplication.getContext();
    }

    public static LoginingActivity getLogActivity() {
        return logActivity;
    }

    public static void setLogActivity(LoginingActivity logActivity) {
        ServiceManager.logActivity = logActivity;
    }

    /**
     * Gets the notification manager by itself, so it works even before the service's onCreate has
     * run. The notice auto-cancels and opens UpdateDialog.
     */
    public static void showUpdateNotif() {
        if (notifManager == null) {
            notifManager = (NotificationManager) MainApplication.getContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }
        Intent intent = new Intent(MainApplication.getContext(), UpdateDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(MainApplication.getContext(),
                NOTIF_UPDATE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification(R.drawable.sms_into_45, "I沟通发现新版本",
                System.currentTimeMillis());
        notification.setLatestEventInfo(MainApplication.getContext(), "更新", "I沟通检测到新的版本，点击更新", contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notifManager.notify(NOTIF_UPDATE_ID, notification);
    }

    public static SipService getSipService() {
        return sipService;
    }

    public static NetworkService getNetworkService() {
        return networkService;
    }

    public static ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public static SoundService getSoundService() {
        return soundService;
    }

    /**
     * Returned as the IStorageService interface, not the concrete StorageService.
     */
    public static IStorageService getStorageService() {
        return storageService;
    }
    
    /**
     * Reacts to cellular coverage changes. Losing coverage can send one publish, and regaining it
     * sends another; backToCS records that the first was sent.
     */
    private class MyPhoneListener extends PhoneStateListener {

        private boolean backToCS = false;

        public MyPhoneListener(){
            
        }
        
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            switch (serviceState.getState()) {
                case ServiceState.STATE_IN_SERVICE:
                    LogHelper.trace("STATE_IN_SERVICE,backToCS=" + backToCS);
                    phoneInService = true;
                    if (backToCS) {
                        backToCS = false;
                        // Publishing runs on a new thread, off the listener callback, and is
                        // skipped when SIP is not registered by then.
                        new Thread() {
                            public void run() {
                                super.run();
                                SipService sip = ServiceManager.getSipService();
                                if (sip != null && sip.isRegistered()) {
                                    sip.sendDefaultPublic();
                                }
                            }
                        }.start();
                    }
                    break;
                // Reads the stored answer mode. If reading it throws, the my_answer setting is
                // read as an integer (default 1), deleted, stored again as its string form, and
                // that string is used.
                case ServiceState.STATE_OUT_OF_SERVICE: {
                    phoneInService = false;
                    String old;
                    try {
                        old = MyInfoManager.getInstance().getMyAnswer();
                    } catch (Exception e) {
                        Integer ans = SettingUtils.getSetting(
                                MainApplication.getContext(), "my_answer", 1);
                        SettingUtils.delSetting(MainApplication.getContext(),
                                "my_answer");
                        SettingUtils.setSetting(MainApplication.getContext(),
                                "my_answer", ans + "");
                        old = ans + "";
                    }
                    LogHelper.trace("STATE_OUT_OF_SERVICE,answer=" + old);
                    // Only answer mode "1" with an active registration sends the "2" publish and
                    // marks backToCS, so the in-service branch later sends the default publish.
                    if (old.equals("1") && isRegister()) {
                        backToCS = true;
                        new Thread() {
                            public void run() {
                                super.run();
                                SipService sip = ServiceManager.getSipService();
                                if (sip != null && sip.isRegistered()) {
                                    sip.sendPublich("2");
                                }
                            }
                        }.start();
                    }
                    break;
                }
                case ServiceState.STATE_POWER_OFF:
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    break;
            }
        }
    }

    /**
     * Records when the screen was locked, in milliseconds, for onScreenUnLock to measure the time
     * spent locked.
     */
    public static void onScreenLock() {
        lockScreenTime = System.currentTimeMillis();
    }

    /**
     * Measures how long the screen was locked and restarts SIP when registration has been lost.
     */
    public static void onScreenUnLock() {
        long unLockTime = System.currentTimeMillis();
        // The cast applies to the millisecond difference before the division, so a lock at 1,000
        // ms and an unlock at 31,500 ms give 30 seconds, with the fraction truncated.
        int count = (int) (unLockTime - lockScreenTime) / 1000;
        LogHelper.trace("lockScreenTime count=" + count);
        if (sipService.isRegistered()) {
            if (count >= 25 && lockScreenTime == 0L) {

            }
        } else {
            LogHelper.trace("sip is no registered");
            // 如果掉线了并且当前没有连接中国移动，需要重新连接
            if (NetworkUtil.isNetworkAvailable()
                    && !NetworkUtil.isUseChinaMobile(MainApplication.getContext())) {
                // Restarts the SIP service only when a network is available and the China Mobile
                // check returns false.
                sipService.start();
            }
        }
        // Setting the value to 1, not 0, marks that an unlock has happened since the last lock.
        lockScreenTime = 1L;
    }
    
    public static void  setSleepOn(){
        
    }
    
    public static void setSleepOff(){
        
    }
    
    /**
     * Reflects the last service state seen by the phone listener. It starts true, before any state
     * arrives.
     */
    public static boolean isPhoneInService(){
        return phoneInService;
    }
}
