/*
 * Runs the app's start and login flows under Robolectric from a fresh boot, and checks where each
 * path ends: the introduction and login screens, the registered tabs, error toasts, SMS-driven
 * one-key login, exit and restart, logout, and another registration displacing this one. setUp
 * boots the host with NUMBER and PASSWORD joined by a colon, and tearDown shuts it down after each
 * test. toDetailedLogin and login chain the common steps, while inbox reads the SMS inbox provider
 * in insertion order. Paid states set through AppHost.operator turn refused flows into completed
 * logins.
 */
package com.talromex.mway.mobilepartner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.SecondPhone;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.manager.UpdateManager;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.utils.SettingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.SmsOperatorStandIn;

/** The start and the login screens, from the launcher to the registered tabs and back out. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    private static final String NUMBER = "13800000001";
    private static final String PASSWORD = "secret";

    @Before
    public void setUp() throws Exception {
        // The account is passed as number:password, and PASSWORD is the right password that the
        // login tests type.
        AppHost.boot(NUMBER + ":" + PASSWORD);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** The first run, through the introduction and "手动登录" to DetailedLoginActivity. */
    private static void toDetailedLogin() {
        AppHost.launchApp();
        AppHost.swipeThroughIntroduction();
        AppHost.click(R.id.hand_login);
    }

    /**
     * Types number and password in DetailedLoginActivity and clicks 登录; true when the login ends
     * on the tabs registered.
     */
    private static boolean login(String password) {
        AppHost.submitLogin(NUMBER, password);
        // The wait stops early once the app is registered, or once the top screen is neither
        // LoginingActivity nor TabMainActivity, as when a wrong password lands back on
        // DetailedLoginActivity. The result of waitFor is ignored, and the answer comes from
        // registered(), so a timeout returns false.
        AppHost.waitFor(() -> AppHost.registered() || !(AppHost.top() instanceof LoginingActivity
                || AppHost.top() instanceof TabMainActivity), 10000);
        return AppHost.registered();
    }

    @Test
    public void theFirstRunShowsTheIntroductionThenTheLoginScreens() {
        AppHost.launchApp();
        assertTrue(AppHost.top() instanceof WelcomeIntroductionScreen);
        // Three left swipes pass the introduction and land on LoginActivity, which must have
        // stored wel_shown.
        for (int i = 0; i < 3; i++) {
            AppHost.swipeLeft(AppHost.top().findViewById(R.id.introduction_view_flipper));
        }
        assertTrue(AppHost.top() instanceof LoginActivity);
        assertTrue(SettingUtils.getSetting(AppHost.app(), "wel_shown", false));
        AppHost.click(R.id.hand_login);
        assertTrue(AppHost.top() instanceof DetailedLoginActivity);
        // the introduction sent the terminal info, before any login
        assertTrue(AppHost.waitFor(() -> AppHost.server.getTerminalsForTest().equals(Arrays.asList(
                Build.MODEL + "/android " + Build.VERSION.RELEASE + "/"
                + UpdateManager.getNowVersionName()))));
    }

    @Test
    public void theRightPasswordEndsOnTheTabsRegistered() {
        toDetailedLogin();
        assertTrue(login(PASSWORD));
        // Registered, the tabs hide both infoText and loginBtn.
        assertEquals(View.GONE, AppHost.top().findViewById(R.id.infoText).getVisibility());
        assertEquals(View.GONE, AppHost.top().findViewById(R.id.loginBtn).getVisibility());
    }

    @Test
    public void aWrongPasswordGoesBackToDetailedLoginWithTheServersAnswer() {
        toDetailedLogin();
        assertFalse(login("wrong"));
        assertTrue(AppHost.top() instanceof DetailedLoginActivity);
        // A wrong password must surface the server's 401 code inside the toast text.
        assertEquals("未知错误（错误码：401）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aForgottenPasswordIsFetchedForAKnownNumberOnly() {
        toDetailedLogin();
        EditText number = (EditText) AppHost.top().findViewById(R.id.phone_edittext);
        number.setText(NUMBER);
        AppHost.click(R.id.password_btn);
        assertTrue(AppHost.waitFor(() -> AppHost.app().getString(R.string.get_pwd_success)
                .equals(ShadowToast.getTextOfLatestToast())));
        // A number the server does not know must get get_pwd_fail instead of get_pwd_success.
        number.setText("13900000009");
        AppHost.click(R.id.password_btn);
        assertTrue(AppHost.waitFor(() -> AppHost.app().getString(R.string.get_pwd_fail)
                .equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void oneKeyLoginStaysBehindTheUnpaidOperatorAndGoesThroughWhenPaid() {
        AppHost.launchApp();
        AppHost.swipeThroughIntroduction();
        AppHost.click(R.id.auto_login);
        // "mm", then the order "ktigt" and its "是": the operator never completes it
        assertTrue(AppHost.waitFor(() -> inbox().size() == 3));
        // A fixed 300 wait whose result is ignored. The inbox must still hold exactly 3 messages
        // afterwards, so nothing more has arrived.
        AppHost.waitFor(() -> false, 300);
        assertEquals(3, inbox().size());
        // The third message carries the operator's failure text, and the app stays on
        // LoginActivity.
        assertTrue(inbox().get(2).contains("未能完成"));
        assertTrue(AppHost.top() instanceof LoginActivity);
        // an operator SMS on the password in other words is no account
        ContentValues sms = new ContentValues();
        sms.put("address", SmsOperatorStandIn.ORDER_ADDRESS);
        sms.put("body", "您的I沟通业务登录密码已重置，请登录网站查看。");
        AppHost.app().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        AppHost.waitFor(() -> false, 300);
        assertTrue(AppHost.top() instanceof LoginActivity);
        // nor is an account SMS from another number, nor another app's broadcast of one
        sms.put("address", "13900000009");
        sms.put("body", String.format(SmsOperatorStandIn.REPLY_ACCOUNT, "13900000009", "x"));
        AppHost.app().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        AppHost.waitFor(() -> false, 300);
        assertTrue(AppHost.top() instanceof LoginActivity);
        // (Robolectric's sender is this app: for the send it holds no permission, as the other)
        PackageInfo app = shadowOf(AppHost.app().getPackageManager())
                .getInternalMutablePackageInfo(AppHost.app().getPackageName());
        String[] held = app.requestedPermissions;
        app.requestedPermissions = new String[0];
        AppHost.app().sendBroadcast(new Intent(LoginManager.ACTION_GOT_ACCOUNT)
                .putExtra("username", "13900000009").putExtra("password", "x"));
        // The permissions are restored right after the send, so the later steps run with the app's
        // own permissions.
        app.requestedPermissions = held;
        AppHost.run();
        assertTrue(AppHost.top() instanceof LoginActivity);

        // With the number paid, one-key login must now register and store NUMBER as telephone.
        AppHost.operator.setPaidForTests(NUMBER, PASSWORD);
        AppHost.click(R.id.hand_login);
        AppHost.click(R.id.auto_login);
        assertTrue(AppHost.waitFor(AppHost::registered, 10000));
        assertEquals(NUMBER, SettingUtils.getSetting(AppHost.app(), "telephone", ""));
    }

    @Test
    public void registeringAPaidNumberFromTheLoginScreenLogsIn() {
        toDetailedLogin();
        AppHost.operator.setPaidForTests(NUMBER, PASSWORD);
        // Registering from the login screen must register and store NUMBER as telephone, once the
        // number is paid.
        AppHost.click(R.id.reg_button);
        assertTrue(AppHost.waitFor(AppHost::registered, 10000));
        assertEquals(NUMBER, SettingUtils.getSetting(AppHost.app(), "telephone", ""));
    }

    private static List<String> inbox() {
        List<String> bodies = new ArrayList<String>();
        Cursor c = AppHost.app().getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[] {"body"}, null, null, "_id");
        while (c.moveToNext()) {
            bodies.add(c.getString(0));
        }
        c.close();
        return bodies;
    }

    @Test
    public void exitStopsTheAppAndTheNextStartLogsInWithTheStoredAccount() {
        toDetailedLogin();
        // Ticked before logging in, so the account is kept for the next start.
        AppHost.click(R.id.autologincheckbox);
        assertTrue(login(PASSWORD));
        // Menu.NONE is item id 0, and clicking it must kill the process and stop the services and
        // SIP registration.
        shadowOf(AppHost.top()).clickMenuItem(Menu.NONE);
        AppHost.run();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(ServiceManager.isStarted());
        assertFalse(ServiceManager.getSipService().isRegistered());

        AppHost.launchApp();
        // The second start must register from the stored account, without any login screen.
        assertTrue(AppHost.waitFor(AppHost::registered, 10000));
    }

    @Test
    public void logOutClearsTheAccountAndShowsDetailedLogin() {
        toDetailedLogin();
        assertTrue(login(PASSWORD));
        AppHost.tab(4);
        AppHost.click(R.id.logoutBtn);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.top() instanceof DetailedLoginActivity);
        // The default x tells a missing key apart from the empty value that logout must leave.
        assertEquals("", SettingUtils.getSetting(AppHost.app(), "telephone", "x"));
        assertFalse(ServiceManager.getSipService().isRegistered());
    }

    @Test
    public void theSameNumberRegisteringElsewhereEndsThisLogin() {
        toDetailedLogin();
        assertTrue(login(PASSWORD));
        // A second client with the same number and the IMS password the login stored, so its
        // registration competes with this one.
        SecondPhone other = new SecondPhone(NUMBER,
                RcsSettings.getInstance().getUserProfileImsPassword());
        try {
            other.register();
            assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof OtherPlaceLoginDialog));
            // The other client must end up registered and this app unregistered, with
            // OtherPlaceLoginDialog on top. Its btnStop must lead to DetailedLoginActivity.
            assertTrue(other.isRegistered());
            assertFalse(ServiceManager.getSipService().isRegistered());
            AppHost.click(R.id.btnStop);
            assertTrue(AppHost.top() instanceof DetailedLoginActivity);
        } finally {
            // Stopped in finally, so the second registration ends even when an assertion fails.
            other.stop();
        }
    }
}
