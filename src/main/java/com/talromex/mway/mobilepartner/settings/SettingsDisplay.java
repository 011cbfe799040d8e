/*
 * Main settings screen. It creates the RcsSettings instance that other screens read, shows whether
 * the service is activated, and points each sub-screen preference at an activity in this
 * application's package. Clicking the activation checkbox saves the new state through RcsSettings
 * and then registers or unregisters with the SIP service.
 */
package com.talromex.mway.mobilepartner.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;

public class SettingsDisplay extends PreferenceActivity {

	/**
	 * RCS service activation checkbox
	 */
	private CheckBoxPreference serviceCheckbox;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set page title
		setTitle("设置");

		// Load the settings preferences
		addPreferencesFromResource(R.xml.rcs_settings_preferences);
		// Must run before any RcsSettings.getInstance() call, both below and in the sub-screens.
		RcsSettings.createInstance(getApplicationContext());

		// Get service activation checkbox
		serviceCheckbox = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("rcs_activation");
		serviceCheckbox
				.setChecked(RcsSettings.getInstance().isServiceActivated());
		// point the intent of each sub preference at this package, in a new task
		int totalNumberOfPreferences = getPreferenceScreen()
				.getPreferenceCount();
		// Starts at index 1, so the preference at index 0 is left alone. Every later preference
		// needs an intent with an explicit component, or getComponent() returns null and this loop
		// throws. setClassName keeps the class name and replaces the package with this
		// application's own.
		for (int i = 1; i < totalNumberOfPreferences; i++) {
			Preference preference = getPreferenceScreen().getPreference(i);
			Intent preferenceIntent = preference.getIntent();
			String className = preferenceIntent.getComponent().getClassName();
			String packagename = getApplicationContext().getPackageName();
			preferenceIntent.setClassName(packagename, className);
			preferenceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			preference.setIntent(preferenceIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("================== i am on destory++++++++++");
	}

	/**
	 * Start RCS service
	 */
	private void startRcsService() {
		/** 登陆 */
		SipService sip = ServiceManager.getSipService();
		sip.register();
	}

	/**
	 * Stop RCS service
	 */
	private void stopRcsService() {
		/** 注销 */
		SipService sip = ServiceManager.getSipService();
		sip.unregister();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// A CheckBoxPreference flips its checked state before this callback runs, so isChecked()
		// is already the new value. Returning true keeps the click from reaching the default
		// handling.
		if (preference == serviceCheckbox) {
			// Save service activation
			RcsSettings.getInstance().setServiceActivated(
					serviceCheckbox.isChecked());

			// Start/stop RCS service
			if (serviceCheckbox.isChecked()) {
				startRcsService();
			} else {
				stopRcsService();
			}

			return true;
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
