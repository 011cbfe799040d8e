package com.talromex.mway.mobilepartner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.SecondPhone;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.utils.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The start and the login screens, from the launcher to the registered tabs and back out. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    private static final String NUMBER = "13800000001";
    private static final String PASSWORD = "secret";

    @Before
    public void setUp() throws Exception {
        AppHost.boot(NUMBER + ":" + PASSWORD);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private static void start() {
        AppHost.launch(AppHost.app().getPackageManager()
                .getLaunchIntentForPackage(AppHost.app().getPackageName()));
    }

    /** The first run, through the introduction and "手动登录" to DetailedLoginActivity. */
    private static void toDetailedLogin() {
        start();
        while (AppHost.top() instanceof WelcomeIntroductionScreen) {
            AppHost.swipeLeft(AppHost.top().findViewById(R.id.introduction_view_flipper));
        }
        AppHost.click(R.id.hand_login);
    }

    private static void type(int id, String text) {
        ((EditText) AppHost.top().findViewById(id)).setText(text);
    }

    /**
     * Types number and password in DetailedLoginActivity and clicks 登录; true when the login ends
     * on the tabs registered.
     */
    private static boolean login(String password) {
        type(R.id.phone_edittext, NUMBER);
        type(R.id.password_edittext, password);
        AppHost.click(R.id.login_button);
        AppHost.waitFor(() -> registered() || !(AppHost.top() instanceof LoginingActivity
                || AppHost.top() instanceof TabMainActivity), 10000);
        return registered();
    }

    private static boolean registered() {
        SipService sip = ServiceManager.getSipService();
        return AppHost.top() instanceof TabMainActivity && sip != null && sip.isRegistered();
    }

    @Test
    public void theFirstRunShowsTheIntroductionThenTheLoginScreens() {
        start();
        assertTrue(AppHost.top() instanceof WelcomeIntroductionScreen);
        for (int i = 0; i < 3; i++) {
            AppHost.swipeLeft(AppHost.top().findViewById(R.id.introduction_view_flipper));
        }
        assertTrue(AppHost.top() instanceof LoginActivity);
        assertTrue(SettingUtils.getSetting(AppHost.app(), "wel_shown", false));
        AppHost.click(R.id.hand_login);
        assertTrue(AppHost.top() instanceof DetailedLoginActivity);
    }

    @Test
    public void theRightPasswordEndsOnTheTabsRegistered() {
        toDetailedLogin();
        assertTrue(login(PASSWORD));
        assertEquals(View.GONE, AppHost.top().findViewById(R.id.infoText).getVisibility());
        assertEquals(View.GONE, AppHost.top().findViewById(R.id.loginBtn).getVisibility());
    }

    @Test
    public void aWrongPasswordGoesBackToDetailedLoginWithTheServersAnswer() {
        toDetailedLogin();
        assertFalse(login("wrong"));
        assertTrue(AppHost.top() instanceof DetailedLoginActivity);
        assertEquals("未知错误（错误码：401）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aForgottenPasswordIsFetchedForAKnownNumberOnly() {
        toDetailedLogin();
        type(R.id.phone_edittext, NUMBER);
        AppHost.click(R.id.password_btn);
        assertTrue(AppHost.waitFor(() -> AppHost.app().getString(R.string.get_pwd_success)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        type(R.id.phone_edittext, "13900000009");
        AppHost.click(R.id.password_btn);
        assertTrue(AppHost.waitFor(() -> AppHost.app().getString(R.string.get_pwd_fail)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void oneKeyLoginStaysBehindTheUnpaidOperatorAndGoesThroughWhenPaid() {
        start();
        while (AppHost.top() instanceof WelcomeIntroductionScreen) {
            AppHost.swipeLeft(AppHost.top().findViewById(R.id.introduction_view_flipper));
        }
        AppHost.click(R.id.auto_login);
        // "mm", then the order "ktigt" and its "是": the operator never completes it
        assertTrue(AppHost.waitFor(() -> inbox().size() == 3, 5000));
        AppHost.waitFor(() -> false, 300);
        assertEquals(3, inbox().size());
        assertTrue(inbox().get(2).contains("未能完成"));
        assertTrue(AppHost.top() instanceof LoginActivity);

        AppHost.operator.setPaidForTests(NUMBER, PASSWORD);
        AppHost.click(R.id.hand_login);
        AppHost.click(R.id.auto_login);
        assertTrue(AppHost.waitFor(StartAndLoginTest::registered, 10000));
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
        AppHost.click(R.id.autologincheckbox);
        assertTrue(login(PASSWORD));
        shadowOf(AppHost.top()).clickMenuItem(Menu.NONE);
        AppHost.run();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(ServiceManager.isStarted());
        assertFalse(ServiceManager.getSipService().isRegistered());

        start();
        assertTrue(AppHost.waitFor(StartAndLoginTest::registered, 10000));
    }

    @Test
    public void logOutClearsTheAccountAndShowsDetailedLogin() {
        toDetailedLogin();
        assertTrue(login(PASSWORD));
        ((TabMainActivity) AppHost.top()).getTabWidget().getChildTabViewAt(4).performClick();
        ((TabMainActivity) AppHost.top()).getCurrentActivity().findViewById(R.id.logoutBtn)
                .performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run();
        assertTrue(AppHost.top() instanceof DetailedLoginActivity);
        assertEquals("", SettingUtils.getSetting(AppHost.app(), "telephone", "x"));
        assertFalse(ServiceManager.getSipService().isRegistered());
    }

    @Test
    public void theSameNumberRegisteringElsewhereEndsThisLogin() {
        toDetailedLogin();
        assertTrue(login(PASSWORD));
        SecondPhone other = new SecondPhone(NUMBER,
                RcsSettings.getInstance().getUserProfileImsPassword());
        try {
            other.register();
            assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof OtherPlaceLoginDialog, 5000));
            assertTrue(other.isRegistered());
            assertFalse(ServiceManager.getSipService().isRegistered());
            AppHost.click(R.id.btnStop);
            assertTrue(AppHost.top() instanceof DetailedLoginActivity);
        } finally {
            other.stop();
        }
    }
}
