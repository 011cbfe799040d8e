/*
 * Drives the screen for one voice call: it shows the ringing choices for an incoming call, and the
 * status, timer and controls for a call being placed or in progress. onCreate looks up the
 * MyAVSession from the intent's "id", resolves the caller's name, photo and place, and hands
 * itself to CallManager so that later call-state changes reach updateState. Buttons and the keypad
 * turn user actions into SIP invite events or session calls. One Timer, timerSuicide, closes the
 * screen 2000 ms after the call ends and releases the session 10 s after a local hang-up. While
 * the screen is resumed, a broadcast receiver updates the network-strength label and failure tips.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.events.InviteEventArgs;
import com.talromex.mway.mobilepartner.events.InviteEventTypes;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.manager.PlaceManager;
import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.session.MyAVSession;
import com.talromex.mway.mobilepartner.utils.AsyncImageLoader;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;
import com.talromex.mway.mobilepartner.utils.PhoneUtils;
import com.talromex.mway.mobilepartner.utils.UriUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 通话中,或者接听电话的界面
 * 
 */
public class CallingActivity extends Activity implements
		SensorEventListener {
	/**
	 * Delay in milliseconds between the call ending and the screen finishing itself, used by both
	 * hangupCall and the CALL_TERMINATED branch.
	 */
	private final int terminatedWaitTime = 2000;
	private TextView textTips;

	public static final int CALL_IN = 1;
	public static final int CALL_OUT = 0;

	private TextView textPhone;
	private TextView textPlace;

	private TextView btnAccept;
	private TextView btnReject;
	private TextView btnHangup;

	private LinearLayout btnLayout;

	/**
	 * Starts true and is cleared only when the user presses accept or reject, so a call that ends
	 * untouched still reads as missed through isCallMiss.
	 */
	private boolean callMiss = true;
	public MyAVSession avSession;
	private Timer timerSuicide;
	/**
	 * Set once hangupCall has queued cleanAVCallSessionTask; onDestroy then leaves timerSuicide
	 * running so that the release still happens after the screen is gone.
	 */
	private boolean sessionReleasePending = false;
	public Timer timerBlankPacket;

	private ImageView blackImg;

	/**
	 * Static pair set when a call is accepted while another call is active: the held call and the
	 * new one. Both are cleared when any call screen reaches CALL_TERMINATED.
	 */
	public static MyAVSession hodingSession;
	public static MyAVSession incallingSession;
	private ImageView image;
	private TextView wifiRssi;
	private ImageView image_RSSI;
	private int countBlankPacket = 0;

	static final int TONE_DURATION = 150;

	ToneGenerator toneGenerator;
	private String remoteUri;

	public static final int SPEAKER_ON = 90;
	public static final int SPEAKER_OFF = 91;
	private boolean isSpeakerOn = false;
	private boolean isMicClosed = false;
	private int wifiLevel = 0;

	private final static int LOAD_PLACE_FINISH = 0;

	// 联系人信息

	private TextView textName;
	private String number;

	private LinearLayout layout_BottomOut;
	private LinearLayout layout_CallingPad;
	private TextView btnSpeaker;
	private TextView btnMic;
	private long startTime = 0l;
	private Timer timerInCall;
	private SensorManager sensorManager;
	private Sensor proxSensor;
	private int screenTimeout;
	private String showName = "";

	/**
	 * Carries place lookups that finish on another thread back to the UI thread before textPlace
	 * is changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_PLACE_FINISH:
				textPlace.setText((String) msg.obj);
				break;

			}
		}
	};
	/**
	 * Proximity sensor range captured at registration; readings below it count as "near" in
	 * onSensorChanged.
	 */
	private float maxRange;

	/**
	 * Keys are pad digits and values are passed to ToneGenerator.startTone. ToneGenerator numbers
	 * DTMF tones 0–9 as the digits, with 10 for star and 11 for pound, so each key maps to itself.
	 * A key missing from the map would unbox null in sendDTMF.
	 */
	public static final HashMap<Integer, Integer> mToneMap;

	static {
		mToneMap = new HashMap<Integer, Integer>();
		mToneMap.put(1, 1);
		mToneMap.put(2, 2);
		mToneMap.put(3, 3);
		mToneMap.put(4, 4);
		mToneMap.put(5, 5);
		mToneMap.put(6, 6);
		mToneMap.put(7, 7);
		mToneMap.put(8, 8);
		mToneMap.put(9, 9);
		mToneMap.put(0, 0);
		mToneMap.put(11, 11); // #
		mToneMap.put(10, 10); // *
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calling_new);
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// The proximity listener is registered only when the device has such a sensor.
			// onDestroy unregisters it under the same null checks.
			if (proxSensor == null) {
				proxSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (proxSensor != null) {
					maxRange = proxSensor.getMaximumRange();
					sensorManager.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
					LogHelper.trace("registe proxSensor success");
				}
			}
		}
		LogHelper.trace("calling oncreate");
		findViews();
		// Accept checks for another active call first. If one exists, it is put on hold and both
		// sessions are recorded in the static fields, and acceptCall is not called from this
		// branch. Otherwise the incoming call is accepted directly.
		btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 只有在本次接电时有其它通话识别为呼叫等待
				MyAVSession currSession = MyAVSession
						.getFirstActiveCallAndNot(avSession.getId());
				if (currSession != null) {
					currSession.holdCall();
					hodingSession = currSession;
					incallingSession = avSession;

				} else {
					avSession.acceptCall();
				}
				setCallMiss(false);
			}

		});

		btnReject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCallMiss(false);
				hangupCall();
			}

		});

		btnHangup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(CallingActivity.this,
						R.string.hanguping,
						Toast.LENGTH_SHORT).show();
				btnHangup.setEnabled(false);
				hangupCall();
			}

		});

		timerInCall = new Timer();
		timerSuicide = new Timer();
		timerBlankPacket = new Timer();

		// setContext必须在updateState前面
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// A missing "id" gives -1. When no session matches, the else branch treats the call as
		// already ended.
		long id = getIntent().getLongExtra("id", -1);
		avSession = MyAVSession.getSession(id);
		if (avSession != null) {
			avSession.setContext(CallingActivity.this);
			remoteUri = avSession.getRemoteParty();
			number = UriUtils.extractNumberFromAddress(remoteUri);
			number = Utils.delV(number);
			// Outgoing states only strip a leading "+86" (for example "+861234" becomes "1234").
			// Incoming numbers go through PhoneUtils formatting instead.
			if (avSession.getState() == MyAVSession.CallState.CALL_INPROGRESS
					|| avSession.getState() == MyAVSession.CallState.REMOTE_RINGING) {
				if (number.startsWith("+86")) {
					number = number.substring(3);
				}
			} else {// incomming call
				number = PhoneUtils.formatTelAndMobileNumberWith86(number);
			}
			String name = PersonManager.getInstance().getPersonNameByNumber(
					number);
			// The lookup returns the number itself when there is no contact. The separate phone
			// line is then hidden so the same digits are not shown twice.
			if (name.equals(number)) {
				textPhone.setVisibility(View.GONE);
			} else {
				textPhone.setVisibility(View.VISIBLE);
				textPhone.setText(number);
			}
			textName.setText(name);
			showName = name;

			updateState(avSession.getState());
			CallManager.setCallingActivity(CallingActivity.this,
					avSession.getId());
		} else {
			// 没有AVSession，电话已经挂断了
			layout_BottomOut.setVisibility(View.VISIBLE);
			btnLayout.setVisibility(View.GONE);

			number = getIntent().getStringExtra("number");
			// With neither a session nor a number there is nothing to show. The screen closes and
			// the notification is cleared, returning before the speaker, photo and place setup
			// that follows.
			if (number == null || number.equals("")) {
				finish();
				ServiceManager.cancelAVCallNotif();
				return;
			} else {
				number = Utils.delV(number);
				if (number.startsWith("+86")) {
					number = number.substring(3);
				}
				String name = PersonManager.getInstance().getPersonNameByNumber(
						number);
				if (name.equals(number)) {
					textPhone.setVisibility(View.GONE);
				} else {
					textPhone.setVisibility(View.VISIBLE);
					textPhone.setText(number);
				}
				textName.setText(name);
				showName = name;
			}
			layout_BottomOut.setVisibility(View.VISIBLE);
			btnLayout.setVisibility(View.GONE);
			updateState(MyAVSession.CallState.CALL_TERMINATED);
		}
		// getNetworkState value 2 is the case this class pairs with the gprs strings; it shows a
		// short toast here.
		if (NetworkUtil.getNetworkState() == 2) {
			toastShort(R.string.toast_gprs);
		}
		initSpeakOnAndMic();
		loadContactPhoto();
		loadContactPlace();
	}

	private void findViews() {
		textTips = (TextView) findViewById(R.id.callTips);
		textPlace = (TextView) findViewById(R.id.callPlace);
		textName = (TextView) findViewById(R.id.callName);
		textPhone = (TextView) findViewById(R.id.callPhone);
		btnAccept = (TextView) findViewById(R.id.btnAcceptCall);
		btnReject = (TextView) findViewById(R.id.btnRejectCall);
		btnHangup = (TextView) findViewById(R.id.btnHangupCall);
		btnLayout = (LinearLayout) findViewById(R.id.callBtnLayout);

		layout_BottomOut = (LinearLayout) findViewById(R.id.calling_bottom_out); // 通话中
		layout_CallingPad = (LinearLayout) findViewById(R.id.calling_pad);

		image = (ImageView) findViewById(R.id.callPhoto);
		image_RSSI = (ImageView) findViewById(R.id.image_RSSI);
		wifiRssi = (TextView) findViewById(R.id.wifiRssi);

		btnSpeaker = (TextView) findViewById(R.id.btnSpeaker);
		btnMic = (TextView) findViewById(R.id.btnMic);
		
		blackImg = (ImageView) findViewById(R.id.frontBlack);

	}

	/**
	 * Takes speaker and mic state from the session so the buttons match the live call. Both
	 * setters also push that state back: the speaker through a SIP event, the mic through the
	 * session.
	 */
	private void initSpeakOnAndMic() {
		if (avSession == null) {
			isSpeakerOn = false;
			isMicClosed = false;
		} else {
			isSpeakerOn = avSession.isSpeakOn();
			isMicClosed = avSession.isAudioPaused();
		}
		setSpeakerphoneOn(isSpeakerOn);
		setAudioOnPause(isMicClosed);

	}

	private void updateSpeaker() {
		btnSpeaker.setSelected(isSpeakerOn);
	}

	private void initWifiLevel() {
		int nRssi = NetworkUtil.getWifiRssi(this);
		updateWifiLevel(nRssi);
	}

	private void updateMic() {
		btnMic.setSelected(isMicClosed);
	}

	/** 显示联系人头像 **/
	private void loadContactPhoto() {
		// A non-null PersonState marks the number as a friend for the photo lookup. A cached
		// bitmap is shown at once, or else the default head image. The async callback later
		// replaces it on the UI thread, and only with a non-null bitmap.
		PersonState ps = PersonManager.getInstance().getPersonStateByNumber(
				this.number);
		boolean bFriend = (ps != null) ? true : false;
		Bitmap bitmap = PhotoManager.getInstance().getContactPhoto(number,
				null, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(final Bitmap bitmap, String number) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (bitmap != null) {
									image.setImageBitmap(bitmap);
									image.invalidate();
								}
							}

						});
					}

				}, bFriend, 1);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.calling_head);
		}
	}

	/** 显示联系人位置信息 **/
	private void loadContactPlace() {
		// Strips dialing prefixes before the place lookup. "95096" plus more digits drops six
		// characters, one past the prefix, so "950961234" becomes "234". Another leading "9" drops
		// two characters, so "91234" becomes "234". A leading "09" drops three. A number exactly
		// five characters long that starts with "9" is left unchanged.
		String placenumber = number;
		if (placenumber.startsWith("95096")
				&& placenumber.length() != "95096".length()) {
			placenumber = placenumber.substring("95096".length() + 1);
		} else if (placenumber.startsWith("9")
				&& placenumber.length() != "95096".length()) {
			placenumber = placenumber.substring(2);
		} else if (placenumber.startsWith("09")) {
			placenumber = placenumber.substring(3);
		}
		// The return value is shown right away. A later result from the callback arrives through
		// the handler as LOAD_PLACE_FINISH and overwrites it.
		String place = PlaceManager.getInstance().getPlace(placenumber, null,
				new PlaceManager.PlaceCallback() {

					@Override
					public void placeLoaded(String number, String place) {
						Message message = handler.obtainMessage(
								LOAD_PLACE_FINISH, place);
						handler.sendMessage(message);// 发送消息，添加到消息队列中
					}
				});
		textPlace.setText(place);
	}

	@Override
	protected void onResume() {
		super.onResume();
		listenNotify();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopNotify();
	}

	/**
	 * Registered in onResume and unregistered in onPause, so the two must stay paired;
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private void listenNotify() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talromex.mway.mobilepartner.WIFI_RSSI_CHANGED");
		filter.addAction("android.mobilepartner.callstate");
		registerReceiver(receiver, filter);
	}

	private void stopNotify() {
		unregisterReceiver(receiver);
	}

	// wifi广播
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();

			if (actionString.equals("com.talromex.mway.mobilepartner.WIFI_RSSI_CHANGED")) {
				// A missing extra reads as 0 and is passed on like any other RSSI value.
				int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
				updateWifiLevel(newRssi);

			} else if (actionString.equals("android.mobilepartner.callstate")) {
				int strId = R.string.call_cant_connect;
				// A missing or negative type leaves the tip text alone. An unlisted value of 0 or
				// more falls through to the default call_cant_connect.
				int type = intent.getIntExtra("type", -1);
				if (type >= 0) {
					switch (type) {
					case 2:
						strId = R.string.call_cant_connect;
						break;
					case 1:
						strId = R.string.call_busy;
						break;
					case 0:
						strId = R.string.call_no_found;

						break;
					case 4:
						strId = R.string.call_decline;
						break;
					case 3:
						strId = R.string.call_time_out;
						break;
					}
					textTips.setText(strId);
				}

			}
		}
	};

	/**
	 * Network states 2 and -1 ignore the RSSI and show the strong icon with a network label.
	 * Otherwise the RSSI is bucketed into levels 0–2, and any other level leaves the icon and text
	 * as they were.
	 */
	private void updateWifiLevel(int newRssi) {
		if (NetworkUtil.getNetworkState() == 2) {
			image_RSSI.setImageResource(R.drawable.calling_rssi_strong);
			wifiRssi.setText(R.string.gprs_network);
		} else if (NetworkUtil.getNetworkState() == -1) {
			image_RSSI.setImageResource(R.drawable.calling_rssi_strong);
			wifiRssi.setText(R.string.unknow_network);
		} else {
			wifiLevel = NetworkUtil.getWifiRSSILevel(newRssi);
			switch (wifiLevel) {
			case 0:
				image_RSSI.setImageResource(R.drawable.calling_rssi_weak);
				wifiRssi.setText(R.string.rssi_weak);

				break;
			case 1:
				image_RSSI.setImageResource(R.drawable.calling_rssi_normal);
				wifiRssi.setText(R.string.rssi_normal);

				break;
			case 2:
				image_RSSI.setImageResource(R.drawable.calling_rssi_strong);
				wifiRssi.setText(R.string.rssi_strong);

				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// clean timer
		timerInCall.cancel();
		// Cancels the pending finish task so it cannot call finish on a destroyed activity.
		timerTaskSuicide.cancel();
		// A scheduled session release still runs and then stops the timer itself.
		if (!sessionReleasePending) {
			timerSuicide.cancel();
		}
		cancelBlankPacket();
		toneGenerator.release();

		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		if (sensorManager != null) {
			if (proxSensor != null) {
				sensorManager.unregisterListener(this);
				proxSensor = null;
				LogHelper.trace("unregiste proxSensor success");
			}
		}

        // Detaches the session from this screen and tells CallManager to drop its registration
        // only when CallManager still has one for this call.
        if (avSession != null) {
            avSession.setContext(null);
            if (CallManager.getActivity(avSession.getId()) != null) {
                CallManager.destroyActivity();
            }
        }
		super.onDestroy();
	}

	// 主动挂断电话，等待两秒再到platform destroy
	private void hangupCall() {
		// Posts the HANGUP invite event first, then runs the session's hangUp on a separate thread
		// off the UI thread.
		InviteEventArgs eargs = new InviteEventArgs(avSession.getId(),
				InviteEventTypes.HANGUP, "end the call");
		ServiceManager.getSipService().onInviteEvent(eargs);
		if (avSession != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					avSession.hangUp();
				}
			}).start();
		}
		// java.util.Timer throws IllegalStateException when a task is already scheduled or the
		// timer is cancelled. Each schedule is guarded on its own, so one failing does not stop
		// the other. sessionReleasePending is set only if the release was queued.
		try {
			timerSuicide.schedule(timerTaskSuicide, terminatedWaitTime);
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		try {
			// Releases the session 10000 ms after hang-up, well after the 2000 ms finish, so the
			// session outlives this screen.
			timerSuicide.schedule(cleanAVCallSessionTask, 5000 * 2);
			sessionReleasePending = true;
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		ServiceManager
				.refreshAVCallNotif(R.drawable.phone_call_25);
	}

	private TimerTask timerTaskSuicide = new TimerTask() {
		@Override
		public void run() {
			ServiceManager.cancelAVCallNotif();
			finish();
		}
	};

	private TimerTask cleanAVCallSessionTask = new TimerTask() {
		@Override
		public void run() {
			MyAVSession.releaseSession(avSession);
			// Cancelling the timer here ends its thread, since nothing else is scheduled on it
			// after the release.
			timerSuicide.cancel();
		}
	};

	/** 从通话开始时计算,系统时间 **/
	private TimerTask timerTaskInCall = new TimerTask() {
		@Override
		public void run() {
			// Elapsed time is measured from the session's start time, not from when this screen
			// opened, so a recreated screen keeps counting.
			final long length = System.currentTimeMillis() - startTime;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textTips.setText(getCallLength((int) length));
				}
			});
		}
	};

	/**
	 * Turns milliseconds into "mm:ss", with an hour field only when needed: 3725000 gives 3725 s,
	 * which is "01:02:05", and 65000 gives "01:05". Callers cast a long to int, so lengths past
	 * about 24.8 days wrap.
	 */
	private String getCallLength(int time) {
		time = time / 1000;
		int hour = time / 3600;
		int minute = (time % 3600) / 60;
		int second = time % 60;
		if (hour > 0) {
			return String.format("%02d:%02d:%02d", hour, minute, second);
		} else {
			return String.format("%02d:%02d", minute, second);
		}
	}

	public TimerTask timerTaskBlankPacket = new TimerTask() {
		@Override
		public void run() {
			// Pushes a blank packet on runs with count 0, 1 and 2. The fourth run cancels the task
			// and resets the count, so three packets are sent per scheduling.
			if (countBlankPacket < 3) {
				if (avSession != null) {
					avSession.pushBlankPacket();
				}
				countBlankPacket++;
			} else {
				this.cancel();
				countBlankPacket = 0;
			}
		}
	};

	private void cancelBlankPacket() {
		timerBlankPacket.cancel();
		countBlankPacket = 0;
	}

	/**
	 * Keeps the local flag and button highlight in step. The SIP event is sent only when there is
	 * a session, so without one only the button changes.
	 */
	public void setSpeakerphoneOn(boolean on) {
		isSpeakerOn = on;
		LogHelper.trace("setSpeakerphoneOn=" + on);
		if (avSession != null) {
			InviteEventTypes t = on ? InviteEventTypes.SPEAKERON
					: InviteEventTypes.SPEAKEROFF;
			InviteEventArgs eargs = new InviteEventArgs(avSession.getId(), t,
					"set speaker");
			ServiceManager.getSipService().onInviteEvent(eargs);
		}
		updateSpeaker();
	}

	public void setInCallMode(boolean bInCall) {
        if (bInCall) {
            MainApplication.getSDKVersion();
        } else {
            MainApplication.getSDKVersion();
        }
	}

	/**
	 * Callers pass isMicClosed, so true pauses outgoing audio. Without a session the mic button
	 * highlight is not refreshed.
	 */
	public void setAudioOnPause(boolean sendingAudio) {
		if (avSession == null) {
			LogHelper.trace("avSession = null");
		} else {
			avSession.setAudioOnPause(sendingAudio);
			updateMic();
		}
	}

	public void showCallUserNotFound() {
		Toast.makeText(this, R.string.user_no_found, Toast.LENGTH_LONG)
				.show();
	}

	public void showCallCanNotConnected() {
		Toast.makeText(this, R.string.user_cant_connect, Toast.LENGTH_LONG)
				.show();
	}

	public void showCallBusy() {
		Toast.makeText(this, R.string.user_busy, Toast.LENGTH_LONG).show();
	}

	public void showTimeout() {
		Toast.makeText(this, R.string.user_time_out, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Each key plays a local tone, sends the DTMF digit to the session and appends the character
	 * to textName. togglePad clears textName when the pad opens, so the typed digits show in place
	 * of the name.
	 */
	public void onPadClicked(View v) {
		switch (v.getId()) {
		case R.id.calling_pad_1:
			sendDTMF(1);
			textName.append("1");
			break;

		case R.id.calling_pad_2:
			sendDTMF(2);
			textName.append("2");
			break;

		case R.id.calling_pad_3:
			sendDTMF(3);
			textName.append("3");
			break;

		case R.id.calling_pad_4:
			sendDTMF(4);
			textName.append("4");
			break;

		case R.id.calling_pad_5:
			sendDTMF(5);
			textName.append("5");
			break;

		case R.id.calling_pad_6:
			sendDTMF(6);
			textName.append("6");
			break;

		case R.id.calling_pad_7:
			sendDTMF(7);
			textName.append("7");
			break;

		case R.id.calling_pad_8:
			sendDTMF(8);
			textName.append("8");
			break;

		case R.id.calling_pad_9:
			sendDTMF(9);
			textName.append("9");
			break;

		case R.id.calling_pad_star:
			sendDTMF(10);
			textName.append("*");
			break;

		case R.id.calling_pad_0:
			sendDTMF(0);
			textName.append("0");
			break;

		case R.id.calling_pad_sharp:
			sendDTMF(11);
			textName.append("#");
			break;
		}
	}

	public void onControlClicked(View v) {
		switch (v.getId()) {
		case R.id.btnContact:
			enterContactActivity();
			break;

		case R.id.btnSpeaker:
			toggleSpeaker();
			break;

		case R.id.btnMic:
			toggleMic();
			break;

		case R.id.btnPad:
			togglePad((TextView) v);
			break;
		}
	}

	private void enterContactActivity() {
		Intent i = new Intent(this, ContactListActivity.class);
		i.putExtra("action", 11);
		startActivity(i);
	}

	private void toggleSpeaker() {
		isSpeakerOn = !isSpeakerOn;
		setSpeakerphoneOn(isSpeakerOn);
	}

	private void toggleMic() {
		isMicClosed = !isMicClosed;
		setAudioOnPause(isMicClosed);
	}

	/**
	 * Closing the pad restores the saved showName over any digits typed while it was open.
	 */
	private void togglePad(TextView v) {
		if (layout_CallingPad.getVisibility() != View.VISIBLE) {
			v.setSelected(true);
			layout_CallingPad.setVisibility(View.VISIBLE);
			textName.setText("");
		} else {
			v.setSelected(false);
			layout_CallingPad.setVisibility(View.GONE);
			textName.setText(showName);
		}
	}

	private void toastShort(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private void toastShort(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	private void sendDTMF(int digitNum) {
		int tone = mToneMap.get(digitNum);
		toneGenerator.startTone(tone, TONE_DURATION);
		if (avSession != null)
			avSession.sendDTMF(digitNum);
	}

	/**
	 * Only CALL_INPROGRESS posts its view changes to the UI thread. The other branches touch views
	 * directly and so must be called on the UI thread.
	 */
	public void updateState(final MyAVSession.CallState state) {
		switch (state) {
		case CALL_INCOMING:
			LogHelper.trace("updateState->CALL_INCOMING");
			textTips.setText(R.string.received_call);
			layout_BottomOut.setVisibility(View.GONE);
			btnLayout.setVisibility(View.VISIBLE);
			break;
		case CALL_INPROGRESS:
			LogHelper.trace("updateState->CALL_INPROGRESS");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textTips.setText(R.string.connecting);
					layout_BottomOut.setVisibility(View.VISIBLE);
					btnLayout.setVisibility(View.GONE);
				}
			});

			break;
		case REMOTE_RINGING:
			textTips.setText(R.string.remote_ringing);
			layout_BottomOut.setVisibility(View.VISIBLE);
			btnLayout.setVisibility(View.GONE);
			break;
		case INCALL:
			LogHelper.trace("updateState->INCALL");
			// timerTaskInCall can be scheduled only once, and this call is not wrapped in a try.
			// INCALL must therefore reach this screen at most once.
			startTime = avSession.getStartTime();
			timerInCall.schedule(timerTaskInCall, 0, 1000);
			textTips.setText(R.string.calling);
			layout_BottomOut.setVisibility(View.VISIBLE);
			btnLayout.setVisibility(View.GONE);

			break;
		case CALL_TERMINATED:
			LogHelper.trace("updateState->CALL_TERMINATED");
			textTips.setText(R.string.call_done);
			btnHangup.setEnabled(false);
			btnAccept.setEnabled(false);
			btnReject.setEnabled(false);
			// If hangupCall already queued timerTaskSuicide, or the timer was cancelled, this
			// throws IllegalStateException, which is caught; the earlier 2000 ms finish stands.
			try {
				timerSuicide.schedule(timerTaskSuicide, new Date(new Date()
						.getTime() + terminatedWaitTime));
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
			timerTaskInCall.cancel();

			timerBlankPacket.cancel();
			hodingSession = null;
			incallingSession = null;
			break;
		}
	}

	public boolean isCallMiss() {
		return callMiss;
	}

	public void setCallMiss(boolean callMiss) {
		this.callMiss = callMiss;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			int sensorType = event.sensor.getType();
			if (sensorType == Sensor.TYPE_PROXIMITY) {
				if (event.values != null && event.values.length > 0) {
					// A reading below the sensor's maximum means something is near, such as the
					// ear. The black overlay then covers the screen, and it is removed once the
					// reading returns to the maximum.
					if (event.values[0] < maxRange) {
						LogHelper.trace("reenableKeyguard()");
						showFrontBlack();
					} else {
						LogHelper.trace("disableKeyguard()");
						hideFrontBlack();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showFrontBlack() {
		blackImg.setVisibility(View.VISIBLE);
	}

	private void hideFrontBlack() {
		blackImg.setVisibility(View.GONE);
	}

	/** 按音量键时停止ringtone **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys only silence the ringtone here; returning the default handling still changes
		// the volume, which onCreate pointed at the voice-call stream.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			ServiceManager.getSoundService().stopRingTone();
		}
		return super.onKeyDown(keyCode, event);
	}
}
