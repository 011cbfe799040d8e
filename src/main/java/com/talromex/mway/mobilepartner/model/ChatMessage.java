package com.talromex.mway.mobilepartner.model;

/**
 * One chat message (IM or SMS) as stored by MessageDataBase. contact is the number with +86, time
 * the send time in milliseconds as text (also the message id). sendType: 0 sent by me, 1 received;
 * msgType: 0 IM, 1 SMS; contentType: 0 text, 1 image; received: 0 pending, 1 delivered or
 * received, 2 send failed, 3 download failed.
 */
public class ChatMessage {
    private String contact;
    private String message;
    private String time;
    private int sendType;
    private int msgType;
    private int contentType;
    private int received;

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }
}
