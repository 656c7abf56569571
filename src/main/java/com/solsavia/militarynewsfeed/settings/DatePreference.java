/*
 * Edits a date preference through a DatePicker shown in the preference dialog. The dialog opens on
 * the stored date from getDateFor. On a positive close, the picker's date is formatted as
 * year-month-day, offered to the change listener, and persisted only if the listener accepts it.
 * The static helpers read the same stored value back, either as a Calendar or as a date string in
 * the default locale.
 */
package com.solsavia.militarynewsfeed.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date chosen in a dialog with a date picker, stored as a "yyyy-MM-dd" string.
 */
public class DatePreference extends DialogPreference {

	private static final String FORMAT = "yyyy-MM-dd";

	private DatePicker mPicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		Calendar date = getDateFor(getSharedPreferences(), getKey());
		mPicker = new DatePicker(getContext());
		// Calendar months are zero-based, as DatePicker expects, so they pass through unchanged.
		mPicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Clearing focus commits a value still being edited in a picker field before the year,
			// month and day are read.
			mPicker.clearFocus();
			String value = new SimpleDateFormat(FORMAT).format(new GregorianCalendar(mPicker.getYear(),
					mPicker.getMonth(), mPicker.getDayOfMonth()).getTime());
			if (callChangeListener(value)) {
				persistString(value);
			}
		}
	}

	/**
	 * The stored date, or today when none is stored.
	 */
	public static Calendar getDateFor(SharedPreferences prefs, String key) {
		Calendar date = Calendar.getInstance();
		String stored = prefs.getString(key, null);
		if (stored != null) {
			try {
				// A parsed value sets the calendar to midnight of that day. If parsing fails, the
				// calendar stays at the current moment.
				date.setTime(new SimpleDateFormat(FORMAT).parse(stored));
			} catch (ParseException e) {
				// an unreadable value counts as none
			}
		}
		return date;
	}

	public static String getDateForString(SharedPreferences prefs, String key) {
		// Formats with the default locale's default date style, unlike the fixed storage format.
		return DateFormat.getDateInstance().format(getDateFor(prefs, key).getTime());
	}
}
