/*
 * Hosts the settings screens as a header list from R.xml.pref_headers and defines the key names
 * under which the preference fragments and other code store settings. The options menu offers up
 * navigation, which closes the activity, and a restore action. That action wipes the default
 * preferences file and rewrites the XML defaults of the advertisement, other, weather and general
 * screens, and any started fragment picks up those writes through its change listener. A static
 * helper builds the purchase dialog used by the advertisement screen. Closing goes through finish,
 * which reports the current preference values as one analytics event before the activity ends.
 */
package com.solsavia.militarynewsfeed.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.solsavia.militarynewsfeed.R;
import com.solsavia.militarynewsfeed.USMilitaryNews;
import com.solsavia.militarynewsfeed.inappbilling.InAppMarketFragmentActivity;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

public class Settings extends PreferenceActivity {

	private static final String TAG = Settings.class.getName();
	
	// Advertisement settings
	public static final String PREF_ADVERTISEMENT = "advertisement";
	public static final String PREF_ADVERTISEMENT_BIRTHDAY = "advertisement_birthday";
	public static final String PREF_ADVERTISEMENT_GENDER = "advertisement_gender";
	public static final String PREF_ADVERTISEMENT_USE_BIRTHDAY = "use_advertisement_birthday";
	public static final String PREF_ADVERTISEMENT_USE_GENDER = "use_advertisement_gender";
	
	// Saved settings
	public static final String PREF_SAVED_SORT = "saved_sort";
	
	// Weather settings
	public static final String PREF_CITY = "city";
	public static final String PREF_COUNTRY = "country";
	public static final String PREF_STATE = "state";
	public static final String PREF_ADRESS = "weather_adress";
	public static final String PREF_LAT = "lat";
	public static final String PREF_ZIP_CODE = "zip_code";
	public static final String PREF_LAST_WEATHER_REFRESH = "last_weather_refresh";
	public static final String PREF_WEATHER_UPDATE_DONT_SHOW_AGAIN = "weather_update_dont_show_again";
	public static final String PREF_USE_CELSIUS = "use_celsius";
	public static final String PREF_USE_KIL = "use_kil";
	public static final String PREF_SHOW_WEATHER = "show_weather";
	public static final String PREF_WEATHER_REFRESH = "weather_refresh";

	// General settings
	public static final String PREF_BEZEL_SWIPE  = "swipe_bezel";
	public static final String PREF_LOAD_IMAGES = "load_images";
	public static final String PREF_USE_READ = "use_read";
	public static final String PREF_SOURCE_INDEX = "source_index";
	public static final String PREF_BRANCH_INDEX = "branch_index";
	public static final String PREF_DOD_INDEX = "dod_index";
	public static final String PREF_ARMY_INDEX = "army_index";
	public static final String PREF_NAVY_INDEX = "navy_index";
	public static final String PREF_AIR_FORCE_INDEX = "air_force_index";
	public static final String PREF_MARINE_INDEX = "marine_index";
	public static final String PREF_COAST_GUARD_INDEX = "coast_guard_index";
	public static final String PREF_DEFAULT_SETTINGS = "default_settings";
	
	// Other settings
	public static final String PREF_CHECK_FOR_UPDATES = "check_for_updates";
	public static final String PREF_SUPPORT_DEVELOPMENT = "support_development";
	public static final String PREF_ANALYTICS = "analytics";
	public static final String PREF_DEBUG = "debug";
	public static final String PREF_LOG = "log";
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Enables the up arrow in the action bar; its tap arrives as android.R.id.home in
		// onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onBuildHeaders(final List<Header> target) {
		// The header list, and so the set of screens offered, comes from R.xml.pref_headers.
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns the builder without showing it, so callers can add their buttons first and then call
	 * show.
	 */
	public static AlertDialog.Builder promptDialog(final Context context, final String message, final String title) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// true reports the item as handled; items not matched here go to the base class.
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Calls the overridden finish below, so leaving through the up arrow also sends the
			// settings event.
			finish();
			break;
		case R.id.action_default_settings:
			final AlertDialog.Builder dialog = promptDialog(this,
					getString(R.string.dialog_message_restore_pref),
					getString(R.string.dialog_title_restore_pref));
			dialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// commit writes the clear before the defaults are applied. With
							// readAgain true, every default in the four XML files is written again
							// into the now-empty file, even though each screen applied them
							// before. Keys not defined in those files stay removed.
							PreferenceManager.getDefaultSharedPreferences(Settings.this).edit().clear().commit();
							PreferenceManager.setDefaultValues(Settings.this, R.xml.pref_advertisement, true);
							PreferenceManager.setDefaultValues(Settings.this, R.xml.pref_other, true);
							PreferenceManager.setDefaultValues(Settings.this, R.xml.pref_weather, true);
							PreferenceManager.setDefaultValues(Settings.this, R.xml.pref_general, true);
							Toast.makeText(Settings.this, R.string.default_settings_restored, Toast.LENGTH_SHORT).show();
						}
					});
			// The neutral button needs no action, because AlertDialog dismisses itself after a
			// button click.
			dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Do nothing
					
				}
			});
			dialog.show();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Builds and shows a non-cancelable dialog from string resource ids. "Maybe later" cancels it,
	 * the market button starts InAppMarketFragmentActivity, and the back key is handled by hand.
	 */
	public static void showPurchaseDialog(final Context context, final int title, final int message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle(title);
		// setCancelable(false) stops back and outside taps from dismissing the dialog, so the key
		// listener below restores back-key dismissal.
		alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}

		}).setNegativeButton(R.string.market, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				context.startActivity(new Intent(context, InAppMarketFragmentActivity.class));
			}

		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				boolean retVal = false;
				// The back key is consumed and cancels the dialog; every other key returns false
				// and keeps its normal handling.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					retVal = true;
					dialog.cancel();
				}
				return retVal;
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	@Override
	public void finish() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A single event with category "Settings Activity" and action "Settings Data" carries
		// every reported setting as a string field. The getBoolean fallbacks apply only when a key
		// has never been stored.
		HitBuilders.EventBuilder data = new HitBuilders.EventBuilder("Settings Activity", "Settings Data");
		
		// Other preferences
		data.set("Check For Updates", "" + prefs.getBoolean(PREF_CHECK_FOR_UPDATES, true));
		data.set("Support Development", "" + prefs.getBoolean(Settings.PREF_SUPPORT_DEVELOPMENT, true));
		data.set("Analytics", "" + prefs.getBoolean(PREF_ANALYTICS, true));
		data.set("Debug", "" + prefs.getBoolean(PREF_DEBUG, true));
		
		// Advertisement preferences
		data.set("Advertisement", "" + prefs.getBoolean(PREF_ADVERTISEMENT, true));
		data.set("Advertisement Include Birthday", "" + prefs.getBoolean(PREF_ADVERTISEMENT_USE_BIRTHDAY, false));
		data.set("Advertisement Include Gender", "" + prefs.getBoolean(PREF_ADVERTISEMENT_USE_GENDER, false));
		
		// Only if they have included it
		if(prefs.getBoolean(PREF_ADVERTISEMENT_USE_BIRTHDAY, false)) {
			// Converting this to a long (Millis time)
			data.set("Advertisement Birthday", "" + DatePreference.getDateFor(prefs, PREF_ADVERTISEMENT_BIRTHDAY).getTime());
		}
		// The gender is sent as the raw stored string, where "0" is the value the advertisement
		// screen shows as male.
		if(prefs.getBoolean(PREF_ADVERTISEMENT_USE_GENDER, false)) {
			data.set("Advertisement Gender", prefs.getString(PREF_ADVERTISEMENT_GENDER, "0"));
		}
		
		// Saved, weather and general preferences
		data.set("Saved Sort", ""+prefs.getString(PREF_SAVED_SORT, "0"));
		// The weather refresh interval is stored as a string, so it is sent as stored with "0" as
		// the fallback.
		data.set("Refresh Interval", "" + prefs.getString(PREF_WEATHER_REFRESH, "0"));
		data.set("Celsius", "" + prefs.getBoolean(PREF_USE_CELSIUS, false));
		data.set("Kilometers", "" + prefs.getBoolean(PREF_USE_KIL, false));
		data.set("Bezel Swipe", "" + prefs.getBoolean(PREF_BEZEL_SWIPE, true));
		data.set("Images", "" + prefs.getBoolean(PREF_LOAD_IMAGES, true));
		data.set("Mark as Read", "" + prefs.getBoolean(PREF_USE_READ, true));
		
		// The event is sent through the application before super.finish, so it goes out each time
		// the activity closes through finish.
		data.setLabel("User Settings");
		((USMilitaryNews) getApplication()).sendLocalAnalyticEvent(data.build());
		super.finish();
	}

}
