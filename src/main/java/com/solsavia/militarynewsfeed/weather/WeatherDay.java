/*
 * Carries one day of forecast data as display-ready strings plus an icon id, and moves it between
 * Android components as a Parcelable. Every field starts empty, or at -1 for the icon id. clear
 * returns an instance to that state so it can be refilled, and copy overwrites it from another
 * day.
 */
package com.solsavia.militarynewsfeed.weather;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherDay implements Parcelable {
    private final String TAG = WeatherDay.class.getSimpleName();
    public String desc = "";
    public String date = "";
    public String highTempF = "";
    public String lowTempF = "";
    public String highTempC = "";
    public String lowTempC = "";
    public String windSpeedM = "";
    public String windspeedK = "";
    public String windDirection = "";
    public String winddirDegree = "";
    public String weatherIconUrl = "";
    public String weatherCode = "";
    public String precipMM = "";
    public String iconUrl = "";
    /**
     * Stays -1 until a parcel or copy supplies another value. It is the only field that is not a
     * string.
     */
    private int iconId = -1;

    public WeatherDay() {

    }

    /**
     * Reads fourteen strings and then one int, in exactly the order writeToParcel writes them. A
     * parcel laid out any other way would shift every later field.
     */
    public WeatherDay(Parcel _source) {
        desc = _source.readString();
        date = _source.readString();
        highTempF = _source.readString();
        lowTempF = _source.readString();
        highTempC = _source.readString();
        lowTempC = _source.readString();
        windSpeedM = _source.readString();
        windspeedK = _source.readString();
        windDirection = _source.readString();
        winddirDegree = _source.readString();
        weatherIconUrl = _source.readString();
        weatherCode = _source.readString();
        precipMM = _source.readString();
        iconUrl = _source.readString();
        iconId = _source.readInt();
    }

    /**
     * Puts every field back to its initial value, -1 for the icon id and empty strings elsewhere,
     * so a reused instance shows no stale data.
     */
    public void clear() {
        desc = "";
        date = "";
        highTempF = "";
        lowTempF = "";
        highTempC = "";
        lowTempC = "";
        windSpeedM = "";
        windspeedK = "";
        windDirection = "";
        winddirDegree = "";
        weatherIconUrl = "";
        weatherCode = "";
        precipMM = "";
        iconUrl = "";
        iconId = -1;
    }

    /**
     * Copies every field from other except date, which keeps this instance's own value. other must
     * be non-null, or the first read throws.
     */
    public void copy(WeatherDay other) {
        desc = other.desc;
        highTempF = other.highTempF;
        lowTempF = other.lowTempF;
        highTempC = other.highTempC;
        lowTempC = other.lowTempC;
        windSpeedM = other.windSpeedM;
        windspeedK = other.windspeedK;
        windDirection = other.windDirection;
        winddirDegree = other.winddirDegree;
        weatherIconUrl = other.weatherIconUrl;
        weatherCode = other.weatherCode;
        precipMM = other.precipMM;
        iconUrl = other.iconUrl;
        iconId = other.iconId;
    }


    public static final Parcelable.Creator<WeatherDay> CREATOR = new Parcelable.Creator<WeatherDay>() {
        public WeatherDay createFromParcel(Parcel source) {
            return new WeatherDay(source);
        }

        public WeatherDay[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads, with the icon id last as an int.
        // A field added here must be read at the same position there.
        dest.writeString(desc);
        dest.writeString(date);
        dest.writeString(highTempF);
        dest.writeString(lowTempF);
        dest.writeString(highTempC);
        dest.writeString(lowTempC);
        dest.writeString(windSpeedM);
        dest.writeString(windspeedK);
        dest.writeString(windDirection);
        dest.writeString(winddirDegree);
        dest.writeString(weatherIconUrl);
        dest.writeString(weatherCode);
        dest.writeString(precipMM);
        dest.writeString(iconUrl);
        dest.writeInt(iconId);
    }
}
