/*
 * Shows the "other" settings screen from R.xml.pref_other, covering debug, update checks,
 * analytics and support-development. onCreate writes the XML defaults once and adds the
 * preferences. Between onStart and onStop, a listener on the default SharedPreferences mirrors
 * each stored change of those four keys into its checkbox, so a change made elsewhere is reflected
 * on screen. The activity and view callbacks only defer to the base class.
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

public class OtherPreferenceFragment extends PreferenceFragment {
	
	private final String TAG = OtherPreferenceFragment.class.getSimpleName();

	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

			// Each branch casts the preference found for the key to a checkbox. The fallback
			// passed to getBoolean is used only when the key has been removed: false for debug,
			// true for the other three.
			if (key.equals(Settings.PREF_DEBUG)) {
				CheckBoxPreference update = ((CheckBoxPreference) findPreference(key));
				update.setChecked(sharedPreferences.getBoolean(key, false));
			} else if (key.equals(Settings.PREF_CHECK_FOR_UPDATES)) {
				CheckBoxPreference update = ((CheckBoxPreference) findPreference(key));
				update.setChecked(sharedPreferences.getBoolean(key, true));
			} else if (key.equals(Settings.PREF_ANALYTICS)) {
				CheckBoxPreference analytics = ((CheckBoxPreference) findPreference(key));
				analytics.setChecked(sharedPreferences.getBoolean(key, true));
			} else if (key.equals(Settings.PREF_SUPPORT_DEVELOPMENT)) {
				CheckBoxPreference update = ((CheckBoxPreference) findPreference(key));
				update.setChecked(sharedPreferences.getBoolean(key, true));
			}

		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, existing values survive and only the first run writes the XML
		// defaults.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_other, false);
		addPreferencesFromResource(R.xml.pref_other);

	}

	@Override
	public void onStart() {
		super.onStart();
		((USMilitaryNews) (getActivity().getApplication())).setScreenView("Other Preference Page");
		// Paired with the unregister call in onStop, so the listener never outlives the visible
		// screen.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
