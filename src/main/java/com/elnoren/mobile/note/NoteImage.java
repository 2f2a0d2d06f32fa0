/*
 * Parcelable path of a note image's local file, written as one string.
 */
package com.elnoren.mobile.note;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image in a note, kept as a local file.
 */
public class NoteImage implements Parcelable {

    private String localPath;

    public NoteImage(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field parcelled; a null path comes back null.
        dest.writeString(localPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NoteImage> CREATOR = new Creator<NoteImage>() {
        @Override
        public NoteImage createFromParcel(Parcel in) {
            // Reads the one string writeToParcel wrote; both sides must change together if a field
            // is added.
            return new NoteImage(in.readString());
        }

        @Override
        public NoteImage[] newArray(int size) {
            return new NoteImage[size];
        }
    };
}
