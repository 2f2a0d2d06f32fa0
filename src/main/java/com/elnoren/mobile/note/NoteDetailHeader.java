package com.elnoren.mobile.note;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Marks a header row of a note's list: number 0 is the top header, any other the bottom one.
 */
public class NoteDetailHeader implements Parcelable {

    private int number;

    public NoteDetailHeader(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NoteDetailHeader> CREATOR = new Creator<NoteDetailHeader>() {
        @Override
        public NoteDetailHeader createFromParcel(Parcel in) {
            return new NoteDetailHeader(in.readInt());
        }

        @Override
        public NoteDetailHeader[] newArray(int size) {
            return new NoteDetailHeader[size];
        }
    };
}
