/*
 * Shows the saved-items settings screen from R.xml.pref_saved, whose single list preference picks
 * the sort order. onCreate writes the XML defaults once and adds the preferences. onViewCreated
 * sets the list's summary to the display text of its current value. While the fragment is started,
 * a listener keeps both the list's value and summary matched to the stored string.
 */
package com.solsavia.militarynewsfeed.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.militarynewsfeed.R;
import com.solsavia.militarynewsfeed.USMilitaryNews;

public class SavedPreferenceFragment extends PreferenceFragment {

	private final String TAG = SavedPreferenceFragment.class.getSimpleName();

	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// The value is set before the summary because getEntry reads the list's current value
			// to find its display text. A stored value missing from the entries gives a null
			// entry.
			if (key.equals(Settings.PREF_SAVED_SORT)) {
				((ListPreference) findPreference(Settings.PREF_SAVED_SORT)).setValue(sharedPreferences.getString(Settings.PREF_SAVED_SORT, "0"));
				((ListPreference) findPreference(Settings.PREF_SAVED_SORT)).setSummary(((ListPreference) findPreference(Settings.PREF_SAVED_SORT)).getEntry());
			}

		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readAgain false writes the XML defaults only once, leaving a chosen sort order
		// untouched.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_saved, false);
		addPreferencesFromResource(R.xml.pref_saved);
	}

	@Override
	public void onStart() {
		super.onStart();
		((USMilitaryNews) (getActivity().getApplication())).setScreenView("Saved Preference Page");
		// Registered while started and removed in onStop, so sort changes update the list only
		// when the screen is showing.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// After the base setup, the summary is filled once from the current entry, because the
		// listener only reports later changes.
		super.onViewCreated(view, savedInstanceState);
		((ListPreference) findPreference(Settings.PREF_SAVED_SORT)).setSummary(((ListPreference) findPreference(Settings.PREF_SAVED_SORT)).getEntry());

	}
}
