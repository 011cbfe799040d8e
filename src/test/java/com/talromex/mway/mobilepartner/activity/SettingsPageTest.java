/*
 * Drives the logged-in app's settings tab under Robolectric by clicking its rows, list dialogs and
 * buttons through AppHost, then checks what each choice leaves behind: notifies seen by a second
 * registered phone, toasts, dialog messages, stored settings, manager state, files and outgoing
 * intents. Before each test, setUp clears the call-reminder and roaming-ringtone order flags,
 * boots logged in as ME and takes tab 4, and tearDown shuts the host down afterwards. Paid flows
 * first run unpaid, then flip the account through AppHost.server or AppHost.operator and repeat
 * the step. The private helpers wrap repeated steps: waiting out a progress dialog, reading a
 * dialog message, paging the intro pages and clicking rows in whichever PreferenceActivity is on
 * top.
 */
package com.talromex.mway.mobilepartner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.SecondPhone;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.UpdateManager;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.settings.MediaSettingsDisplay;
import com.talromex.mway.mobilepartner.settings.SettingsDisplay;
import com.talromex.mway.mobilepartner.settings.UserProfileSettingsDisplay;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.RoamingRingtoneUtil;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** SettingsPage (tab 4) and the screens it opens, logged in against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    /**
     * The account every test logs in with, and whose paid state and missed calls the tests change
     * on the server.
     */
    private static final String ME = "13800000001";

    private SettingsPage settings;

    @Before
    public void setUp() throws Exception {
        // The roaming-ringtone and call-reminder tests expect to begin on the intro pages that
        // orderFromIntro walks, so both order flags are set false before boot.
        CallReminderUtil.setHasOrder(false);
        RoamingRingtoneUtil.setHasOrder(false);
        // Asserted, so a failed boot or login stops the test here, before any settings row is
        // clicked.
        assertTrue(AppHost.bootLoggedIn(ME, "pw1"));
        // Index 4 is the settings tab, and the returned SettingsPage also serves as the Context
        // for the getString and SettingUtils calls below.
        settings = AppHost.tab(4);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Runs the host until no progress dialog shows: the request behind it was answered. */
    private static void answered() {
        // The predicate is true once the latest dialog is either not a ProgressDialog or no longer
        // showing, and 8000 is the limit passed to waitFor. For example, a save shows a progress
        // dialog, the reply comes in, the dialog is dismissed, and the predicate turns true.
        assertTrue(AppHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()), 8000));
    }

    private static String message() {
        // Reads the text of the dialog that AppHost.dialog() returns, through its Robolectric
        // shadow, so it can be compared with the app's string resources.
        return shadowOf(AppHost.dialog()).getMessage().toString();
    }

    /** Shows the last of the intro pages in front and clicks its order button. */
    private static void orderFromIntro() {
        // Lets any request started by the click on the settings row finish before the pager is
        // looked up.
        answered();
        ViewPager pages = (ViewPager) AppHost.top().findViewById(R.id.viewPager);
        // Exactly two intro pages are required, so position 1 is the last one.
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        AppHost.run();
        // The loop looks at every child page the pager holds and clicks only a btn that is
        // visible, so a hidden button on another page is never clicked.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View btn = pages.getChildAt(i).findViewById(R.id.btn);
            if (btn.getVisibility() == View.VISIBLE) {
                btn.performClick();
            }
        }
        // Runs the host so that the dialog or activity opened by the click is in place before the
        // caller goes on.
        AppHost.run();
    }

    /** The chosen status, a custom status text and the answer mode reach a watcher. */
    @Test
    public void statusCustomTextAndAnswerModeArePublishedToAFriend() throws Exception {
        // A second account, registered for this test, whose notifies and notifyAgents lists record
        // what reaches it. The last helper reads their newest entries.
        SecondPhone friend = SecondPhone.registered("13800000002", "pw2");
        try {
            AppHost.click(R.id.settingsstate);
            // Choice 2 in the status list must show up as Busy in the friend's latest notify.
            AppHost.choose(2);
            assertTrue(AppHost.waitFor(() -> last(friend.notifies).contains(">Busy<")));
            AppHost.click(R.id.settingsstate);
            // Choice 4 opens an input dialog, and the text typed into InputET is kept by the
            // positive button.
            AppHost.choose(4);
            type(shadowOf(AppHost.dialog()).getView(), R.id.InputET, "开会中");
            AppHost.press(DialogInterface.BUTTON_POSITIVE);
            // Choice 4 is picked again after the text was entered, and only then is the friend's
            // last notify checked for that text.
            AppHost.click(R.id.settingsstate);
            AppHost.choose(4);
            // The text is expected URL-encoded as UTF-8, between the same > and < marks that
            // surround Busy above.
            String custom = ">" + URLEncoder.encode("开会中", "utf-8") + "<";
            assertTrue(AppHost.waitFor(() -> last(friend.notifies).contains(custom)));

            AppHost.click(R.id.callpriority);
            AppHost.choose(2);
            // Answer mode choice 2 reaches the friend as the agent IGoTone-3, and the following
            // check shows that the notify still carries the custom status.
            assertTrue(AppHost.waitFor(() -> "IGoTone-3".equals(last(friend.notifyAgents))));
            assertTrue(last(friend.notifies).contains(custom));
            // unregistered, the answer mode does not reach the server
            ServiceManager.getSipService().unregister();
            AppHost.click(R.id.callpriority);
            AppHost.choose(1);
            // With the SIP service unregistered, the change must end in the save_fail toast
            // instead of a publish.
            answered();
            assertEquals(settings.getString(R.string.save_fail),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally, so the friend's registration ends even when an assertion above
            // fails.
            friend.stop();
        }
    }

    private static String last(List<String> list) {
        // An empty list gives "" so the waitFor predicates can call contains before the first
        // notify arrives, instead of failing on an empty list.
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The format rule, then XdmManager.putIgtPassword and the stored password. */
    @Test
    public void aNewPasswordOfTheWrongFormIsRefusedAndAGoodOneTakenByTheServer() {
        AppHost.click(R.id.settingsPassword);
        View screen = AppHost.top().getWindow().getDecorView();
        type(screen, R.id.passwordOld, "pw1");
        // "abc_123" and "abc123" differ only by the underscore, and the first must be refused with
        // new_wrong_format while the second is accepted.
        type(screen, R.id.passwordNew, "abc_123");
        type(screen, R.id.passwordRep, "abc_123");
        AppHost.click(R.id.save_btn);
        assertEquals(settings.getString(R.string.new_wrong_format),
                ShadowToast.getTextOfLatestToast());
        type(screen, R.id.passwordNew, "abc123");
        type(screen, R.id.passwordRep, "abc123");
        AppHost.click(R.id.save_btn);
        // A successful change closes the password screen and returns to the tabs before the toast
        // is read.
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof TabMainActivity));
        assertEquals(settings.getString(R.string.change_password_ok),
                ShadowToast.getTextOfLatestToast());
        // the server authenticates the app's next request with the new password
        assertEquals(200, XdmManager.getInstance().getIMSInfo().getCode());
    }

    /** The numbers chosen in ContactNumberSelectActivity come back and get the invite SMS. */
    @Test
    public void theInviteSmsGoesToTheChosenContacts() {
        // Two contacts with one number each, so the selection list must show exactly 2 rows.
        PersonManager.getInstance().addNewContact(0, "Alice", list("13900000001"), list(), "");
        PersonManager.getInstance().addNewContact(0, "Bob", list("13900000002"), list(), "");
        AppHost.click(R.id.settingsinvited);
        ListView contacts = (ListView) AppHost.top().findViewById(R.id.contactSelectListView);
        assertTrue(AppHost.waitFor(() -> contacts.getCount() == 2));
        // Both rows are selected before OK, and the positive button confirms sending. The success
        // toast must then report a count of 2.
        shadowOf(contacts).performItemClick(0);
        shadowOf(contacts).performItemClick(1);
        AppHost.click(R.id.contactSelectBtnOK);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> "所有邀请短信（2条）发送成功"
                .equals(ShadowToast.getTextOfLatestToast())));
        // Only the last SMS sent is checked, and its text must equal
        // LoginManager.getInviteContent().
        assertEquals(LoginManager.getInviteContent(),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    private static ArrayList<String> list(String... items) {
        // Returns a new ArrayList of the items; list() with no arguments gives an empty one.
        return new ArrayList<String>(Arrays.asList(items));
    }

    @Test
    public void autoLoginIsToggled() {
        // The defaults passed to getSetting differ from the expected values, so a missing key
        // fails the checks. After the first click, auto_login is read with default before, and
        // login_type with 5, which is neither -1 nor 0.
        boolean before = SettingUtils.getSetting(settings, "auto_login", false);
        AppHost.click(R.id.autologin);
        assertEquals(!before, SettingUtils.getSetting(settings, "auto_login", before));
        // Turning auto login off must store login_type -1, and turning it on must store 0.
        assertEquals(before ? -1 : 0, SettingUtils.getSetting(settings, "login_type", 5));
        AppHost.click(R.id.autologin);
        assertEquals(before, SettingUtils.getSetting(settings, "auto_login", !before));
    }

    /** A paid number that has logged in changes its plan: confirmed, then changed. */
    @Test
    public void aPaidPlanChangeIsConfirmedAndAnsweredChanged() {
        // Marks ME as paid with the operator before the plan list is opened, and choice 2 is the
        // new plan.
        AppHost.operator.setPaidForTests(ME, "pw1");
        AppHost.click(R.id.settingsPackage);
        AppHost.choose(2);
        // Polled, because the changed toast only appears after the server's answer.
        assertTrue(AppHost.waitFor(() -> settings.getString(R.string.settings_package_changed)
                .equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The intro pages, the operator's refusal while unpaid, then SecondNumber1's work. */
    @Test
    public void secondNumbersAreRefusedWhileUnpaidAndAddedSwitchedAndDeletedWhenPaid() {
        AppHost.click(R.id.second_number);
        answered();
        // The intro screen is rotated before ordering, so the order button must still work after
        // the configuration change.
        AppHost.rotate();
        orderFromIntro();
        AppHost.choose(0);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        answered();
        // Unpaid, the order ends in a dialog whose message contains code_2, and the screen stays
        // on SecondNumber0_v.
        assertTrue(message().contains(settings.getString(R.string.code_2)));
        assertTrue(AppHost.top() instanceof SecondNumber0_v);

        // The account is now paid on the server, and the same intro order is repeated with choice
        // 1.
        AppHost.server.setPaidForTest(ME, true);
        orderFromIntro();
        AppHost.choose(1);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof SecondNumber1));
        LinearLayout rows =
                (LinearLayout) AppHost.top().findViewById(R.id.all_second_number_layout);
        // Allows up to 20000 for the first number's row to appear.
        assertTrue(AppHost.waitFor(() -> rows.getChildCount() == 1, 20000));

        AppHost.click(R.id.add_second_number_layout);
        AppHost.choose(0);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> rows.getChildCount() == 2, 20000));
        SecondNumberManager numbers = SecondNumberManager.getInstance();
        // The full list holds type 2 then type 1, matching choices 1 and 0 made in that order.
        assertEquals(2, numbers.getFullList().get(0).getType());
        assertEquals(1, numbers.getFullList().get(1).getType());

        // Clicking the first row twice must flip its enable from 1 to 0 and back to 1, waiting for
        // each request.
        rows.getChildAt(0).performClick();
        answered();
        assertEquals(0, numbers.getFullList().get(0).getEnable());
        rows.getChildAt(0).performClick();
        answered();
        assertEquals(1, numbers.getFullList().get(0).getEnable());

        // The second row is deleted first, leaving one row.
        rows.getChildAt(1).performLongClick();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        answered();
        assertEquals(1, rows.getChildCount());
        // Deleting the last number needs one more positive press after the request. It must end on
        // the tabs with hasSecondNumber false.
        rows.getChildAt(0).performLongClick();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        answered();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.top() instanceof TabMainActivity);
        assertFalse(numbers.hasSecondNumber());
    }

    /** Unpaid, the normal ring tone is refused; paid, the spoken text is heard, then set. */
    @Test
    public void aPaidRoamingRingtoneIsHeardThenSubmitted() throws Exception {
        // Gives every media source a 1000 ms duration and no preparation delay, so the player can
        // prepare the file that is listened to.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppHost.click(R.id.roaming_ringtone);
        orderFromIntro();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        answered();
        // a normal ring tone first: refused while unpaid, so it is asked for again
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        answered();
        // Unpaid, the request is refused with ask_order_normal_ringtone_first, and the screen
        // stays on RoamingToneActivity0_v.
        assertEquals(settings.getString(R.string.ask_order_normal_ringtone_first), message());
        assertTrue(AppHost.top() instanceof RoamingToneActivity0_v);

        AppHost.server.setPaidForTest(ME, true);
        // Paid now, the same positive press must reach RoamingToneActivity1.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof RoamingToneActivity1));
        RoamingToneActivity1 tone = (RoamingToneActivity1) AppHost.top();
        ((EditText) tone.findViewById(R.id.input)).setText("您好");
        AppHost.click(R.id.btn_listen);
        // The test waits for btn_listen to become unclickable before it reads the temporary file.
        assertTrue(AppHost.waitFor(() -> !tone.findViewById(R.id.btn_listen).isClickable()));
        byte[] heard = Files.readAllBytes(Paths.get(RoamingRingtoneUtil.getLocalTempRingUrl()));
        // The first four bytes must spell RIFF, the header of a RIFF container such as WAV, which
        // rules out an empty file or a text reply.
        assertEquals("RIFF", new String(heard, 0, 4, "US-ASCII"));

        AppHost.click(R.id.btn_submit);
        answered();
        assertEquals(settings.getString(R.string.submit_roaming_success), message());
        // After a successful submit, the ring must also exist at the local ring path.
        assertTrue(new File(RoamingRingtoneUtil.getLocalRingUrl()).exists());
    }

    /** Order, scope, the list and a call from it, and CallReminderService's poll. */
    @Test
    public void aPaidCallReminderListsTheMissedCallsAndPollsForNewOnes() {
        // Dated now, so the missed call falls inside the week scope chosen below.
        AppHost.server.addMissedCallForTest(ME, "13900000001", new Date());
        AppHost.click(R.id.call_reminder);
        orderFromIntro();
        // Unpaid, the order leaves the screen on CallReminder0_v. After the account is set paid,
        // two positive presses reach CallReminder1.
        assertTrue(AppHost.top() instanceof CallReminder0_v);
        AppHost.server.setPaidForTest(ME, true);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        answered();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.top() instanceof CallReminder1);

        AppHost.click(R.id.layout_check);
        // The chosen scope must be stored, so getScope reads back SCOPE_WEEK.
        AppHost.choose(CallReminderUtil.SCOPE_WEEK);
        assertEquals(CallReminderUtil.SCOPE_WEEK, CallReminderUtil.getScope(settings));
        AppHost.click(R.id.btn_check);
        answered();
        ListView list = (ListView) AppHost.top().findViewById(R.id.list);
        // One row, for the single missed call added above.
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        AppHost.choose(1);
        // Choice 1 on a row must fire an outside intent that dials the caller's number.
        assertEquals("tel:13900000001", AppHost.lastOutside().getDataString());

        // the poll started with the order; it reports each missed call once, every 15 minutes
        assertTrue(AppHost.waitFor(() -> reminders().size() == 1));
        AppHost.server.addMissedCallForTest(ME, "13900000002", new Date());
        // Advances the main looper's clock by 15 minutes, so the delayed poll runs without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(AppHost.waitFor(() -> reminders().size() == 2));
        // The second reminder must name the new caller, followed by a full-width comma.
        assertTrue(reminders().get(1).getMessage().startsWith("13900000002，"));
    }

    private static List<ChatMessage> reminders() {
        // Reminders are read as chat messages stored under the call-reminder number.
        return MessageManager.getInstance().getMessages(CallReminderUtil.getCallReminderNumber());
    }

    @Test
    public void aNewerOptionalVersionIsOfferedAndOpensItsDownload() {
        // The server advertises 99.0, above the running version, with the flag false, and the test
        // expects the optional update dialog.
        AppHost.server.raiseVersionForTest("99.0", false);
        AppHost.click(R.id.softwareupdate);
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof UpdateDialog));
        AppHost.click(R.id.btnOK);
        // OK closes the dialog back to the tabs and hands the download URL to an ACTION_VIEW
        // intent.
        assertTrue(AppHost.top() instanceof TabMainActivity);
        Intent download = AppHost.lastOutside();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(UpdateManager.getNewVersion().getDownUrl(), download.getDataString());
    }

    @Test
    public void aboutHelpAndRecommendationOpen() {
        AppHost.click(R.id.settingsabout);
        assertTrue(AppHost.top() instanceof AboutActivity);
        // Each back button returns to the tabs, so the next settings row can be clicked.
        AppHost.click(R.id.backbtn);
        AppHost.click(R.id.settingsHelp);
        assertTrue(AppHost.top() instanceof HelpActivity);
        AppHost.click(R.id.backbtn);
        AppHost.click(R.id.businessrecommend);
        assertTrue(AppHost.top() instanceof RecommendActivity);
        AppHost.click(R.id.btnRecommend1);
        Intent page = AppHost.lastOutside();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The first recommendation opens its page URL from resources through ACTION_VIEW.
        assertEquals(settings.getString(R.string.recommend_one_url), page.getDataString());
    }
    /** SettingsDisplay, MediaSettingsDisplay, UserProfileSettingsDisplay's default profile. */
    @Test
    public void thePreferenceScreensKeepTheirValues() {
        AppHost.launch(new Intent(settings, SettingsDisplay.class));
        // Position 1 in SettingsDisplay opens MediaSettingsDisplay, and position 1 there opens the
        // video size list.
        clickPreference(1);
        assertTrue(AppHost.top() instanceof MediaSettingsDisplay);
        clickPreference(1);
        AppHost.choose(0);
        // what ListPreference posts to the dialog's window, which Robolectric does not attach
        AppHost.dialog().dismiss();
        AppHost.run();
        String size = settings.getResources()
                .getStringArray(R.array.rcs_settings_list_video_size_value)[0];
        assertEquals(size, RcsSettings.getInstance().getCShVideoSize());
        AppHost.top().finish();
        AppHost.run();
        // The media screen is closed and opened again, so the value is read back from storage, not
        // from the old preference object.
        clickPreference(1);
        assertEquals(size, ((ListPreference) preference("video_size")).getValue());

        Intent profile = new Intent(settings, UserProfileSettingsDisplay.class);
        UserProfileSettingsDisplay screen = AppHost.launch(profile);
        shadowOf(screen).clickMenuItem(0);
        type(shadowOf(AppHost.dialog()).getView(), R.id.msisdn, "13800000009");
        type(shadowOf(AppHost.dialog()).getView(), R.id.ims, "ims.example");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("sip:13800000009v@ims.example",
                RcsSettings.getInstance().getUserProfileXdmLogin());
        AppHost.top().finish();
        AppHost.launch(profile);
        // Relaunching the profile screen must show the saved domain in edit_domain.
        assertEquals("ims.example", ((EditTextPreference) preference("edit_domain")).getText());
    }

    private static void clickPreference(int position) {
        // The position counts rows of the PreferenceActivity's list view, so 1 is the second row.
        // Running the host lets the opened screen or dialog appear.
        shadowOf(((PreferenceActivity) AppHost.top()).getListView()).performItemClick(position);
        AppHost.run();
    }

    /**
     * PreferenceActivity.findPreference is deprecated, which the annotation silences.
     */
    @SuppressWarnings("deprecation")
    private static Preference preference(String key) {
        return ((PreferenceActivity) AppHost.top()).findPreference(key);
    }
}
