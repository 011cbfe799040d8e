/*
 * Lets the user start a message to one phone number, choosing between an in-app message and a
 * plain SMS depending on SIP registration and the number's contact state. A number can be typed,
 * in which case it is checked when the number field loses focus or when Send is pressed. It can
 * also be picked in ContactNumberSelectActivity, whose result arrives in onActivityResult.
 * handlerSelectNumber is the common decision point, and its dialogs lead to
 * CallManager.sendMessage, to ChatActivity, or to sendMessage, which shows the progress dialog
 * kept in dlg that the handler later dismisses before opening the chat.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;

import java.util.Timer;
import java.util.TimerTask;

public class NewChatActivity extends Activity {
	private ImageButton btnBack;
	private EditText editNumber;
	private EditText editContent;
	private Button btnChoice;
	private Button btnSend;
	private ProgressDialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_chat);
		btnBack = (ImageButton) findViewById(R.id.backbtn);
		editNumber = (EditText) findViewById(R.id.editNumber);
		editContent = (EditText) findViewById(R.id.editContent);
		btnChoice = (Button) findViewById(R.id.btnChoice);
		btnSend = (Button) findViewById(R.id.btnSend);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewChatActivity.this.finish();
			}
		});

		btnChoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0 is the only one onActivityResult acts on, and only when the
				// result is RESULT_OK.
				Intent intent = new Intent(NewChatActivity.this,
						ContactNumberSelectActivity.class);
				// 是否在选择号码的时候，进行注册判断
				intent.putExtra("showReg", true);
				startActivityForResult(intent, 0);
			}
		});

		editNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Checking on focus loss with send set to false lets the user choose the sending
				// mode before typing a message; an empty field is skipped, so leaving it blank
				// raises no dialog.
				if (!hasFocus) {
					String number = editNumber.getText().toString();
					if (number != null && !number.equals("")) {
						handlerSelectNumber(number, false);
					}
				}
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String number = editNumber.getText().toString();
				String content = editContent.getText().toString();
				// Both fields must be filled; otherwise only a toast is shown and nothing is sent.
				if (number.equals("") || content.equals("")) {
					Toast.makeText(NewChatActivity.this,
							R.string.number_content_cant_null,
							Toast.LENGTH_SHORT).show();
				} else {
					handlerSelectNumber(number, true);
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 0:
				String numbers = data.getStringExtra("numbers");
				if (numbers != null && !numbers.equals("")) {
					// The picker returns numbers joined by semicolons; for example "111;222"
					// splits into two entries, so the system messaging screen is opened for a
					// group SMS instead of the in-app path.
					String[] number = numbers.split(";");
					if (number.length > 1) {
						if (MainApplication.isUseSamsungPhone()) {
							// On these phones the addresses are passed comma-separated, so
							// "111;222" becomes "111,222".
							numbers = numbers.replaceAll(";", ",");
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("address", numbers);
						intent.putExtra("sms_body", editContent.getText()
								.toString());
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
						// This screen closes because the system composer takes over, carrying the
						// typed content as the SMS body.
						finish();
					} else {
						handlerSelectNumber(numbers, false);
					}
				}
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Puts the number in the field and routes it. The in-app choice is offered only when the SIP
	 * service exists, is registered, the number belongs to a contact and that contact has a known
	 * state; handlePersonSend is used when send is true and handlePersonNoSend otherwise. Every
	 * other case shows a tip whose message gives the reason and whose OK button sends the content
	 * through CallManager.sendMessage.
	 */
	private void handlerSelectNumber(final String number, boolean send) {
		editNumber.setText(number);
		final String content = editContent.getText().toString();

		SipService sip = ServiceManager.getSipService();
		boolean bNeedLogin = false;
		String message = null;
		if (sip != null) {
			if (sip.isRegistered()) {
				Person person = PersonManager.getInstance().getContactByNumber(
						number);
				if (person != null) {
					if (PersonManager.getInstance()
							.getPersonStateByNumber(number) != null) {
						if (send) {
							handlePersonSend(number, content);
						} else {
							handlePersonNoSend(number, content);
						}
						return;
					} else {
						message = getString(R.string.send_by_sms);
					}
				} else {
					message = getString(R.string.person_null_send_by_sms);
				}
			} else {
				bNeedLogin = true;
				message = getString(R.string.no_login_send_by_sms);
			}
		} else {
			bNeedLogin = true;
			message = getString(R.string.no_login_send_by_sms);
		}

		// A final copy is needed because bNeedLogin is reassigned above, so the anonymous listener
		// cannot read it directly.
		final boolean needLogin = bNeedLogin;
		// When the service is missing or unregistered, the negative button reads Login and opens
		// LoginActivity; otherwise it reads Cancel and only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.tip)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						CallManager.sendMessage(NewChatActivity.this, number,
								content);
					}
				})
				.setNegativeButton(
						bNeedLogin ? getString(R.string.login)
								: getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (needLogin) {
									startActivity(new Intent(NewChatActivity.this, LoginActivity.class));
									
								}
							}
						}).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the tip returns focus to the number field so the user can
						// correct the number.
						editNumber.requestFocus();
						editNumber.requestFocusFromTouch();
					}
				}).show();
	}

	private void handlePersonSend(final String number, final String content) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.choice)
				.setItems(R.array.send_message_array,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {// 发送超级短信
									sendMessage(number, content);
									// The timer posts message 0 after 500 ms whether or not the
									// background send has finished. Routing it through the handler
									// moves the dismiss and the chat launch onto the main thread,
									// and cancel ends the timer thread after its single run.
									final Timer timer = new Timer();
									timer.schedule(new TimerTask() {

										@Override
										public void run() {
											handler.sendEmptyMessage(0);
											timer.cancel();
										}
									}, 500);
								} else if (which == 1) {// 发送普通短信
									CallManager.sendMessage(
											NewChatActivity.this, number,
											content);
								}
							}
						}).show();
	}

	private void handlePersonNoSend(final String number, final String content) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.choice)
				.setItems(R.array.send_message_array,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									// Item 0 opens ChatActivity with the number and the typed
									// content to continue there, then closes this screen.
									Intent intent = new Intent();
									intent.setClass(NewChatActivity.this,
											ChatActivity.class);
									intent.putExtra("number", number);
									intent.putExtra("content", content);
									startActivity(intent);
									finish();
								} else if (which == 1) {// 发送普通短信
									CallManager.sendMessage(
											NewChatActivity.this, number,
											content);
								}
							}
						}).show();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there. Message 0 relies
	 * on sendMessage having already set dlg, and opens the chat for the number still shown in the
	 * field.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				dlg.dismiss();
				String number = editNumber.getText().toString();
				CallManager.startChat(NewChatActivity.this, number);
				finish();
				break;
			}
		};
	};

	private void sendMessage(final String number, final String content) {
		// Kept in dlg so the handler can dismiss it once the timer fires.
		dlg = ProgressDialog.show(this, getString(R.string.please_wait),
				getString(R.string.sending_message));

		new Thread() {
			public void run() {
				super.run();
				// Runs off the main thread so the send does not block the UI; its result is not
				// examined here.
				MessageManager.getInstance().sendMessage(number, content, 0);
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with both fields empty closes the screen at once; with any text it falls through to
		// the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String number = editNumber.getText().toString();
			String content = editContent.getText().toString();
			if (number.equals("") && content.equals("")) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
