/*
 * Records that one article id from one feed link has been read. DatabaseHandler stores these
 * pairs, and Parcelable lets them pass between components.
 */
package com.solsavia.militarynewsfeed.rss;

import android.os.Parcel;
import android.os.Parcelable;

public class ReadItem implements Comparable<ReadItem>, Parcelable {

    private final String TAG = ReadItem.class.getSimpleName();
    public String id;
    public String sourceLink;

    public ReadItem() {
        id = "";
        sourceLink = "";

    }

    public ReadItem(Parcel _source) {
        id = _source.readString();
        sourceLink = _source.readString();
    }

    /**
     * Every pair compares as equal, so a stable sort leaves the list order unchanged.
     */
    @Override
    public int compareTo(ReadItem another) {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReadItem> CREATOR = new Parcelable.Creator<ReadItem>() {
        @Override
        public ReadItem createFromParcel(Parcel source) {
            return new ReadItem(source);
        }

        @Override
        public ReadItem[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(sourceLink);
    }

}
