/*
 * Parcelable notebook of an id and a name, whose name is also its string form.
 */
package com.elnoren.mobile.note;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notebook of the user.
 */
public class NoteBook implements Parcelable {

    private String id;
    private String name;

    public NoteBook(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Lists built on an ArrayAdapter, such as the notebook search, show this text.
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NoteBook> CREATOR = new Creator<NoteBook>() {
        @Override
        public NoteBook createFromParcel(Parcel in) {
            // Arguments evaluate left to right, so the first string read is the id, matching the
            // write order above.
            return new NoteBook(in.readString(), in.readString());
        }

        @Override
        public NoteBook[] newArray(int size) {
            return new NoteBook[size];
        }
    };
}
