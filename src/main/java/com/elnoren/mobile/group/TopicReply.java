/*
 * A reply's author name and text, carried between Android components as a Parcelable.
 */
package com.elnoren.mobile.group;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reply to a note or topic: its author and text.
 */
public class TopicReply implements Parcelable {

    private String creatorName;
    private String content;

    public TopicReply(String creatorName, String content) {
        this.creatorName = creatorName;
        this.content = content;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getContent() {
        return content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written author first, then text; createFromParcel reads in this order.
        dest.writeString(creatorName);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        // 0 means there are no file descriptors inside.
        return 0;
    }

    public static final Creator<TopicReply> CREATOR = new Creator<TopicReply>() {
        @Override
        public TopicReply createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first string read becomes creatorName
            // and the second becomes content. Swapping the writes would swap them.
            return new TopicReply(in.readString(), in.readString());
        }

        @Override
        public TopicReply[] newArray(int size) {
            return new TopicReply[size];
        }
    };
}
