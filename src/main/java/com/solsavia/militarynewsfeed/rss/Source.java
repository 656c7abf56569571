/*
 * Describes one news feed: its link, display name, owning department, parse mode, category and the
 * date pattern used for its entries. Setters return the same object, so a source can be built in
 * one chained expression. copy and the copy constructor duplicate every field of another source.
 * As a Parcelable, its write and read methods must list the fields in the same order.
 */
package com.solsavia.militarynewsfeed.rss;

import android.os.Parcel;
import android.os.Parcelable;

public class Source implements Parcelable {

    public String link;
    public String dateParser;
    public String name;
    public int department;
    public int parseType;
    /**
     * Has no setter; it is set only through copy or the Parcel constructor and stays -1 otherwise.
     */
    public int catagory;

    public Source() {
        link = "";
        // A pattern in java.text date format letters: day name, day, month name, year, time and
        // zone offset.
        dateParser = "EEE, dd MMM yyyy HH:mm:ss Z";
        name = "";
        department = -1;
        parseType = -1;
        catagory = -1;
    }

    public Source(Source other) {
        copy(other);
    }

    /**
     * Assigns field by field, so the string fields share the other source's String objects.
     */
    public void copy(Source other){
        link = other.link;
        dateParser = other.dateParser;
        name = other.name;
        department = other.department;
        parseType = other.parseType;
        catagory = other.catagory;
    }

    public Source setParseType(int _type) {
        parseType = _type;
        return this;
    }

    public Source setDepartment(int _department) {
        department = _department;
        return this;
    }

    public Source setName(String _name) {
        name = _name;
        return this;
    }

    public Source setLink(String _link) {
        link = _link;
        return this;
    }

    public Source setDateParser(String _dateParser) {
        dateParser = _dateParser;
        return this;
    }

    /**
     * Reads in the order writeToParcel wrote: three strings, then three ints.
     */
    public Source(Parcel source) {
        link = source.readString();
        dateParser = source.readString();
        name = source.readString();
        department = source.readInt();
        parseType = source.readInt();
        catagory = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel source) {
            return new Source(source);
        }

        @Override
        public Source[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
        dest.writeString(dateParser);
        dest.writeString(name);
        dest.writeInt(department);
        dest.writeInt(parseType);
        dest.writeInt(catagory);
    }

}
