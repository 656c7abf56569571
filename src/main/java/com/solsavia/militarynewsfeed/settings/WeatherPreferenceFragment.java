/*
 * Shows the weather settings screen built from the pref_weather XML and keeps its widgets in step
 * with the default shared preferences. onCreate writes the defaults and loads the screen, and
 * onActivityCreated fills the refresh list's summary. A change listener is attached in onStart and
 * detached in onStop, so it reacts only between those two calls. When the refresh interval
 * changes, the listener also shows a notice dialog whose first button stores a flag that stops
 * later notices.
 */
package com.solsavia.militarynewsfeed.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsavia.militarynewsfeed.R;
import com.solsavia.militarynewsfeed.USMilitaryNews;

public class WeatherPreferenceFragment extends PreferenceFragment {
    private final String TAG = WeatherPreferenceFragment.class.getSimpleName();

    // default constructor
    public WeatherPreferenceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This will load settings defaults if settings have never been changed from defaults
        // The last parameter is false here so that Preferences loading will not override previously
        // set values, even if they equal the default values
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_weather, false);
        // Load the preferences from the XML
        addPreferencesFromResource(R.xml.pref_weather);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((USMilitaryNews) getActivity().getApplication()).setScreenView("Weather Preference Page");
        // Registering here and unregistering in onStop ties the listener to the started state.
        // Each registration needs its matching removal, or the listener keeps updating widgets
        // after the fragment has stopped.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // After the base call, the refresh list's summary is set to the label of its stored value,
        // so the screen shows the chosen interval rather than a fixed description. The listener
        // repeats this on each later change.
        super.onActivityCreated(savedInstanceState);

        ((ListPreference) findPreference("weather_refresh")).setSummary(((ListPreference) findPreference("weather_refresh")).getEntry());
    }

    /**
     * Informs the user about the consequences of changing the weather refresh setting
     */
    public void showNotificationPromt() {
        // A fresh dialog is built on each call, using getActivity() as its context, so the
        // fragment must still be attached when this runs.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(R.string.please_note);
        builderSingle.setMessage(R.string.weather_refresh_prompt);
        // Positive Button
        builderSingle.setPositiveButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the flag that the listener checks before showing this dialog. commit
                // writes at once, and the write itself fires the change listener with a key that
                // none of its branches match, so nothing else happens.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("weather_update_dont_show_again", true).commit();

            }
        });

        // The OK button only dismisses the dialog and leaves the flag unset, so the notice returns
        // on the next refresh change.
        builderSingle.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Negative Button Clicked

            }
        });
        builderSingle.create().show();
    }

    /**
     * Listens for changes in Shared Preferences related to weather settings
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Each branch pushes the stored value back into the matching widget, so preference
            // changes made while this screen is started show up. The fallbacks false, "0" and true
            // apply only when a key is absent, and keys outside these four are ignored.
            if (key.equals("use_celsius"))
                ((CheckBoxPreference) findPreference("use_celsius")).setChecked(sharedPreferences.getBoolean(key, false));
            else if (key.equals("use_kil"))
                ((CheckBoxPreference) findPreference("use_kil")).setChecked(sharedPreferences.getBoolean(key, false));
            else if (key.equals("weather_refresh")) {
                ((ListPreference) findPreference("weather_refresh")).setValue(sharedPreferences.getString("weather_refresh", "0"));
                ((ListPreference) findPreference("weather_refresh")).setSummary(((ListPreference) findPreference("weather_refresh")).getEntry());

                // The notice appears after every refresh-interval change until the dialog's first
                // button has stored the flag as true.
                if (sharedPreferences.getBoolean("weather_update_dont_show_again", false) == false) {
                    showNotificationPromt();
                }
            } else if (key.equals("show_weather"))
                ((CheckBoxPreference) findPreference("show_weather")).setChecked(sharedPreferences.getBoolean(key, true));
        }
    };

}
