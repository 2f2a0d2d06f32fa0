/*
 * Parcelable note of a title and an author name; the Parcel constructor rebuilds it for CREATOR.
 */
package com.elnoren.mobile.note;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A note: its title and its author.
 */
public class NoteInfo implements Parcelable {

    private String title;
    private String creatorName;

    public NoteInfo(String title, String creatorName) {
        this.title = title;
        this.creatorName = creatorName;
    }

    protected NoteInfo(Parcel in) {
        // Java evaluates the arguments left to right, so the title is read first, in the order
        // writeToParcel writes.
        this(in.readString(), in.readString());
    }

    public String getTitle() {
        return title;
    }

    public String getCreatorName() {
        return creatorName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must stay title then creator name to match the Parcel constructor.
        dest.writeString(title);
        dest.writeString(creatorName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NoteInfo> CREATOR = new Creator<NoteInfo>() {
        @Override
        public NoteInfo createFromParcel(Parcel in) {
            return new NoteInfo(in);
        }

        @Override
        public NoteInfo[] newArray(int size) {
            return new NoteInfo[size];
        }
    };
}
