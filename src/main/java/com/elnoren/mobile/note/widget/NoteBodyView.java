package com.elnoren.mobile.note.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.mobile.note.NoteInfo;

/**
 * The part of a note's list that belongs to the note itself: its top and bottom headers.
 */
public abstract class NoteBodyView extends LinearLayout {

    /**
     * Listens to the headers of a note.
     */
    public interface NoteBodyListener {
    }

    protected NoteBodyListener noteBodyListener;
    protected int from;
    protected NoteInfo noteInfo;

    public NoteBodyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
    }

    protected TextView addText(float size) {
        TextView text = new TextView(getContext());
        text.setTextSize(size);
        addView(text);
        return text;
    }

    public void setNoteBodyListener(NoteBodyListener listener) {
        this.noteBodyListener = listener;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public abstract void setData(NoteInfo noteInfo);
}
