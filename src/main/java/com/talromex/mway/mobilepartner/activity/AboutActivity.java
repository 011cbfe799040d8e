/*
 * Builds the about screen from its layout, makes the back button close it, and fills the version
 * line with UpdateManager's current version name.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.UpdateManager;

/**
 * About screen: the fixed about texts of the layout plus the installed version name.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		ImageButton backBtn = (ImageButton) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView version = (TextView) findViewById(R.id.about_version);
		// The version name is filled into the placeholder of the version_number format string.
		version.setText(getString(R.string.version_number,
				UpdateManager.getNowVersionName()));
	}
}
