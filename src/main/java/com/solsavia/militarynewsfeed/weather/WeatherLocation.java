/*
 * Carries a forecast location's coordinates and address fields between components as a Parcelable.
 * writeToParcel and the Parcel constructor handle the same fields in the same order, two doubles
 * then five strings, because a parcel is read back by position. The platform rebuilds instances
 * through CREATOR.
 */
package com.solsavia.militarynewsfeed.weather;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place that the forecast is for: its coordinates and its address parts.
 */
public class WeatherLocation implements Parcelable {
    public double lat;
    public double lon;
    /**
     * The address parts start empty rather than null when built with the no-argument constructor.
     */
    public String city = "";
    public String zipCode = "";
    public String state = "";
    public String country = "";
    public String address = "";

    public WeatherLocation() {

    }

    /**
     * Reads in exactly writeToParcel's order, so a new field must be added at the same position in
     * both methods.
     */
    public WeatherLocation(Parcel _source) {
        lat = _source.readDouble();
        lon = _source.readDouble();
        city = _source.readString();
        zipCode = _source.readString();
        state = _source.readString();
        country = _source.readString();
        address = _source.readString();
    }

    public static final Parcelable.Creator<WeatherLocation> CREATOR = new Parcelable.Creator<WeatherLocation>() {
        public WeatherLocation createFromParcel(Parcel source) {
            return new WeatherLocation(source);
        }

        public WeatherLocation[] newArray(int size) {
            return new WeatherLocation[size];
        }
    };

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(city);
        dest.writeString(zipCode);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(address);
    }
}
