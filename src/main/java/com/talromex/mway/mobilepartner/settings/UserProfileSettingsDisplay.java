package com.talromex.mway.mobilepartner.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.utils.Utils;

/**
 * User profile settings (started from MainActivity's menu). Shows the profile fields RcsSettings
 * can read and write: IMS user name, home domain, XDM server address, XDM login and XDM
 * password. Each edit is saved to RcsSettings at once. Its menu makes a default profile from a
 * number and an IMS domain.
 */
public class UserProfileSettingsDisplay extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private static final int MENU_DEFAULT_PROFILE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences
		addPreferencesFromResource(R.xml.rcs_settings_provisioning_preferences);
		setTitle(R.string.rcs_settings_title_user_profile_settings);

		initPreferences();
	}

	private void initPreferences() {
		RcsSettings settings = RcsSettings.getInstance();
		initPreference("edit_username", settings.getUserProfileImsUserName());
		initPreference("edit_domain", settings.getUserProfileImsDomain());
		initPreference("edit_xdm_server_addr", settings.getUserProfileXdmServer());
		initPreference("edit_xdm_login", settings.getUserProfileXdmLogin());
		initPreference("edit_xdm_password", settings.getUserProfileXdmPassword());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DEFAULT_PROFILE, 0, R.string.rcs_settings_menu_default_profile);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DEFAULT_PROFILE) {
			showGenerateProfileDlg();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for the number and the IMS domain (rcs_settings_generate_profile_layout) and makes the
	 * default profile of them: the number as user and display name, the domain, and the XDM login
	 * "sip:&lt;number&gt;v@&lt;domain&gt;" as LoginManager.saveToProfile forms it.
	 */
	private void showGenerateProfileDlg() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.rcs_settings_generate_profile_layout, null);
		final EditText msisdn = (EditText) view.findViewById(R.id.msisdn);
		final EditText ims = (EditText) view.findViewById(R.id.ims);
		msisdn.setText(RcsSettings.getInstance().getUserProfileImsUserName());
		ims.setText(RcsSettings.getInstance().getUserProfileImsDomain());
		new AlertDialog.Builder(this).setTitle(R.string.rcs_settings_title_generate_profile)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String number = msisdn.getText().toString().trim();
						String domain = ims.getText().toString().trim();
						RcsSettings settings = RcsSettings.getInstance();
						settings.setUserProfileImsUserName(number);
						settings.setUserProfileImsDisplayName(number);
						settings.setUserProfileImsDomain(domain);
						settings.setUserProfileXdmLogin("sip:" + Utils.addV(number) + "@" + domain);
						initPreferences();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void initPreference(String key, String value) {
		EditTextPreference pref = (EditTextPreference) findPreference(key);
		pref.setPersistent(false);
		pref.setOnPreferenceChangeListener(this);
		pref.setText(value);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String value = (String) newValue;
		String key = preference.getKey();

		if (key.equals("edit_username")) {
			RcsSettings.getInstance().setUserProfileImsUserName(value);
		} else if (key.equals("edit_domain")) {
			RcsSettings.getInstance().setUserProfileImsDomain(value);
		} else if (key.equals("edit_xdm_server_addr")) {
			RcsSettings.getInstance().setUserProfileXdmServer(value);
		} else if (key.equals("edit_xdm_login")) {
			RcsSettings.getInstance().setUserProfileXdmLogin(value);
		} else if (key.equals("edit_xdm_password")) {
			RcsSettings.getInstance().setUserProfileXdmPassword(value);
		}

		return true;
	}
}
