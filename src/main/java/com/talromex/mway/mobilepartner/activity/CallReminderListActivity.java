/*
 * Lists the call reminder records for the scope passed in the "scope" extra and lets the user call
 * back any listed number. onCreate rejects a missing or negative scope. Otherwise it connects the
 * list view to an adapter over a shared ArrayList and starts loadList, which queries on a worker
 * thread behind a cancellable dialog. The handler appends the returned records and refreshes the
 * adapter, or closes the screen when the list is empty or the query failed. Tapping a row offers
 * two call options: CallManager.makeCall with a trimmed number, or a call that uses a
 * second-number index when SecondNumberManager returns one.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.CallReminderAdapter;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.CallReminder;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.util.ArrayList;

public class CallReminderListActivity extends Activity implements View.OnClickListener {

    /**
     * Backing list shared with the adapter; it is changed only on the main thread, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<CallReminder> list;
    private ListView listView;
    private CallReminderAdapter adapter;
    private ProgressDialog dlg;

    private static final int RESULT_FAIL = 0;
    /**
     * In this class success is -1, unlike the other reminder screens that use 1; only the values
     * inside this class matter.
     */
    private static final int RESULT_OK = -1;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESULT_OK:
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    // A null payload is skipped, so missing data ends in the empty-result branch
                    // below.
                    if (msg.obj != null) {
                        list.addAll((ArrayList<CallReminder>) msg.obj);
                    }
                    // With nothing to show, the user gets a short notice and the screen closes
                    // instead of showing an empty list.
                    if (list.size() <= 0) {
                        Toast.makeText(CallReminderListActivity.this,
                                R.string.query_success_but_empty, Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case RESULT_FAIL:
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    XdmUtil.showFailDlg(CallReminderListActivity.this,
                            getString(R.string.tip),
                            getString(R.string.query_fail), msg.arg1);
                    Toast.makeText(CallReminderListActivity.this,
                            R.string.query_fail, Toast.LENGTH_SHORT).show();
                    // After a failed query the screen closes rather than staying open empty.
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_reminder_list);
        Intent intent = getIntent();
        // -1 marks a missing extra; any negative value is rejected below.
        int scope = intent.getIntExtra("scope", -1);
        if (scope < 0) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The views and the adapter are set up only on the valid branch, because the finishing
            // branch never uses them.
            listView = (ListView) findViewById(R.id.list);
            list = new ArrayList<CallReminder>();
            adapter = new CallReminderAdapter(this, list, listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemListener);
            loadList(scope);
        }
    }

    private void loadList(final int scope) {
        final Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                XdmManager manager = XdmManager.getInstance();
                Result result = manager.postQueryLDTX(scope);
                if (!isInterrupted()) {
                    if (result != null
                            && result.getCode() == 0) {
                        // On code 0 the data is taken as a list of CallReminder records and handed
                        // to the handler as msg.obj; a null list is tolerated there.
                        ArrayList<CallReminder> temp = (ArrayList<CallReminder>) result
                                .getData();
                        handler.obtainMessage(RESULT_OK, temp).sendToTarget();
                    } else {
                        handler.sendEmptyMessage(RESULT_FAIL);
                    }
                }
            };
        };

        dlg = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.querying));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                thread.interrupt();
                // Unlike the other reminder screens, cancelling here also closes the activity,
                // since it has nothing to show without the list.
                finish();
            }
        });
        thread.start();
    }

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The tapped position is used directly as an index into list, the same list the
            // adapter was built on.
            final String number = list.get(position).getNumber();
            showSelectCallDlg(number);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbtn:
                finish();
                break;
        }
    }

    private void showSelectCallDlg(final String number) {
        String[] items = new String[2];
        items[0] = getString(R.string.igt_call);
        items[1] = getString(R.string.cs_call);

        new AlertDialog.Builder(this).setTitle(R.string.choice)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Option 0 trims a leading prefix before placing an audio call. A number
                        // starting with "9" loses its first two characters, so "9812345" becomes
                        // "12345". One starting with "09" loses three, so "0912345" becomes
                        // "2345". Other numbers pass unchanged.
                        if (which == 0) {
                            String call = number;
                            if (call.startsWith("9")) {
                                call = call.substring(2);
                            } else if (call.startsWith("09")) {
                                call = call.substring(3);
                            }
                            CallManager.makeCall(CallReminderListActivity.this, call, MediaType.Audio);
                        } else if (which == 1) {
                            // Option 1 uses the untrimmed number. An empty or null index from
                            // SecondNumberManager falls back to
                            // CallManager.callPhoneWithoutSelect; otherwise the call goes through
                            // makeCallByIndex with the matching index.
                            String FHMIndex = SecondNumberManager.getIndexByOriginNumber(number);
                            if (TextUtils.isEmpty(FHMIndex)) {
                                CallManager.callPhoneWithoutSelect(
                                        CallReminderListActivity.this, number);
                            } else {
                                SecondNumberManager.getInstance().makeCallByIndex(FHMIndex, number);
                            }
                        }
                    }
                }).show();
    }
}
