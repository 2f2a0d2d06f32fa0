/*
 * A folder's numeric id and name, passed between Android components as a Parcelable.
 */
package com.elnoren.mobile.group.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder of groups.
 */
public class GroupFolder implements Parcelable {

    private long id;
    private String name;

    public GroupFolder(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A long, then a string; the reader must call readLong and readString in the same order.
        dest.writeLong(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        // 0 means there are no file descriptors inside.
        return 0;
    }

    public static final Creator<GroupFolder> CREATOR = new Creator<GroupFolder>() {
        @Override
        public GroupFolder createFromParcel(Parcel in) {
            // Left-to-right evaluation reads the id first, then the name.
            return new GroupFolder(in.readLong(), in.readString());
        }

        @Override
        public GroupFolder[] newArray(int size) {
            return new GroupFolder[size];
        }
    };
}
