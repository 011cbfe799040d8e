/*
 * Shows a dialog-style screen telling the user that the account was signed in elsewhere and they
 * have been forced offline. It reuses the update dialog layout, hiding the progress bar and the
 * first button row, and relabels the stop button as OK. Leaving through the button or the back key
 * goes through back(), which clears the app's notifications and returns to TabMainActivity with
 * action 2.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;

public class OtherPlaceLoginDialog extends Activity implements View.OnClickListener {

    private TextView textView;
    private ProgressBar progressBar;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window feature must be requested before setContentView, while the left icon drawable
        // is set only after the content exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        setTitle(R.string.tip);
       
        setContentView(R.layout.update_dlg);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        textView = (TextView) findViewById(R.id.dlgInfo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Button btnStop = (Button) findViewById(R.id.btnStop);
        LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout1);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layout2);
        btnStop.setOnClickListener(this);
        
        progressBar.setVisibility(View.GONE);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);
        textView.setText("检测到您的帐号在别处登录，您已被强制下线");
        btnStop.setText(R.string.ok);
       
    }

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btnOK:
			back();
			break;
		case R.id.btnStop:
			back();
			break;
		default:
			break;
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// Returning true consumes the key, so the default finish is skipped and back() decides
			// where to go.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//返回主界面
	private void back(){
		// cancelAll removes every notification this app has posted, not only one.
		NotificationManager nm2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm2.cancelAll();
		Intent intent = new Intent(this, TabMainActivity.class);
		intent.putExtra("action", 2);
		startActivity(intent);
		finish();
	}
}
