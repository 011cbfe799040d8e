/*
 * Shows a paged image intro for the second-number service, checks on opening whether a second
 * number already exists, and offers ordering from a button. The constructor registers two images
 * with ViewPagerActivity. onCreate calls checkOrderStatus, which runs postQueryFHM on a worker
 * thread behind a cancellable dialog and then posts CHECK_FINISHED. onBtnClick lists the two
 * number kinds; confirming one calls orderSecondNumber, which uses the same thread, dialog and
 * handler pattern with SUCCESS and FAIL. Both workers share the dlg field and the handler.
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
import com.talromex.mway.mobilepartner.interfaces.OnListDialogItemListener;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.AlertDialogUtil;
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

/**
 * 介绍副号码业务界面
 */
public class SecondNumber0_v extends ViewPagerActivity {
	/**
	 * Message codes for the handler; CHECK_FINISHED ends the status query, and FAIL carries the
	 * result code in arg1.
	 */
	private static final int FAIL = 0;
	private static final int SUCCESS = 1;
	private static final int CHECK_FINISHED = 2;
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
				if(dlg != null && dlg.isShowing()){
					dlg.dismiss();
				}
				XdmUtil.showFailDlg(SecondNumber0_v.this, getString(R.string.order_snumber_fail_title), getString(R.string.order_snumber_fail_message),msg.arg1);
				break;
			case SUCCESS:
				if(dlg != null && dlg.isShowing()){
					dlg.dismiss();
				}
				Toast.makeText(SecondNumber0_v.this, R.string.order_snumber_succeed_title, Toast.LENGTH_SHORT).show();
				SecondNumber0_v.this.finish();
				startActivity(new Intent(SecondNumber0_v.this,SecondNumber1.class));
				break;
			// The worker ignores postQueryFHM's return value and sends this message only after
			// that call returns; the answer is read from SecondNumberManager instead.
			case CHECK_FINISHED:
				if(dlg != null && dlg.isShowing()){
					dlg.dismiss();
				}
				// When no second number exists, the dialog closes and the intro stays open for
				// ordering.
				if(SecondNumberManager.getInstance().hasSecondNumber()){
					SecondNumber0_v.this.finish();
					startActivity(new Intent(SecondNumber0_v.this,SecondNumber1.class));
				}
				break;
			}
		}
	};
	/**
	 * The images are added in the constructor, before onCreate runs.
	 */
	public SecondNumber0_v() {
		addImage(R.drawable.intro_fhm_0);
		addImage(R.drawable.intro_fhm_1);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkOrderStatus();
	}
	// 查询订购状态
	private void checkOrderStatus(){
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				XdmManager.getInstance().postQueryFHM();
				// Cancelling the dialog sets this flag, so CHECK_FINISHED is not sent and the
				// intro stays open without a redirect.
				if(isInterrupted())return;
				handler.sendEmptyMessage(CHECK_FINISHED);
			}
		};
		String message = getString(R.string.checking_order_status);
		dlg =  ProgressDialog.show(this, 
				getString(R.string.please_wait),
				message);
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
		showAddNumberDlg();
	}

	private void showAddNumberDlg(){
		// SecondNumber1's ItemAdapter fills the list; index 0 is treated as the real number, index
		// 1 as the virtual one, and any other index does nothing.
		AlertDialogUtil.showSingleChoiceListDialog(this, 
				getString(R.string.order_second_number_title),
				R.string.ok,
				R.string.cancel,
				new SecondNumber1.ItemAdapter(this), 
				new OnListDialogItemListener() {
					@Override
					public void onItemClick(int index) {
						switch (index) {
						case 0:
							AlertDialogUtil.showOKCancel(SecondNumber0_v.this, 
									getString(R.string.tip), 
									getString(R.string.confirm_order_true_number),
									R.string.order,R.string.order_later, new OnAlertDialogOKListener() {
										@Override
										public void onOK() {
											orderSecondNumber(true);
										}
									});
							break;
						case 1:
							AlertDialogUtil.showOKCancel(SecondNumber0_v.this, 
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
				});
	}
	// 订购副号码
	private void orderSecondNumber(final boolean isTrue){
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				final Result result = XdmManager.getInstance().postSubFHM(isTrue);
				// If the dialog was cancelled, the result is dropped and the handler gets no
				// message.
				if(isInterrupted())return;
				// Result code 0 sends SUCCESS. A null result sends FAIL with arg1 -1, and any
				// other code sends FAIL with that code.
				if(result != null && result.getCode() == 0){
					handler.sendEmptyMessage(SUCCESS);
				}else{
					Message msg = handler.obtainMessage(FAIL);
					msg.arg1 = result == null ? -1 : result.getCode();
					handler.sendMessage(msg);
				}
			}
		};
		String message = getString(R.string.ordering_true_number);
		if(!isTrue){
			message = getString(R.string.ordering_virtual_number);
		}
		// This overwrites dlg, so the handler dismisses whichever progress dialog was opened last.
		dlg =  ProgressDialog.show(this, 
				getString(R.string.please_wait),
				message);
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
