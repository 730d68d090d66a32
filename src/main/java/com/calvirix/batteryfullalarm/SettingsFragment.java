/*
 * Inflates the preference screen from R.xml.preferences. PreferenceFragment stores each choice in
 * the default SharedPreferences under that preference's key.
 */
package com.calvirix.batteryfullalarm;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings screen: the notification tone and vibration switches and the tone picker.
 */
public class SettingsFragment extends PreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
	}
}
