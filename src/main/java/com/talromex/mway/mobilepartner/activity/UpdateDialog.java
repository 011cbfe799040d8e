/*
 * Shows the pending update from UpdateManager in a dialog-styled activity and lets the user accept
 * or decline it. Accepting hands the download URL to whatever app views it. For a forced update,
 * the buttons then close the dialog and call MainApplication.exitMe. startDownload offers an
 * in-app path: a background thread writes the APK to an update folder and reports to handler on
 * the main thread, which updates the progress views and opens the installer. The back key is
 * swallowed, so only the buttons close the dialog.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.UpdateManager;
import com.talromex.mway.mobilepartner.model.Version;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateDialog extends Activity implements View.OnClickListener{
	private Version newVersion;
	private TextView textView;
	private ProgressBar progressBar;
	/**
	 * Values of Message.what that the download thread sends to handler.
	 */
	private static final int DOWN_UPDATE_PROGRESS = 0;
	private static final int DOWN_FINISH = 1;
	private static final int DOWN_DATA_NULL = 2;
	/**
	 * Set by the download thread before it posts DOWN_FINISH; read on the main thread by the
	 * finish case and by the stop button, which deletes whatever was written.
	 */
	private File downFile;
	private LinearLayout layout1;
	private LinearLayout layout2;
	/**
	 * Only startDownload assigns it; the stop button interrupts it only if it was set.
	 */
	private Thread downloadThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The left-icon feature has to be requested before setContentView, while its drawable can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setTitle(R.string.tip);
		setContentView(R.layout.update_dlg);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		newVersion = UpdateManager.getNewVersion();
		// finish() does not return early, so all view setup lives in the else branch.
		if(newVersion == null){
			Toast.makeText(this, R.string.have_no_new_vesion, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			textView = (TextView) findViewById(R.id.dlgInfo);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			Button btnOK = (Button) findViewById(R.id.btnOK);
			Button btnCancel = (Button) findViewById(R.id.btnCancel);
			Button btnStop = (Button) findViewById(R.id.btnStop);
			layout1 = (LinearLayout) findViewById(R.id.layout1);
			layout2 = (LinearLayout) findViewById(R.id.layout2);
			btnOK.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			btnStop.setOnClickListener(this);
			// Bytes to megabytes, e.g. 3670016 / 1024 / 1024 = 3.5, appended below as a raw
			// double.
			double size = newVersion.getSize()/1024.0/1024.0;
			StringBuffer buf = new StringBuffer();
			if(newVersion.isForceUpdate()){
				buf.append(getString(R.string.vesion_out_of_date));
			}
			buf.append(getString(R.string.now_vesion));
			buf.append(UpdateManager.getNowVersionName()+"\n");
			buf.append(getString(R.string.new_vesion));
			buf.append(newVersion.getVersion());
			buf.append("\n");
			buf.append(getString(R.string.size));
			buf.append(size);
			buf.append("MB\n"+getString(R.string.new_version_detail)+"\n");
			buf.append(newVersion.getUpdateInfo());
			textView.setText(buf.toString());
		}
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnOK:
		    // The URL goes to another app through ACTION_VIEW instead of being downloaded here;
		    // for a forced update, the home screen is then brought up and the app exits.
		    startWebDownload(newVersion.getDownUrl());
			if(newVersion.isForceUpdate()){
				showHome();
				MainApplication.exitMe();
			}
			finish();
			break;
		case R.id.btnCancel:
			finish();
			if(newVersion.isForceUpdate()){
				showHome();
				MainApplication.exitMe();
			}
			break;
		case R.id.btnStop:
			LogHelper.trace("down stop");
			if(downloadThread != null){
				downloadThread.interrupt();
			}
			if(downFile != null){
				downFile.delete();
			}
			finish();
			// Unlike OK and Cancel, stop exits a forced update without first bringing up the home
			// screen.
			if(newVersion.isForceUpdate()){
				MainApplication.exitMe();
			}
			break;
		default:
			break;
		}
	}
    
	private void showHome(){
		Intent i = new Intent(Intent.ACTION_MAIN); 
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        i.addCategory(Intent.CATEGORY_HOME); 
        startActivity(i);  
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back means the dialog, forced or not, can only be left through one of its
		// buttons.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWN_UPDATE_PROGRESS:
				Bundle b = msg.getData();
				if(b != null){
					String message = b.getString("message");
					int progress = b.getInt("progress");
					textView.setText(message);
					progressBar.setProgress(progress);
				}
				break;
			case DOWN_FINISH:
				// Opens the saved APK as a file URI with the package-archive MIME type so the
				// system installer takes it, then closes this dialog and exits the app.
				Intent i = new Intent(Intent.ACTION_VIEW);
				String filePath = downFile.getAbsolutePath();
				i.setDataAndType(Uri.parse("file://"+filePath), "application/vnd.android.package-archive");
				startActivity(i);
				finish();
				MainApplication.exitMe();
				break;
			// Falls through to default, which adds nothing.
			case DOWN_DATA_NULL:
				Toast.makeText(UpdateDialog.this, "文件为空", Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
	};

	private void startWebDownload(String url) {
		Intent intent = new Intent();   
		intent.setAction("android.intent.action.VIEW");   
		Uri content_url = Uri.parse(url);   
		intent.setData(content_url);   
		startActivity(intent);  
	}
	
	private void startDownload(){
    	downloadThread = new Thread(){
    		@Override
    		public void run() {
    			super.run();
    			// Without mounted external storage, the else branch toasts and closes the dialog.
    			String status = Environment.getExternalStorageState();
    			if (status.equals(Environment.MEDIA_MOUNTED)){
    				String file_folder = ServiceManager.getStorageService().getContentShareDir()+"/update/";
    				File file = new File(file_folder);
    				if(!file.exists()){
    					file.mkdirs();
    				}
    				downFile = new File(file_folder,"MobilePartner_"+newVersion.getVersion()+".apk");
    				// A file already present with exactly the advertised size counts as
    				// downloaded, so no connection is made.
    				if(downFile.exists() && downFile.length() == newVersion.getSize()){
    					handler.sendEmptyMessage(DOWN_FINISH);
    				}else{
    					try {
    						URL url = new URL(newVersion.getDownUrl());
    						URLConnection connection = url.openConnection();
    						connection.connect();
    						InputStream is = connection.getInputStream();
    						if(is != null){
    							FileOutputStream out = new FileOutputStream(downFile);
    							byte[] buf = new byte[1024];
    							int total = newVersion.getSize();
    							int sum = 0;
    							for(int numread = is.read(buf); numread > 0; numread = is.read(buf)) {
    								// Thread.interrupted clears the flag as it checks; an
    								// interrupt from the stop button ends the loop before the next
    								// chunk is written.
    								if(Thread.interrupted())return;
    								out.write(buf, 0, numread);
    								sum += numread;
    								// Integer kilobytes, e.g. a total of 1536000 bytes shows as
    								// 1500KB.
    								String message = "总大小："+total/1024+"KB"+"\n已下载："+sum/1024+"KB";
    								// Truncated percent of the advertised size: 512000 of 1024000
    								// bytes gives 50.
    								int progress = Double.valueOf((double)sum*1.0/(double)total*100).intValue();
    								Message m = handler.obtainMessage();
    								m.what = DOWN_UPDATE_PROGRESS;
    								Bundle b = new Bundle();
    								b.putString("message", message);
    								b.putInt("progress", progress);
    								m.setData(b);
    								handler.sendMessage(m);
    							}
    							out.close();
    							LogHelper.trace("down finish");
    							handler.sendEmptyMessage(DOWN_FINISH);
    						}else{
    							handler.sendEmptyMessage(DOWN_DATA_NULL);
    						}
    						is.close();
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    			}
    			else {
    				// 运行在非UI线程中的处理，使用post
    				handler.post(new Runnable() {	
    					@Override
    					public void run() {
    						Toast.makeText(UpdateDialog.this, "没有SD卡", Toast.LENGTH_LONG).show();
    						finish();
    					}
    				});	
    			}
    		}
    	};
    	downloadThread.start();
    }
}
