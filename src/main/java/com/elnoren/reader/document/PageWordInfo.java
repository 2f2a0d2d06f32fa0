package com.elnoren.reader.document;

/**
 * The lines of one page, and the file they come from.
 */
public class PageWordInfo {
    public LineInfo[] lines;
    public int fileID;

    public PageWordInfo(LineInfo[] lines, int fileID) {
        this.lines = lines;
        this.fileID = fileID;
    }
}
