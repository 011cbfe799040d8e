/*
 * Reads the action of each received broadcast and then discards it, so receiving has no effect.
 */
package com.talromex.mway.mobilepartner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
    }
}
