/*
 * Wraps one padded ImageView whose bounds follow the picture's aspect ratio. setNoteImage decodes
 * the note image's local file into it, or falls back to a placeholder drawable. Position, edit
 * mode and the content listener are kept on the view for its owner; they do not change what it
 * shows.
 */
package com.elnoren.mobile.note.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elnoren.mobile.R;
import com.elnoren.mobile.note.NoteContentListener;
import com.elnoren.mobile.note.NoteImage;

import java.io.File;

/**
 * An image of a note, from its local file, or a placeholder while there is none.
 */
public class NoteImageView extends FrameLayout {

    public final ImageView contentView;
    private int position;
    private boolean editMode;
    private NoteContentListener contentItemListener;

    public NoteImageView(Context context) {
        super(context);
        contentView = new ImageView(context);
        contentView.setAdjustViewBounds(true);
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding / 3, padding, padding / 3);
        addView(contentView);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setNoteImage(NoteImage noteImage) {
        String path = noteImage.getLocalPath();
        // A null path, a missing file and a directory all take the placeholder; otherwise the file
        // is decoded at full resolution on the calling thread.
        if (path != null && new File(path).isFile()) {
            contentView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            contentView.setImageResource(R.drawable.note_image_placeholder);
        }
    }

    public void setContentItemListener(NoteContentListener listener) {
        this.contentItemListener = listener;
    }
}
