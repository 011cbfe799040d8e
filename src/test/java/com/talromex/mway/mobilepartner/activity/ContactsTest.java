/*
 * Drives the app's contacts jobs end to end inside AppHost. setUp seeds the device's contacts
 * provider with a Golf group and three contacts, where Alice holds FRIEND's number and a second
 * one. It then registers a SecondPhone as FRIEND, which publishes presence, and logs in through
 * the introduction and login screens. Tests start only once the app is registered and FRIEND's
 * presence state is known. Each test then works the screens through small helpers that tap rows,
 * type, pick context-menu items and poll list contents with AppHost.waitFor, since the lists fill
 * in asynchronously.
 */
package com.talromex.mway.mobilepartner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.SecondPhone;
import com.talromex.mway.mobilepartner.adapter.AddContactAdapter;
import com.talromex.mway.mobilepartner.manager.MyInfoManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.ContactGroup;
import com.talromex.mway.mobilepartner.model.ContactInfo;
import com.talromex.mway.mobilepartner.model.Person;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The contacts jobs through their screens, logged in on the tabs: the device holds Alice (a friend,
 * whose second phone publishes its presence, and a second number; in group Golf), Bob and Zoe.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * The logged-in account: boot receives "ME:pw", and setUp's submitLogin types the same number
     * and password.
     */
    private static final String ME = "13800000001";
    /**
     * Both Alice's first number and the SecondPhone's identity, so Alice's row and details carry
     * the friend's presence.
     */
    private static final String FRIEND = "13800000002";
    /**
     * Compared against rows(list).toString(), so the expected text must match the shown order
     * exactly.
     */
    private static final String ALL = "[Alice, Bob, Zoe]";

    /**
     * Created and registered in setUp, stopped in tearDown before the host shuts down.
     */
    private SecondPhone friend;

    @Before
    public void setUp() throws Exception {
        // Booting comes first because resolver() goes through AppHost.app().
        AppHost.boot(ME + ":pw");
        // insert returns the new row's Uri, and parseId takes its trailing id, which becomes the
        // GROUP_ROW_ID of Alice's membership row.
        long golf = ContentUris.parseId(resolver().insert(Groups.CONTENT_URI, values(Groups.TITLE, "Golf")));
        long alice = contact("Alice", FRIEND, "13900000011");
        // A GroupMembership data row is what places Alice in Golf; the later group list and
        // restore checks rely on it.
        resolver().insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, alice, Data.MIMETYPE,
                GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, golf));
        contact("Bob", "13900000022");
        contact("Zoe", "13900000033");
        // Presence is published before the app launches; the note goes out as "At%20golf", and the
        // tests expect the app to show "At golf".
        friend = new SecondPhone(FRIEND, "fpw");
        friend.register();
        friend.publishPresence("Online", "Ali", "At%20golf");
        // the first run: the introduction, 手动登录, then the number and password
        AppHost.launchApp();
        AppHost.swipeThroughIntroduction();
        AppHost.click(R.id.hand_login);
        AppHost.submitLogin(ME, "pw");
        // Polls for up to 10000 ms until both conditions hold, so no test begins before FRIEND's
        // presence has reached the app.
        assertTrue(AppHost.waitFor(() -> AppHost.registered()
                && PersonManager.getInstance().getPersonStateByNumber(FRIEND) != null, 10000));
    }

    @After
    public void tearDown() {
        friend.stop();
        AppHost.shutdown();
    }

    private static ContentResolver resolver() {
        return AppHost.app().getContentResolver();
    }

    /**
     * Pairs alternate key and value, with i stepping by 2, so values(Groups.TITLE, "Golf") yields
     * one entry; every value is stored via String.valueOf, so a long id 5 becomes "5". An odd
     * count throws on pairs[i + 1].
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    /** A contact of the device, as the phone's own contacts app stores it. */
    private static long contact(String name, String... numbers) {
        // An empty raw contact supplies only the id; the name and each number hang off it as
        // separate Data rows.
        long id = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        resolver().insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, id, Data.MIMETYPE,
                StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, name));
        // One Phone row per number, in argument order; the restore test later expects Alice's list
        // back as [FRIEND, 13900000011].
        for (String number : numbers) {
            resolver().insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, id, Data.MIMETYPE,
                    Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number));
        }
        return id;
    }

    /** The contacts list of tab 1, once it shows these rows. */
    private static ListView contactList(String rows) {
        // Tab 1 holds the contacts list.
        ListView list = (ListView) AppHost.tab(1).findViewById(R.id.contactListView);
        // The assertion fails if the exact rows never appear within waitFor's time.
        assertTrue(AppHost.waitFor(() -> rows(list).toString().equals(rows)));
        return list;
    }

    /** The names in a contact list, or the group names in the group list, as shown. */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<String>();
        // A missing adapter gives an empty list. Items are Person in the contacts modes and
        // ContactGroup in group mode; any other type would throw ClassCastException.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof Person ? ((Person) item).getName() : ((ContactGroup) item).getName());
        }
        return names;
    }

    /** Taps the row of the list. */
    private static void open(ListView list, int position) {
        // A fresh row view is built for the click, and the position doubles as the id; AppHost.run
        // then lets the queued work, such as the started screen, take place.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.run();
    }

    /** Types in the view of the screen in front, or (row >= 0) of its phone row. */
    private static void type(int row, int id, String text) {
        // With row < 0 the id is looked up directly on the screen; otherwise it is found inside
        // the row-th child of the phone rows, so type(1, ...) edits the second number.
        View in = AppHost.top().findViewById(row < 0 ? id : R.id.contact_phones_layout);
        if (row >= 0) {
            in = ((LinearLayout) in).getChildAt(row).findViewById(id);
        }
        ((TextView) in).setText(text);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** Types the name in the dialog in front and clicks its OK. */
    private static void name(String text) {
        ((TextView) AppHost.dialog().findViewById(R.id.InputET)).setText(text);
        // Pressing the positive button is what submits the typed name.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Long-presses the row and picks the item of its context menu. */
    private static void menu(Activity screen, int position, int item) {
        // Calls the screen's handler directly, with a menu item whose menu info names the row, so
        // no long-press is needed; menu(screen, 1, 0) picks item 0 for row 1.
        screen.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        AppHost.run();
    }

    /**
     * Down and up share one timestamp. The touch lands at x 5 on the view's bottom pixel row,
     * which on the letter bar is the last letter.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, v.getHeight() - 1, 0));
        AppHost.run();
    }

    @Test
    public void theListShowsFriendsAllContactsAndGroupsAndJumpsByLetter() {
        ListView list = contactList(ALL);
        AppHost.click(R.id.contactRegisted);
        // The registered filter keeps only Alice, the one contact whose number belongs to a
        // registered account.
        assertTrue(AppHost.waitFor(() -> rows(list).size() == 1));
        View alice = list.getAdapter().getView(0, null, list);
        assertEquals("Alice", text(alice, R.id.userName));
        // For a friend, the row's number field shows the presence note instead of a number.
        assertEquals("At golf", text(alice, R.id.number));
        AppHost.click(R.id.contactGroup);
        assertEquals("[Golf]", rows(list).toString());

        AppHost.click(R.id.contactAll);
        View frame = (View) list.getParent();
        View letters = frame.findViewById(R.id.letterView);
        // the screen draws the bar before a finger can touch it
        letters.draw(new Canvas(Bitmap.createBitmap(letters.getWidth(), letters.getHeight(),
                Bitmap.Config.ARGB_8888)));
        touch(letters, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, frame.findViewById(R.id.floatText).getVisibility());
        assertEquals("Z", text(frame, R.id.floatText));
        // The touch at the bottom picks Z, so the list jumps to Zoe, the row at position 2 of
        // [Alice, Bob, Zoe].
        assertEquals(2, list.getSelectedItemPosition());
        touch(letters, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, frame.findViewById(R.id.floatText).getVisibility());
    }

    @Test
    public void detailsShowTheNumbersAndPresenceNoteAndStartACallOrAMessage() {
        open(contactList(ALL), 0);
        View details = AppHost.top().getWindow().getDecorView();
        assertEquals("Alice", text(details, R.id.contactName_textview));
        assertEquals("At golf", text(details, R.id.contact_note_textview));
        LinearLayout phones = (LinearLayout) details.findViewById(R.id.contact_phones_layout);
        assertEquals(2, phones.getChildCount());
        // The second phone row holds Alice's own number, after FRIEND's.
        assertEquals("13900000011", text(phones.getChildAt(1), R.id.contacttelephone_textview2));

        AppHost.click(R.id.call_cs);
        // Choosing the second number yields a CS call intent; AppHost.outside collects intents
        // that leave the app.
        AppHost.choose(1);
        assertEquals(Intent.ACTION_CALL, AppHost.outside.get(0).getAction());
        assertEquals("tel:13900000011", AppHost.outside.get(0).getDataString());

        AppHost.click(R.id.message);
        // Choosing the first number, FRIEND's, opens the in-app chat with it.
        AppHost.choose(0);
        assertTrue(AppHost.top() instanceof ChatActivity);
        assertEquals(FRIEND, AppHost.top().getIntent().getStringExtra("number"));
    }

    /** Saves the contact in front and comes back to the list, which then shows these rows. */
    private static ListView save(String rows) {
        AppHost.click(R.id.addcontact_btn);
        // Saving returns to the tabs; waiting for TabMainActivity keeps the list lookup off the
        // edit screen.
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof TabMainActivity));
        return contactList(rows);
    }

    /** Adds Carl with the two numbers from the contacts list and opens his details. */
    private static void addCarl(String first, String second) {
        contactList(ALL);
        AppHost.click(R.id.ibAddContact);
        type(-1, R.id.addcontactname_textview, "Carl");
        type(0, R.id.contacttelephone_textview, first);
        AppHost.click(R.id.btnAddPhone);
        type(1, R.id.contacttelephone_textview, second);
        // Carl sorts third, so row 2 opens his details.
        open(save("[Alice, Bob, Carl, Zoe]"), 2);
    }

    @Test
    public void aNewContactWithTwoNumbersIsAddedEditedAndDeleted() {
        addCarl("13900000044", "13900000055");
        assertEquals(2, ((LinearLayout) AppHost.top().findViewById(R.id.contact_phones_layout))
                .getChildCount());

        // Menu item 0 of the details screen opens the edit screen, prefilled with Carl.
        shadowOf(AppHost.top()).clickMenuItem(0);
        AppHost.run();
        assertEquals("Carl", text(AppHost.top().getWindow().getDecorView(), R.id.addcontactname_textview));
        type(-1, R.id.addcontactname_textview, "Carla");
        type(1, R.id.contacttelephone_textview, "13900000066");
        ListView list = save("[Alice, Bob, Carla, Zoe]");
        // The first number stays, and only the edited second row changes.
        assertEquals("[13900000044, 13900000066]", PersonManager.getInstance()
                .getPhoneListByContactId(((Person) list.getAdapter().getItem(2)).getId()).toString());

        open(list, 2);
        // The chooser lists one delete per number, then the whole contact.
        AppHost.click(R.id.delete_contact);
        // "delete 13900000044", "delete 13900000066", "delete contact"
        AppHost.choose(2);
        contactList(ALL);
        assertEquals(null, PersonManager.getInstance().getContactByNumber("13900000044"));
    }

    @Test
    public void aNumberDeletedFromOneContactStaysWithAnotherThatHasIt() {
        // Carl's first number is also Bob's, so deleting it from Carl must leave Bob able to find
        // it.
        addCarl("13900000022", "13900000044");
        AppHost.click(R.id.delete_contact);
        // "delete 13900000022", "delete 13900000044", "delete contact"
        AppHost.choose(0);
        Person bob = PersonManager.getInstance().getContactByNumber("13900000022");
        assertEquals("Bob", bob == null ? null : bob.getName());
    }

    @Test
    public void aDialledNumberIsAddedToAnExistingContact() {
        contactList(ALL);
        // Tab 2 is the dial pad.
        DialPage dial = AppHost.tab(2);
        ((TextView) dial.findViewById(R.id.editText1)).setText("13900000077");
        ListView choices = (ListView) dial.findViewById(R.id.listView1);
        // A number belonging to no contact switches the suggestions to AddContactAdapter, whose
        // row 1 leads to the contact picker.
        assertTrue(AppHost.waitFor(() -> choices.getAdapter() instanceof AddContactAdapter));
        open(choices, 1);
        ListView contacts = (ListView) AppHost.top().findViewById(R.id.contactSelectListView);
        assertEquals(ALL, rows(contacts).toString());
        // Row 1 of the picker is Bob, who takes the dialled number.
        open(contacts, 1);
        assertTrue(AppHost.top() instanceof TabMainActivity);
        assertEquals("Bob", PersonManager.getInstance().getContactByNumber("13900000077").getName());
    }

    @Test
    public void aGroupIsCreatedRenamedGivenMembersSentAnSmsAndDeleted() {
        addCarl("13900000022", "13900000088");
        // Back from Carl's details leads to the tabs' contacts list.
        AppHost.top().onBackPressed();
        AppHost.run();
        ListView list = contactList("[Alice, Bob, Carl, Zoe]");
        // The contacts screen inside the tabs, which receives the context-menu picks below.
        Activity screen = ((TabMainActivity) AppHost.top()).getCurrentActivity();
        AppHost.click(R.id.contactGroup);
        AppHost.click(R.id.ibAddGroup);
        name("Team");
        assertTrue(AppHost.waitFor(() -> rows(list).toString().equals("[Golf, Team]")));
        // Item 0 renames row 1, Team, through the same name dialog.
        menu(screen, 1, 0);
        name("Squad");
        assertTrue(AppHost.waitFor(() -> rows(list).toString().equals("[Golf, Squad]")));

        open(list, 1);
        AppHost.click(R.id.groupBtnAdd);
        ListView select = (ListView) AppHost.top().findViewById(R.id.contactSelectListView);
        // Ticks Bob, whose number Carl also has.
        open(select, 1);
        // Carl shares Bob's ticked number: a tap unticks it, the next ticks it for Carl
        open(select, 2);
        open(select, 2);
        open(select, 3);
        AppHost.click(R.id.contactSelectBtnOK);
        ListView members = (ListView) AppHost.top().findViewById(R.id.groupListView);
        assertTrue(AppHost.waitFor(() -> rows(members).toString().equals("[Carl, Zoe]")));
        AppHost.click(R.id.groupBtnBack);

        // Item 2 of the group's menu sends an SMS to all members.
        menu(screen, 1, 2);
        assertTrue(AppHost.waitFor(() -> !AppHost.outside.isEmpty()));
        assertEquals("vnd.android-dir/mms-sms", AppHost.outside.get(0).getType());
        // Carl's two numbers, then Zoe's, joined by semicolons.
        assertEquals("13900000022;13900000088;13900000033",
                AppHost.outside.get(0).getStringExtra("address"));
        // Item 1 deletes the group, leaving only Golf.
        menu(screen, 1, 1);
        assertTrue(AppHost.waitFor(() -> rows(list).toString().equals("[Golf]")));
    }

    @Test
    public void backedUpContactsComeBackAfterTheDeviceLostThem() {
        contactList(ALL);
        // Tab 4 is the settings page holding the backup entry.
        AppHost.tab(4);
        AppHost.click(R.id.contactbackup);
        AppHost.click(R.id.backup_btn);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> "成功备份3个联系人".equals(
                shadowOf(AppHost.dialog()).getMessage().toString())));

        // Wiping every raw contact and group stands in for the device losing its contacts before
        // the restore.
        resolver().delete(RawContacts.CONTENT_URI, null, null);
        resolver().delete(Groups.CONTENT_URI, null, null);
        AppHost.click(R.id.recovery_btn);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> "成功恢复3个联系人".equals(
                shadowOf(AppHost.dialog()).getMessage().toString())));
        AppHost.click(R.id.backbtn);
        ListView list = contactList(ALL);
        // the list shows the restored Alice (a new contact id) once the tabs reloaded it
        assertTrue(AppHost.waitFor(() -> "Golf".equals(PersonManager.getInstance()
                .getGroupNameByContactId(((Person) list.getAdapter().getItem(0)).getId()))));
        // The restored Alice keeps both numbers in their original order.
        assertEquals("[" + FRIEND + ", 13900000011]", PersonManager.getInstance()
                .getPhoneListByContactId(((Person) list.getAdapter().getItem(0)).getId()).toString());
    }

    @Test
    public void myProfileAndPhotoAreUploadedAndDownloadedAgain() {
        AppHost.tab(4);
        AppHost.click(R.id.settingsmaterial);
        // Name and signature are typed on the profile screen and uploaded by saving.
        type(-1, R.id.change_name_textview, "Li Ming");
        type(-1, R.id.change_signature_textview, "Hello all");
        AppHost.click(R.id.save_btn);
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof TabMainActivity));

        AppHost.click(R.id.settingsmaterial);
        Activity screen = AppHost.top();
        AppHost.click(R.id.material_head);
        AppHost.choose(1);
        // the gallery hands back the cropped picture
        Intent pick = AppHost.lastOutside();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data",
                Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
        assertTrue(AppHost.waitFor(() -> AppHost.app().getString(R.string.save_pic_ok)
                .equals(ShadowToast.getTextOfLatestToast())));

        // The profile is read back from the network for the +86 form of ME, so this checks the
        // upload, not local state.
        ContactInfo mine = MyInfoManager.getInstance().loadContactInfoFromNet("+86" + ME);
        assertEquals("Li Ming", mine.getName());
        assertEquals("Hello all", mine.getNote());
        // The downloaded photo's width equals that of the 320-pixel bitmap handed in.
        assertEquals(320, PhotoManager.getInstance().getPersonPhotoFromNet("+86" + ME).getWidth());
    }
}
