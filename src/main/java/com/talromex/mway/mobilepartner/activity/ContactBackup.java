/*
 * Backs up the phone's contacts through XdmManager and restores them, with each network call on a
 * worker thread and the result sent to handler as one of the constants below. Backup asks for
 * confirmation, shows a spinner, then reports the error or resultString. Restore first posts
 * DOWNLOAD_CONTACT_FINISH so the spinner becomes a horizontal progress dialog. It then passes the
 * downloaded list and the handler to PersonManager, and UPDATE_PROGRESS_BAR moves that dialog. The
 * static isOnPause flag is set by the dialog's stop button, by cancelling the dialog and by
 * onDestroy, and the restore result checks it to report a stopped restore.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.model.RecoveryContact;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.util.ArrayList;

public class ContactBackup extends Activity implements View.OnClickListener {

	private ProgressDialog dlg;

	private static final int BACKUP_CONTACT_FINISH = 0;
	private static final int DOWNLOAD_CONTACT_FINISH = 1;
	private static final int RECOVERY_CONTACT_FINISH = 2;
	/**
	 * Public, and carries the count done in arg1 and the total in arg2.
	 */
	public static final int UPDATE_PROGRESS_BAR = 3;
	/**
	 * Public and static, so it outlives this activity and is visible outside it.
	 */
	public static boolean isOnPause = false;
	/**
	 * Set on the backup worker before the finish message is sent, then read on the UI thread.
	 */
	private String resultString = "";

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BACKUP_CONTACT_FINISH:
				// A Bundle holding "error" marks failure; otherwise the success text prepared by
				// the worker is shown.
				dlg.dismiss();
				Bundle b = msg.getData();
				if (b != null) {
					String error = b.getString("error");
					if (error != null) {
						showAltDlg(getString(R.string.backup_fail) + error);
						break;
					}
				}
				showAltDlg(resultString);
				break;
			case DOWNLOAD_CONTACT_FINISH:

				dlg.dismiss();
				// The spinner is replaced by a stoppable bar for the saving phase.
				showProgressDlg();

				break;
			case RECOVERY_CONTACT_FINISH:
				dlg.dismiss();
				Bundle bb = msg.getData();
				if (bb != null) {
					String error = bb.getString("error");
					if (error != null) {
						showAltDlg(getString(R.string.recovery_fail) + error);
					} else {
						int success = bb.getInt("success");
						// A stopped restore reports how many contacts were saved before the stop
						// and returns, skipping the success dialog.
						if (isOnPause) {
							Toast
									.makeText(ContactBackup.this,
											"恢复已停止，成功恢复" + success + "个联系人",
											Toast.LENGTH_LONG).show();
							TabMainActivity
									.setReloadType(1);
							return;
						}

						// A count of 0 covers both an empty download and a payload that was not a
						// contact list.
						if (success > 0) {
							showAltDlg("成功恢复" + success + "个联系人");
							TabMainActivity
									.setReloadType(1);
							return;
						} else {
							Toast.makeText(ContactBackup.this,
									R.string.no_backup_ever, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			case UPDATE_PROGRESS_BAR:
				// Worked example: arg1 30 and arg2 120 give 30*1.0/120*100 = 25 percent, and the
				// text reads 30/120.
				int percent = (Double
						.valueOf(msg.arg1 * 1.0 / msg.arg2 * 100)).intValue();
				dlg.setProgress(percent);
				dlg.setMessage(getString(R.string.saving_contact) + msg.arg1
						+ "/" + msg.arg2);
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_backup);
		ImageButton backBtn = (ImageButton) findViewById(R.id.backbtn);
		Button btnBackup = (Button) findViewById(R.id.backup_btn);
		Button btnRecevory = (Button) findViewById(R.id.recovery_btn);
		backBtn.setOnClickListener(ContactBackup.this);
		btnBackup.setOnClickListener(ContactBackup.this);
		btnRecevory.setOnClickListener(ContactBackup.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is raised when the activity goes away, so a restore result arriving later is
		// treated as stopped.
		isOnPause = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnPause = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.backup_btn:
			new AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage(R.string.backup_ask)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							backupContact();
						}
					}).setNegativeButton(R.string.cancel, null).show();

			break;
		case R.id.recovery_btn:
			// The flag is cleared before each restore so an earlier stop does not carry over into
			// it.
			isOnPause = false;
			new AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage(R.string.recovery_ask)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							recoveryContact();
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;

		default:
			break;
		}
	}

	/**
	 * 备份联系人
	 */
	private void backupContact() {
		// With no contacts, no dialog or thread is started.
		int size = PersonManager.getInstance().getAllNumberCount();
		if (size == 0) {
			Toast.makeText(this, R.string.have_no_contact, Toast.LENGTH_LONG)
					.show();
		} else {
			dlg = ProgressDialog.show(ContactBackup.this,
					getString(R.string.please_wait),
					getString(R.string.backuping));
			new Thread() {
				public void run() {
					super.run();
					Result result = XdmManager.getInstance().backupContact();
					Message msg = handler.obtainMessage();
					msg.what = BACKUP_CONTACT_FINISH;
					// Any code other than 200 is a failure, and the result data's text becomes the
					// error.
					if (result.getCode() != 200) {
						Bundle b = new Bundle();
						b.putString("error", result.getData().toString());
						msg.setData(b);
					} else {
						// The reported count comes from getContactSize, not from the
						// getAllNumberCount checked before the upload.
						resultString = "成功备份"
								+ PersonManager.getInstance().getContactSize()
								+ "个联系人";
					}
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * 恢复联系人
	 */
	private void recoveryContact() {
		dlg = ProgressDialog.show(ContactBackup.this,
				getString(R.string.please_wait),
				getString(R.string.recoverying));
		new Thread() {
			public void run() {
				super.run();
				Result result = XdmManager.getInstance().recoveryContact();
				Message msg = handler.obtainMessage();
				msg.what = RECOVERY_CONTACT_FINISH;

				if (result.getCode() != 200) {
					Bundle b = new Bundle();
					b.putString("error", result.getData().toString());
					msg.setData(b);
				} else {
					// This is sent before saving starts, so the bar replaces the spinner while
					// PersonManager works.
					handler.sendEmptyMessage(DOWNLOAD_CONTACT_FINISH);
					ArrayList<RecoveryContact> recoveryContacts = new ArrayList<RecoveryContact>();
					// If the data is not a contact list, the cast fails, the empty list remains
					// and r stays 0; data that is null also leaves r at 0.
					try {
						recoveryContacts = (ArrayList<RecoveryContact>) result
								.getData();
					} catch (Exception e) {

					}
					int r = 0;
					if (recoveryContacts != null && recoveryContacts.size() > 0) {
						// The handler is handed over, and r is the number of contacts restored.
						r = PersonManager.getInstance().recoveryContact(
								recoveryContacts, handler);
					}
					Bundle b = new Bundle();
					b.putInt("success", r);
					msg.setData(b);
				}
				// Both branches send the same message; only its Bundle differs.
				handler.sendMessage(msg);
			}

		}.start();

	}

	/**
	 * 显示提示信息
	 */
	private void showAltDlg(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tip).setCancelable(true).setMessage(message)
				.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showProgressDlg() {

		dlg = new ProgressDialog(this);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setTitle(R.string.please_wait);
		dlg.setMessage(getString(R.string.saving_contact));
		dlg.setProgress(0);
		// A null number format removes the default count text under the bar; the message line
		// shows done/total instead.
		dlg.setProgressNumberFormat(null);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(true);
		// Back-key cancel and the stop button both raise the flag, which the restore result then
		// reports as stopped.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isOnPause = true;
			}
		});

		dlg.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.stop),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isOnPause = true;
					}
				});

		dlg.show();
	}

}
