package com.talromex.mway.mobilepartner.settings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;

/**
 * User profile settings (started from MainActivity's menu). Shows the profile fields RcsSettings
 * can read and write: IMS user name, home domain, XDM server address, XDM login and XDM
 * password. Each edit is saved to RcsSettings at once.
 */
public class UserProfileSettingsDisplay extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences
		addPreferencesFromResource(R.xml.rcs_settings_provisioning_preferences);
		setTitle(R.string.rcs_settings_title_user_profile_settings);

		RcsSettings settings = RcsSettings.getInstance();
		initPreference("edit_username", settings.getUserProfileImsUserName());
		initPreference("edit_domain", settings.getUserProfileImsDomain());
		initPreference("edit_xdm_server_addr", settings.getUserProfileXdmServer());
		initPreference("edit_xdm_login", settings.getUserProfileXdmLogin());
		initPreference("edit_xdm_password", settings.getUserProfileXdmPassword());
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
