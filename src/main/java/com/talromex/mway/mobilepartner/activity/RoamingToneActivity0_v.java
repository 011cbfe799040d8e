/*
 * Intro pager screen for the roaming tone service. On open it asks the server whether the service
 * is already ordered, and if it is, it jumps to RoamingToneActivity1. Each server call runs on its
 * own thread behind a cancelable progress dialog, and cancelling the dialog interrupts that
 * thread. The threads report back only through the Handler, whose message codes drive the flow.
 * The query code cached in check_result is reused by the order step. A "no ringtone" code offers
 * to order the normal ringtone first, and a successful order records the state and moves on.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.interfaces.OnAlertDialogOKListener;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.AlertDialogUtil;
import com.talromex.mway.mobilepartner.utils.RoamingRingtoneUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

public class RoamingToneActivity0_v extends ViewPagerActivity {
	/**
	 * Handler message codes; FAIL carries the server result code in arg1, or -1 when no result
	 * came back.
	 */
	private static final int FAIL = 0;
	private static final int SUCCESS = 1;
	private static final int CHECK_FINISHED = 2;
	private static final int ORDER_NORMAL_RINGTONE_FINISHED = 3;
	private ProgressDialog dlg;
	/**
	 * Code of the last status query; -1 means nothing is known, so orderRoamingTone will query
	 * again instead of reusing it.
	 */
	private int check_result = -1;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FAIL:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				// A "no ringtone" code offers to order the normal ringtone first, and the roaming
				// order is retried after it. A "has order" code is turned into SUCCESS. Any other
				// code shows the failure dialog with that code.
				if (RoamingRingtoneUtil.isCodeHaveNoRingtone(msg.arg1)) {
					// no ringtone
					AlertDialogUtil.showOKCancel(RoamingToneActivity0_v.this, getString(R.string.tip),
							getString(R.string.ask_order_normal_ringtone_first),
									R.string.order, R.string.order_later,
									new OnAlertDialogOKListener() {

								@Override
								public void onOK() {
									orderNormalRingtone();
								}
							});

				} else if (RoamingRingtoneUtil.isCodeHasOrder(msg.arg1)) {
					// has ordered
					RoamingToneActivity0_v.this.handler.sendEmptyMessage(SUCCESS);
				} else {
					// show dialog on fail
					RoamingRingtoneUtil.showFailDlg(RoamingToneActivity0_v.this,
							getString(R.string.order_ringtone_fail_title), msg.arg1);
				}
				break;
			case SUCCESS:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				// CHECK_FINISHED reads this flag, and RoamingToneActivity1 clears it on
				// unsubscribe.
				RoamingRingtoneUtil.setHasOrder(true);
				Toast.makeText(RoamingToneActivity0_v.this, R.string.order_snumber_succeed_title,
						Toast.LENGTH_SHORT).show();
				// Finishing before starting the next screen removes this intro from the back
				// stack, so Back from RoamingToneActivity1 does not return here.
				finish();
				startActivity(new Intent(RoamingToneActivity0_v.this, RoamingToneActivity1.class));
				break;
			case CHECK_FINISHED:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}

				// Only the shared flag is checked here, not check_result. When the flag is false
				// the intro stays open and the cached code waits for the order button.
				if (RoamingRingtoneUtil.isHasOrder()) {
					finish();
					startActivity(new Intent(RoamingToneActivity0_v.this, RoamingToneActivity1.class));
				}
				break;
			case ORDER_NORMAL_RINGTONE_FINISHED:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				// The earlier "no ringtone" code is stale after the normal ringtone order, so
				// clearing it makes orderRoamingTone query the server again.
				check_result = -1;
				orderRoamingTone();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Adds the two intro images through ViewPagerActivity.addImage, in page order, before onCreate
	 * runs.
	 */
	public RoamingToneActivity0_v() {
		super();
		addImage(R.drawable.intro_ringtone_diy_0);
		addImage(R.drawable.intro_ringtone_diy_1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkOrderStatus();
	}

	private void checkOrderStatus() {
		final Thread thread = new Thread() {
			public void run() {
				super.run();
				// A null result leaves check_result at -1.
				Result result = XdmManager.getInstance().postQueryRoamingTone();
				if (result != null) {
					check_result = result.getCode();
				}
				// A cancelled dialog has interrupted the thread, so nothing is posted and no
				// redirect happens even if the query finished.
				if (!isInterrupted()) {
					handler.sendEmptyMessage(CHECK_FINISHED);
				}
			};
		};

		String content = getString(R.string.checking_order_status);
		dlg = ProgressDialog.show(this, getString(R.string.please_wait), content);
		// Back cancels the dialog and interrupts the worker; touches outside are ignored so a
		// stray tap cannot cancel it.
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

	@Override
	protected void onBtnClick() {
		super.onBtnClick();
		AlertDialogUtil.showOKCancel(this, getString(R.string.tip),
				getString(R.string.confirm_order_RoamingTone), R.string.order,
				R.string.order_later, new OnAlertDialogOKListener() {

					@Override
					public void onOK() {
						orderRoamingTone();
					}
				});
	}

	/**
	 * Chooses from check_result whether to query first. A code of 0 is reused as a successful
	 * query. A "no ringtone" code goes straight to FAIL with no network call. Any other value,
	 * including -1, queries again. Example: check_result 0 skips the query, postSubRoamingTone
	 * returns 0, and SUCCESS is posted.
	 */
	private void orderRoamingTone() {
		final Thread thread = new Thread() {
			public void run() {
				super.run();

				Result result = null;
				if (check_result == 0) {
					result = new Result();
					result.setCode(check_result);
				} else if (RoamingRingtoneUtil.isCodeHaveNoRingtone(check_result)) {
					Message msg = handler.obtainMessage(FAIL, check_result, 0);
					handler.sendMessage(msg);
					return;
				} else {
					result = XdmManager.getInstance().postQueryRoamingTone();
				}

				// query result if OK need order service
				if (!isInterrupted() && result != null && result.getCode() == 0) {
					// Reached only when the query code is 0; otherwise the query result itself
					// becomes the FAIL code.
					result = XdmManager.getInstance().postSubRoamingTone();
				}

				if (!isInterrupted()) {

					if ((result != null) && result.getCode() == 0) { // order
						// succeed
						handler.sendEmptyMessage(SUCCESS);
					} else {// fail
						Message msg = handler.obtainMessage(FAIL);
						msg.arg1 = result == null ? -1 : result.getCode();
						handler.sendMessage(msg);
					}
				}
			};
		};

		String content = getString(R.string.ordering_RoamingTone);
		dlg = ProgressDialog.show(this, getString(R.string.please_wait), content);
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
	 * Orders the normal ringtone, then hands back to orderRoamingTone through
	 * ORDER_NORMAL_RINGTONE_FINISHED. It reuses the roaming-order progress text.
	 */
	private void orderNormalRingtone() {
		final Thread thread = new Thread() {
			public void run() {
				super.run();

				Result result = XdmManager.getInstance().postSubNormalRingTone();

				// Any non-null result continues to the roaming tone order, whatever its code. A
				// null result is reported as FAIL.
				if (!isInterrupted()) {
					if (result != null) {
						handler.sendEmptyMessage(ORDER_NORMAL_RINGTONE_FINISHED);
					} else {
						Message msg = handler.obtainMessage(FAIL);
						msg.arg1 = -1;
						handler.sendMessage(msg);
					}
				}
			}
		};

		String content = getString(R.string.ordering_RoamingTone);
		dlg = ProgressDialog.show(this, getString(R.string.please_wait), content);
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
