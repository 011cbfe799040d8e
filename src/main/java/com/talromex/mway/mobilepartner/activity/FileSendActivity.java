/*
 * Shows a file-transfer screen for one remote contact, in either a sending or a receiving layout
 * chosen by the "type" extra. onCreate checks the "contact" and "type" extras and finishes at once
 * if either is missing, then wires all four buttons to onClick. Only the send button has a case in
 * onClick: it hands the typed path and the contact to MessageManager on a worker thread.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.MessageManager;

public class FileSendActivity extends Activity implements View.OnClickListener {

	/**
	 * Values of the "type" extra: 0 shows fileSendLayout and 1 shows fileRecLayout; any other
	 * non-negative value passes the checks but leaves both layouts as the XML declares them.
	 */
	public static final int TYPE_SEND = 0;
	public static final int TYPE_REC = 1;  
	
	/**发起方默认路径*/
	private static final String DEFAYLT_PATH = "/sdcard/g3wlan.log";
	
	private EditText editText;
	private TextView infoText;
	 
	private String remoteContact;
	
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.file_send);
		
		// -1 is the fallback when the extra is absent, so the type < 0 check below turns a missing
		// type into the error toast and finish.
		int type = this.getIntent().getIntExtra("type", -1);
		this.remoteContact = this.getIntent().getStringExtra("contact");
		
		/**条件判断*/
		if(this.remoteContact == null || this.remoteContact.equals("")){
			Toast.makeText(this, "号码为空", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		if(type < 0){
			Toast.makeText(this, "类型错误", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		
		editText = (EditText) this.findViewById(R.id.fileSendInput);
		infoText = (TextView) this.findViewById(R.id.fileSendInfo);
		LinearLayout sendLayout = (LinearLayout) this.findViewById(R.id.fileSendLayout);
		LinearLayout recLayout = (LinearLayout) this.findViewById(R.id.fileRecLayout);
		Button sendBtn = (Button) this.findViewById(R.id.fileSendBtn);
		Button sendCancelBtn = (Button) this.findViewById(R.id.fileSendCancelBtn);
		Button recBtn = (Button) this.findViewById(R.id.fileSendAcceptBtn);
		Button recCancelBtn = (Button) this.findViewById(R.id.fileSendRejectBtn);
		sendBtn.setOnClickListener(this);
		sendCancelBtn.setOnClickListener(this);
		recBtn.setOnClickListener(this);
		recCancelBtn.setOnClickListener(this);
		
		/**根据传递过来的类型来显示不同的界面*/
		if(type == TYPE_SEND){
			sendLayout.setVisibility(View.VISIBLE);
			recLayout.setVisibility(View.GONE);
		}else if(type == TYPE_REC){
			sendLayout.setVisibility(View.GONE);
			recLayout.setVisibility(View.VISIBLE);
		}
		
		// Prefilled so the send button has a path even if the user types nothing; the user may
		// replace it before sending.
		editText.setText(DEFAYLT_PATH);
	}

	@Override
	public void onClick(View view) {
        switch (view.getId()) {
		case R.id.fileSendBtn:
			/**这个路径要是手机里的确实存在的文件路径*/
			final String path = editText.getText().toString();
			/**触发文件发送*/
			new Thread(){
				public void run() {
					super.run();
					MessageManager.getInstance().sendFile(remoteContact, path);
				}
			}.start();
			infoText.append("invite...");
		
			break;

		default:
			break;
		}		
	}
	 
	
}
