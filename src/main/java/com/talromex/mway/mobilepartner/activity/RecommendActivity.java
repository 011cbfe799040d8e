/*
 * Shows the recommendation layout and sends the back button and both recommend buttons to one
 * click handler: back finishes the screen, and each recommend button reads its URL from a string
 * resource and hands it to a view intent.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.talromex.mway.mobilepartner.R;

/**
 * Business recommendation screen. Each button opens its page (R.string.recommend_one_url,
 * recommend_two_url) in the browser.
 */
public class RecommendActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		ImageButton backBtn = (ImageButton) findViewById(R.id.backbtn);
		Button btnRecommend1 = (Button) findViewById(R.id.btnRecommend1);
		Button btnRecommend2 = (Button) findViewById(R.id.btnRecommend2);
		backBtn.setOnClickListener(this);
		btnRecommend1.setOnClickListener(this);
		btnRecommend2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Chooses the action by the clicked view's id; any other id falls to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.btnRecommend1:
			openUrl(getString(R.string.recommend_one_url));
			break;
		case R.id.btnRecommend2:
			openUrl(getString(R.string.recommend_two_url));
			break;
		default:
			break;
		}
	}

	private void openUrl(String url) {
		// Uri.parse takes the URL text as it is, and the system picks the app that opens the page.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
