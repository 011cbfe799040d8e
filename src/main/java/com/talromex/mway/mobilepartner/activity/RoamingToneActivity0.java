/*
 * Orders the roaming ringtone service and then moves on to RoamingToneActivity1 to set the tone.
 * Each order runs on a background thread behind a cancellable progress dialog and reports to the
 * main thread through handler with FAIL, SUCCESS or ORDER_NORMAL_RINGTONE_FINISHED, carrying a
 * failure code in arg1. If that code means no normal ringtone is held, the user is asked to order
 * one. orderNormalRingtone then posts ORDER_NORMAL_RINGTONE_FINISHED, which starts
 * orderRoamingTone again. The dlg field is shared by both orders and is dismissed in every handler
 * case.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.interfaces.OnAlertDialogOKListener;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.AlertDialogUtil;
import com.talromex.mway.mobilepartner.utils.RoamingRingtoneUtil;
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

public class RoamingToneActivity0 extends Activity implements View.OnClickListener {
    /**
     * Values of Message.what posted by the worker threads; for FAIL, arg1 holds the server result
     * code, or -1 when no result came back.
     */
    private static final int FAIL = 0;
    private static final int SUCCESS = 1;

    private static final int ORDER_NORMAL_RINGTONE_FINISHED = 3;

    /**
     * Holds whichever progress dialog is current, since each order replaces it; the handler checks
     * that it is still showing before dismissing, because the user may already have cancelled it.
     */
    private ProgressDialog dlg;
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case FAIL:
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }

                // Codes meaning the user has no normal ringtone lead to an offer to order one
                // first; any other code, including -1, gets the generic failure dialog showing
                // that code.
                if (RoamingRingtoneUtil.isCodeHaveNoRingtone(msg.arg1)) {
                    AlertDialogUtil
                            .showOKCancel(RoamingToneActivity0.this, getString(R.string.tip),
                                    getString(R.string.ask_order_normal_ringtone_first),
                                    R.string.order, R.string.order_later,
                                    new OnAlertDialogOKListener() {
                                        @Override
                                        public void onOK() {
                                            // 用户同意后订阅普通铃音
                                            orderNormalRingtone();
                                        }
                                    });
                } else {
                    XdmUtil.showFailDlg(RoamingToneActivity0.this,
                            getString(R.string.order_snumber_fail_title),
                            getString(R.string.order_snumber_fail_message), msg.arg1);
                }
                break;
            case SUCCESS:
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
                RoamingRingtoneUtil.setHasOrder(true);
                Toast.makeText(RoamingToneActivity0.this, R.string.order_snumber_succeed_title,
                        Toast.LENGTH_SHORT).show();
                // finish only schedules this screen to close, so the following startActivity still
                // opens RoamingToneActivity1 and this screen leaves the back stack.
                finish();
                // 因订购成功，所以下一步去设置铃声
                startActivity(new Intent(RoamingToneActivity0.this, RoamingToneActivity1.class));
                break;
            case ORDER_NORMAL_RINGTONE_FINISHED:
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
                // Reached after the normal ringtone order returned any result, whatever its code;
                // the roaming order is then tried again from the query step.
                orderRoamingTone();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roaming_ringtone_0_layout);
        TextView txtIntro = (TextView) findViewById(R.id.text_intro);
        // Each placeholder word is fully covered by its image span, all 4 characters of "left" and
        // all 5 of "right", so the quote images show in place of the letters and wrap the intro
        // text.
        ImageSpan imgSpanLeft = new ImageSpan(this, R.drawable.quot_left);
        SpannableString spStrLeft = new SpannableString("left");
        spStrLeft.setSpan(imgSpanLeft, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        txtIntro.append(spStrLeft);
        txtIntro.append(getString(R.string.intro_RoamingTone));
        ImageSpan imgSpanRight = new ImageSpan(this, R.drawable.quot_right);
        SpannableString spStrRight = new SpannableString("right");
        spStrRight.setSpan(imgSpanRight, 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        txtIntro.append(spStrRight);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backbtn:
            finish();
            break;
        case R.id.btn_order_roaming_ringtone:
            AlertDialogUtil.showOKCancel(this, getString(R.string.tip),
                    getString(R.string.confirm_order_RoamingTone), R.string.order,
                    R.string.order_later, new OnAlertDialogOKListener() {
                        @Override
                        public void onOK() {
                            orderRoamingTone();
                        }
                    });
            break;
        }
    }

    /**
     * Queries first, and a query code of 0 means the service still has to be subscribed, so the
     * subscribe result replaces r. A non-zero query code skips the subscribe and is reported as
     * FAIL with that code; for example, a query returning 5 posts FAIL with arg1 5. A null result
     * is reported with -1.
     */
    private void orderRoamingTone() {
        final Thread thread = new Thread() {
            public void run() {
                super.run();
                Result r = XdmManager.getInstance().postQueryRoamingTone();
                // The interrupt flag is checked after the blocking call because cancelling the
                // dialog interrupts this thread; once it is set, the subscribe is skipped and
                // nothing is posted, so no dialog appears after the user gave up.
                if (!isInterrupted() && r != null && r.getCode() == 0) {
                    // 需要订阅了!
                    r = XdmManager.getInstance().postSubRoamingTone();

                }
                if (!isInterrupted()) {
                    if (r != null && r.getCode() == 0) {
                        handler.sendEmptyMessage(SUCCESS);
                    } else {
                        Message msg = handler.obtainMessage(FAIL);
                        msg.arg1 = r==null?-1:r.getCode();
                        handler.sendMessage(msg);
                    }
                }
            };
        };
        String message = getString(R.string.ordering_RoamingTone);
        dlg = ProgressDialog.show(this, getString(R.string.please_wait), message);
        // Cancellable by the back key but not by an outside touch; the cancel listener interrupts
        // the worker.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                thread.interrupt();
            }
        });
        thread.start();
    }

    private void orderNormalRingtone() {
        // Subscribes a normal ringtone with the same progress dialog and cancel handling as
        // orderRoamingTone.
        final Thread thread = new Thread() {
            public void run() {
                super.run();
                Result r = XdmManager.getInstance().postSubNormalRingTone();
                // A cancel posts nothing and a null result is reported as FAIL, so no retry of
                // the roaming order happens.
                if (!isInterrupted()) {
                    if (r != null) {
                        // Any non-null result, successful or not, moves on to the roaming order.
                        handler.sendEmptyMessage(ORDER_NORMAL_RINGTONE_FINISHED);
                    } else {
                        Message msg = handler.obtainMessage(FAIL);
                        msg.arg1 = -1;
                        handler.sendMessage(msg);
                    }
                }
            };
        };
        String message = getString(R.string.ordering_RoamingTone);
        dlg = ProgressDialog.show(this, getString(R.string.please_wait), message);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                thread.interrupt();
            }
        });
        thread.start();
    }
}
