/*
 * Shows one forecast day as a compact tile with weekday, month and day, high and low temperature,
 * and an icon. The view inflates its own child layout, and onCreate, called from onFinishInflate,
 * looks up the child views. setWeatherDay needs those lookups done first: it reads the day's date
 * string through a Gregorian calendar and the two name tables, picks Celsius or Fahrenheit from
 * the default shared preferences, and hands the icon URL to the image loader. getDay returns the
 * last day shown.
 */
package com.solsavia.militarynewsfeed.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.militarynewsfeed.R;
import com.solsavia.militarynewsfeed.USMilitaryNews;
import com.solsavia.militarynewsfeed.lazylist.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WeatherDayLayout extends LinearLayout {
    private final String TAG = WeatherDayLayout.class.getSimpleName();

    private TextView mDayOfWeek;
    private TextView mDayOfMonth;
    private TextView mHighTemp;
    private TextView mLowTemp;
    private ImageView mImage;
    private LinearLayout mTempsTitles;
    private LinearLayout mDaysTitles;
    private WeatherDay mDay;


    public WeatherDayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the item layout's views children of this
        // LinearLayout, so the findViewById calls in onCreate can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.weather_day_item, this, true);
    }

    public WeatherDayLayout(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.weather_day_item, this, true);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The child views are looked up only in onCreate. setWeatherDay writes to them and would
        // throw on a null field if onCreate had not run.
        onCreate();
    }

    public void setWeatherDay(WeatherDay _day, ImageLoader _imageLoader) {
        mDay = _day;

        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        // The calendar starts at the current moment, so when the date string does not parse, the
        // tile shows today's weekday and date.
        Calendar gcal = new GregorianCalendar();

        try {
            // The date is expected in yyyy-MM-dd form. A parse failure is only logged, and only
            // when debug logging is on.
            gcal.setTime(curFormater.parse(_day.date));
        } catch (ParseException e) {
            if (USMilitaryNews.DEBUG_LOGGING)
                Log.d(TAG, e.getMessage(), e);

        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        mDayOfWeek.setText(getDayOfWeek(gcal.get(Calendar.DAY_OF_WEEK)));
        // Calendar months are zero-based, so a MONTH of 2 maps to "Mar", and with a day of month
        // of 7 this line shows "Mar 7".
        mDayOfMonth.setText(getMonth(gcal.get(Calendar.MONTH)) + " " + (gcal.get(Calendar.DAY_OF_MONTH)));
        // The use_celsius setting, false when absent, chooses between the Celsius and Fahrenheit
        // strings. A highTempC of "21" shows as "21°", and the strings are shown as stored, with
        // no conversion.
        mHighTemp.setText(prefs.getBoolean("use_celsius", false) ? _day.highTempC + "°" : _day.highTempF + "°");
        mLowTemp.setText(prefs.getBoolean("use_celsius", false) ? _day.lowTempC + "°" : _day.lowTempF + "°");
        _imageLoader.DisplayImage(_day.weatherIconUrl, mImage);
    }

    /**
     * Maps a Calendar DAY_OF_WEEK value, 1 for Sunday through 7 for Saturday, to a three-letter
     * label. Any other value yields an empty string.
     */
    public String getDayOfWeek(int _day) {
        String result = "";

        switch (_day) {
            case Calendar.SUNDAY:
                result = "Sun";
                break;
            case Calendar.MONDAY:
                result = "Mon";
                break;
            case Calendar.TUESDAY:
                result = "Tue";
                break;
            case Calendar.WEDNESDAY:
                result = "Wed";
                break;
            case Calendar.THURSDAY:
                result = "Thu";
                break;
            case Calendar.FRIDAY:
                result = "Fri";
                break;
            case Calendar.SATURDAY:
                result = "Sat";
                break;
        }


        return result;
    }

    /**
     * Maps a zero-based Calendar MONTH value, 0 for January through 11 for December, to a
     * three-letter label. Values outside that range yield an empty string.
     */
    public String getMonth(int _month) {
        String result = "";

        switch (_month) {
            case Calendar.JANUARY:
                result = "Jan";
                break;
            case Calendar.FEBRUARY:
                result = "Feb";
                break;
            case Calendar.MARCH:
                result = "Mar";
                break;
            case Calendar.APRIL:
                result = "Apr";
                break;
            case Calendar.MAY:
                result = "May";
                break;
            case Calendar.JUNE:
                result = "Jun";
                break;
            case Calendar.JULY:
                result = "Jul";
                break;
            case Calendar.AUGUST:
                result = "Aug";
                break;
            case Calendar.SEPTEMBER:
                result = "Sep";
                break;
            case Calendar.OCTOBER:
                result = "Oct";
                break;
            case Calendar.NOVEMBER:
                result = "Nov";
                break;
            case Calendar.DECEMBER:
                result = "Dec";
                break;
        }


        return result;
    }

    public void onCreate() {
        mDayOfWeek = (TextView) findViewById(R.id.day_of_week);
        mDayOfMonth = (TextView) findViewById(R.id.day_of_month);
        mHighTemp = (TextView) findViewById(R.id.high_temp);
        mLowTemp = (TextView) findViewById(R.id.low_temp);
        mImage = (ImageView) findViewById(R.id.weather_image);
        mTempsTitles = (LinearLayout) findViewById(R.id.temps_title);
        mDaysTitles = (LinearLayout) findViewById(R.id.days_title);
    }

    /**
     * Returns the day last passed to setWeatherDay, or null before the first call.
     */
    public WeatherDay getDay() {
        return mDay;
    }
}
