/*
 * Walks a first-run user through three intro images in a ViewFlipper, moving by horizontal swipes
 * and ending on the login screen. Touches on the flipper go to a GestureDetector that calls back
 * into this activity. onFling moves one image at a time, keeps index in step with the shown child,
 * and sets left or right animations first. onCreate also records that the intro was shown and runs
 * XdmManager's putTermInfo on a separate thread.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.utils.SettingUtils;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

public class WelcomeIntroductionScreen extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private ViewFlipper introductionFlipper;
	private static final String TAG = WelcomeIntroductionScreen.class.getCanonicalName();
	private int introductionImages[] = {
			R.drawable.p1,
			R.drawable.p2,
			R.drawable.p3
	};
	private GestureDetector detector;
	/**
	 * Position of the shown image, 0 to count - 1; kept in step by onFling rather than read from
	 * the flipper.
	 */
	private int index = 0;
	private int count;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_introduction);

		count = introductionImages.length;
		detector = new GestureDetector(this, this);

		introductionFlipper = (ViewFlipper) findViewById(R.id.introduction_view_flipper);
		introductionFlipper.setOnTouchListener(this);
		// onDown returns false, so the listener does not consume the down event. Being
		// long-clickable lets the flipper's own touch handling claim the gesture, so later events
		// still reach onTouch and a fling can be detected.
		introductionFlipper.setLongClickable(true);


		initIntroductionFlipper();
		// Only first show.
		SettingUtils.setSetting(this, "wel_shown", true);

		new Thread() {
			@Override
            public void run() {
				super.run();
				// Runs off the main thread; nothing here waits for it.
				XdmManager.getInstance().putTermInfo();
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy().");
		super.onDestroy();
	}

	private void initIntroductionFlipper() {

		for(int i = 0; i < this.introductionImages.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(this.introductionImages[i]);
			this.introductionFlipper.addView(imageView);
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {

		System.out.println("############# onDown #############");
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = true;

		System.out.println("############# onFling #############");
		// Start x minus end x over 70 pixels is a swipe to the left, e.g. 300 to 100 gives 200,
		// which moves to the next image. Below -70 goes back, and anything in between is not
		// handled.
		if (e1.getX() - e2.getX() > 70) {
			if(this.index < this.count - 1) {
				// Animations are set before showNext so the slide runs in the swipe's direction.
				pushLeft();
				this.introductionFlipper.showNext();
				this.index ++;
			} else {
				// Past the last image: fade, close this screen and open LoginActivity.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else if (e1.getX() - e2.getX() < -70) {
			if(this.index > 0) {
				pushRight();
				this.introductionFlipper.showPrevious();
				this.index --;
			}
		} else {
			result =  false;
		}
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		return;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		return;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return this.detector.onTouchEvent(event);
	}

	/**
	 * Sets the flipper's in and out animations for moving forward; they stay in place until the
	 * next pushLeft or pushRight.
	 */
	public void pushLeft() {
		this.introductionFlipper.setInAnimation(
				AnimationUtils.loadAnimation(
						this,
						R.anim.push_left_in
						));

		this.introductionFlipper.setOutAnimation(
				AnimationUtils.loadAnimation(
						this,
						R.anim.push_left_out
						));
	}
	public void pushRight() {
		this.introductionFlipper.setInAnimation(
				AnimationUtils.loadAnimation(
						this,
						R.anim.push_right_in
						));

		this.introductionFlipper.setOutAnimation(
				AnimationUtils.loadAnimation(
						this,
						R.anim.push_right_out
						));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
