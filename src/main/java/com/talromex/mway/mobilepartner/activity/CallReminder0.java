/*
 * Introduces the call reminder and, after the user confirms, posts a subscription request for it.
 * orderCallReminder runs the request on a worker thread behind a cancelable progress dialog, and
 * the thread reports to handler with RESULT_OK or RESULT_FAIL. On success the user sees a
 * confirmation, and pressing OK closes this screen and opens CallReminder1. On failure a dialog
 * shows with the result code.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.interfaces.OnAlertDialogOKListener;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.AlertDialogUtil;
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

public class CallReminder0 extends Activity implements View.OnClickListener {
    /**
     * These are message codes for handler, not activity result codes. Inside this class the local
     * RESULT_OK hides the constant inherited from Activity.
     */
    private static final int RESULT_FAIL = 0, RESULT_OK = 1;

    /**
     * The progress dialog for the current request; handler dismisses it when the reply arrives.
     */
    private ProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_reminder_0_layout);
        TextView text = (TextView) findViewById(R.id.text_intro);
        // Each ImageSpan draws an image over its placeholder text, "left" over characters 0 to 4
        // and "right" over 0 to 5, so the intro text sits between two quote images.
        ImageSpan quotLeftSpan = new ImageSpan(this, R.drawable.quot_left);
        SpannableString left = new SpannableString("left");
        left.setSpan(quotLeftSpan, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        text.append(left);
        text.append(getString(R.string.intro_call_reminder));
        ImageSpan quotRightSpan = new ImageSpan(this, R.drawable.quot_right);
        SpannableString right = new SpannableString("right");
        right.setSpan(quotRightSpan, 0, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        text.append(right);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backbtn:
            finish();
            break;
        case R.id.btn_open_call_reminder:
            // The request starts only when the user picks the order button; the order-later button
            // just closes the dialog.
            AlertDialogUtil.showOKCancel(CallReminder0.this, getString(R.string.tip),
                    getString(R.string.order_call_reminder_dlg_content), R.string.order,
                    R.string.order_later, new OnAlertDialogOKListener() {
                        public void onOK() {
                            orderCallReminder();
                        }
                    });
            break;
        default:
            break;
        }
    }

    private void orderCallReminder() {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                Result result = XdmManager.getInstance().postSubCallReminder();
                // Cancelling the dialog interrupts the thread. This check, made after the request
                // returns, drops the result so no dialog appears after a cancel.
                if (isInterrupted()) {
                    return;
                }
                if (result == null || result.getCode() != 0) {
                    Message msg = handler.obtainMessage(RESULT_FAIL);
                    // arg1 is -1 when no result came back, otherwise the returned code, and it is
                    // passed to showFailDlg.
                    msg.arg1 = result == null ? -1 : result.getCode();
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(RESULT_OK);
                }
            }
        };
        // The dialog is shown before the thread starts, so handler always finds it to dismiss.
        dlg = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.ordering_call_reminder));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                thread.interrupt();
            }
        });
        thread.start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case RESULT_FAIL:
                // The dialog may already be gone, so dismiss is only called while it is showing.
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
                XdmUtil.showFailDlg(CallReminder0.this,
                        getString(R.string.order_snumber_fail_title),
                        getString(R.string.order_snumber_fail_message), msg.arg1);
                break;
            case RESULT_OK:
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
                AlertDialogUtil.showCancel(CallReminder0.this,
                        getString(R.string.order_snumber_succeed_title),
                        getString(R.string.order_call_reminder_succeed), R.string.ok,
                        new OnAlertDialogOKListener() {
                    public void onOK() {
                        // This screen is finished before CallReminder1 opens, so going back does
                        // not return to it.
                        finish();
                        startActivity(new Intent(CallReminder0.this, CallReminder1.class));
                    }
                });
                break;
            default:
                break;
            }
        }
    };
}
