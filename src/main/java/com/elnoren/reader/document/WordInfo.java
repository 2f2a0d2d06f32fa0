package com.elnoren.reader.document;

/**
 * One word (one character) of a page, in page units: its box, the height of its line, its offset
 * in the content, the content it belongs to and the index of its line on the page.
 */
public class WordInfo {
    public int x;
    public int y;
    public int width;
    public int height;
    public int lineHeight;
    public int offset;
    public int contentID;
    public int lineIndex;
}
