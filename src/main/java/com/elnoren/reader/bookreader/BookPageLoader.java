/*
 * Turns the book text into a list of pages, rebuilt on each layout call. Every character becomes
 * its own WordInfo with x, y and sizes in page units. A layout walks the text once and places
 * characters left to right. A newline, or a character that would pass the right margin, starts a
 * new line. When another line would not fit above the bottom margin, the lines gathered so far
 * become a page. setTextSize only changes the Paint, so layout must run again before the pages
 * reflect the new size.
 */
package com.elnoren.reader.bookreader;

import android.graphics.Paint;

import com.elnoren.reader.document.LineInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a plain-text book: splits it into pages of lines of words (one word a character), each
 * with its position in page units, measured with the page's Paint at the chosen font size.
 */
public class BookPageLoader {

    private static final int MARGIN = 16;

    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<PageWordInfo> pages = new ArrayList<>();

    public BookPageLoader(String text, float textSize) {
        this.text = text;
        paint.setTextSize(textSize);
    }

    public Paint getPaint() {
        return paint;
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    /** Lays the book out again on pages of the given size, in page units. */
    public void layout(int pageWidth, int pageHeight) {
        pages.clear();
        int textHeight = (int) Math.ceil(paint.descent() - paint.ascent());
        // Lines sit one and a half text heights apart; a text height of 20 gives a line pitch of
        // 30.
        int lineHeight = textHeight * 3 / 2;
        int right = pageWidth - MARGIN;
        List<LineInfo> lines = new ArrayList<>();
        List<WordInfo> words = new ArrayList<>();
        int y = MARGIN;
        float x = MARGIN;
        int lineStart = 0;
        // The loop runs one step past the end with a synthetic newline, so the last line is
        // flushed like any other.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            float width = c == '\n' ? 0 : paint.measureText(text, i, i + 1);
            if (c == '\n' || x + width > right) {
                // A newline with no words before it adds height but no LineInfo, so blank lines
                // show as vertical gaps.
                if (!words.isEmpty()) {
                    lines.add(new LineInfo(lines.size(), text.substring(lineStart, i),
                            words.toArray(new WordInfo[0])));
                    words.clear();
                }
                y += lineHeight;
                x = MARGIN;
                // The !lines.isEmpty() check keeps a page from being emitted with no lines, e.g.
                // when many blank lines pass before any text.
                if (y + lineHeight > pageHeight - MARGIN && !lines.isEmpty()) {
                    pages.add(new PageWordInfo(lines.toArray(new LineInfo[0]), 0));
                    lines.clear();
                    y = MARGIN;
                }
                if (c == '\n') {
                    lineStart = i + 1;
                    continue;
                }
                // On a wrap, the current character starts the new line and falls through to be
                // placed at the left margin.
                lineStart = i;
            }
            WordInfo word = new WordInfo();
            word.x = (int) x;
            word.y = y;
            word.width = (int) Math.ceil(width);
            word.height = textHeight;
            word.lineHeight = lineHeight;
            word.offset = i;
            word.lineIndex = lines.size();
            words.add(word);
            x += width;
        }
        if (!lines.isEmpty()) {
            pages.add(new PageWordInfo(lines.toArray(new LineInfo[0]), 0));
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    public PageWordInfo getPage(int index) {
        return pages.get(index);
    }
}
