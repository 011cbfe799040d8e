/*
 * Shows an introduction to the second-number service and lets the user order either a real or a
 * virtual second number. onCreate builds the intro text with a quote image on each side. The two
 * order buttons each ask for confirmation before calling orderSecondNumber, with true for a real
 * number and false for a virtual one. That method runs XdmManager.postSubFHM on a worker thread
 * behind a cancellable progress dialog. The worker reports only through the handler, which closes
 * the dialog and then shows a failure dialog or opens SecondNumber1.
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
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

/**
 * 介绍副号码业务界面
 */
public class SecondNumber0 extends Activity implements View.OnClickListener {
    /**
     * Message codes the worker thread sends to the handler; a FAIL message also carries the result
     * code in arg1.
     */
    private static final int FAIL = 0;
    private static final int SUCCESS = 1;
    private ProgressDialog dlg;
    /**
     * UI响应处理
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            case FAIL:
                // The user may already have closed the dialog by cancelling, so it is dismissed
                // only while it is still showing.
                if(dlg != null && dlg.isShowing()){
                    dlg.dismiss();
                }
                // arg1 holds the result code, or -1 when postSubFHM returned null.
                XdmUtil.showFailDlg(SecondNumber0.this, getString(R.string.order_snumber_fail_title), getString(R.string.order_snumber_fail_message),msg.arg1);
                break;
            case SUCCESS:
                if(dlg != null && dlg.isShowing()){
                    dlg.dismiss();
                }
                Toast.makeText(SecondNumber0.this, R.string.order_snumber_succeed_title, Toast.LENGTH_SHORT).show();
                // The intro is finished before SecondNumber1 opens, so going back from
                // SecondNumber1 does not return here.
                SecondNumber0.this.finish();
                startActivity(new Intent(SecondNumber0.this,SecondNumber1.class));
                break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_number_0_layout);
        TextView text = (TextView)findViewById(R.id.text_intro);
        // The span covers the whole placeholder word "left", so the quote image is drawn in place
        // of those four characters.
        ImageSpan quotLeftSpan = new ImageSpan(this,R.drawable.quot_left);
        SpannableString left = new SpannableString("left");
        left.setSpan(quotLeftSpan, 0, "left".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.append(left);
        text.append(getString(R.string.intro_snumber_text));
        ImageSpan quotRightSpan = new ImageSpan(this,R.drawable.quot_right);
        SpannableString right = new SpannableString("right");
        right.setSpan(quotRightSpan, 0, "right".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.append(right);
    }
    @Override
    public void onClick(View v) {
        // Only the back button and the two order buttons are handled; any other view id is
        // ignored.
        switch(v.getId()){
        case R.id.backbtn:
            finish();
            break;
        case R.id.btn_open_rs_number_btn://真实副号码
            // The order starts only from onOK, so declining with the order-later button sends no
            // request.
            AlertDialogUtil.showOKCancel(this, 
                    getString(R.string.tip), 
                    getString(R.string.confirm_order_true_number),
                    R.string.order,R.string.order_later, new OnAlertDialogOKListener() {
                        @Override
                        public void onOK() {
                            orderSecondNumber(true);
                        }
                    });
            break;
        case R.id.btn_open_vs_number_btn://虚拟副号码
            AlertDialogUtil.showOKCancel(this, 
                    getString(R.string.tip), 
                    getString(R.string.confirm_order_virtual_number),
                    R.string.order,R.string.order_later, new OnAlertDialogOKListener() {
                        @Override
                        public void onOK() {
                            orderSecondNumber(false);
                        }
                    });
            break;
        }
    }
    // 订购副号码
    private void orderSecondNumber(final boolean isTrue){
        // The worker only posts messages and never touches views; the handler applies all UI
        // changes.
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                final Result result = XdmManager.getInstance().postSubFHM(isTrue);
                // When the user cancelled the dialog, the interrupt flag is set and no message is
                // sent, so no failure dialog or screen change follows.
                if(isInterrupted())return;
                // Code 0 counts as success; a null result or any other code goes to FAIL. For
                // example, code 5 sends FAIL with arg1 5, and null sends arg1 -1.
                if(result != null && result.getCode() == 0){
                    handler.sendEmptyMessage(SUCCESS);
                }else{
                    Message msg = handler.obtainMessage(FAIL);
                    msg.arg1 = result == null ? -1 : result.getCode();
                    handler.sendMessage(msg);
                }
            }
        };
        // The dialog text defaults to the real-number message and switches to the virtual-number
        // one when isTrue is false.
        String message = getString(R.string.ordering_true_number);
        if(!isTrue){
            message = getString(R.string.ordering_virtual_number);
        }
        dlg =  ProgressDialog.show(this, 
                getString(R.string.please_wait),
                message);
        // The back key can cancel the dialog and interrupt the worker; a touch outside the dialog
        // is ignored.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                thread.interrupt();
            }
        });
        // dlg is assigned before the thread starts, so the handler finds this dialog when the
        // result arrives.
        thread.start();
    }
}
