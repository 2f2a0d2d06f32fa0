package com.elnoren.reader.bookreader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.core.util.DisplayUtil;
import com.elnoren.reader.document.LineInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.view.BookView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the pages of a {@link BookPageLoader} one at a time in a view and turns them by touch: a
 * swipe or a tap on the right half goes to the next page, on the left half to the previous one.
 */
public class PageMode {

    private static final int TOUCH_SLOP = 10;

    /** The page shown, and what is drawn over its words. */
    public static class Page {
        public final PageWordInfo pageWordInfo;
        public final PageDrawer pageDrawer = new PageDrawer();

        Page(PageWordInfo pageWordInfo) {
            this.pageWordInfo = pageWordInfo;
        }
    }

    /** Draws the underlines of a page's selections. */
    public static class PageDrawer {
        private final Path selectLine = new Path();
        private Paint selectPaint;

        public void drawSelectLine(Paint paint, Path path) {
            selectPaint = paint;
            selectLine.addPath(path);
        }

        void draw(Canvas canvas) {
            if (selectPaint != null) {
                canvas.drawPath(selectLine, selectPaint);
            }
        }
    }

    public Page currentPage;
    /** The pages shown since the book was laid out, by index, with their underlines. */
    private final Map<Integer, Page> pages = new HashMap<>();
    private View view;
    private BookPageLoader pageLoader;
    private int width;
    private int height;
    private int pageIndex;
    private int textColor = Color.BLACK;
    private float downX;

    public void attachView(View view) {
        this.view = view;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        relayout();
    }

    public void setPageLoader(BookPageLoader pageLoader) {
        this.pageLoader = pageLoader;
        relayout();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        view.invalidate();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Lays the book out for the view's size and shows the page that held the first word shown. */
    private void relayout() {
        if (pageLoader == null || width == 0 || height == 0) {
            return;
        }
        int offset = currentPage == null ? 0 : currentPage.pageWordInfo.lines[0].firstWordInfo().offset;
        float scale = DisplayUtil.getScale(view.getContext());
        pageLoader.layout((int) (width / scale), (int) (height / scale));
        pages.clear();
        int index = 0;
        while (index + 1 < pageLoader.getPageCount()
                && pageLoader.getPage(index + 1).lines[0].firstWordInfo().offset <= offset) {
            index++;
        }
        showPage(index);
    }

    private void showPage(int index) {
        if (index < 0 || index >= pageLoader.getPageCount()) {
            return;
        }
        pageIndex = index;
        if (!pages.containsKey(index)) {
            pages.put(index, new Page(pageLoader.getPage(index)));
        }
        currentPage = pages.get(index);
        if (view instanceof BookView) {
            ((BookView) view).clearSelection();
            ((BookView) view).setPageWordInfo(currentPage.pageWordInfo);
        }
        view.invalidate();
    }

    public void draw(Canvas canvas) {
        if (currentPage == null) {
            return;
        }
        float scale = DisplayUtil.getScale(view.getContext());
        Paint paint = new Paint(pageLoader.getPaint());
        paint.setTextSize(paint.getTextSize() * scale);
        paint.setColor(textColor);
        float ascent = -pageLoader.getPaint().ascent();
        for (LineInfo line : currentPage.pageWordInfo.lines) {
            String text = line.getLineSubString(line.firstWordInfo().offset, line.lastWordInfo().offset);
            for (int i = 0; i < line.words.length; i++) {
                WordInfo word = line.words[i];
                canvas.drawText(text, i, i + 1, word.x * scale, (word.y + ascent) * scale, paint);
            }
        }
        currentPage.pageDrawer.draw(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (currentPage == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            boolean next = Math.abs(dx) > TOUCH_SLOP ? dx < 0 : event.getX() > width / 2f;
            showPage(pageIndex + (next ? 1 : -1));
        }
        return true;
    }

    /** Pages turn at once, so there is no scroll to advance. */
    public void computeScroll() {
    }
}
