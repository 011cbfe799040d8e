/*
 * Polls a server for call reminder records about every 15 minutes while the service lives, and
 * turns new ones into messages. onCreate posts CHECK to the main-thread handler, which starts a
 * worker thread that queries XdmManager with the scope from CallReminderUtil. On success, each
 * record is formatted and handed to the shared message handler, and the next CHECK is queued. The
 * destroyed flag is written on the main thread and read by the worker, and it stops both the
 * handler and the worker from continuing the cycle.
 */
package com.talromex.mway.mobilepartner.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.model.CallReminder;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.HandlerUtils;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.util.ArrayList;

public class CallReminderService extends android.app.Service {

    private static final int CHECK = 0;

    private static final int RESULT_OK = 1;

    private static final int RESULT_FAIL = 2;

    /**
     * 1000 * 60 * 15 = 900,000 ms, so 15 minutes between polls.
     */
    private static final int DELAY_TIME = 1000 * 60 * 15;

    /**
     * Volatile so that the worker thread sees the write made in onDestroy on the main thread.
     */
    private volatile boolean destroyed = false;

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the service,
     * which on Android is the main thread; check() therefore starts on the main thread, and the
     * network call is moved off it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case CHECK:
                    if (!destroyed) {
                        check();
                    }
                    break;
            }
        }
    };

    private void check() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                int scope = CallReminderUtil.getScope(MainApplication.getContext());

                Result result = XdmManager.getInstance().postQueryLDTX(
                        scope);

                // Results are dropped, and nothing is rescheduled, if this thread was interrupted
                // or the service destroyed.
                if (isInterrupted() || destroyed) {
                    return;
                }
                // A code 0 result with a null or empty list still schedules the next poll.
                if (result != null && result.getCode() == 0) {
                    ArrayList<CallReminder> list = (ArrayList<CallReminder>) result.getData();
                    if (list != null && list.size() > 0) {
                        handlerList(list);
                    }
                    handler.sendEmptyMessage(RESULT_OK);
                    handler.sendEmptyMessageDelayed(CHECK, DELAY_TIME);
                } else {
                    handler.sendEmptyMessage(RESULT_FAIL);
                    // code 1 stops the service, any other failure retries later
                    if (result != null && result.getCode() == 1) {
                        stopSelf();
                    } else {
                        handler.sendEmptyMessageDelayed(CHECK, DELAY_TIME);
                    }
                }
            }
        };
        thread.start();
    }

    private void handlerList(ArrayList<CallReminder> list) {
        for (int i = 0, size = list.size(); i < size; i++) {
            CallReminder call = list.get(i);

            String number = call.getNumber();
            String name = PersonManager.getInstance().getPersonNameByNumber(number);
            // A lookup result equal to the number is treated as no contact match, so the message
            // carries an empty name.
            if (name.equals(number)) {
                name = "";
            }
            String time = getTime(call.getTime());

            String message = CallReminderUtil
                    .getMsgContent(getApplicationContext(), name, number, time);

            // Records returned again by later polls are skipped when a message with the same
            // sender, number and formatted time exists, so the time format must stay the same
            // across polls.
            if (MessageManager.getInstance().isMessageExist(
                    CallReminderUtil.getCallReminderNumber(), number, time)) {
                // ignore the message
                continue;
            }

            Message mm = new Message();
            mm.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("number", CallReminderUtil.getCallReminderNumber());
            // The message is stamped with the current time, not the call time.
            bundle.putString("time", System.currentTimeMillis() + "");
            bundle.putString("message", message);
            bundle.putBoolean("image", false);
            mm.setData(bundle);
            HandlerUtils.getMessageHandler().sendMessage(mm);
        }
    }

    /**
     * Expects at least ten characters laid out as yyMMddHHmm; the two-digit year gets the prefix
     * "20", and a shorter string throws StringIndexOutOfBoundsException.
     */
    private String getTime(String time) {
        String y = "20" + time.substring(0, 2);
        String M = time.substring(2, 4);
        String d = time.substring(4, 6);

        String H = time.substring(6, 8);
        String m = time.substring(8, 10);

        return String.format(getString(R.string.call_reminder_time), y, M, d, H, m);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LogHelper.trace("onCreate");
        super.onCreate();

        // The first check runs at once; later ones are queued by the worker thread.
        handler.sendEmptyMessage(CHECK);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.trace("onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marking the service destroyed and removing pending CHECK messages ends the polling
        // cycle.
        destroyed = true;
        // A worker thread already running is not stopped here; it sees destroyed and returns
        // before queuing another CHECK.
        handler.removeMessages(CHECK);
    }
}
