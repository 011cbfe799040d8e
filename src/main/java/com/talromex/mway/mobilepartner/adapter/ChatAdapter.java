/*
 * Renders ChatMessage items as a conversation, choosing a send or receive bubble layout from each
 * message's send type. Each row shows the text plus a date and a time derived from the message's
 * epoch-millisecond time string. The date line appears only when it differs from the previous
 * message's date, so it works as a day separator. Sent messages also show a marker when they are
 * flagged as received.
 */
package com.talromex.mway.mobilepartner.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.model.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatAdapter extends BaseAdapter {

    private ArrayList<ChatMessage> messageList;
    private LayoutInflater mInflater;

    /**
     * The count is taken once in the constructor, so messages added to the list afterwards are not
     * shown until a new adapter is built.
     */
    private int size;

    public ChatAdapter(Context context, ArrayList<ChatMessage> list) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageList = list;
        size = messageList.size();
    }

    public int getCount() {
        return size;
    }

    public Object getItem(int position) {
        return messageList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A new view is inflated on every call and convertView is ignored, because the layout depends
     * on the message's send type: 0 picks the send layout and any other value picks the receive
     * layout.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ChatMessage chatMessage = messageList.get(position);
        if (chatMessage.getSendType() == 0) {
            view = mInflater.inflate(R.layout.chat_item_send, null);
        } else {
            view = mInflater.inflate(R.layout.chat_item_receive, null);
        }
        TextView dateTextView = (TextView) view.findViewById(R.id.chatItemDate);
        TextView timeTextView = (TextView) view.findViewById(R.id.chatItemTime);
        TextView contentTextView = (TextView) view.findViewById(R.id.chatItemContent);
        ImageView IsReceivedImageView = (ImageView) view.findViewById(R.id.chatItemMsgType);

        contentTextView.setText(chatMessage.getMessage());
        String longTime = chatMessage.getTime();
        // The time string must parse as a long of epoch milliseconds, or Long.parseLong throws
        // NumberFormatException.
        String showDate = getDate(Long.parseLong(longTime));
        String showTime = getTime(Long.parseLong(longTime));
        dateTextView.setText(showDate);
        timeTextView.setText(showTime);

        // The first row always shows its date. Later rows compare their formatted date with the
        // previous message's, so two messages on the same calendar day show the date only once.
        if (position == 0) {
            dateTextView.setVisibility(View.VISIBLE);
        } else {
            String preTime = messageList.get(position - 1).getTime();
            String preShowDate = getDate(Long.parseLong(preTime));
            if (showDate.equals(preShowDate)) {
                dateTextView.setVisibility(View.GONE);
            } else {
                dateTextView.setVisibility(View.VISIBLE);
            }
        }

        // Only sent messages (send type 0) with received equal to 1 show the marker. INVISIBLE
        // rather than GONE keeps the marker's space, so bubble alignment stays the same.
        if (chatMessage.getSendType() == 0) {
            if (chatMessage.getReceived() == 1) {
                IsReceivedImageView.setVisibility(View.VISIBLE);
            } else {
                IsReceivedImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            IsReceivedImageView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private String getDate(long value) {
        Date date = new Date(value);
        // The date uses android.text.format.DateFormat with the device's default time zone; the
        // time below uses SimpleDateFormat with the default locale.
        CharSequence s = DateFormat.format("yyyy-MM-dd", date);
        String time = s.toString();
        return time;
    }

    private String getTime(long value) {
        Date date = new Date(value);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        String time = dateFormat.format(date);
        return time;
    }
}
