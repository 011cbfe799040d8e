package com.talromex.mway.mobilepartner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.activity.LoginActivity;
import com.talromex.mway.mobilepartner.activity.TabMainActivity;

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
        AppHost.launchApp();
        print(AppHost.top());
        if (number.isEmpty() || password.isEmpty()) {
            return;
        }
        AppHost.swipeThroughIntroduction();
        print(AppHost.top());
        if (AppHost.top() instanceof LoginActivity) {
            AppHost.click(R.id.hand_login);
        }
        print(AppHost.top());
        AppHost.submitLogin(number, password);
        print(AppHost.top());
        boolean registered = AppHost.waitFor(AppHost::registered, 15000);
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
