/*
 * Shows the advertisement settings screen from R.xml.pref_advertisement and keeps its switch,
 * checkboxes and the birthday and gender summaries in step with the default SharedPreferences.
 * onCreate writes the XML defaults and adds the preferences. onViewCreated then looks up the three
 * preference fields, sets the first summaries and hooks a touch filter onto the advertisement
 * switch. Between onStart and onStop, a change listener copies each stored change back into the
 * matching preference, so a change made elsewhere, such as the reset in Settings, shows on screen.
 * Until the market preference records a purchase, drags and releases on the switch are swallowed
 * and a release opens the purchase dialog.
 */
package com.solsavia.militarynewsfeed.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.solsavia.militarynewsfeed.R;
import com.solsavia.militarynewsfeed.USMilitaryNews;
import com.solsavia.militarynewsfeed.inappbilling.InAppMarketFragmentActivity;

import org.jraf.android.backport.switchwidget.Switch;
import org.jraf.android.backport.switchwidget.SwitchPreference;

public class AdvertisementPreferenceFragment extends PreferenceFragment {

	private final String TAG = AdvertisementPreferenceFragment.class.getSimpleName();

	/**
	 * Set in onViewCreated and read by the change listener, so it is null before the view exists.
	 */
	private Preference mBirthday;

	/**
	 * Declared as Preference but always holds a SwitchPreference, and is cast back wherever the
	 * switch is used.
	 */
	private Preference mSwitch;

	private Preference mGender;

	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// Only keys from the advertisement screen are handled; changes to any other key are
			// ignored.
			if (key.equals(Settings.PREF_ADVERTISEMENT_BIRTHDAY)) {
				mBirthday.setSummary(DatePreference.getDateForString(sharedPreferences, key));

			} else if (key.equals(Settings.PREF_ADVERTISEMENT_GENDER)) {
				// A stored "0", or a missing value, shows male; any other stored string shows
				// female.
				mGender.setSummary(sharedPreferences.getString(key, "0").equals("0") ? R.string.male : R.string.female);
			} else if (key.equals(Settings.PREF_ADVERTISEMENT)) {
				((SwitchPreference) mSwitch).setChecked(sharedPreferences.getBoolean(key, true));
			} else if (key.equals(Settings.PREF_ADVERTISEMENT_USE_BIRTHDAY)) {
				// The checkboxes are looked up on each change instead of being cached in fields.
				CheckBoxPreference prefs = ((CheckBoxPreference) findPreference(Settings.PREF_ADVERTISEMENT_USE_BIRTHDAY));
				prefs.setChecked(sharedPreferences.getBoolean(key, false));
			} else if (key.equals(Settings.PREF_ADVERTISEMENT_USE_GENDER)) {
				CheckBoxPreference prefs = ((CheckBoxPreference) findPreference(Settings.PREF_ADVERTISEMENT_USE_GENDER));
				prefs.setChecked(sharedPreferences.getBoolean(key, false));
			}

		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, the XML defaults are written only the first time, so values the
		// user already chose are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_advertisement, false);
		addPreferencesFromResource(R.xml.pref_advertisement);

	}

	@Override
	public void onStart() {
		super.onStart();
		((USMilitaryNews) getActivity().getApplication()).setScreenView("Advertisement Preference Page");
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
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// These lookups only succeed because onCreate has already added the preferences from XML.
		mSwitch = ((SwitchPreference) findPreference(Settings.PREF_ADVERTISEMENT));
		mGender = findPreference(Settings.PREF_ADVERTISEMENT_GENDER);
		mBirthday = findPreference(Settings.PREF_ADVERTISEMENT_BIRTHDAY);
		
		
		((SwitchPreference) mSwitch).setOnBindListener(new SwitchPreference.OnBindViewListener() {
			
			@Override
			public void onBindView(Switch _switch) {
				// The touch listener is attached each time the switch view is bound, so a rebuilt
				// Switch gets the same filter.
				_switch.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning true swallows the event, so the Switch never sees it and
						// cannot toggle.
						boolean consume = true;
						// The purchase flag is the boolean "comp" in the market preferences, false
						// when absent.
						boolean adFreeEnabled = InAppMarketFragmentActivity.getMarketPreference(getActivity()).getBoolean("comp", false);
						// Without the purchase, a release is swallowed and shows the dialog, and a
						// move is swallowed too. With the purchase, every event passes through to
						// the switch.
						if(event.getAction() == MotionEvent.ACTION_UP) {
							if(!adFreeEnabled) {
								Settings.showPurchaseDialog(getActivity(), R.string.ad_free_purchase_dialog_title, R.string.ad_free_purchase_dialog_message);
							} else {
								consume = false;
							}
						} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
							if(adFreeEnabled) {
								consume = false;
							}
						} else {
							// Presses and any other actions always pass through, so the switch
							// still reacts visually to a touch.
							consume = false;
						}
						return consume;
					}
				});

			}
		});
		
		// The listener only reports later changes, so the summaries are filled here from the
		// current values, with the same "0" means male rule.
		mGender.setSummary(prefs.getString(Settings.PREF_ADVERTISEMENT_GENDER, "0").equals("0") ? R.string.male : R.string.female);
		mBirthday.setSummary(DatePreference.getDateForString(prefs, Settings.PREF_ADVERTISEMENT_BIRTHDAY));
	}

}
