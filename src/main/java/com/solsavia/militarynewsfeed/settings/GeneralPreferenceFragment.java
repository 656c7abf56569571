/*
 * Shows the general settings screen from R.xml.pref_general, writing its XML defaults the first
 * time it is created. While the fragment is started, a listener on the default SharedPreferences
 * pushes stored changes to the bezel-swipe, load-images and use-read checkboxes. The boxes then
 * stay in step when those values change elsewhere, for example through the reset in Settings.
 */
package com.solsavia.militarynewsfeed.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.militarynewsfeed.R;
import com.solsavia.militarynewsfeed.USMilitaryNews;

public class GeneralPreferenceFragment extends PreferenceFragment {

	private final String TAG = GeneralPreferenceFragment.class.getSimpleName();

	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

			// Each branch looks the checkbox up by the changed key itself. The second getBoolean
			// argument only matters when the key has been removed, and then the box shows that
			// fallback.
			if (key.equals(Settings.PREF_BEZEL_SWIPE)) {
				CheckBoxPreference prefs = ((CheckBoxPreference) findPreference(key));
				prefs.setChecked(sharedPreferences.getBoolean(key, true));
			} else if (key.equals(Settings.PREF_LOAD_IMAGES)) {
				CheckBoxPreference prefs = ((CheckBoxPreference) findPreference(key));
				prefs.setChecked(sharedPreferences.getBoolean(key, true));
			} else if (key.equals(Settings.PREF_USE_READ)) {
				CheckBoxPreference prefs = ((CheckBoxPreference) findPreference(key));
				prefs.setChecked(sharedPreferences.getBoolean(key, false));
			}

		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, the defaults are written only on the first run and never overwrite
		// values the user has set.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_general, false);
		addPreferencesFromResource(R.xml.pref_general);
	}

	@Override
	public void onStart() {
		super.onStart();
		((USMilitaryNews) (getActivity().getApplication())).setScreenView("General Preference Page");
		// Registered here and removed in onStop, so updates reach the checkboxes only while the
		// screen is started and attached to its activity.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
