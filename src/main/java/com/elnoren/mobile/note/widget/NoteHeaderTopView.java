/*
 * Shows a note's title above its author's name. setData fills both rows, and setShowSign only
 * shows or hides the author row, so the two calls can come in either order.
 */
package com.elnoren.mobile.note.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.elnoren.mobile.note.NoteInfo;

/**
 * The top header of a note: its title and, when the sign is shown, its author.
 */
public class NoteHeaderTopView extends NoteBodyView {

    private final TextView titleView;
    private final TextView authorView;

    public NoteHeaderTopView(Context context) {
        super(context);
        titleView = addText(18);
        titleView.setTextColor(Color.BLACK);
        authorView = addText(13);
        authorView.setTextColor(Color.DKGRAY);
    }

    public void setShowSign(boolean showSign) {
        authorView.setVisibility(showSign ? VISIBLE : GONE);
    }

    @Override
    public void setData(NoteInfo noteInfo) {
        this.noteInfo = noteInfo;
        // A null note blanks both rows instead of failing, so passing null resets the header.
        titleView.setText(noteInfo == null ? null : noteInfo.getTitle());
        authorView.setText(noteInfo == null ? null : noteInfo.getCreatorName());
    }
}
