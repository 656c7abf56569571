/*
 * Holds one feed article: its text fields, timestamp, feed source and flags for read, checked and
 * saved state. The same object builds a scrolling detail view and a plain-text summary, which show
 * the same labelled fields in the same order. It also turns the timestamp into a relative age
 * label and sorts by the mode held in sortMethod. When written to and read from a Parcel, the
 * three flags travel together as one boolean array.
 */
package com.solsavia.militarynewsfeed.rss;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsavia.militarynewsfeed.R;

public class RssItem implements Comparable<RssItem>, Parcelable {

    private final String TAG = RssItem.class.getSimpleName();
    public String desc;
    public String title;
    public String link;
    public String author;
    public String imageUrl;
    public boolean isRead;
    public int department;
    public String source;
    /**
     * Cached age label filled by setTimeSence; it is parcelled as it stands rather than
     * recomputed.
     */
    public String timeSence;
    public String date;
    /**
     * Milliseconds, compared against System.currentTimeMillis; -1 until set.
     */
    public long time;
    public String id;
    /**
     * Selects the comparison in compareTo: 0 sorts titles A to Z, 1 sorts them Z to A, 2 puts the
     * oldest first and 3 the newest first. Any other value also orders newest first.
     */
    public int sortMethod;
    public boolean checked;
    public boolean isSaved;

    public RssItem() {
        desc = "";
        title = "";
        link = "";
        author = "";
        imageUrl = "";
        isRead = false;
        department = -1;
        source = "";
        timeSence = "";
        date = "";
        time = -1;
        id = "";
        sortMethod = 0;
        checked = false;
        isSaved = false;
    }

    /**
     * Must read in the order writeToParcel wrote; the flags arrive as one three-element array in
     * the order isRead, checked, isSaved.
     */
    public RssItem(Parcel _source) {
        desc = _source.readString();
        title = _source.readString();
        link = _source.readString();
        author = _source.readString();
        imageUrl = _source.readString();

        boolean[] b = new boolean[3];
        _source.readBooleanArray(b);
        isRead = b[0];
        checked = b[1];
        isSaved = b[2];

        department = _source.readInt();
        source = _source.readString();
        timeSence = _source.readString();
        date = _source.readString();
        time = _source.readLong();
        id = _source.readString();
        sortMethod = _source.readInt();
    }

    /**
     * Builds one inflated more_info_layer row per field inside a vertical LinearLayout, wrapped in
     * a ScrollView. Title and source rows always appear. Description, date, author and link rows
     * appear only when non-empty, and a link equal to "no_twitter_link" is also left out. These
     * fields must be non-null, since each check calls equals on them.
     */
    public View makeMoreInfoLayout(Context context) {
        ScrollView layout = new ScrollView(context);
        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.more_info_layer, null);
        ((TextView) layer.findViewById(R.id.layer_title)).setText("Title: ");
        ((TextView) layer.findViewById(R.id.layer_info)).setText(title);
        main.addView(layer);

        if (!desc.equals("")) {
            layer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.more_info_layer, null);
            ((TextView) layer.findViewById(R.id.layer_title)).setText("Description: ");
            ((TextView) layer.findViewById(R.id.layer_info)).setText(desc);
            main.addView(layer);
        }

        if (!date.equals("")) {
            layer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.more_info_layer, null);
            ((TextView) layer.findViewById(R.id.layer_title)).setText("Date: ");
            ((TextView) layer.findViewById(R.id.layer_info)).setText(date);
            main.addView(layer);
        }

        layer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.more_info_layer, null);
        ((TextView) layer.findViewById(R.id.layer_title)).setText("News Source: ");
        ((TextView) layer.findViewById(R.id.layer_info)).setText(source);
        main.addView(layer);

        if (!author.equals("")) {
            layer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.more_info_layer, null);
            ((TextView) layer.findViewById(R.id.layer_title)).setText("Author: ");
            ((TextView) layer.findViewById(R.id.layer_info)).setText(author);
            main.addView(layer);
        }

        if (!link.equals("") && !link.equals("no_twitter_link")) {
            layer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.more_info_layer, null);
            ((TextView) layer.findViewById(R.id.layer_title)).setText("Article Link: ");
            ((TextView) layer.findViewById(R.id.layer_info)).setText(link);
            main.addView(layer);
        }

        layout.addView(main);

        return layout;
    }

    /**
     * Builds the "- N ... ago" label from time, counting minutes first: 150000 ms ago gives 2
     * "mins ago"; 7200000 ms gives 120 minutes, shown as 2 "hours ago"; 24 hours or more switches
     * to days.
     */
    public void setTimeSence() {

        long ago = System.currentTimeMillis() - time;
        // Integer division truncates, so 59999 ms ago gives 0 and the label reads "- 0 mins ago".
        int count = (int) ((ago / 1000) / 60);

        if (count < 60) {
            if (count == 1) {
                timeSence = "- " + count + " min ago";
            } else {
                timeSence = "- " + count + " mins ago";
            }
        } else {

            // For example, 1500 minutes gives 25 hours, which is not under 24, so count becomes
            // 1500 / 60 / 24 = 1 and the label reads "- 1 day ago".
            if ((count / 60) < 24) {
                count = count / 60;
                if (count == 1) {
                    timeSence = "- " + count + " hour ago";
                } else {
                    timeSence = "- " + count + " hours ago";
                }
            } else {
                count = (count / 60) / 24;
                if (count == 1) {
                    timeSence = "- " + count + " day ago";
                } else {
                    timeSence = "- " + count + " days ago";
                }
            }
        }
    }

    @Override
    public int compareTo(RssItem another) {
        int result;

        // Only this item's mode is used, so items sorted together should share one sortMethod
        // value, or the result depends on which side is being compared.
        switch (sortMethod) {
            case 3:
                result = Long.compare(time, another.time) * -1;
                break;
            case 2:
                result = Long.compare(time, another.time);
                break;
            case 1:
                result = title.compareTo(another.title) * -1;
                break;
            case 0:
                result = title.compareTo(another.title);
                break;
            default:
                result = (int) (time - another.time) * -1;
                break;
        }

        return result;
    }

    @Override
    public String toString() {
        // Uses the same labels and skip rules as makeMoreInfoLayout, with a blank line after each
        // value except the link.
        String info = "";

        info += "Title:\n";
        info += title + "\n" + "\n";

        if (!desc.equals("")) {
            info += "Description:\n";
            info += desc + "\n" + "\n";
        }

        if (!date.equals("")) {
            info += "Date:\n";
            info += date + "\n" + "\n";
        }

        info += "News Source:\n";
        info += source + "\n" + "\n";

        if (!author.equals("")) {
            info += "Author:\n";
            info += author + "\n" + "\n";
        }

        if (!link.equals("") && !link.equals("no_twitter_link")) {
            info += "Article Link:\n";
            info += link + "\n";
        }

        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RssItem> CREATOR = new Parcelable.Creator<RssItem>() {
        @Override
        public RssItem createFromParcel(Parcel source) {
            return new RssItem(source);
        }

        @Override
        public RssItem[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(desc);
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(author);
        dest.writeString(imageUrl);

        // The flags are packed into one array so the Parcel constructor can read all three with a
        // single readBooleanArray of length 3.
        boolean[] b = new boolean[]{isRead, checked, isSaved};
        dest.writeBooleanArray(b);

        dest.writeInt(department);
        dest.writeString(source);
        dest.writeString(timeSence);
        dest.writeString(date);
        dest.writeLong(time);
        dest.writeString(id);
        dest.writeInt(sortMethod);
    }

}
