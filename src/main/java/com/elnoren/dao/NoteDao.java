/*
 * Keeps book notes in a version-1 SQLite database. onCreate makes the table the first time the
 * database is opened, and insertNote copies each BookNote field into its matching column.
 */
package com.elnoren.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnoren.document.BookNote;

/**
 * The reader's notes (underlines) in SQLite.
 */
public class NoteDao extends SQLiteOpenHelper {

    public static final String TABLE = "book_notes";

    public NoteDao(Context context) {
        super(context, "book_notes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite fills _id itself; the other columns hold BookNote's fields as they are.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT,"
                + " file_id INTEGER, type INTEGER, color INTEGER, note TEXT, b_offset INTEGER,"
                + " e_offset INTEGER, b_content_id INTEGER, e_content_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertNote(BookNote note) {
        ContentValues values = new ContentValues();
        values.put("book_id", note.getBookId());
        values.put("file_id", note.getFileId());
        values.put("type", note.getType());
        values.put("color", note.getColor());
        values.put("note", note.getNote());
        values.put("b_offset", note.getbOffset());
        values.put("e_offset", note.geteOffset());
        values.put("b_content_id", note.getbContentId());
        values.put("e_content_id", note.geteContentId());
        // getWritableDatabase opens or creates the file on first use. insert returns the new row
        // id, or -1 if the insert fails.
        return getWritableDatabase().insert(TABLE, null, values);
    }
}
