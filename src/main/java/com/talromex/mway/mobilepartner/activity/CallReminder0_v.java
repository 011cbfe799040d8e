/*
 * Introduces the call reminder service with two intro images and lets the user subscribe to it. On
 * creation a background thread queries the reminder state for the saved scope while a cancellable
 * progress dialog is shown. The handler then closes the dialog and, if CallReminderUtil reports an
 * existing order, goes straight to CallReminder1. The base class's button callback asks for
 * confirmation and runs the subscribe request on another thread, whose result code comes back
 * through the same handler. Both flows share the dlg field and the handler, so each message
 * dismisses whichever dialog was shown last.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.interfaces.OnAlertDialogOKListener;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.services.CallReminderService;
import com.talromex.mway.mobilepartner.utils.AlertDialogUtil;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

public class CallReminder0_v extends ViewPagerActivity {

    /**
     * Message codes for this class's handler only; they are not activity result codes.
     */
    private static final int RESULT_OK = 1;
    private static final int RESULT_FAIL = 0;
    private static final int CHECK_FINISHED = 2;

    /**
     * Progress dialog of the running request; each new request replaces it, and the handler
     * dismisses it.
     */
    private ProgressDialog dlg;

    /**
     * Both intro images are registered in the constructor, so they are in place before the base
     * onCreate runs.
     */
    public CallReminder0_v() {
        addImage(R.drawable.intro_call_reminder_0);
        addImage(R.drawable.intro_call_reminder_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOrderStatus();
    }

    /**
     * Created during construction on the main thread, so messages posted by the worker threads are
     * handled there and every UI step runs on the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESULT_OK:
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    // CallReminderService is started only after the server accepted the
                    // subscription with code 0.
                    startService(new Intent(CallReminder0_v.this, CallReminderService.class));
                    AlertDialogUtil.showCancel(CallReminder0_v.this, getString(R.string.order_snumber_succeed_title),
                            getString(R.string.order_call_reminder_succeed), R.string.ok,
                            new OnAlertDialogOKListener() {
                                @Override
                                public void onOK() {
                                    // Finishing before starting CallReminder1 keeps this intro
                                    // screen off the back stack.
                                    finish();
                                    Intent intent = new Intent(
                                            CallReminder0_v.this, CallReminder1.class);
                                    startActivity(intent);
                                }
                            });
                    break;
                case RESULT_FAIL:
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    // msg.arg1 carries the server's code, or -1 when no result came back.
                    XdmUtil.showFailDlg(CallReminder0_v.this, getString(R.string.order_snumber_fail_title),
                            getString(R.string.order_snumber_fail_message), msg.arg1);
                    break;
                case CHECK_FINISHED:
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    // The decision uses the flag held by CallReminderUtil, not a value returned to
                    // this class by the query.
                    if (CallReminderUtil.isHasOrder()) {
                        finish();
                        Intent intent = new Intent(CallReminder0_v.this, CallReminder1.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    private void checkOrderStatus() {
        final Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                // Reads the stored scope through the application context before starting the
                // query.
                Context context = MainApplication.getContext();
                int scope = CallReminderUtil.getScope(context);
                XdmManager.getInstance().postQueryLDTX(scope);
                // interrupt() from the dialog's cancel only sets a flag, so the query itself still
                // returns; this check drops its outcome so a cancelled check never redirects the
                // user.
                if (!isInterrupted()) {
                    handler.sendEmptyMessage(CHECK_FINISHED);
                }
            };
        };

        String content = getString(R.string.checking_order_status);
        dlg = ProgressDialog.show(this, getString(R.string.please_wait),
                content);
        // Back can cancel the dialog, but touches outside it are ignored, so only a deliberate
        // cancel interrupts the worker.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                thread.interrupt();
            }
        });
        // The thread starts only after the dialog and its cancel listener exist, so even a very
        // quick result finds dlg set.
        thread.start();
    }

    @Override
    protected void onBtnClick() {
        super.onBtnClick();
        AlertDialogUtil.showOKCancel(this,
                getString(R.string.tip),
                getString(R.string.order_call_reminder_dlg_content),
                R.string.order,
                R.string.order_later, new OnAlertDialogOKListener() {
                    @Override
                    public void onOK() {
                        // The subscribe request starts only when the user confirms with the order
                        // button.
                        orderCallReminder();
                    }
                });
    }

    private void orderCallReminder() {
        final Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                XdmManager manager = XdmManager.getInstance();
                Result result = manager.postSubCallReminder();
                if (!isInterrupted()) {
                    // Only code 0 counts as success; anything else goes to RESULT_FAIL with the
                    // code in arg1. For example, code 5 gives arg1 5, and a null result gives arg1
                    // -1.
                    if (result != null
                            && result.getCode() == 0) {
                        handler.sendEmptyMessage(RESULT_OK);
                    } else {
                        Message msg = handler.obtainMessage(RESULT_FAIL);
                        msg.arg1 = result == null ? -1 : result.getCode();
                        handler.sendMessage(msg);
                    }
                }
            };
        };
        dlg = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.ordering_call_reminder));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                thread.interrupt();
            }
        });
        thread.start();
    }
}
