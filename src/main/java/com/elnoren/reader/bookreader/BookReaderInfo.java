/*
 * Groups the open book's id, its settings and the current page's words into one object. The
 * activity passes it to the view and to the lightness panel, which share it by reference. The
 * nested holders are created once in final fields, so callers change them in place instead of
 * replacing them.
 */
package com.elnoren.reader.bookreader;

import com.elnoren.reader.document.PageWordInfo;

/**
 * What the reader knows of the open book: the book, the reading settings and the page shown.
 */
public class BookReaderInfo {

    public final BookInfo bookInfo;
    public final ReaderConfig config = new ReaderConfig();
    public final PageController pageController = new PageController();

    public BookReaderInfo(String bookId) {
        bookInfo = new BookInfo(bookId);
    }

    public static class BookInfo {
        private final String bookId;

        public BookInfo(String bookId) {
            this.bookId = bookId;
        }

        public String getBookId() {
            return bookId;
        }
    }

    /** Brightness 0..255 and the background colour of the pages. */
    public static class ReaderConfig {
        /**
         * 128 starts brightness near the middle of 0..255.
         */
        private int brightness = 128;
        /**
         * Stays 0 until the activity sets it.
         */
        private int backgroundColor;

        public int getBrightness() {
            return brightness;
        }

        public void setBrightness(int brightness) {
            this.brightness = brightness;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }

    public static class PageController {
        public final BookPageInfo mBookPageInfo = new BookPageInfo();
    }

    public static class BookPageInfo {
        public final PageData pageData = new PageData();
    }

    public static class PageData {
        /**
         * The one field in the pageController.mBookPageInfo.pageData chain that can be reassigned;
         * the reader activity sets it after each size change.
         */
        public PageWordInfo pageWordsInfo;
    }
}
