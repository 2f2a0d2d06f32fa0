package com.elnoren.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.core.util.DisplayUtil;
import com.elnoren.dao.NoteDao;
import com.elnoren.mobile.Examples;
import com.elnoren.reader.bookreader.BookPageLoader;
import com.elnoren.reader.bookreader.PageMode;
import com.elnoren.reader.document.LineInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.view.BookView;
import com.elnoren.widget.FontSizeSelectView;
import com.elnoren.widget.GestureViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

    private ReaderActivity activity;
    private BookView bookView;
    private float scale;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(ReaderActivity.class, Examples.readerIntent()).setup().visible().get();
        bookView = (BookView) activity.findViewById(R.id.book_view);
        scale = DisplayUtil.getScale(activity);
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private float cx(WordInfo word) {
        return (word.x + word.width / 2f) * scale;
    }

    private float cy(WordInfo word) {
        return (word.y + word.height / 2f) * scale;
    }

    private String select(WordInfo from, WordInfo to) {
        touch(bookView, MotionEvent.ACTION_DOWN, cx(from), cy(from));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(bookView, MotionEvent.ACTION_MOVE, cx(to), cy(to));
        touch(bookView, MotionEvent.ACTION_UP, cx(to), cy(to));
        return ((TextView) activity.findViewById(R.id.tv_select_text)).getText().toString();
    }

    private LineInfo line(int index) {
        return bookView.getPageMode().currentPage.pageWordInfo.lines[index];
    }

    @Test
    public void tapsAndSwipesTurnPages() {
        PageMode pageMode = bookView.getPageMode();
        assertEquals(0, pageMode.getPageIndex());
        float y = bookView.getHeight() / 2f;
        touch(bookView, MotionEvent.ACTION_DOWN, bookView.getWidth() - 20, y);
        touch(bookView, MotionEvent.ACTION_UP, bookView.getWidth() - 20, y);
        assertEquals(1, pageMode.getPageIndex());
        touch(bookView, MotionEvent.ACTION_DOWN, 100, y);
        touch(bookView, MotionEvent.ACTION_MOVE, 200, y);
        touch(bookView, MotionEvent.ACTION_UP, 200, y);
        assertEquals(0, pageMode.getPageIndex());
        touch(bookView, MotionEvent.ACTION_DOWN, 20, y);
        touch(bookView, MotionEvent.ACTION_UP, 20, y);
        assertEquals(0, pageMode.getPageIndex());
    }

    @Test
    public void selectionOverSeveralLinesIsUnderlinedAndSaved() {
        LineInfo first = line(1);
        LineInfo last = line(3);
        String expected = first.getLineSubString(first.words[2].offset, first.lastWordInfo().offset)
                + line(2).getLineSubString(line(2).firstWordInfo().offset, line(2).lastWordInfo().offset)
                + last.getLineSubString(last.firstWordInfo().offset, last.words[3].offset);
        assertEquals(expected, select(first.words[2], last.words[3]));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_bar).getVisibility());

        activity.findViewById(R.id.btn_underline).performClick();
        try (Cursor notes = new NoteDao(activity).getReadableDatabase().rawQuery(
                "SELECT note, book_id, b_offset, e_offset FROM book_notes", null)) {
            assertTrue(notes.moveToFirst());
            assertEquals(expected, notes.getString(0));
            assertEquals("book-1", notes.getString(1));
            assertEquals(first.words[2].offset, notes.getInt(2));
            assertEquals(last.words[3].offset, notes.getInt(3));
        }
    }

    @Test
    public void selectionWithinOneLine() {
        LineInfo line = line(2);
        assertEquals(line.getLineSubString(line.words[1].offset, line.words[4].offset),
                select(line.words[1], line.words[4]));
        assertEquals(4, select(line.words[1], line.words[4]).length());
    }

    @Test
    public void fontLevelSnapsAndLaysTheBookOutAgain() {
        FontSizeSelectView fontSize = (FontSizeSelectView) activity.findViewById(R.id.font_size_view);
        fontSize.layout(0, 0, 330, 48);
        int[] levels = new int[1];
        FontSizeSelectView.FontSizeChangeListener relayout = level -> levels[0] = level;
        fontSize.setOnFontSizeChangeListener(relayout);
        // 330 wide with the 30 px thumb: stops every 50 px; 74 snaps to the first, 76 to the second.
        touch(fontSize, MotionEvent.ACTION_UP, 74, 24);
        assertEquals(0, levels[0]);
        touch(fontSize, MotionEvent.ACTION_UP, 76, 24);
        assertEquals(1, levels[0]);
        touch(fontSize, MotionEvent.ACTION_UP, 400, 24);
        assertEquals(10, levels[0]);

        BookPageLoader loader = new BookPageLoader("天地玄黄宇宙洪荒日月盈昃辰宿列张", ReaderActivity.textSizeOf(-1));
        loader.layout(100, 400);
        int small = loader.getPage(0).lines.length;
        loader.setTextSize(ReaderActivity.textSizeOf(10));
        loader.layout(100, 400);
        assertTrue(loader.getPage(0).lines.length > small);
    }

    @Test
    public void lightnessSetsBrightnessAndTheme() {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.sb_light_adjust);
        seekBar.setProgress(51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        activity.findViewById(R.id.ib_dark).performClick();
        int dark = activity.getResources().getColor(R.color.epub_black_bg_color);
        assertEquals(dark, ((android.graphics.drawable.ColorDrawable) bookView.getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.ib_dark).isSelected());
        activity.findViewById(R.id.tv_yellow).performClick();
        assertTrue(activity.findViewById(R.id.tv_yellow).isSelected());
        assertFalse(activity.findViewById(R.id.ib_dark).isSelected());
        assertNotEquals(dark, ((android.graphics.drawable.ColorDrawable) bookView.getBackground()).getColor());
    }

    @Test
    public void flipperFlipsOnlyOnHorizontalSwipesPastTheSlop() {
        GestureViewFlipper flipper = (GestureViewFlipper) activity.findViewById(R.id.settings_flipper);
        swipe(flipper, 300, 260, 0);
        assertEquals(0, flipper.getCurrentItem());
        swipe(flipper, 300, 200, 150);
        assertEquals(0, flipper.getCurrentItem());
        swipe(flipper, 300, 200, 0);
        assertEquals(1, flipper.getCurrentItem());
        assertTrue(((FrameLayout) flipper.getCurrentView()).getChildCount() > 0);
    }

    private static void swipe(GestureViewFlipper flipper, float fromX, float toX, float dy) {
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 100 + dy, 0));
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100 + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
