/*
 * Lets the user point the app at a different XDM server address and IMS domain, either typed in or
 * filled from a preset list, and saves them through LoginManager. On create, load fills both
 * fields from RcsSettings. select shows the presets, onSelect writes the chosen pair into the
 * fields, and only save stores them and closes the screen.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.LoginManager;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;

public class ManagerSetting extends Activity implements View.OnClickListener {

	/**
	 * Labels for the preset dialog; each label's index is the matching case number in onSelect.
	 */
	private static final String[] services={
		"北京公司", "移动","移动内网","南方基地", "内网1", "内网2"
	};
	EditText xdmAddr;
	EditText domain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_setting);
		
		ImageButton back = (ImageButton) this.findViewById(R.id.backbtn);
		Button saveBtn = (Button) this.findViewById(R.id.saveBtn);
		Button selectBtn = (Button)this.findViewById(R.id.selectBtn);
		xdmAddr = (EditText) this.findViewById(R.id.xdmAddr);
		domain = (EditText)this.findViewById(R.id.domain);
		
		back.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		selectBtn.setOnClickListener(this);
		
		load();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.selectBtn :
			select();
			break;
		case R.id.saveBtn :
			save();
			break;
		}
	}
	
	private void select(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("选择服务器")
		.setItems(services, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSelect(which);
			}
		});
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		
	}
	
	private void onSelect(int idx){
		// An index with no case leaves both strings empty. The property override is then skipped,
		// and both fields are cleared.
		String xdmAddr = "";
		String domain = "";
		switch (idx) {
		case 0:
			xdmAddr = "203.0.113.1:8081";
			domain = "ims.operator.example";
			break;
		case 1 :
			xdmAddr = "203.0.113.2:8081";
			domain = "ims.operator.example";
			break;
		case 2:
			xdmAddr = "192.168.5.8:8081";
			domain = "ims.operator.example";
			break;
		case 3:
			xdmAddr = "192.168.5.8:8081";
			domain = "ims.operator.example";
			break;
		case 4:
			xdmAddr = "192.168.5.8:8081";
			domain = "ims.operator.example";
			break;
		case 5:
			xdmAddr = "192.168.5.8:8081";
			domain = "ims.operator.example";
			break;
		}
		if (xdmAddr.length() > 0) {
			// A run or test points the presets at its own server by this property.
			xdmAddr = System.getProperty(LoginManager.XDM_ADDR_PROPERTY, xdmAddr);
		}
		// Only the text fields change here; nothing is stored until save.
		this.xdmAddr.setText(xdmAddr);
		this.domain.setText(domain);
	}
	
	private void load(){
		String xdmAddr = RcsSettings.getInstance().getUserProfileXdmServer();
		String domain = RcsSettings.getInstance().getUserProfileImsDomain();
		this.xdmAddr.setText(xdmAddr);
		this.domain.setText(domain);
	}
	
	private void save(){
		String _xdmAddr = xdmAddr.getText().toString();
		String _domain = domain.getText().toString();
		// Both values are passed exactly as typed. A toast confirms, and the screen closes.
		LoginManager.getInstance().saveAddressDomain(_xdmAddr, _domain);
		Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
		finish();
	}

}
