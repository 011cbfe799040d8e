/*
 * Shows the media preference screen and keeps two list choices, video format and video size, in
 * step with RcsSettings rather than the default shared preferences. onCreate loads each list's
 * current value from RcsSettings, and onPreferenceChange writes the picked value back. RcsSettings
 * must already have an instance, as created in SettingsDisplay.onCreate.
 */
package com.talromex.mway.mobilepartner.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;

public class MediaSettingsDisplay extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private ListPreference videoFormat;
	private ListPreference videoSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences
		addPreferencesFromResource(R.xml.rcs_settings_media_preferences);
		setTitle(R.string.rcs_settings_media_title);

		// Video format
		videoFormat = (ListPreference) findPreference("video_format");
		// Not persisted, so the list keeps no copy of its own; RcsSettings holds the only saved
		// value.
		videoFormat.setPersistent(false);
		videoFormat.setOnPreferenceChangeListener(this);
		videoFormat.setValue(RcsSettings.getInstance().getCShVideoFormat());

		// Video size
		videoSize = (ListPreference) findPreference("video_size");
		videoSize.setPersistent(false);
		videoSize.setOnPreferenceChangeListener(this);
		videoSize.setValue(RcsSettings.getInstance().getCShVideoSize());
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String value = (String) newValue;

		if (preference.getKey().equals("video_format")) {
			// Save video format
			RcsSettings.getInstance().setCShVideoFormat(value);

		} else if (preference.getKey().equals("video_size")) {
			// Save video size
			RcsSettings.getInstance().setCShVideoSize(value);
		}

		// Returning true lets the list show the new value; a key other than the two above is
		// accepted without saving anything.
		return true;
	}
}
