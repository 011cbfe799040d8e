package com.talromex.mway.mobilepartner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.activity.LoginActivity;
import com.talromex.mway.mobilepartner.activity.TabMainActivity;
import com.talromex.mway.mobilepartner.activity.WelcomeIntroductionScreen;
import com.talromex.mway.mobilepartner.services.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (see README, "Starting the app"): the XDM server stand-in with the
 * account start.number:start.password, the launcher intent, and the texts of each screen shown.
 * With a number and password it goes on as a user would: through the introduction, "手动登录",
 * the number and password typed in DetailedLoginActivity and "登录", until the tabs show the
 * registration. Not a test of the suite (its name matches none of surefire's patterns).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void start() throws Exception {
        String number = System.getProperty("start.number", "");
        String password = System.getProperty("start.password", "");
        AppHost.boot((number.isEmpty() ? "13800000001" : number) + ":"
                + (password.isEmpty() ? "secret" : password));
        AppHost.launch(AppHost.app().getPackageManager()
                .getLaunchIntentForPackage(AppHost.app().getPackageName()));
        print(AppHost.top());
        if (number.isEmpty() || password.isEmpty()) {
            return;
        }
        while (AppHost.top() instanceof WelcomeIntroductionScreen) {
            AppHost.swipeLeft(AppHost.top().findViewById(R.id.introduction_view_flipper));
        }
        print(AppHost.top());
        if (AppHost.top() instanceof LoginActivity) {
            AppHost.click(R.id.hand_login);
        }
        Activity login = AppHost.top();
        ((EditText) login.findViewById(R.id.phone_edittext)).setText(number);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        print(login);
        AppHost.click(R.id.login_button);
        print(AppHost.top());
        boolean registered = AppHost.waitFor(() -> AppHost.top() instanceof TabMainActivity
                && ServiceManager.getSipService().isRegistered(), 15000);
        print(AppHost.top());
        System.out.println(registered ? "(registered)" : "(not registered)");
    }

    /** Prints the screen's visible texts; for the tabs, first their number and the one in front. */
    private static void print(Activity screen) {
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n");
        if (screen instanceof TabMainActivity) {
            TabMainActivity tabs = (TabMainActivity) screen;
            out.append("  tabs: ").append(tabs.getTabWidget().getTabCount()).append(", in front ")
                    .append(tabs.getTabHost().getCurrentTabTag()).append(" ")
                    .append(tabs.getCurrentActivity().getClass().getSimpleName()).append('\n');
        }
        texts(screen.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(v instanceof EditText ? "[" + ((TextView) v).getText() + "]"
                    : ((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
