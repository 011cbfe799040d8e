/*
 * Relays contact-list events to a ContactListActivity on the Handler's thread: LETTER moves the
 * list selection to the letter stored under "letter" in the Bundle, LOADING and NO_LOADING toggle
 * the loading text, and ADAPTER_NULL clears the adapter.
 */
package com.talromex.mway.mobilepartner.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talromex.mway.mobilepartner.activity.ContactListActivity;

public class ContactHandler extends Handler {

    public final static int LETTER = 0;
    public final static int LOADING = 1;
    public final static int NO_LOADING = 2;
    public final static int ADAPTER_NULL = 3;
    private ContactListActivity activity;

    public ContactHandler(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // A null activity turns every message into a no-op; unknown what values are ignored as
        // well.
        if (activity == null) {
            return;
        }
        switch (msg.what) {
            case LETTER:
                Bundle bundle = msg.getData();
                String letter = bundle.getString("letter");
                activity.setListSeletion(letter);
                break;
            case LOADING:
                activity.setTextVisibility(true);
                break;
            case NO_LOADING:
                activity.setTextVisibility(false);
                break;
            case ADAPTER_NULL:
                activity.setAdapterNull();
                break;
        }
    }
}
