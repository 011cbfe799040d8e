/*
 * Turns incoming chat messages and delivery reports, posted as Messages carrying a Bundle, into
 * stored ChatMessage records and UI signals. A received message is saved through MessageManager,
 * then either refreshes the open chat with that contact or counts as unread and raises a
 * notification. A report updates the stored message's delivery status and refreshes the open chat
 * if it belongs to the same number. Which branch runs depends on the top activity of the
 * foreground task.
 */
package com.talromex.mway.mobilepartner.handler;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talromex.mway.mobilepartner.activity.ChatActivity;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.utils.LogHelper;

public class MessageHandler extends Handler {

    public static final int MESSAGE_RECEIVE = 0;
    public static final int MESSAGE_REPORT = 1;
    private Context context;

    public MessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Intent intent;
        ChatMessage chatMessage;
        Bundle bundle;
        switch (msg.what) {
            case MESSAGE_RECEIVE:
                chatMessage = new ChatMessage();
                bundle = msg.getData();
                String contact = bundle.getString("number");
                String message = bundle.getString("message");
                String time = bundle.getString("time");
                boolean bImage = bundle.getBoolean("image", false);
                
                // Contacts are stored with a +86 prefix, e.g. 12345 becomes +8612345, and a number
                // that already starts with it is left unchanged.
                if(!contact.startsWith("+86")){
                    contact = "+86"+contact;
                }

                chatMessage.setContact(contact);
                chatMessage.setMessage(message);
                if (bImage) {
                    chatMessage.setContentType(1);
                } else {
                    chatMessage.setContentType(0);
                }
                chatMessage.setMsgType(0);
                chatMessage.setSendType(1);
                chatMessage.setTime(time);
                chatMessage.setReceived(1);
                MessageManager.getInstance().addMessage(chatMessage);

                LogHelper.trace("receive message:" + message);

                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningTasks(1) looks only at the foreground task, and getShortClassName
                // gives the name relative to the package, hence the comparison with
                // ".activity.ChatActivity".
                String currentClassName = activityManager.getRunningTasks(1)
                        .get(0).topActivity.getShortClassName();

                // Only when the user is viewing this very conversation does the list refresh with
                // a 200 ms vibration; the message is then not counted as unread and raises no
                // notification.
                if (contact.equals(ChatActivity
                        .getNowContact())
                        && currentClassName.equals(".activity.ChatActivity")) {
                    intent = new Intent(
                            "message_list_need_refresh");
                    context.sendBroadcast(intent);
                    ServiceManager.vibrate(200L);
                } else {
                    intent = new Intent("receive_short_msg");
                    context.sendBroadcast(intent);
                    if (bImage) {
                        // Image messages show a fixed placeholder text in the notification instead
                        // of their body.
                        message = "[图片]";
                    }
                    MessageManager.getInstance().addUnreadMessageCount(contact);
                    ServiceManager.showNewMessageNotif(contact, message, true);
                }
                break;
            case MESSAGE_REPORT:
                bundle = msg.getData();
                String number = bundle.getString("number");
                String messageId = bundle.getString("messageId");
                // The int under "received" goes as it is to updateMessageReport, keyed by
                // messageId; number only decides whether the open chat refreshes.
                int received = bundle.getInt("received");
                MessageManager.getInstance().updateMessageReport(messageId, received);
                LogHelper.trace("receive message report:" + messageId);

                activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                currentClassName = activityManager.getRunningTasks(1)
                        .get(0).topActivity.getShortClassName();
                if (number.equals(ChatActivity
                        .getNowContact()) && currentClassName.equals(".activity.ChatActivity")) {
                    intent = new Intent("message_list_need_refresh");
                    context.sendBroadcast(intent);
                }
                break;
        }
    }
}
