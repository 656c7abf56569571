/*
 * Holds the extra readings of a current-conditions report on top of the daily forecast fields
 * inherited from WeatherDay. All of them are strings that start empty.
 */
package com.solsavia.militarynewsfeed.weather;

import android.os.Parcel;
import android.os.Parcelable;

public class CurrentWeatherDay extends WeatherDay implements Parcelable {

    public String observeTime = "";
    public String humidity = "";
    public String visibility = "";
    public String pressure = "";
    public String cloudcover = "";
    public String tempF = "";
    public String tempC = "";

    public CurrentWeatherDay() {
        super();
    }

    @Override
    public void clear() {
        // Resets the inherited forecast fields first, then the seven readings here, so a reused
        // instance holds no values from an earlier report.
        super.clear();
        observeTime = "";
        humidity = "";
        visibility = "";
        pressure = "";
        cloudcover = "";
        tempF = "";
        tempC = "";
    }

    /**
     * Reads back the seven strings in the same order writeToParcel writes them. Changing either
     * order without the other would put values into the wrong fields.
     */
    public CurrentWeatherDay(Parcel _source) {
        observeTime = _source.readString();
        humidity = _source.readString();
        visibility = _source.readString();
        pressure = _source.readString();
        cloudcover = _source.readString();
        tempF = _source.readString();
        tempC = _source.readString();
    }


    public static final Parcelable.Creator<CurrentWeatherDay> CREATOR = new Parcelable.Creator<CurrentWeatherDay>() {
        public CurrentWeatherDay createFromParcel(Parcel source) {
            return new CurrentWeatherDay(source);
        }

        public CurrentWeatherDay[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    @Override
    public int describeContents() {
        // Zero says the parcel carries no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(observeTime);
        dest.writeString(humidity);
        dest.writeString(visibility);
        dest.writeString(pressure);
        dest.writeString(cloudcover);
        dest.writeString(tempF);
        dest.writeString(tempC);

    }
}
