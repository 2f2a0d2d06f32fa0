/*
 * Wraps one padded black TextView that shows a note's text block. setNoteText replaces its text,
 * and setEditMode also switches whether that text can be selected. Position and the content
 * listener are only stored on the view.
 */
package com.elnoren.mobile.note.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnoren.mobile.note.NoteContentListener;
import com.elnoren.mobile.note.NoteText;

/**
 * A text block of a note.
 */
public class NoteTextView extends FrameLayout {

    public final TextView contentView;
    private int position;
    private boolean editMode;
    private NoteContentListener contentItemListener;

    public NoteTextView(Context context) {
        super(context);
        contentView = new TextView(context);
        contentView.setTextColor(Color.BLACK);
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding / 3, padding, padding / 3);
        addView(contentView);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Entering edit mode makes the text selectable, and leaving it turns selection off again.
        contentView.setTextIsSelectable(editMode);
    }

    public void setNoteText(NoteText noteText) {
        contentView.setText(noteText.getText());
    }

    public void setContentItemListener(NoteContentListener listener) {
        this.contentItemListener = listener;
    }
}
