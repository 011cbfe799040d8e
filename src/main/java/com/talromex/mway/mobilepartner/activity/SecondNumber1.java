/*
 * Shows the user's second numbers as a list and lets the user switch each one on or off with a
 * tap, delete one with a long press, add a real or virtual number through a two-row choice dialog,
 * or refresh from the server. Each server operation runs on a new thread that calls XdmManager,
 * while the shared progress dialog `dlg` is on screen. Cancelling that dialog interrupts the
 * thread. Results come back as `Message` codes to `handler` on the main thread, which dismisses
 * `dlg` and usually rebuilds the rows through `initList`. When the list is empty at start, or
 * after an add succeeds, a delayed RELOAD_LIST message queries the server 5 seconds later.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.adapter.SingleChoiceAdapter;
import com.talromex.mway.mobilepartner.database.SecondNumberDataBase;
import com.talromex.mway.mobilepartner.interfaces.OnAlertDialogOKListener;
import com.talromex.mway.mobilepartner.interfaces.OnListDialogItemListener;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.model.SecondNumber;
import com.talromex.mway.mobilepartner.utils.AlertDialogUtil;
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.util.ArrayList;

/**
 * 使用虚拟号码(一号通)
 */
public class SecondNumber1 extends Activity implements OnClickListener {

	/**
	 * Delay used for every delayed RELOAD_LIST, both at startup with an empty list and after a
	 * successful add: 5 * 1000 = 5000 ms.
	 */
	private final static int RELOAD_DELAY = 5 * 1000; // 毫秒
	/**
	 * Message codes in `what` that worker threads send to `handler`; on failure codes, `arg1`
	 * carries the server result code, or -1 when the result was null.
	 */
	private final static int OPERA_FAIL = 0;
	private final static int OPERA_SUCCEED = 1;
	private final static int ADD_NUMBER_SUCCEED = 2;
	private final static int ADD_NUMBER_FAIL = 3;
	private final static int RELOAD_SUCCEED = 4;
	private final static int RELOAD_FAIL = 5;
	private final static int DEL_NUMBER_SUCCEED = 6;
	private final static int DEL_NUMBER_FAIL = 7;
	private final static int RELOAD_LIST = 8;

	private TextView addSecondNumber;
	private LinearLayout addNumberLayout;

	/**
	 * Row count from the last `initList` run; the add action is refused at 3 or more.
	 */
	private int second_number_count;
	/**
	 * One progress dialog shared by all operations; each operation replaces it, and every handler
	 * case dismisses whichever dialog is current.
	 */
	private ProgressDialog dlg;

	/**
	 * Created as a field initializer, so it binds to the thread that builds the Activity; all view
	 * updates from worker results therefore run here, never on the worker threads.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only changes the progress text; the dialog stays open until the RELOAD_LIST sent
			// alongside this message arrives and dismisses it.
			case ADD_NUMBER_SUCCEED:
				if (null != dlg) {
					dlg.setMessage(getString(R.string.add_second_number_success));
				}
				break;
			// The worker has already written the new on/off flag to the database and reloaded the
			// manager, so `initList` redraws from updated data.
			case OPERA_SUCCEED:
				if (null != dlg && dlg.isShowing()) {
					dlg.dismiss();
				}
				Toast.makeText(SecondNumber1.this, R.string.opera_success,
						Toast.LENGTH_SHORT).show();
				initList();
				break;
			// Redrawing after a failure puts back the on/off icon that the row's click handler
			// flipped before the server answered.
			case OPERA_FAIL:
				if (null != dlg && dlg.isShowing()) {
					dlg.dismiss();
				}
				XdmUtil.showFailDlg(SecondNumber1.this,
						getString(R.string.tip),
						getString(R.string.opera_fail), msg.arg1);
				initList();
				break;
			// Dismisses the waiting dialog first, because `reloadList` opens its own dialog in
			// `dlg`.
			case RELOAD_LIST:
				// 重新拉取一号通列表
				if (null != dlg && dlg.isShowing()) {
					dlg.dismiss();
				}
				reloadList();
				break;
			case ADD_NUMBER_FAIL:
				if (null != dlg && dlg.isShowing()) {
					dlg.dismiss();
				}
				XdmUtil.showFailDlg(SecondNumber1.this,
						getString(R.string.tip),
						getString(R.string.add_second_number_fail), msg.arg1);
				break;

			case DEL_NUMBER_SUCCEED:
				if (null != dlg && dlg.isShowing()) {
					dlg.dismiss();
				}
				// `obj` is the Boolean `bUnsub` that `delSecondNumber` always sets; true means the
				// last number was removed through the unsubscribe call.
				boolean bUnSub = (Boolean)msg.obj;
				if(bUnSub){
				  // Clears every local row and reloads the manager, then closes the activity once
				  // the user confirms the success dialog.
				  SecondNumberDataBase.getInstance().deleteAll();
				  SecondNumberManager.getInstance().reloadList();
				  // 如果是删除最后一个号码，等同退订，更新UI
                  AlertDialogUtil.showCancel(
                          SecondNumber1.this,
                          getString(R.string.tip),
                          getString(R.string.unsub_second_number_success),
                          R.string.ok, new OnAlertDialogOKListener() {

                              @Override
                              public void onOK() {
                                  SecondNumber1.this.finish();
                              }
                          });
				}else{
				    initList();
				}
				break;
			case DEL_NUMBER_FAIL:
				if (null != dlg && dlg.isShowing()) {
					dlg.dismiss();
				}
				XdmUtil.showFailDlg(SecondNumber1.this,
						getString(R.string.tip),
						getString(R.string.del_second_number_fail), msg.arg1);
				break;
			case RELOAD_SUCCEED:
				if (null != dlg && dlg.isShowing()) {
					dlg.dismiss();
				}
				initList();
				break;
			case RELOAD_FAIL:
				if (null != dlg && dlg.isShowing()) {
					dlg.dismiss();
				}
				// A result code of 1 clears the local table and closes the activity without a
				// message; any other code, including -1 for a null result, shows the failure
				// dialog.
				if (1 == msg.arg1) {
					SecondNumberDataBase.getInstance().deleteAll();
					SecondNumber1.this.finish();
				} else {
					XdmUtil.showFailDlg(SecondNumber1.this,
							getString(R.string.tip),
							getString(R.string.refresh_second_number_fail),
							msg.arg1);
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_number_1_layout);

		addNumberLayout = (LinearLayout) this
				.findViewById(R.id.add_second_number_layout);
		addSecondNumber = (TextView) this.findViewById(R.id.add_second_number);
		// Reloads the manager before reading from it, so the emptiness check below uses current
		// data.
		SecondNumberManager.getInstance().reloadList();
		ArrayList<SecondNumber> list = SecondNumberManager.getInstance()
				.getFullList();
		// With rows present, they are drawn immediately. With no rows, a wait dialog shows, and
		// RELOAD_LIST dismisses it after RELOAD_DELAY and starts a server query.
		if (null != list && list.size() > 0) {
			initList();
		} else {
			dlg = ProgressDialog.show(this, getString(R.string.tip),
					getString(R.string.wait_to_query_FHM));
			handler.sendEmptyMessageDelayed(RELOAD_LIST, RELOAD_DELAY);
		}
	}

	/**
	 * Rebuilds every row view from the manager's full list. It calls `size()` without a null
	 * check, so it expects a non-null list.
	 */
	private void initList() {
		ArrayList<SecondNumber> list = SecondNumberManager.getInstance()
				.getFullList();
		LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.all_second_number_layout);
		layout.removeAllViews();
		int size = list.size();
		View view = null;
		for (int i = 0; i < size; i++) {
			view = getView(list.get(i));
			// Background example: 3 rows get top, middle, bottom; 2 rows get top, bottom; a single
			// row gets the standalone background.
			if (size > 1) {
				if (i == 0) {
					view.setBackgroundResource(R.drawable.setting_bg_top_s);
				} else if (i == (size - 1)) {
					view.setBackgroundResource(R.drawable.setting_bg_bottom_s);
				} else {
					view.setBackgroundResource(R.drawable.setting_bg_middle_s);
				}
			} else {
				view.setBackgroundResource(R.drawable.setting_remark_bg_s);
			}
			layout.addView(view);
		}
		second_number_count = list.size();
		// At 3 or more rows the add label changes colour, matching the limit checked in `onClick`.
		if (second_number_count >= 3) {
			addSecondNumber.setTextColor(0xffaaaaaa);
		} else {
			addSecondNumber.setTextColor(0xff5f5f5f);
		}
	}

	private View getView(final SecondNumber number) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.second_number_layout, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView num = (TextView) view.findViewById(R.id.number);
		final ImageView enable = (ImageView) view.findViewById(R.id.enable);
		title.setText(number.getTitle());
		String strNumber = number.getNumber();
        // Type 2 numbers are displayed with the "95096" prefix unless they already start with it;
        // the stored number stays unprefixed, and toggle and delete pass the raw number.
        if (number.getType() == 2 && (!strNumber.startsWith("95096"))) {
            strNumber = "95096" + strNumber;
        }
		num.setText(strNumber);

		if (number.getEnable() == 1) {
			enable.setBackgroundResource(R.drawable.on);
		} else {
			enable.setBackgroundResource(R.drawable.off);
		}
		// Tapping flips the icon at once and sends the opposite of the flag this row was built
		// with; the handler's `initList` afterwards redraws from stored state whether the call
		// succeeded or failed.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 开启或关闭
				int ienable;
				if (number.getEnable() == 1) {
					ienable = 0;
					enable.setBackgroundResource(R.drawable.off);
				} else {
					ienable = 1;
					enable.setBackgroundResource(R.drawable.on);
				}
				operaFHM(number.getNumber(), ienable);

			}
		});
		// Type 1 marks a real number for the delete request. Returning true consumes the long
		// press, so the tap handler does not also toggle the number.
		view.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
			    boolean trueNumber = false ;
			    if(number.getType()==1){
			        trueNumber = true ;
			    }
				showDelNumberDlg(number.getNumber(), trueNumber);
				return true;
			}
		});
		return view;
	}

	/**
	 * When the manager holds at most one number, deleting it counts as unsubscribing: the dialog
	 * uses content2 text and `bUnSub` is true. Otherwise it uses content1 text. Non-real numbers
	 * are shown with the "95096" prefix in both cases. `bUnSub` is fixed when the dialog opens.
	 */
	private void showDelNumberDlg(final String number, final boolean trueNumber) {
	    final boolean bUnSub;
		String content = "";
		if(SecondNumberManager.getInstance().getSize() <= 1){
		    bUnSub = true;
		    if (trueNumber) {
	            // 删除号码
	            content = String.format(
	                    getString(R.string.del_second_number_dlg_content2), number);
	        } else {
	            // 删除号码
	            content = String.format(
	                    getString(R.string.del_second_number_dlg_content2), "95096"
	                            + number);
	        }
		}else{
		    bUnSub = false;
	        if (trueNumber) {
	            // 删除号码
	            content = String.format(
	                    getString(R.string.del_second_number_dlg_content1), number);
	        } else {
	            // 删除号码
	            content = String.format(
	                    getString(R.string.del_second_number_dlg_content1), "95096"
	                            + number);
	        }
		}
		
		AlertDialogUtil.showOKCancel(this,
				getString(R.string.del_second_number_dlg_title), content, 0,
				0, new OnAlertDialogOKListener() {

					@Override
					public void onOK() {
					    delSecondNumber(number, trueNumber, bUnSub);
					}
				});
	}

	/**
	 * In the unsubscribe path only `postUnsubFHM` runs, and local cleanup is left to the handler.
	 * In the normal path, the single local row is deleted and the manager reloaded only when the
	 * server returns code 0.
	 */
	private void delSecondNumber(final String number, final boolean trueNumber, final boolean bUnsub) {
		final Thread thread = new Thread() {

			public void run() {
				super.run();
				Result result;
				
				if(bUnsub){
				    result = XdmManager.getInstance().postUnsubFHM();
				} else {
				    result = XdmManager.getInstance().postDelFHM(number, trueNumber);
				    if (null != result && result.getCode() == 0) {
	                    SecondNumberDataBase.getInstance().deleteOneMessage(number);
	                    SecondNumberManager.getInstance().reloadList();
	                }
				}
				
				// This check runs after the server call and after any local delete, so cancelling
				// the dialog only suppresses the result message; it does not undo the server call
				// or the local delete.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				Message message = handler.obtainMessage();
				message.obj = bUnsub;
				if (null != result
						&& result.getCode() == 0) {
				    message.what = DEL_NUMBER_SUCCEED;
				} else {
					message.what = DEL_NUMBER_FAIL;
					message.arg1 = null == result ? -1 : result.getCode();
				}
				handler.sendMessage(message);
			};
		};

		String content = String.format(getString(R.string.deling_second_number), number);
		dlg = ProgressDialog.show(this, getString(R.string.please_wait), content);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				thread.interrupt();
			}
		});
		thread.start();
	}

	/**
	 * 开启或关闭一号通
	 * 
	 * @param number
	 *            一号通号码
	 * @param enable
	 *            是否开启
	 */
	private void operaFHM(final String number, final int enable) {
		// A flag of 1 calls open, anything else calls close. Only on code 0 is the same flag
		// written to the database before the manager reloads.
		final Thread thread = new Thread() {

			public void run() {
				super.run();
				Result result;
				if (1 == enable) {
					result = XdmManager.getInstance().postOpenFHM(number);
				} else {
					result = XdmManager.getInstance().postCloseFHM(number);
				}
				// As in deletion, an interrupt set by cancelling the dialog only drops the result,
				// and it also skips the local database update.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (null != result
						&& result.getCode() == 0) {
					SecondNumberDataBase.getInstance().updateEnable(number,
							enable);
					SecondNumberManager.getInstance().reloadList();
					handler.sendEmptyMessage(OPERA_SUCCEED);
				} else {
					Message msg = handler.obtainMessage(OPERA_FAIL);
					msg.arg1 = null == result ? -1 : result.getCode();
					handler.sendMessage(msg);
				}
			}
		};
		dlg = ProgressDialog.show(this, getString(R.string.please_wait),
				getString(R.string.operaing));
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				thread.interrupt();
			}
		});
		thread.start();
	}

	/**
	 * 重新拉取一号通列表
	 */
	private void reloadList() {
		// Queries the server for the list. Success only triggers `initList` from the manager's
		// current list; failure codes go to the RELOAD_FAIL handling above.
		final Thread thread = new Thread() {

			@Override
			public void run() {
				super.run();
				Result result = XdmManager.getInstance().postQueryFHM();
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (null != result
						&& result.getCode() == 0) {
					handler.sendEmptyMessage(RELOAD_SUCCEED);
				} else {
					Message msg = handler.obtainMessage(RELOAD_FAIL);
					msg.arg1 = null == result ? -1 : result.getCode();
					handler.sendMessage(msg);
				}
			}
		};
		dlg = ProgressDialog.show(this, getString(R.string.please_wait),
				getString(R.string.refreshing_second_number));
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				thread.interrupt();
			}
		});
		thread.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backbtn:
			this.finish();
			break;
		case R.id.intro_layout:
			showIntroDlg();
			break;
		case R.id.add_second_number_layout:
			// Uses the same limit of 3 as `initList`, so the greyed label and the refusal dialog
			// always agree.
			if (second_number_count >= 3) {
				AlertDialogUtil.showCancel(this,
						getString(R.string.add_second_number),
						getString(R.string.add_second_number_count_over),
						R.string.ok, null);
			} else {
				showAddNumberDlg();
			}
			break;
		case R.id.btn_refresh:
			reloadList();
			break;
		default:
			break;
		}
	}

	private void showIntroDlg() {
		AlertDialogUtil.showCancel(this, getString(R.string.intro),
				getString(R.string.intro_snumber_dlg_content), R.string.ok,
				null);
	}

	private void showAddNumberDlg() {
		AlertDialogUtil.showSingleChoiceListDialog(this,
				getString(R.string.add_second_number), R.string.ok,
				R.string.cancel, new ItemAdapter(this),
				new OnListDialogItemListener() {

		@Override
		public void onItemClick(int index) {
			// Index 0 adds a real number and 1 a virtual one, matching the row order in
			// `ItemAdapter.getView`.
			switch (index) {
			case 0:
				// 增加真实号码
				addFHM(true);
				break;
			case 1:
				// 增加虚拟号码
				addFHM(false);
				break;
			default:
				break;
			}
		}

	});
	}

	/**
	 * The true/false argument selects real or virtual. On success two messages go out: the
	 * progress text changes at once, and RELOAD_LIST after 5000 ms closes the dialog and queries
	 * the server. On failure the dialog closes with the server code, or -1 for a null result.
	 */
	private void addFHM(final boolean realOrVirtual) {
		final Thread thread = new Thread() {

			@Override
			public void run() {
				super.run();
				Result result = XdmManager.getInstance()
						.postAddFHM(realOrVirtual);
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (null != result
						&& result.getCode() == 0) {
					handler.sendEmptyMessage(ADD_NUMBER_SUCCEED);
					handler.sendEmptyMessageDelayed(RELOAD_LIST,
							RELOAD_DELAY);
				} else {
					Message msg = handler.obtainMessage(ADD_NUMBER_FAIL);
					msg.arg1 = null == result ? -1 : result.getCode();
					handler.sendMessage(msg);
				}
			};
		};

		dlg = ProgressDialog.show(this, getString(R.string.please_wait),
				getString(R.string.operaing));
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				thread.interrupt();
			}
		});
		thread.start();
	}

	/**
	 * Supplies the fixed two rows of the add dialog. The check mark follows `getCheckItem` from
	 * SingleChoiceAdapter.
	 */
	public static class ItemAdapter extends SingleChoiceAdapter {
		private LayoutInflater mInflater;

		public ItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are identified only by position; no item object backs them.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			ListHolder holder = null;
			// A recycled view tagged with a holder is reused as-is; its texts and check mark are
			// still reset below for the new position.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ListHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.add_second_number_item,
						null);
				holder = new ListHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.check = (ImageView) convertView
						.findViewById(R.id.imgCheck);
				convertView.setTag(holder);
			}
			switch (arg0) {
			case 0:
				holder.title.setText(R.string.add_second_number_true_title);
				holder.content.setText(R.string.add_second_number_true_content);
				break;
			case 1:
				holder.title.setText(R.string.add_second_number_virtual_title);
				holder.content
						.setText(R.string.add_second_number_virtual_content);
				break;
			default:
				break;
			}

			// Only the row at the currently checked position shows the selected drawable; every
			// other row shows the unselected one.
			if (getCheckItem() == arg0) {
				holder.check.setBackgroundResource(R.drawable.selected);
			} else {
				holder.check.setBackgroundResource(R.drawable.no_select);
			}
			return convertView;
		}

		/**
		 * Caches the three child views per row so that reuse skips `findViewById`.
		 */
		class ListHolder {
			TextView title;
			TextView content;
			ImageView check;
		}
	}

}
