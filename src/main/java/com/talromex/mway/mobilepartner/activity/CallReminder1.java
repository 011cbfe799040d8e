/*
 * Shows the active call reminder subscription and lets the user change its query scope, open the
 * reminder list, or unsubscribe. onCreate reads the stored scope index and shows its label from
 * the call_reminder_check_scope array. Picking a new scope in the list dialog writes it back
 * through CallReminderUtil and updates the label. The check button passes the current scope to
 * CallReminderListActivity as the "scope" extra. Unsubscribing runs on a worker thread behind a
 * cancellable progress dialog, clears the order flag on success and reports through the handler,
 * which closes the screen after the success dialog.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.interfaces.OnAlertDialogOKListener;
import com.talromex.mway.mobilepartner.interfaces.OnListDialogItemListener;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.AlertDialogUtil;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

public class CallReminder1 extends Activity implements View.OnClickListener {

    private TextView textScope;
    /**
     * Scope labels indexed by scope value; the stored scope, the chosen list position and the
     * adapter all index into this array.
     */
    private String[] array;
    /**
     * Current scope index, kept in step with CallReminderUtil's stored value and with the label on
     * screen.
     */
    private int scope;
    private ProgressDialog dlg;

    private static final int RESULT_OK = 1;
    private static final int RESULT_FAIL = 0;

    /**
     * Created on the main thread and runs there; both codes dismiss the progress dialog before
     * showing their own dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESULT_OK:
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    AlertDialogUtil.showCancel(CallReminder1.this,
                            getString(R.string.cancel_call_reminder_succeed_title),
                            getString(R.string.cancel_call_reminder_succeed_info),
                            R.string.ok,
                            new OnAlertDialogOKListener() {
                                @Override
                                public void onOK() {
                                    // Leaving the screen after success, since the subscription it
                                    // describes has just been cancelled.
                                    finish();
                                }
                            });
                    break;
                case RESULT_FAIL:
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    // msg.arg1 is the server code, or -1 if no result was returned.
                    XdmUtil.showFailDlg(CallReminder1.this,
                            getString(R.string.cancel_fail_title),
                            getString(R.string.cancel_fail_content),
                            msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_reminder_1_layout);
        textScope = (TextView) findViewById(R.id.text_scope);
        array = getResources().getStringArray(R.array.call_reminder_check_scope);
        scope = CallReminderUtil.getScope(this);
        // Assumes the stored scope is a valid index into the label array; an out-of-range value
        // throws here.
        textScope.setText(array[scope]);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.backbtn:
                finish();
                break;
            case R.id.intro_layout:
                AlertDialogUtil.showCancel(this,
                        getString(R.string.intro),
                        getString(R.string.intro_call_reminder),
                        R.string.ok, null);
                break;
            case R.id.layout_check:
                AlertDialogUtil.showListDialog(this,
                        getString(R.string.choose_scope),
                        -1,
                        new ItemAdapter(this),
                        new OnListDialogItemListener() {
                            public void onItemClick(int index) {
                                // The chosen list position becomes the new scope and is saved, so
                                // later screens read it. The row is relabelled as well. For
                                // example, picking the third row sets scope 2 and shows array[2].
                                scope = index;
                                CallReminderUtil.setScope(CallReminder1.this, scope);
                                textScope.setText(array[scope]);
                            }
                        });
                break;
            case R.id.btn_check:
                Intent intent = new Intent(this, CallReminderListActivity.class);
                // The list screen rejects a missing or negative scope, so the current index is
                // always sent.
                intent.putExtra("scope", scope);
                startActivity(intent);
                break;
            case R.id.btn_cancel:
                AlertDialogUtil.showOKCancel(this, getString(R.string.cancel_business),
                        getString(R.string.cancel_call_reminder_dlg_content),
                        R.string.ok,
                        R.string.cancel,
                        new OnAlertDialogOKListener() {
                            @Override
                            public void onOK() {
                                cancelCallReminder();
                            }
                        });
                break;
        }
    }

    private void cancelCallReminder() {
        final Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                XdmManager manager = XdmManager.getInstance();
                Result result = manager.postUnsubCallReminder();
                if (!isInterrupted()) {
                    if (result != null
                            && result.getCode() == 0) {
                        // The order flag is cleared before the success message is posted.
                        // CallReminder0_v reads this flag to decide whether to skip straight to
                        // this screen.
                        CallReminderUtil.setHasOrder(false);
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
                getString(R.string.canceling_call_reminder));
        // Back cancels the dialog and interrupts the worker; the interrupt flag only stops the
        // result from being reported, and the check in run() is what discards it.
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

    /**
     * Feeds the scope choice dialog: a fixed three rows, each labelled from array by its position.
     */
    private class ItemAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Because the count is fixed, the label array must hold at least three entries.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text;
            // A recycled row is reused only when it carries the TextView tag set below. Otherwise
            // a fresh platform one-line row is inflated, and its text view is cached in the tag.
            if (convertView != null && convertView.getTag() != null) {
                text = (TextView) convertView.getTag();
            } else {
                convertView = mInflater.inflate(
                        android.R.layout.simple_list_item_1,
                        null);
                text = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(text);
            }
            text.setText(array[position]);
            return convertView;
        }
    }
}
