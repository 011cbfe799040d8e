/*
 * Management screen for an ordered roaming tone: the user types text, hears a tone the server
 * makes from it, submits it, or cancels the service. Listening sends the text, gets back a media
 * URL, and tries to download it to a temporary file on the SD card; without a download it streams
 * the URL. The path to play is kept in wmaUrl. Submitting is allowed only for the text just
 * listened to. On success the temporary file is renamed to the permanent ring file and the URL is
 * saved in settings. Every server call runs on a background thread behind a cancelable progress
 * dialog and reports back through the Handler.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.interfaces.OnAlertDialogOKListener;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.AlertDialogUtil;
import com.talromex.mway.mobilepartner.utils.FileDownloadUtil;
import com.talromex.mway.mobilepartner.utils.RoamingRingtoneUtil;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.utils.XdmUtil;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.io.File;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RoamingToneActivity1 extends Activity implements View.OnClickListener {
	private static final int FAIL = 0;
	private static final int SUCCESS = 1;
	private static final int LISTEN_SUCCESS = 2;
	private static final int LISTEN_FAIL = 3;
	private static final int SUBMIT_SUCCESS = 4;
	private static final int SUBMIT_FAIL = 5;
	/**
	 * Return value of FileDownloadUtil.downFileAndSave meaning the file was saved; compared with
	 * download results, not used as a Handler code.
	 */
	private static final int DOWNLOAD_SUCCESS = 0;
	private LinearLayout defaultRing;
	private Button btnListen;
	private EditText listen;
	private TextView textDefaultRing;
	/**
	 * What playMedia plays: the permanent local ring file, the temporary download, the server URL,
	 * or the URL saved by an earlier submit.
	 */
	private String wmaUrl;
	private MediaPlayer player;
	/**
	 * mediaText is the text last sent for listening, and mediaUrl is the URL the server returned
	 * for it. Submit needs both to match the current input, and mediaUrl is saved to settings on
	 * SUBMIT_SUCCESS.
	 */
	private String mediaText = null;
	private String mediaUrl = null;
	private ProgressDialog dlg;
	/**
	 * When true, playMedia plays the bundled raw tone instead of wmaUrl. It is set only when there
	 * is no local ring file and no saved URL, and reset when playback completes.
	 */
	private boolean IS_RAW_MP3 = false;
	private boolean isChanged = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// FAIL and SUCCESS are sent only by unSubRoamingTone, so their dialogs describe
			// unsubscribing.
			case FAIL:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				XdmUtil.showFailDlg(RoamingToneActivity1.this, getString(R.string.unsub_roaming_fail_title),
						getString(R.string.unsub_roaming_fail_message),msg.arg1);
				break;
			case SUCCESS:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				
				AlertDialogUtil.showCancel(RoamingToneActivity1.this,
						getString(R.string.tip), getString(R.string.unsub_roaming_success),
						R.string.ok, new OnAlertDialogOKListener() {

							@Override
							public void onOK() {
								finish();
							}
						});
				
				break;
			case LISTEN_SUCCESS:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}

				playMedia();
				break;
			case LISTEN_FAIL:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}

				Toast.makeText(RoamingToneActivity1.this, R.string.listen_fail, Toast.LENGTH_SHORT).show();
				break;
			case SUBMIT_SUCCESS:
				// save the new ring tone url to settings
				SettingUtils.setSetting(RoamingToneActivity1.this, RoamingRingtoneUtil.getRoamingToneKey(), mediaUrl);

				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				AlertDialogUtil.showCancel(RoamingToneActivity1.this,
						getString(R.string.tip), getString(R.string.submit_roaming_success),
						R.string.ok, null);
				break;
			case SUBMIT_FAIL:
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				// msg.obj is the server data string, or "" when no result came back; it fills the
				// placeholder in the failure message.
				String contentFail = String.format(getString(R.string.submit_roaming_fail_message), msg.obj.toString());
				
				AlertDialogUtil.showCancel(RoamingToneActivity1.this,
						getString(R.string.tip), contentFail,
						R.string.ok, null);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roaming_ringtone_1_layout);
		wmaUrl = "";
		listen = (EditText) findViewById(R.id.input);
		btnListen = (Button) findViewById(R.id.btn_listen);
		textDefaultRing = (TextView) findViewById(R.id.text_defaultRing);
		defaultRing = (LinearLayout) findViewById(R.id.system_ringtone_layout);
		// Every typed or pasted chunk passes through replaceSpecialChar, so the listed symbols
		// never reach the field.
		listen.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				return replaceSpecialChar(source.toString());
			}
		} });
	}

	@Override
	protected void onDestroy() {
		// Releases a player still held so its native resources are freed with the activity.
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	/**
	 * These helpers post to the UI thread because playMedia calls them from its background thread.
	 * Clickable state and grey text together mark a control as unavailable during playback.
	 */
	private void enableButton(final Button btn) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn.setClickable(true);
				btn.setTextColor(0xFF5F5F5F);
			}
		});
	}

	private void disableButton(final Button btn) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn.setClickable(false);
				btn.setTextColor(0xFFAAAAAA);
			}
		});
	}

	private void disableLayout(final LinearLayout layoutRing) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				defaultRing.setClickable(false);
				textDefaultRing.setTextColor(0xFFAAAAAA);
			}
		});
	}

	private void enableLayout(final LinearLayout layoutRing) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				defaultRing.setClickable(true);
				textDefaultRing.setTextColor(0xFF5F5F5F);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.intro_layout:

			AlertDialogUtil.showCancel(RoamingToneActivity1.this, getString(R.string.intro),
					getString(R.string.intro_roamingtone2), R.string.ok, null);

			break;
		case R.id.btn_cancel:
			AlertDialogUtil.showOKCancel(RoamingToneActivity1.this,
					getString(R.string.cancel_business), 
					getString(R.string.cancel_roaming_ringtone_dlg_content),
					R.string.ok, R.string.cancel, 
					new OnAlertDialogOKListener() {

						@Override
						public void onOK() {
							unSubRoamingTone();
						}
					});
			break;
		// Picks the source in this order: the permanent local ring file if it exists, then the URL
		// saved by an earlier submit, then the bundled raw tone through IS_RAW_MP3.
		case R.id.system_ringtone_layout:
			File file = new File(RoamingRingtoneUtil.getLocalRingUrl());
			if (file.exists()) {
				wmaUrl = RoamingRingtoneUtil.getLocalRingUrl();
			} else {
				String url = SettingUtils.getSetting(this, RoamingRingtoneUtil.getRoamingToneKey(), "");

				if (!url.equals("")) {
					wmaUrl = url;
				} else {
					IS_RAW_MP3 = true;
				}
			}
			playMedia();
			break;
		case R.id.btn_listen:
			String text = listen.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				/*
				 * if listen the same text and has media url then play the media
				 * else send the request to server and download the media then
				 * play it
				 */
				if (text.equals(mediaText) && !TextUtils.isEmpty(mediaUrl)) {
					playMedia();
				} else {
					mediaText = text;
					mediaUrl = null;
					listenRingDIY(text);
				}
			} else {
				Toast.makeText(this, R.string.listen_text_empty, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_submit:
			// The current text must equal mediaText and mediaUrl must be set, which happens only
			// after a successful listen. Editing the text after listening, or a failed listen,
			// blocks submit.
			if (!listen.getText().toString().equals(mediaText) || TextUtils.isEmpty(mediaUrl)) {
				Toast.makeText(this, R.string.listen_before_submit, Toast.LENGTH_SHORT).show();
			} else {
				submitRingDIY();
			}
			break;
		default:
			break;
		}
	}

	private void submitRingDIY() {
		final Thread thread = new Thread() {
			public void run() {
				super.run();

				Result subresult = XdmManager.getInstance().postSubmitRoamingTone(mediaUrl);

				if (!isInterrupted()) {
					if (subresult != null && (subresult.getCode() == 0 || RoamingRingtoneUtil.isCodeHasOrder(subresult.getCode()))) {
						// submit succeed rename the file
						if(FileDownloadUtil.isExistSDCard()) {
							// The permanent file name is taken over by the new tone. wmaUrl is
							// moved to that name only when it pointed at the temporary file, so a
							// streamed URL keeps playing from the server.
							if (FileDownloadUtil.rename(RoamingRingtoneUtil.getLocalTempRingUrl(),
										RoamingRingtoneUtil.getLocalRingUrl())
									&& RoamingRingtoneUtil.getLocalTempRingUrl().equals(wmaUrl)) {
								wmaUrl = RoamingRingtoneUtil.getLocalRingUrl();
							}
						}
						Message msg = handler.obtainMessage(SUBMIT_SUCCESS);
						msg.obj = subresult.getData().toString();
						handler.sendMessage(msg);
					} else { // submit fail
						Message msg = handler.obtainMessage(SUBMIT_FAIL);
						msg.arg1 = subresult == null ? -1 : subresult.getCode();
						msg.obj = subresult == null ? "" : subresult.getData().toString();
						handler.sendMessage(msg);
					}
				}

			};
		};

		String content = getString(R.string.submit_RoamingTone);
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

	private void listenRingDIY(final String text) {
		final Thread thread = new Thread() {
			public void run() {
				super.run();

				Result result = XdmManager.getInstance().postListenRoamingTone(text);

				if (!isInterrupted()) {
					if (result != null && result.getCode() == 0) {
						// listen succeed
						mediaUrl = result.getData().toString();
						// A successful listen always posts LISTEN_SUCCESS. With no SD card, or any
						// download result other than DOWNLOAD_SUCCESS, wmaUrl falls back to
						// streaming mediaUrl. mediaUrl is assigned on this thread before the
						// Handler or a later click reads it.
						if(FileDownloadUtil.isExistSDCard()) {
							int download_result = FileDownloadUtil.downFileAndSave(mediaUrl, RoamingRingtoneUtil.getLocalRingFolder(), RoamingRingtoneUtil.getLocalRingTempFileName());
							//download succeed
							if(download_result == DOWNLOAD_SUCCESS) {
								wmaUrl = RoamingRingtoneUtil.getLocalTempRingUrl();
								handler.sendEmptyMessage(LISTEN_SUCCESS);
							} else {
								//have exist sdcard but download fail
								wmaUrl = mediaUrl;
								handler.sendEmptyMessage(LISTEN_SUCCESS);
							}
						} else {
							//no exist sdcard and can not download
							wmaUrl = mediaUrl;
							handler.sendEmptyMessage(LISTEN_SUCCESS);
						}
					} else {
						Message msg = handler.obtainMessage(LISTEN_FAIL);
						msg.arg1 = result == null ? -1 : result.getCode();
						handler.sendMessage(msg);
					}
				}
			};
		};

		String content = getString(R.string.listen_RoamingTone);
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
	
	private void unSubRoamingTone() {
		final Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// On code 0 the shared ordered flag is cleared before SUCCESS is posted. The OK
				// button of that dialog then finishes this screen.
				Result result = XdmManager.getInstance().postUnSubRoamingTone();
				if (!isInterrupted()) {
					if (result != null && result.getCode() == 0) {
						// succeed
						RoamingRingtoneUtil.setHasOrder(false);
						handler.sendEmptyMessage(SUCCESS);
					} else {// fail
						Message msg = handler.obtainMessage(FAIL);
						msg.arg1 = result == null ? -1 : result.getCode();
						handler.sendMessage(msg);
					}
				}

			}
		};

		String content = getString(R.string.unsub_RoamingTone);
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
	 * Removes the special characters matched by the pattern below from the input.
	 */
	public String replaceSpecialChar(String str) throws PatternSyntaxException {
		// Each character in the class is removed wherever it appears, including the full-width
		// brackets; for example "a#b(c)" becomes "abc". The repeated symbols in the class have no
		// extra effect.
		String regEx = "[`~#$%^&*()+=|{}\\[\\]<>/~@#￥%&#*（）——+|{}【】]";
		Pattern p = Pattern.compile(regEx);
		return p.matcher(str).replaceAll("");
	}

	/**
	 * Plays on a new thread, since prepare() on a network URL blocks. The listen button and
	 * default-ring row are greyed while playing. The completion listener releases the player,
	 * re-enables both, and resets IS_RAW_MP3. Any exception releases the player, posts LISTEN_FAIL
	 * for the toast, and re-enables the listen button.
	 */
	private void playMedia() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					if (IS_RAW_MP3) {
						// MediaPlayer.create both loads and prepares the raw resource, so this
						// branch needs no prepare() call.
						player = MediaPlayer.create(RoamingToneActivity1.this, R.raw.bj_mobile);
					} else {
						player = new MediaPlayer();
						player.setDataSource(wmaUrl);
						player.prepare();
					}
					disableButton(btnListen);
					disableLayout(defaultRing);
					player.start();
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							enableButton(btnListen);
							enableLayout(defaultRing);
							IS_RAW_MP3 = false;
						}
					});
				} catch (Exception e) {
					if (player != null) {
						player.release();
						player = null;
					}
					handler.sendEmptyMessage(LISTEN_FAIL);
					enableButton(btnListen);
					e.printStackTrace();
				}
			}
		}.start();
	}
}
