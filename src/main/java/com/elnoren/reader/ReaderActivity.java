/*
 * Opens a UTF-8 text file as a paged book and wires the parts together: a BookPageLoader lays out
 * the text, a PageMode turns its pages, and a BookView draws them and handles selection. The
 * layout listener acts only when the view's size changes: it passes the new size to the view, then
 * points the shared BookReaderInfo at the page PageMode shows before handing that info to the
 * view. Touches go first to a gesture detector for long-press selection. The select bar's button
 * turns the selection into an underline. The settings panel changes font size, brightness and
 * background colour through the same reader info.
 */
package com.elnoren.reader;

import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.common.BaseActivity;
import com.elnoren.reader.bookreader.BookPageLoader;
import com.elnoren.reader.bookreader.BookReaderInfo;
import com.elnoren.reader.bookreader.EnumReaderButton;
import com.elnoren.reader.bookreader.PageMode;
import com.elnoren.reader.bookreader.ReaderButtonListener;
import com.elnoren.reader.view.BookView;
import com.elnoren.widget.FontSizeSelectView;
import com.elnoren.widget.GestureViewFlipper;
import com.elnoren.widget.LightNessSettingFragment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the plain-text book at the "bookPath" extra ("bookId" names it): pages turn by touch, a long
 * press selects text to underline, and the settings panel holds the font size and the lightness.
 */
public class ReaderActivity extends BaseActivity implements ReaderButtonListener,
        LightNessSettingFragment.onColorSelectChanged {

    /**
     * The font level both the loader and the size control start at; textSizeOf turns it into 18.
     */
    private static final int DEFAULT_FONT_LEVEL = 1;

    private BookView bookView;
    private PageMode pageMode;
    private BookPageLoader pageLoader;
    private BookReaderInfo readerInfo;
    private View selectBar;
    /** Whether the release of the current press is dropped: a long press on no word. */
    private boolean releaseIgnored;

    /** The font size of a level of {@link FontSizeSelectView}, in page units. */
    public static float textSizeOf(int fontLevel) {
        // Each level adds 2 to a base of 16: level 0 gives 16, level 1 gives 18 and level 3 gives
        // 22.
        return 16 + 2 * fontLevel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        String text;
        try {
            // The whole book is read into memory at once. An unreadable path ends the activity
            // before any reader object is built.
            text = new String(Files.readAllBytes(Paths.get(getIntent().getStringExtra("bookPath"))),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            finish();
            return;
        }
        readerInfo = new BookReaderInfo(getIntent().getStringExtra("bookId"));
        // The page colour goes into the shared config first, and the view's background is then
        // taken from the config.
        readerInfo.config.setBackgroundColor(getResources().getColor(R.color.color_f5f6f8));
        pageLoader = new BookPageLoader(text, textSizeOf(DEFAULT_FONT_LEVEL));
        pageMode = new PageMode();

        bookView = (BookView) findViewById(R.id.book_view);
        bookView.setBackgroundColor(readerInfo.config.getBackgroundColor());
        bookView.setBookPageLoader(pageLoader);
        bookView.setPageMode(pageMode);
        bookView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // Only a change in width or height counts. A layout pass that just moves the view,
                // e.g. from 0,0-1080,1920 to 0,100-1080,2020, does nothing here.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    bookView.setViewSize(right - left, bottom - top);
                    // Copies the word layout of the page PageMode currently shows into the reader
                    // info, before the info is handed to the view.
                    readerInfo.pageController.mBookPageInfo.pageData.pageWordsInfo = pageMode.currentPage.pageWordInfo;
                    bookView.setBookReaderInfo(readerInfo);
                }
            }
        });
        initSelection();
        initSettings();
    }

    private void initSelection() {
        selectBar = findViewById(R.id.select_bar);
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                bookView.selectWordAt((int) e.getX(), (int) e.getY());
                // on no word it selects nothing, and its release turns no page
                releaseIgnored = bookView.getSelectText().isEmpty();
                // The view's long-press flag is set only when a word was actually selected.
                bookView.setIsLongPress(!releaseIgnored);
            }
        });
        bookView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector first, so it sees the down and its timing and
                // can detect a long press. Returning false afterwards lets the BookView handle the
                // touch itself.
                detector.onTouchEvent(event);
                // Consuming this up event keeps the end of a long press on no word from reaching
                // the view as an ordinary release. The flag is cleared so the next press is
                // handled normally.
                if (releaseIgnored && event.getAction() == MotionEvent.ACTION_UP) {
                    releaseIgnored = false;
                    return true;
                }
                return false;
            }
        });
        bookView.setOnSelectTextChangeListener(new BookView.SelectTextListener() {
            @Override
            public void onShowPop(MotionEvent event) {
                ((TextView) findViewById(R.id.tv_select_text)).setText(bookView.getSelectText());
                selectBar.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.btn_underline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a page turn may have cleared the selection since the bar was shown
                if (!bookView.getSelectText().isEmpty()) {
                    // The underline path is built from the selection while it still exists, and
                    // only then is the selection cleared.
                    bookView.setDrawLine(true);
                    bookView.updateSelectPath();
                    bookView.setIsLongPress(false);
                    bookView.clearSelection();
                }
                // The bar is hidden whether or not anything was underlined.
                selectBar.setVisibility(View.GONE);
            }
        });
    }

    private void initSettings() {
        final GestureViewFlipper flipper = (GestureViewFlipper) findViewById(R.id.settings_flipper);
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.setVisibility(flipper.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        FontSizeSelectView fontSizeView = (FontSizeSelectView) findViewById(R.id.font_size_view);
        fontSizeView.setThumbBgColor(Color.GRAY);
        // Starting the control at DEFAULT_FONT_LEVEL matches the size the loader was built with,
        // so the control and the page agree.
        fontSizeView.setFontLevel(DEFAULT_FONT_LEVEL);
        fontSizeView.setOnFontSizeChangeListener(new FontSizeSelectView.FontSizeChangeListener() {
            @Override
            public void onFontSizeChange(int level) {
                pageLoader.setTextSize(textSizeOf(level));
                // Passing the loader to PageMode again runs its relayout, which lays the book out
                // at the new size and shows the page holding the first word that was shown.
                pageMode.setPageLoader(pageLoader);
            }
        });
        LightNessSettingFragment lightness = new LightNessSettingFragment();
        lightness.setBookReaderInfo(readerInfo);
        lightness.setActionListener(this);
        lightness.setOnColorSelectChanged(this);
        // commitNow adds the fragment at once, so it is already attached when onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.lightness_container, lightness).commitNow();
    }

    @Override
    public void onClickButton(EnumReaderButton button, View view, int value) {
        if (button == EnumReaderButton.LightnessSeekBar) {
            readerInfo.config.setBrightness(value);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Maps brightness 0..255 onto the window's 0..1 range; 128 gives about 0.5.
            params.screenBrightness = value / 255f;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onColorSelectChanged(int position, int color) {
        readerInfo.config.setBackgroundColor(color);
        bookView.setBackgroundColor(color);
        // Colour position 1 gets light grey text, and every other position gets black.
        pageMode.setTextColor(position == 1 ? Color.LTGRAY : Color.BLACK);
    }
}
