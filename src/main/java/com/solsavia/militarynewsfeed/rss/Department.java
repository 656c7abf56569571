/*
 * Holds one department's names, four int fields and the list of feed sources under it, and lets it
 * travel between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * keep the same field order: two strings, four ints, then the list.
 */
package com.solsavia.militarynewsfeed.rss;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Department implements Parcelable {

    private final String TAG = Department.class.getSimpleName();
    public String shortName;
    public String fullName;
    public int intDepartment;
    public int departmentLogo;
    public int departmentSeal;
    public int departmentBanner;
    public ArrayList<Source> sources;

    /**
     * Defaults are -1 for each int and empty strings, so an unset department is distinguishable
     * from one set to 0.
     */
    public Department() {
        shortName = "";
        fullName = "";
        intDepartment = -1;
        departmentLogo = -1;
        departmentSeal = -1;
        departmentBanner = -1;
        sources = new ArrayList<>();
    }

    /**
     * Reads back in exactly the order writeToParcel wrote; changing one side alone shifts every
     * later value.
     */
    public Department(Parcel source) {
        shortName = source.readString();
        fullName = source.readString();
        intDepartment = source.readInt();
        departmentLogo = source.readInt();
        departmentSeal = source.readInt();
        departmentBanner = source.readInt();
        sources = source.readArrayList(Department.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel source) {
            return new Department(source);
        }

        @Override
        public Department[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(shortName);
        dest.writeString(fullName);
        dest.writeInt(intDepartment);
        dest.writeInt(departmentLogo);
        dest.writeInt(departmentSeal);
        dest.writeInt(departmentBanner);
        dest.writeList(sources);
    }

}
