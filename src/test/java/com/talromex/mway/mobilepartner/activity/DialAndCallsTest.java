/*
 * Drives the dial pad, the call screens and the call-records tab under Robolectric for a logged-in
 * user, with a SecondPhone peer on the in-process network for VoIP calls. Each test starts from
 * the login in logIn and ends in tearDown, which stops any peer and shuts AppHost down, so a test
 * that creates a peer must keep it in the friend field. The dial helper clears the field before
 * typing, so each call to it replaces the typed text. Results from asynchronous work are awaited
 * with AppHost.waitFor, and the intents the app hands on are read from AppHost.lastOutside.
 */
package com.talromex.mway.mobilepartner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.SecondPhone;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.CallData;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.session.MyAVSession;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The dial pad, calls and the call log, through the tabs of a logged-in, registered user and a
 * second identity on the in-process IMS network.
 */
@RunWith(RobolectricTestRunner.class)
public class DialAndCallsTest {
    /**
     * ME is the account logged in; FRIEND is the number dialed, and the peer's identity in the
     * VoIP tests.
     */
    private static final String ME = "13800000001";
    private static final String FRIEND = "13800000002";
    /**
     * KEYS and KEY_IDS are parallel, with twelve entries each: a character's index in KEYS picks
     * the button id at the same index. For example, '*' at index 9 maps to button10, '0' to
     * button11 and '#' to button12; a character not in KEYS gives index -1 and an out-of-bounds
     * exception.
     */
    private static final String KEYS = "123456789*0#";
    private static final int[] KEY_IDS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4,
        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
        R.id.button11, R.id.button12};

    /**
     * Set only by the tests that need a live peer; it stays null otherwise, which tearDown checks.
     */
    private SecondPhone friend;

    /** A start before this one went through the first-run screens; the user logs in. */
    @Before
    public void logIn() throws Exception {
        assertTrue(AppHost.bootLoggedIn(ME, "pw1"));
    }

    @After
    public void tearDown() {
        // The peer is stopped before AppHost shuts down, and only if this test created it.
        if (friend != null) {
            friend.stop();
        }
        AppHost.shutdown();
    }

    /** Presses the dial pad's keys of the text, after clearing the field (long press on delete). */
    private static DialPage dial(String keys) {
        // Tab 2 is the dial page; in this class tab 0 is the call records.
        DialPage dial = AppHost.tab(2);
        // Clearing first means dial("") leaves an empty field, which is how the history test gets
        // the history list.
        dial.findViewById(R.id.button14).performLongClick();
        for (char c : keys.toCharArray()) {
            // For "97", '9' is index 8, so button9 is clicked, then '7' is index 6, so button7.
            AppHost.click(KEY_IDS[KEYS.indexOf(c)]);
        }
        return dial;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A second number bought from the operator (paid by the test), as the settings order it. */
    private static String secondNumberIndex() {
        // The server marks ME as paid so that the add request succeeds; both replies must carry
        // code 0. The first entry of the list read afterwards supplies the index used in the call
        // and SMS prefixes.
        AppHost.server.setPaidForTest(ME, true);
        assertEquals(0, XdmManager.getInstance().postAddFHM(true).getCode());
        assertEquals(0, XdmManager.getInstance().postQueryFHM().getCode());
        return SecondNumberManager.getInstance().getFullList().get(0).getIndex();
    }

    @Test
    public void typedDigitsListTheContactsByNumberOrNameInitialsAndAnEmptyFieldTheHistory() {
        // Three contacts and one outgoing call are seeded; 13500000000 exists only in the history,
        // so only the empty field can show it.
        PersonManager pm = PersonManager.getInstance();
        pm.addNewContact(0, "张三", list("13912345678"), list(), "");
        pm.addNewContact(0, "李四", list("13700000055"), list(), "");
        pm.addNewContact(0, "语音信箱", list("*86"), list(), "");
        CallManager.addOneYiBo("13500000000", "", 5);

        // 张三's number 13912345678 has no "97" in it, so this row comes from the name initials;
        // exactly one row is expected.
        DialPage dial = dial("97");
        ListView results = (ListView) dial.findViewById(R.id.listView1);
        assertTrue(AppHost.waitFor(() -> "张三".equals(firstRow(results, R.id.contantname_item))
                && results.getCount() == 1));
        // "0055" matches only 李四, whose number ends in those digits.
        dial("0055");
        assertTrue(AppHost.waitFor(() -> "李四".equals(firstRow(results, R.id.contantname_item))
                && results.getCount() == 1));
        // Pressing 1 makes the field "00551", which matches no one, so the first row offers to add
        // a contact.
        AppHost.click(R.id.button1);
        assertTrue(AppHost.waitFor(() -> dial.getString(R.string.add_contact)
                .equals(firstRow(results, R.id.textView1))));
        dial("");
        assertTrue(AppHost.waitFor(
                () -> "13500000000".equals(firstRow(results, R.id.telephone_name))));
        // The voice-mail contact is found by its number "*86", which uses the star key.
        dial("*86");
        assertTrue(AppHost.waitFor(() -> "语音信箱".equals(firstRow(results, R.id.contantname_item))));
    }

    /** The text of that view in the list's first row as shown, or null. */
    private static String firstRow(ListView list, int id) {
        // Before the list lays out, it has no children and this returns null, so waitFor keeps
        // waiting instead of throwing.
        View view = list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static String read(File file) {
        try {
            // If the trace file is not written yet, the read fails, "" comes back, and the
            // caller's waitFor retries.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns a mutable ArrayList, the type that addNewContact takes.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    @Test
    public void developerCodesInTheDialFieldSwitchTheDebugLogAndItsTraceFile() {
        // Typing the two codes in this order turns open_debug on; the third code, further down,
        // turns it off again.
        dial("728366#");
        dial("673633284#");
        assertTrue(SettingUtils.getSetting(AppHost.app(), "open_debug", false));
        ShadowLog.clear();
        LogHelper.trace("probe");
        // After the log is cleared, one trace call must produce exactly one entry under the tag
        // "MobilePartner".
        assertEquals(1, ShadowLog.getLogsForTag("MobilePartner").size());
        // The trace is also written to dev/log.txt in the content share directory, but not at
        // once, hence the wait for "->probe".
        File trace = new File(ServiceManager.getStorageService().getContentShareDir(),
                "dev/log.txt");
        assertTrue(AppHost.waitFor(() -> read(trace).contains("->probe")));
        dial("2567333284#");
        assertFalse(SettingUtils.getSetting(AppHost.app(), "open_debug", true));
    }

    @Test
    public void aNormalCallDialsTheNumberOrThroughASecondNumber() {
        // With no second number, button15 sends ACTION_CALL straight to tel:FRIEND, with no choice
        // shown.
        dial(FRIEND);
        AppHost.click(R.id.button15);
        assertEquals(Intent.ACTION_CALL, AppHost.lastOutside().getAction());
        assertEquals("tel:" + FRIEND, AppHost.lastOutside().getDataString());

        String index = secondNumberIndex();
        // Once a second number exists, the same key asks first; choice 1 dials "95096", then the
        // index, then the number. For index 1 that would be tel:95096113800000002.
        AppHost.click(R.id.button15);
        AppHost.choose(1);
        assertEquals(Intent.ACTION_CALL, AppHost.lastOutside().getAction());
        assertEquals("tel:95096" + index + FRIEND, AppHost.lastOutside().getDataString());
    }

    @Test
    public void aMessageToAStrangerGoesAsSmsFromTheMainOrASecondNumber() {
        // For a number that is not a friend, button17 asks before falling back to SMS; the
        // positive button sends SENDTO smsto:FRIEND.
        dial(FRIEND);
        AppHost.click(R.id.button17);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SENDTO, AppHost.lastOutside().getAction());
        assertEquals("smsto:" + FRIEND, AppHost.lastOutside().getDataString());

        String index = secondNumberIndex();
        AppHost.click(R.id.button17);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // With a second number, choice 1 prefixes "10658230" and the index to the recipient.
        AppHost.choose(1);
        assertEquals("smsto:10658230" + index + FRIEND, AppHost.lastOutside().getDataString());
    }

    @Test
    public void aVoipCallFromTheDialPadRingsConnectsTakesTheInCallKeysAndHangsUp() {
        // The peer has to be registered before dialing, or the call has nowhere to ring.
        friend = SecondPhone.registered(FRIEND, "pw2");
        dial(FRIEND);
        // button16 starts the VoIP call in the app, unlike button15, which hands the call to the
        // system.
        AppHost.click(R.id.button16);
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof CallingActivity));
        CallingActivity screen = (CallingActivity) AppHost.top();
        MyAVSession call = screen.avSession;
        // Both conditions are awaited before accepting, because friend.call is null until the peer
        // sees the call.
        assertTrue(AppHost.waitFor(() -> friend.call != null
                && call.getState() == MyAVSession.CallState.REMOTE_RINGING));
        friend.call.accept();
        // The peer's callCodes collect the codes it received; 901 must appear once the call
        // connects.
        assertTrue(AppHost.waitFor(() -> call.getState() == MyAVSession.CallState.INCALL
                && friend.callCodes.contains((short) 901)));
        // the number's place, from the places TabMainActivity's first run stored
        assertTrue(AppHost.waitFor(() -> "北京".equals(text(screen, R.id.callPlace))));

        // The in-call pad echoes the keys into callName; the second tone played, index 1 and from
        // '#', is expected to have type 11.
        AppHost.click(R.id.btnPad);
        AppHost.click(R.id.calling_pad_1);
        AppHost.click(R.id.calling_pad_sharp);
        assertEquals("1#", text(screen, R.id.callName));
        assertEquals(11, ShadowToneGenerator.getPlayedTones().get(1).type());
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // The speaker key has to switch both the system AudioManager and the session; the mic key
        // pauses audio and marks the button selected.
        AppHost.click(R.id.btnSpeaker);
        assertTrue(audio.isSpeakerphoneOn() && call.isSpeakOn());
        AppHost.click(R.id.btnMic);
        assertTrue(call.isAudioPaused() && screen.findViewById(R.id.btnMic).isSelected());

        // Hanging up must end the session, give the peer code 903, and add one outgoing entry for
        // FRIEND; the speaker is expected to be off afterwards.
        AppHost.click(R.id.btnHangupCall);
        assertTrue(AppHost.waitFor(() -> call.getState() == MyAVSession.CallState.CALL_TERMINATED
                && friend.callCodes.contains((short) 903)
                && CallManager.getYiBoHistory(0).size() == 1));
        assertEquals(FRIEND, CallManager.getYiBoHistory(0).get(0).getNumber());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof TabMainActivity));
    }

    /** The friend calls; the calling screen shows the call. */
    private CallingActivity ring() {
        // Needs friend set beforehand; the incoming screen must open in CALL_INCOMING before any
        // key is pressed.
        friend.call(ME);
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof CallingActivity));
        CallingActivity screen = (CallingActivity) AppHost.top();
        assertEquals(MyAVSession.CallState.CALL_INCOMING, screen.avSession.getState());
        return screen;
    }

    @Test
    public void anIncomingCallIsAnsweredRejectedOrMissed() throws Exception {
        friend = SecondPhone.registered(FRIEND, "pw2");
        CallingActivity screen = ring();
        MyAVSession call = screen.avSession;
        // An answered call ends up as one entry in the YiJie history.
        AppHost.click(R.id.btnAcceptCall);
        assertTrue(AppHost.waitFor(() -> call.getState() == MyAVSession.CallState.INCALL
                && friend.callCodes.contains((short) 901)));
        friend.call.hangup();
        assertTrue(AppHost.waitFor(() -> call.getState() == MyAVSession.CallState.CALL_TERMINATED
                && CallManager.getYiJieHistory(0).size() == 1));
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof TabMainActivity));

        ring();
        // Rejecting gives the peer code 603, and the app returns to the tabs.
        AppHost.click(R.id.btnRejectCall);
        assertTrue(AppHost.waitFor(() -> friend.callCodes.contains((short) 603)));
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof TabMainActivity));

        ring();
        // The peer hangs up before an answer, so the call counts as missed: one WeiJie entry plus
        // notification 20121238.
        friend.call.hangup();
        NotificationManager nm = (NotificationManager) AppHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.waitFor(() -> CallManager.getWeiJieHistory(0).size() == 1
                && shadowOf(nm).getNotification(20121238) != null));
        // the notification opens the call records, which take it away
        shadowOf(nm).getNotification(20121238).contentIntent.send();
        // Runs the work queued by the pending intent, so the records page is in front before the
        // checks.
        AppHost.run();
        assertTrue(((TabMainActivity) AppHost.top()).getCurrentActivity() instanceof CallRecordsPage);
        assertNull(shadowOf(nm).getNotification(20121238));
    }

    @Test
    public void callRecordsFilterByTypeAndDeleteOneOrAll() {
        // The records hold one YiJie, one YiBo and two WeiJie entries, so "all" shows 4 and each
        // filter shows its own type.
        CallManager.addOneYiJie("13900000001", "", 60);
        CallManager.addOneYiBo("13900000002", "", 5);
        CallManager.addOneWeiJie("13900000003", "");
        CallManager.addOneWeiJie("13900000004", "");
        CallRecordsPage page = AppHost.tab(0);
        ListView list = (ListView) page.findViewById(R.id.callrecords_list);
        assertTrue(AppHost.waitFor(() -> list.getCount() == 4));
        AppHost.click(R.id.yijiebtn);
        assertTrue(AppHost.waitFor(
                () -> list.getCount() == 1 && number(list, 0).equals("13900000001")));
        AppHost.click(R.id.yibobtn);
        assertTrue(AppHost.waitFor(
                () -> list.getCount() == 1 && number(list, 0).equals("13900000002")));
        AppHost.click(R.id.weijiebtn);
        assertTrue(AppHost.waitFor(() -> list.getCount() == 2));

        // Item 1 deletes one row without asking. Item 2 asks, then empties the WeiJie filter. Of
        // the 4 records, 2 remain under "all", so the wider delete only cleared the filtered type.
        contextMenu(list, 0, 1);
        assertTrue(AppHost.waitFor(() -> list.getCount() == 1));
        contextMenu(list, 0, 2);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> list.getCount() == 0));
        AppHost.click(R.id.allbtn);
        assertTrue(AppHost.waitFor(() -> list.getCount() == 2));
    }

    private static String number(ListView list, int position) {
        // This assumes the adapter items are CallData.
        return ((CallData) list.getItemAtPosition(position)).getNumber();
    }

    /** Long-presses the row and picks the context menu's item at that place. */
    private static void contextMenu(ListView list, int row, int item) {
        // Opens the row's context menu; run lets the menu appear before choose picks the item by
        // position.
        list.showContextMenuForChild(list.getChildAt(row));
        AppHost.run();
        AppHost.choose(item);
    }
}
