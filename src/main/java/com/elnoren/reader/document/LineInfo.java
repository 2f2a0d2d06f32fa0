package com.elnoren.reader.document;

/**
 * One line of a page: its index on the page, its words, and its own text, which starts at the
 * content offset of its first word.
 */
public class LineInfo {
    public int index;
    public WordInfo[] words;
    private final String text;

    public LineInfo(int index, String text, WordInfo[] words) {
        this.index = index;
        this.text = text;
        this.words = words;
    }

    public WordInfo firstWordInfo() {
        return words[0];
    }

    public WordInfo lastWordInfo() {
        return words[words.length - 1];
    }

    /**
     * The text of this line from the word at beginOffset to the word at endOffset, both included.
     */
    public String getLineSubString(int beginOffset, int endOffset) {
        int start = firstWordInfo().offset;
        return text.substring(Math.max(0, beginOffset - start), Math.min(text.length(), endOffset - start + 1));
    }
}
