/*
 * Exercises chat, pictures and file transfer between the logged-in ME and a registered FRIEND
 * SecondPhone, which setUp creates fresh for each test and tearDown stops. Text the app sends is
 * observed as raw bodies in friend.messages and decoded with MessageManager.parserMessage;
 * messages to the app come from friend.sendMessage. Screens are driven through AppHost (launch,
 * click, choose, run), and results of asynchronous work are awaited with AppHost.waitFor.
 */
package com.talromex.mway.mobilepartner.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.AppHost;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.SecondPhone;
import com.talromex.mway.mobilepartner.database.MessageDataBase;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Messaging between the logged-in app and a second identity: the chat, pictures, incoming
 * messages, the message tab with new messages and deletion, and file transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private static final String ME = "13800000001";
    private static final String FRIEND = "13800000002";
    /**
     * OTHER is a third identity, used only to get a second notification.
     */
    private static final String OTHER = "13800000003";

    private SecondPhone friend;

    @Before
    public void setUp() throws Exception {
        assertTrue(AppHost.bootLoggedIn(ME, "secret"));
        friend = SecondPhone.registered(FRIEND, "pw2");
    }

    @After
    public void tearDown() {
        friend.stop();
        AppHost.shutdown();
    }

    /** The friend saved in the contacts and online: the app then offers chat rather than SMS. */
    private void befriend() {
        // The friend is stored as a contact, and its presence is then published. The wait on
        // getPersonStateByNumber shows the app has seen it, which is what makes it offer chat
        // rather than SMS.
        PersonManager.getInstance().addNewContact(0, "Li",
                new ArrayList<String>(Arrays.asList(FRIEND)), new ArrayList<String>(), "");
        PersonManager.getInstance().loadAllContactFromDB();
        friend.publishPresence("Online", "Li", null);
        assertTrue(AppHost.waitFor(
                () -> PersonManager.getInstance().getPersonStateByNumber(FRIEND) != null));
    }

    /** The chat with the friend, opened as CallManager.startChat and the notification open it. */
    private static ChatActivity chat() {
        // The extra holds the bare number; getNowContact later reports it with "+86" in front.
        return AppHost.launch(
                new Intent(AppHost.app(), ChatActivity.class).putExtra("number", FRIEND));
    }

    /** Types the text in the chat in front and sends it. */
    private static void send(String text) {
        ((EditText) AppHost.top().findViewById(R.id.chatInput)).setText(text);
        // The text must be set before the click, because the send key reads the input field.
        AppHost.click(R.id.chatSend);
    }

    private static ListAdapter rows(Activity screen, int listId) {
        return ((ListView) screen.findViewById(listId)).getAdapter();
    }

    /**
     * The row is built from the adapter with no convertView, so it does not depend on the list
     * having laid out.
     */
    private static View row(Activity screen, int listId, int position) {
        return rows(screen, listId).getView(position, null, (ListView) screen.findViewById(listId));
    }

    /** The text of the friend's i-th message received. */
    private String got(int i) {
        // i follows the order in which messages reached the friend, and that order may include
        // reports.
        return MessageManager.parserMessage(friend.messages.get(i));
    }

    /** Whether the friend received a message with that text (among its reports). */
    private boolean got(String text) {
        return friend.messages.stream().anyMatch(m -> text.equals(MessageManager.parserMessage(m)));
    }

    @Test
    public void theDialPadsMessageKeyChatsWithAFriend() {
        befriend();
        // Right after login, the tab in front is the dial page, whose editText1 is the number
        // field.
        Activity dial = ((TabMainActivity) AppHost.top()).getCurrentActivity();
        ((EditText) dial.findViewById(R.id.editText1)).setText(FRIEND);
        // Because the friend is a known, online contact, button17 opens the chat directly, without
        // the SMS question seen in the dial tests.
        AppHost.click(R.id.button17);
        assertTrue(AppHost.top() instanceof ChatActivity);
        assertEquals("+86" + FRIEND, ChatActivity.getNowContact());
    }

    @Test
    public void aTypedMessageGoesAsImOrAsSmsOverImsAndIsStored() {
        ChatActivity chat = chat();
        send("hello");
        assertTrue(AppHost.waitFor(() -> friend.messages.size() == 1));
        // chatChangeBtn switches the chat to SMS, so the second message carries the SMS header
        // instead of IM.
        AppHost.click(R.id.chatChangeBtn);
        send("by sms");
        assertTrue(AppHost.waitFor(() -> friend.messages.size() == 2
                && rows(chat, R.id.chatList).getCount() == 2));
        assertTrue(friend.messages.get(0).startsWith("MsgExt.msgType:IM\r\n"));
        assertEquals("hello", got(0));
        assertTrue(friend.messages.get(1).startsWith("MsgExt.msgType:SMS\r\n"));
        assertEquals("by sms", got(1));
        // Stored messages keep the send order; msgType is 0 for the IM one and 1 for the one sent
        // as SMS.
        List<ChatMessage> stored = MessageManager.getInstance().getMessages(FRIEND);
        assertEquals("hello", stored.get(0).getMessage());
        assertEquals(0, stored.get(0).getMsgType());
        assertEquals(1, stored.get(1).getMsgType());
    }

    @Test
    public void anIncomingMessageShowsInTheOpenChatOrRaisesTheBadgeAndANotification()
            throws Exception {
        ChatActivity chat = chat();
        send("hello");
        // Waiting for the first send to arrive keeps its report ahead of the reply, so item 0 can
        // already show as delivered.
        assertTrue(AppHost.waitFor(() -> !friend.messages.isEmpty()));
        assertTrue(friend.sendMessage(ME, "hi there", false));
        assertTrue(AppHost.waitFor(() -> rows(chat, R.id.chatList).getCount() == 2));
        assertEquals("hi there", ((ChatMessage) rows(chat, R.id.chatList).getItem(1)).getMessage());
        // the message server's report, which came first, marks the sent one delivered
        assertEquals(1, ((ChatMessage) rows(chat, R.id.chatList).getItem(0)).getReceived());
        NotificationManager notifications =
                (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // While that chat is open, an incoming message posts no notification.
        assertEquals(0, shadowOf(notifications).size());

        // Once the chat is left, the next message raises the badge on tab 3 to "1" and posts a
        // notification whose ticker is the +86 number, a full-width '：' and the text.
        AppHost.click(R.id.chatBtnBack);
        TabMainActivity tabs = (TabMainActivity) AppHost.top();
        assertTrue(friend.sendMessage(ME, "again", false));
        TextView badge =
                (TextView) tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.unreadCount);
        assertTrue(AppHost.waitFor(() -> badge.getVisibility() == View.VISIBLE
                && "1".equals(badge.getText().toString())));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("+86" + FRIEND + "：again", n.tickerText.toString());
        // All three messages are stored: "hello", "hi there" and "again".
        assertEquals(3, MessageManager.getInstance().getMessages(FRIEND).size());

        // a second sender: each notification opens its own sender's chat
        SecondPhone other = SecondPhone.registered(OTHER, "pw3");
        // The finally block stops the third phone even when an assertion fails.
        try {
            assertTrue(other.sendMessage(ME, "me too", false));
            assertTrue(AppHost.waitFor(() -> shadowOf(notifications).size() == 2));
            for (Notification each : shadowOf(notifications).getAllNotifications()) {
                String ticker = each.tickerText.toString();
                // The ticker's text before '：' must equal the contact that the opened chat
                // reports, for each sender in turn.
                each.contentIntent.send();
                AppHost.run();
                assertEquals(ticker.substring(0, ticker.indexOf('：')),
                        ChatActivity.getNowContact());
                AppHost.click(R.id.chatBtnBack);
            }
        } finally {
            other.stop();
        }
    }

    @Test
    public void aPhotoTakenInTheChatGoesThroughTheServerToTheFriend() throws Exception {
        ChatActivity chat = chat();
        AppHost.click(R.id.chatAdd);
        // Item 0 of the add menu takes a photo, and the capture intent names the output Uri.
        AppHost.choose(0);
        Intent camera = AppHost.lastOutside();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the photo where the app asked
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // Column 0 of the output Uri is read as a file path, and a 60x40 JPEG is written there, as
        // the camera would.
        Cursor output = AppHost.app().getContentResolver().query(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
        output.moveToFirst();
        try (OutputStream out = new FileOutputStream(output.getString(0))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The chat receives RESULT_OK for the capture intent, which uploads the photo and then
        // sends the message.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(AppHost.waitFor(() -> !friend.messages.isEmpty()));
        // The message is "[IMAGE]" followed by an http link; the chat stores only the link, and
        // downloading it returns a bitmap 60 pixels wide.
        assertTrue(got(0).startsWith("[IMAGE]http://"));
        String link = got(0).substring("[IMAGE]".length());
        assertEquals(link, MessageManager.getInstance().getMessages(FRIEND).get(0).getMessage());
        // the friend's phone downloads it by the link
        Bitmap got = (Bitmap) XdmManager.getInstance().downloadImage(link).getData();
        assertEquals(60, got.getWidth());
    }

    @Test
    public void theMessageTabListsStartsAndDeletesConversations() {
        befriend();
        assertTrue(friend.sendMessage(ME, "hi", false));
        // Tab 3 is the message list; its adapter may be null until the conversations load, so the
        // wait checks for that first.
        ChatListActivity list = AppHost.tab(3);
        assertTrue(AppHost.waitFor(() -> rows(list, R.id.chatListView) != null
                && rows(list, R.id.chatListView).getCount() == 1));
        View conversation = row(list, R.id.chatListView, 0);
        assertEquals("Li", ((TextView) conversation.findViewById(R.id.chatListListItemName))
                .getText().toString());
        assertEquals("hi", ((TextView) conversation.findViewById(R.id.chatListListItemContent))
                .getText().toString());
        // The selection checkbox stays hidden outside batch selection.
        assertEquals(View.GONE, conversation.findViewById(R.id.checkBox).getVisibility());
        ((ListView) list.findViewById(R.id.chatListView)).performItemClick(conversation, 0, 0);
        AppHost.run();
        assertEquals("+86" + FRIEND, ChatActivity.getNowContact());
        AppHost.click(R.id.chatBtnBack);

        // a new message to one friend goes as chat and opens the chat
        AppHost.click(R.id.chatListBtnInvite);
        // Choice 0 of the send question sends the message as chat, to one friend, and opens that
        // chat.
        NewChatActivity newChat = (NewChatActivity) AppHost.top();
        ((EditText) newChat.findViewById(R.id.editNumber)).setText(FRIEND);
        ((EditText) newChat.findViewById(R.id.editContent)).setText("new one");
        AppHost.click(R.id.btnSend);
        AppHost.choose(0);
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof ChatActivity));
        assertTrue(AppHost.waitFor(() -> got("new one")));
        AppHost.click(R.id.chatBtnBack);

        // to several numbers, the system's composer
        AppHost.click(R.id.chatListBtnInvite);
        newChat = (NewChatActivity) AppHost.top();
        ((EditText) newChat.findViewById(R.id.editContent)).setText("to all");
        AppHost.click(R.id.btnChoice);
        // the picker hands back the numbers chosen
        ContactNumberSelectActivity picker = (ContactNumberSelectActivity) AppHost.top();
        // The picker's result is faked as ';'-separated numbers; with more than one recipient, the
        // app hands the text to the system composer and finishes.
        picker.setResult(Activity.RESULT_OK,
                new Intent().putExtra("numbers", FRIEND + ";13900000009"));
        picker.finish();
        AppHost.run();
        assertEquals("vnd.android-dir/mms-sms", AppHost.lastOutside().getType());
        assertEquals(FRIEND + ";13900000009", AppHost.lastOutside().getStringExtra("address"));
        assertEquals("to all", AppHost.lastOutside().getStringExtra("sms_body"));
        assertTrue(newChat.isFinishing());

        // the menu's batch delete
        RoboMenu menu = new RoboMenu(list);
        // Batch delete is expected to be the last item of the options menu.
        list.onCreateOptionsMenu(menu);
        MenuItem batchDelete = menu.getItem(menu.size() - 1);
        assertEquals(list.getString(R.string.batch_delete), batchDelete.getTitle().toString());
        // select-all pressed while the sessions still load (here the load waits for the database)
        synchronized (MessageDataBase.getInstance().dbHelper) {
            // The lock on dbHelper is held so that the conversation load stays blocked, and
            // select-all is pressed while it is still pending; the load goes on after the block.
            list.onOptionsItemSelected(batchDelete);
            AppHost.run();
            AppHost.click(R.id.contactSelectBtnAll);
        }
        ChatSelectActivity select = (ChatSelectActivity) AppHost.top();
        assertTrue(AppHost.waitFor(() -> rows(select, R.id.contactSelectListView) != null));
        ListView sessions = (ListView) select.findViewById(R.id.contactSelectListView);
        // The first conversation is toggled, then OK and the confirmation delete it, which leaves
        // no stored messages for FRIEND.
        sessions.performItemClick(row(select, R.id.contactSelectListView, 0), 0, 0);
        AppHost.click(R.id.contactSelectBtnOK);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(
                () -> MessageManager.getInstance().getMessages(FRIEND).isEmpty()));
    }

    @Test
    public void aFileGoesOverMsrpToTheFriend() throws Exception {
        File file = new File(AppHost.app().getFilesDir(), "note.txt");
        Files.write(file.toPath(), "file body".getBytes(UTF_8));
        // TYPE_SEND opens the screen for sending; the path typed below names the file to send.
        AppHost.launch(new Intent(AppHost.app(), FileSendActivity.class).putExtra("contact", FRIEND)
                .putExtra("type", FileSendActivity.TYPE_SEND));
        ((EditText) AppHost.top().findViewById(R.id.fileSendInput)).setText(file.getPath());
        AppHost.click(R.id.fileSendBtn);
        assertTrue(AppHost.waitFor(() -> friend.transfer != null));
        // The peer's offer has to name the file through the SDP file-selector attribute.
        assertTrue(friend.offer.contains("a=file-selector:name:\"note.txt\""));

        File received = new File(AppHost.app().getCacheDir(), "received");
        // Accepting with a msrp "file-path" makes the peer write the received body to that path,
        // and the body is then compared as UTF-8.
        assertTrue(friend.transfer.accept(new ActionConfig().setMediaString(
                twrap_media_type_t.twrap_media_msrp, "file-path", received.getPath())));
        assertEquals("file body", new String(Files.readAllBytes(received.toPath()), UTF_8));
    }
}
