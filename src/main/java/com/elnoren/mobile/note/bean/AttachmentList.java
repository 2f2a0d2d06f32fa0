/*
 * Parcelable list of a note's attachment names, sent as a string list.
 */
package com.elnoren.mobile.note.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The attachments of a note, by name.
 */
public class AttachmentList implements Parcelable {

    private ArrayList<String> attachmentList;

    public AttachmentList(ArrayList<String> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public ArrayList<String> getAttachmentList() {
        // Returns the held list itself, so changes made by the caller show in this object.
        return attachmentList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(attachmentList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AttachmentList> CREATOR = new Creator<AttachmentList>() {
        @Override
        public AttachmentList createFromParcel(Parcel in) {
            // createStringArrayList mirrors writeStringList; a null list comes back as null, an
            // empty one as an empty list.
            return new AttachmentList(in.createStringArrayList());
        }

        @Override
        public AttachmentList[] newArray(int size) {
            return new AttachmentList[size];
        }
    };
}
