/*
 * Shows a long toast for a failed call, choosing the message string from the integer "type" extra
 * of the broadcast. Each of the five CALL_ constants maps to its own string resource.
 */
package com.talromex.mway.mobilepartner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;

public class CallStateReceiver extends BroadcastReceiver {

    public static final String ACTION = "android.mobilepartner.callstate";
    public static final int CALL_USER_NO_FOUND = 0;
    public static final int CALL_BUSY = 1;
    public static final int CALL_CANT_CONNECT = 2;
    public static final int CALL_TIME_OUT = 3;
    public static final int CALL_DECLINE = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Used for any non-negative type outside 0 to 4; type 7, for example, shows
        // call_cant_connect.
        int exceptionRes = R.string.call_cant_connect;
        int type = intent.getIntExtra("type", -1);
        // A broadcast without the extra reads -1 and shows no toast.
        if (type >= 0) {
            switch (type) {
                case CALL_USER_NO_FOUND:
                    exceptionRes = R.string.call_no_found;
                    break;
                case CALL_BUSY:
                    exceptionRes = R.string.call_busy;
                    break;
                case CALL_CANT_CONNECT:
                    exceptionRes = R.string.call_cant_connect;
                    break;
                case CALL_TIME_OUT:
                    exceptionRes = R.string.call_time_out;
                    break;
                case CALL_DECLINE:
                    exceptionRes = R.string.call_decline;
                    break;
            }
            Toast.makeText(context, exceptionRes, Toast.LENGTH_LONG).show();
        }
    }
}
