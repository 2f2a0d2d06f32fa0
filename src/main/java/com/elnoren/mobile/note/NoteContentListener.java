package com.elnoren.mobile.note;

/**
 * Listens to the content rows (texts, images) of a note.
 */
public interface NoteContentListener {
}
