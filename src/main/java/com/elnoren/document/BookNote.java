/*
 * Holds one note's values in plain getters and setters, which NoteDao writes column by column.
 * Nothing checks the values, so the offsets, ids and type may be any int.
 */
package com.elnoren.document;

/**
 * A note on a book: an underline (type 0) of the text between two offsets, in a colour.
 */
public class BookNote {
    /**
     * A text id, unlike the int file id beside it.
     */
    private String bookId;
    private int fileId;
    /**
     * 0 is an underline, as the class comment says; other values are stored as they come.
     */
    private int type;
    private int color;
    private String note;
    /**
     * Together with eOffset, this bounds the noted text; no order between the two is enforced
     * here.
     */
    private int bOffset;
    private int eOffset;
    private int bContentId;
    private int eContentId;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getbOffset() {
        return bOffset;
    }

    public void setbOffset(int bOffset) {
        this.bOffset = bOffset;
    }

    public int geteOffset() {
        return eOffset;
    }

    public void seteOffset(int eOffset) {
        this.eOffset = eOffset;
    }

    public int getbContentId() {
        return bContentId;
    }

    public void setbContentId(int bContentId) {
        this.bContentId = bContentId;
    }

    public int geteContentId() {
        return eContentId;
    }

    public void seteContentId(int eContentId) {
        this.eContentId = eContentId;
    }
}
