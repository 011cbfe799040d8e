package com.talromex.mway.mobilepartner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.talromex.mway.mobilepartner.activity.DetailedLoginActivity;
import com.talromex.mway.mobilepartner.activity.TabMainActivity;
import com.talromex.mway.mobilepartner.activity.WelcomeIntroductionScreen;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.utils.SettingUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import standin.CallLogProviderStandIn;
import standin.ContactsProviderStandIn;
import standin.MediaProviderStandIn;
import standin.SmsOperatorStandIn;
import standin.SmsProviderStandIn;
import standin.XdmServerStandIn;

/**
 * Plays Android's part for the app in Robolectric, for the start and the tests: the host's
 * providers that Robolectric lacks, the XDM server, the activities and services that the app
 * starts and stops, the main looper, the foreground task that ActivityManager reports, and the
 * operator's answers to the SMS the app sends.
 */
public final class AppHost {

    public static XdmServerStandIn server;
    public static SmsOperatorStandIn operator;

    /** Intents the app sent to other apps (calls, SMS composer, browser...). */
    public static final List<Intent> outside = new ArrayList<Intent>();

    private static final List<ActivityController<? extends Activity>> stack =
            new ArrayList<ActivityController<? extends Activity>>();
    /** Activities started for a result: the screen that asked, and the intent. */
    private static final Map<Activity, Object[]> askers = new HashMap<Activity, Object[]>();
    /** Every activity built in this test, tabs included, whose timers shutdown cancels. */
    static final List<Activity> built = new ArrayList<Activity>();
    private static final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the providers, starts the XDM server with the given "number:password" accounts
     * and has the SMS operator answer for the first of them (or for no number).
     */
    public static void boot(String... accounts) throws java.io.IOException {
        dropSingletons();
        outside.clear();
        stack.clear();
        askers.clear();
        built.clear();
        services.clear();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLogProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(SmsProviderStandIn.class, SmsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaProviderStandIn.AUTHORITY);
        server = XdmServerStandIn.start(0, accounts);
        String phone = accounts.length > 0 ? accounts[0].split(":")[0] : "";
        operator = new SmsOperatorStandIn(app(), phone, server);
        ShadowSmsManager.reset();
        SentSms.sent.clear();
        connectWifi();
        // the phone has its SD card in (Robolectric's default is none)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The phone is on Wi-Fi: the active network, and the sticky broadcast Android keeps of it. */
    private static void connectWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
    }

    /**
     * The app's singletons outlive a test in the JVM, holding the context and databases of the
     * test's app that made them: they are dropped, so that this test's app makes its own.
     */
    private static void dropSingletons() {
        String[] names = {"manager.LoginManager", "manager.MyInfoManager", "manager.PersonManager",
            "manager.PhotoManager", "manager.PlaceManager", "manager.CallRecordManager",
            "manager.MessageManager", "manager.SecondNumberManager", "database.CallDataBase",
            "database.ContactDataBase", "database.DialRecordDataBase", "database.MessageDataBase",
            "database.PlaceDataBase", "database.SecondNumberDataBase",
            "database.SystemCallDatabase", "provider.settings.RcsSettings"};
        try {
            for (String name : names) {
                Field f = Class.forName("com.talromex.mway.mobilepartner." + name)
                        .getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RcsSettings.createInstance(app());
    }

    /** Stops what boot and the app started, so that the next test begins clean. */
    public static void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            try {
                c.get().finish();
                c.close();
            } catch (RuntimeException e) {
                // an activity that broke on its way up need not go down cleanly
            }
        }
        stack.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // as above
            }
        }
        services.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
        // the process ends, and its timers with it: a timeout left would fire in a later test
        for (Activity activity : built) {
            cancelTimers(activity);
        }
        built.clear();
        awaitAppThreads(5000);
    }

    /** Cancels the Timer fields of an activity of the app. */
    private static void cancelTimers(Activity activity) {
        for (Class<?> c = activity.getClass(); c.getName().startsWith("com.talromex.");
                c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == Timer.class) {
                    Timer timer = ReflectionHelpers.getField(activity, f.getName());
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
    }

    /**
     * Waits, for at most the time given, until no other thread runs the app's or a stand-in's
     * code (the SIP stack's last events after its stop, say). A message that such a thread posts
     * to the main looper while the next test's host starts would run before Robolectric has an
     * ActivityThread, and fail that test.
     */
    private static void awaitAppThreads(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (appThreadRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("com.talromex.") || name.startsWith("org.doubango.")
                        || name.startsWith("standin.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Launches an activity as the launcher or another app would, then runs the host. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        T activity = (T) deliver(intent).get();
        run();
        return activity;
    }

    /** Starts the app as the launcher does. */
    public static void launchApp() {
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Swipes through the introduction of a first run, while it is in front. */
    public static void swipeThroughIntroduction() {
        while (top() instanceof WelcomeIntroductionScreen) {
            swipeLeft(top().findViewById(R.id.introduction_view_flipper));
        }
    }

    /** Logs in on the login screen with the number and password, as the user does. */
    public static void login(String number, String password) {
        launch(new Intent(app(), DetailedLoginActivity.class));
        submitLogin(number, password);
    }

    /** Types the number and password in the login screen in front and clicks 登录. */
    public static void submitLogin(String number, String password) {
        ((EditText) top().findViewById(R.id.phone_edittext)).setText(number);
        ((EditText) top().findViewById(R.id.password_edittext)).setText(password);
        click(R.id.login_button);
    }

    /**
     * Boots with the account number:password and logs in, on a later run than the first (which
     * would show the introduction after the login); true once the tabs show registered.
     */
    public static boolean bootLoggedIn(String number, String password) throws java.io.IOException {
        boot(number + ":" + password);
        SettingUtils.setSetting(app(), "first", false);
        login(number, password);
        return waitFor(AppHost::registered, 10000);
    }

    /** Whether the tabs are in front and SIP is registered. */
    public static boolean registered() {
        SipService sip = ServiceManager.getSipService();
        return top() instanceof TabMainActivity && sip != null && sip.isRegistered();
    }

    /** The activity in front, or null. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Clicks the tab of that index on the tabs in front and returns its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(int index) {
        TabMainActivity tabs = (TabMainActivity) top();
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        run();
        return (T) tabs.getCurrentActivity();
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses the button (DialogInterface.BUTTON_...) of the last dialog, then runs the host. */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        run();
    }

    /** Chooses the item of the list dialog shown last, then runs the host. */
    public static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        run();
    }

    /** The intent the app last sent to another app. */
    public static Intent lastOutside() {
        return outside.get(outside.size() - 1);
    }

    /**
     * Runs the main looper and does what Android would with what the app asked for, until
     * nothing more happens. An activity started for a result hands it, when it finishes, to the
     * screen that asked.
     */
    public static void run() {
        Application app = app();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = services.remove(className(intent));
                if (c != null) {
                    c.destroy();
                }
                changed = true;
            }
            // a service that stopped itself is destroyed, as Android does
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator();
                    it.hasNext(); ) {
                ServiceController<? extends Service> c = it.next();
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    it.remove();
                    c.destroy();
                    changed = true;
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = className(intent);
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    c = Robolectric.buildService(classOf(intent), intent).create();
                    services.put(name, c);
                }
                c.withIntent(intent).startCommand(0, 1);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
                if (intent.getComponent() != null
                        && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    Activity caller = asker();
                    Activity started = deliver(intent).get();
                    if (caller != null && forResult != null && forResult.intent == intent
                            && forResult.requestCode >= 0) {
                        askers.put(started, new Object[] {caller, intent});
                    }
                } else {
                    outside.add(intent);
                }
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get() instanceof ActivityGroup) {
                    // a tab's activity that finishes finishes its group (Activity.finishFromChild)
                    Activity tab = ((ActivityGroup) c.get()).getCurrentActivity();
                    if (tab != null && tab.isFinishing()) {
                        c.get().finish();
                    }
                }
                if (c.get().isFinishing()) {
                    stack.remove(i);
                    Object[] asked = askers.remove(c.get());
                    if (asked != null) {
                        // the result goes back to the screen that asked for it
                        shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1],
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    c.close();
                    changed = true;
                }
            }
            if (!stack.isEmpty() && !top().isResumed()) {
                bringBack(stack.get(stack.size() - 1));
            }
            sendSms();
            reportForeground();
            if (!changed) {
                return;
            }
        }
    }

    /** The screen in front that starts an activity: on the tabs, the tab shown. */
    private static Activity asker() {
        Activity top = top();
        return top instanceof ActivityGroup && ((ActivityGroup) top).getCurrentActivity() != null
                ? ((ActivityGroup) top).getCurrentActivity() : top;
    }

    /** Runs the host until the condition holds, for at most 5 seconds; true when it holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 5000);
    }

    /** Runs the host until the condition holds or the time is up; true when it holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            // the main looper's clock goes with the time waited, for the app's delayed posts
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /**
     * Clicks the view of that id in the screen in front (on the tabs, in the tab shown), as a user
     * would, then runs the host.
     */
    public static void click(int id) {
        asker().findViewById(id).performClick();
        run();
    }

    /** Swipes a finger right to left across the view, then runs the host. */
    public static void swipeLeft(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float[] xs = {400, 300, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 200, 0));
        }
        run();
    }

    /** Reports the activity in front as the top of the running task. */
    private static void reportForeground() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        Activity top = top();
        if (top == null) {
            shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
            return;
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.getComponentName();
        task.baseActivity = stack.get(0).get().getComponentName();
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Hands each SMS the app sent to the operator, and reports it sent. */
    private static void sendSms() {
        ShadowSmsManager.TextSmsParams p;
        while ((p = SentSms.sent.poll()) != null) {
            PendingIntent sent = p.getSentIntent();
            if (sent != null) {
                try {
                    sent.send(Activity.RESULT_OK);
                } catch (PendingIntent.CanceledException e) {
                    // nobody waits for it any more
                }
            }
            operator.onSmsSent(p.getDestinationAddress(), p.getText());
        }
    }

    /**
     * SmsManager as Robolectric shadows it, but keeping every SMS sent, not only the last (named
     * in robolectric.properties).
     */
    @Implements(SmsManager.class)
    public static class SentSms extends ShadowSmsManager {
        static final Queue<TextSmsParams> sent = new ConcurrentLinkedQueue<TextSmsParams>();

        @Implementation
        @Override
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            sent.add(getLastSentTextMessageParams());
        }
    }

    /**
     * Creates the activity and, unless it finished in onCreate (Android then destroys it without
     * starting it), starts and resumes it, pausing and then stopping the one that was in front.
     */
    private static ActivityController<? extends Activity> start(Intent intent) {
        ActivityController<? extends Activity> previous = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().isResumed()) {
                previous = c.pause();
            }
        }
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity(classOf(intent), intent);
        stack.add(c);
        built.add(c.get());
        c.create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
            if (previous != null && !previous.get().isFinishing()) {
                previous.stop();
            }
        }
        return c;
    }

    /** Makes the activity in front anew, as a rotation does, and runs the host. */
    public static void rotate() {
        built.add(stack.get(stack.size() - 1).recreate().get());
        run();
    }

    /** Resumes the activity now in front, restarting it first if it was stopped. */
    static void bringBack(ActivityController<? extends Activity> c) {
        if (stopped(c.get())) {
            c.restart();
        }
        c.resume();
    }

    /** Whether the activity is stopped (Activity keeps it in a hidden field). */
    static boolean stopped(Activity activity) {
        return ReflectionHelpers.<Boolean>getField(activity, "mStopped");
    }

    /**
     * Starts the activity, or, as Android does for a single-task or single-top activity or a
     * CLEAR_TOP intent, brings the one in the stack back to the front; returns it.
     */
    private static ActivityController<? extends Activity> deliver(Intent intent) {
        String name = className(intent);
        int launchMode;
        try {
            launchMode = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean reuse = launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int index = -1;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(name) && !stack.get(i).get().isFinishing()) {
                index = i;
                break;
            }
        }
        if (index < 0 || !(clearTop || (reuse && index == stack.size() - 1))) {
            return start(intent);
        }
        while (stack.size() > index + 1) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            c.get().finish();
            c.close();
        }
        ActivityController<? extends Activity> c = stack.get(index);
        if (reuse) {
            if (c.get().isResumed()) {
                c.pause();
            }
            c.newIntent(intent);
            bringBack(c);
            return c;
        }
        stack.remove(index);
        c.get().finish();
        c.close();
        return start(intent);
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The class (an activity's or a service's) that the intent names. */
    @SuppressWarnings("unchecked")
    static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(className(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
