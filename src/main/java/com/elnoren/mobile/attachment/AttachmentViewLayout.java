/*
 * Stacks one plain TextView per attachment name. Each setAttachmentList call first removes the old
 * rows, so the new list replaces what was shown.
 */
package com.elnoren.mobile.attachment;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The attachments of a note or topic, one row per attachment name.
 */
public class AttachmentViewLayout extends LinearLayout {

    private boolean showTailView = true;

    public AttachmentViewLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setShowTailView(boolean showTailView) {
        this.showTailView = showTailView;
    }

    public void setAttachmentList(List<String> attachments) {
        removeAllViews();
        // A null list leaves the layout empty.
        if (attachments == null) {
            return;
        }
        for (String name : attachments) {
            TextView row = new TextView(getContext());
            row.setText(name);
            row.setTextColor(Color.BLACK);
            row.setBackgroundColor(0xffeef3fa);
            // Padding is in pixels, so the rows look smaller on denser screens.
            row.setPadding(10, 10, 10, 10);
            addView(row);
        }
    }
}
