package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.talromex.mway.mobilepartner.R;

/**
 * Help screen. Shows the bundled help text (R.string.help_text, HTML) in a WebView, so it needs no
 * network.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		ImageButton backBtn = (ImageButton) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		// With a base URL the text is taken as UTF-8 as given; plain loadData would need the
		// Chinese text percent-encoded.
		webView.loadDataWithBaseURL(null, getString(R.string.help_text),
				"text/html", "utf-8", null);
	}
}
