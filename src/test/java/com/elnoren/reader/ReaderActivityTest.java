/*
 * Exercises ReaderActivity with native graphics: page turns by tap and swipe, long-press text
 * selection, underlines saved through NoteDao, font level snapping, brightness and themes, and the
 * settings flipper's swipe rules. setUp opens the reader from Examples.readerIntent and keeps the
 * BookView and the display scale. Word geometry from the current page's LineInfo is unscaled, so
 * cx and cy multiply by scale to get touch points. select presses, idles one second for the long
 * press, moves and lifts, then reads the selected text from the select bar.
 */
package com.elnoren.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
    /**
     * Display scale that turns word coordinates into view pixels.
     */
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
        // Centre x of a word in view pixels; for example x 40, width 20 and scale 2 give (40 + 10)
        // * 2 = 100.
        return (word.x + word.width / 2f) * scale;
    }

    private float cy(WordInfo word) {
        return (word.y + word.height / 2f) * scale;
    }

    private String select(WordInfo from, WordInfo to) {
        touch(bookView, MotionEvent.ACTION_DOWN, cx(from), cy(from));
        // Idling the main looper one second lets the long-press timeout fire, which starts the
        // selection at the pressed word.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(bookView, MotionEvent.ACTION_MOVE, cx(to), cy(to));
        touch(bookView, MotionEvent.ACTION_UP, cx(to), cy(to));
        return ((TextView) activity.findViewById(R.id.tv_select_text)).getText().toString();
    }

    private LineInfo line(int index) {
        // Lines of the page now on screen.
        return bookView.getPageMode().currentPage.pageWordInfo.lines[index];
    }

    @Test
    public void tapsAndSwipesTurnPages() {
        PageMode pageMode = bookView.getPageMode();
        assertEquals(0, pageMode.getPageIndex());
        float y = bookView.getHeight() / 2f;
        // A tap near the right edge turns forward.
        touch(bookView, MotionEvent.ACTION_DOWN, bookView.getWidth() - 20, y);
        touch(bookView, MotionEvent.ACTION_UP, bookView.getWidth() - 20, y);
        assertEquals(1, pageMode.getPageIndex());
        // A drag to the right from 100 to 200 turns back to page 0.
        touch(bookView, MotionEvent.ACTION_DOWN, 100, y);
        touch(bookView, MotionEvent.ACTION_MOVE, 200, y);
        touch(bookView, MotionEvent.ACTION_UP, 200, y);
        assertEquals(0, pageMode.getPageIndex());
        // A tap near the left edge on the first page stays on page 0.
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

        // Underline stores the selection's text, the book id and the begin and end word offsets as
        // a row of book_notes; try-with-resources closes the cursor.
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
        // The selection here is four characters long, so the end word is included.
        assertEquals(4, select(line.words[1], line.words[4]).length());
        // The selection rect's centre x is the mean of the first and last word's x, scaled and cut
        // to an int.
        assertEquals((int) ((line.words[1].x + line.words[4].x) / 2 * scale), bookView.getSelectRectCenterXY()[0]);
    }

    @Test
    public void fontLevelSnapsAndLaysTheBookOutAgain() {
        FontSizeSelectView fontSize = (FontSizeSelectView) activity.findViewById(R.id.font_size_view);
        // Laid out by hand at 330 wide, so the snap positions are fixed.
        fontSize.layout(0, 0, 330, 48);
        int[] levels = new int[1];
        FontSizeSelectView.FontSizeChangeListener relayout = level -> levels[0] = level;
        fontSize.setOnFontSizeChangeListener(relayout);
        // 330 wide with the 30 px thumb: stops every 50 px; 74 snaps to the first, 76 to the second.
        touch(fontSize, MotionEvent.ACTION_UP, 74, 24);
        assertEquals(0, levels[0]);
        touch(fontSize, MotionEvent.ACTION_UP, 76, 24);
        assertEquals(1, levels[0]);
        // A lift past the view's right end gives level 10.
        touch(fontSize, MotionEvent.ACTION_UP, 400, 24);
        assertEquals(10, levels[0]);

        // textSizeOf maps a level to a text size; after setTextSize for level 10 and a fresh
        // layout, the same text in a 100 by 400 area breaks into more lines than at level -1.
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
        // The bar's range is 0 to 255, so progress 51 gives window brightness 51/255 = 0.2.
        seekBar.setProgress(51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        // Dark and yellow act as one choice: selecting yellow clears dark and replaces the dark
        // background colour.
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
        // A 40 px drag to the left with no vertical drift does not flip.
        swipe(flipper, 300, 260, 0);
        assertEquals(0, flipper.getCurrentItem());
        // A 100 px drag to the left with 150 px of vertical drift does not flip either.
        swipe(flipper, 300, 200, 150);
        assertEquals(0, flipper.getCurrentItem());
        // A flat 100 px drag to the left flips to page 1, whose frame holds content.
        swipe(flipper, 300, 200, 0);
        assertEquals(1, flipper.getCurrentItem());
        assertTrue(((FrameLayout) flipper.getCurrentView()).getChildCount() > 0);
        // a drag past the slop that comes back before the lift flips nothing, and the pages get their touches again
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 100, 0));
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 290, 100, 0));
        assertEquals(1, flipper.getCurrentItem());
        // After the drag that came back, a fresh press is not intercepted, so the page's own views
        // get touches again.
        assertFalse(flipper.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0)));
    }

    @Test
    public void openingKeepsTheStoredBrightness() {
        // The stored level 128 is applied on opening as 128/255, about 0.502.
        assertEquals(128, ((SeekBar) activity.findViewById(R.id.sb_light_adjust)).getProgress());
        assertEquals(128 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void draggingLeftOnThePressedLineSelectsInReadingOrder() {
        LineInfo line = line(2);
        // Dragging from word 5 back to word 1 gives the same text as dragging forward, in reading
        // order.
        assertEquals(line.getLineSubString(line.words[1].offset, line.words[5].offset),
                select(line.words[5], line.words[1]));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_bar).getVisibility());
    }

    @Test
    public void longPressOnNoWordLeavesPagesTurning() {
        // Near the bottom right corner, 2 px above the bottom edge, where no word lies.
        float x = bookView.getWidth() - 20, y = bookView.getHeight() - 2;
        // A long press there starts no selection and its lift does not turn the page; later taps
        // there still turn to pages 1 and 2.
        touch(bookView, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(bookView, MotionEvent.ACTION_UP, x, y);
        assertEquals(0, bookView.getPageMode().getPageIndex());
        for (int page = 1; page <= 2; page++) {
            touch(bookView, MotionEvent.ACTION_DOWN, x, y);
            touch(bookView, MotionEvent.ACTION_UP, x, y);
            assertEquals(page, bookView.getPageMode().getPageIndex());
        }
    }

    @Test
    public void underlineAfterAPageTurnSavesNothing() {
        LineInfo line = line(2);
        assertFalse(select(line.words[3], line.lastWordInfo()).isEmpty());
        // a tap left of where the selection's press began turns to the next page
        touch(bookView, MotionEvent.ACTION_DOWN, 20, cy(line.lastWordInfo()));
        touch(bookView, MotionEvent.ACTION_MOVE, 20, cy(line.lastWordInfo()));
        touch(bookView, MotionEvent.ACTION_UP, 20, cy(line.lastWordInfo()));
        // After the turn there is nothing to underline on the page, so the bar hides and
        // book_notes stays empty.
        assertEquals(1, bookView.getPageMode().getPageIndex());
        activity.findViewById(R.id.btn_underline).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.select_bar).getVisibility());
        try (Cursor notes = new NoteDao(activity).getReadableDatabase().rawQuery("SELECT * FROM book_notes", null)) {
            assertEquals(0, notes.getCount());
        }
    }

    @Test
    public void underlinesStayOnTheirPage() {
        LineInfo first = line(1);
        LineInfo last = line(3);
        select(first.words[1], first.words[3]);
        activity.findViewById(R.id.btn_underline).performClick();
        select(last.words[1], last.words[3]);
        activity.findViewById(R.id.btn_underline).performClick();
        assertTrue(underlined(first.words[2]) && underlined(last.words[2]));
        float y = bookView.getHeight() / 2f;
        // Forward, then back to page 0.
        for (float x : new float[] { bookView.getWidth() - 20, 20 }) {
            touch(bookView, MotionEvent.ACTION_DOWN, x, y);
            touch(bookView, MotionEvent.ACTION_UP, x, y);
        }
        assertEquals(0, bookView.getPageMode().getPageIndex());
        assertTrue(underlined(first.words[2]) && underlined(last.words[2]));
        assertFalse(underlined(line(2).words[2]));
    }

    private boolean underlined(WordInfo word) {
        // Draws the whole view into a bitmap and checks for pure red at the word's centre x, 2.5
        // units below its bottom edge, where the underline is drawn.
        Bitmap page = Bitmap.createBitmap(bookView.getWidth(), bookView.getHeight(), Bitmap.Config.ARGB_8888);
        bookView.draw(new Canvas(page));
        return page.getPixel((int) cx(word), (int) ((word.y + word.height + 2.5f) * scale)) == Color.RED;
    }

    @Test
    public void fontSliderDragsInsideTheSettingsPanel() {
        // Opening settings and idling lets the panel show and lay out, so location and width are
        // real.
        activity.findViewById(R.id.btn_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FontSizeSelectView fontSize = (FontSizeSelectView) activity.findViewById(R.id.font_size_view);
        GestureViewFlipper flipper = (GestureViewFlipper) activity.findViewById(R.id.settings_flipper);
        int[] at = new int[2];
        fontSize.getLocationInWindow(at);
        // ticks every sixth of the width less the 30 px thumb: from tick 5 (level 7) to tick 2 (level 1)
        float tick = (fontSize.getWidth() - 30) / 6f, y = at[1] + fontSize.getHeight() / 2f;
        // Touches go through the activity in window coordinates; the slider keeps the horizontal
        // drag, so the flipper stays on page 0.
        touch(activity, MotionEvent.ACTION_DOWN, at[0] + 5 * tick, y);
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + 3 * tick, y);
        touch(activity, MotionEvent.ACTION_UP, at[0] + 2 * tick, y);
        assertEquals(1, fontSize.getFontLevel());
        assertEquals(0, flipper.getCurrentItem());

        flipper.getLocationInWindow(at);
        // A horizontal swipe 5 px below the flipper's top, outside the slider, flips to page 1.
        touch(activity, MotionEvent.ACTION_DOWN, 300, at[1] + 5);
        touch(activity, MotionEvent.ACTION_MOVE, 200, at[1] + 5);
        touch(activity, MotionEvent.ACTION_UP, 200, at[1] + 5);
        assertEquals(1, flipper.getCurrentItem());
    }

    private static void touch(Activity activity, int action, float x, float y) {
        // Routes the event through the activity, so it reaches whichever view lies under the
        // window position.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(GestureViewFlipper flipper, float fromX, float toX, float dy) {
        // Goes straight to onTouchEvent, skipping interception; the press is at y 100, the move
        // and lift at toX with dy added, and the idle lets posted work run.
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 100 + dy, 0));
        flipper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100 + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
