package com.elnoren.mobile.note;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.elnoren.mobile.attachment.AttachmentViewLayout;

public class NoteUtil {

    /** Lays out an attachment block of a note: its rows one under the other, on white. */
    public static void setupAttachmentView(AttachmentViewLayout layout) {
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
    }
}
