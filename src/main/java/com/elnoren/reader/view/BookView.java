/*
 * Renders a book page through the current PageMode and layers text selection on top of it. A long
 * press anchors a word, dragging extends the range forward or backward from it, and handle bitmaps
 * mark the two ends. Word and line geometry comes from a PageWordInfo in page units, and every
 * drawing and hit test multiplies it by the display scale to get view pixels. onTouchEvent updates
 * the shared selection state (anchorWord, startWord, endWord, mode, longPressed,
 * pressedOnSelection), onDraw paints from it, and other touches go to the PageMode. setDrawLine
 * saves a confirmed selection as a note and has the next draw build the underline path for the
 * page drawer.
 */
package com.elnoren.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.core.util.DisplayUtil;
import com.elnoren.dao.NoteDao;
import com.elnoren.document.BookNote;
import com.elnoren.reader.R;
import com.elnoren.reader.bookreader.BookPageLoader;
import com.elnoren.reader.bookreader.BookReaderInfo;
import com.elnoren.reader.bookreader.PageMode;
import com.elnoren.reader.document.LineInfo;
import com.elnoren.reader.document.PageOutDataInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.fanzhou.util.DebugUtil;
import com.fanzhou.util.MessageUtil;

/**
 * 书籍展示View
 */
public class BookView extends View {

    /**
     * Underline path for the confirmed selection, rebuilt by updateSelectPath; its bounds are also
     * the hit area isPointInSelectPath tests on each ACTION_DOWN.
     */
    private Path selectPath = new Path();
    /**
     * Highlight paths for the parts of a drag selection below and above the anchor; each is reset
     * before it is redrawn.
     */
    private Path forwardPath = new Path();
    private Path backwardPath = new Path();

    /**
     * The circle is drawn with a transparent paint, so it does not show on screen.
     */
    private int circleRadius = 150; // 触摸点绘制圆形
    /**
     * Last move position while long-pressed; only drawTouchCircle reads it.
     */
    private int touchX;
    private int touchY;
    private int touchRadius = 150; // 触摸半径
    /**
     * Holds a Mode ordinal, not the enum, so every check compares against Mode.X.ordinal().
     */
    private int mode = Mode.Normal.ordinal();

    /**
     * Word under the long press; forward and backward highlights are measured from it, and it
     * decides which thumb a drag moves.
     */
    private WordInfo anchorWord;
    /**
     * Ends of the selected range, in reading order; when nothing is dragged, both equal
     * anchorWord.
     */
    private WordInfo startWord;
    private WordInfo endWord;


    /**
     * Movement in view pixels, on either axis, that a drag must exceed before it counts as a move
     * and changes the selection.
     */
    private static final int TOUCH_SLOP = 10;
    private boolean longPressed;
    private int downX, downY;

    /**
     * Handle images decoded once in initResources and drawn at the selection ends.
     */
    private Bitmap startBitmap;
    private Bitmap endBitmap;

    private int startBitmapWidth, startBitmapHeight;
    private int endBitmapWidth, endBitmapHeight;

    // 返回翻页效果
    private PageMode pageMode;
    private boolean drawLine;
    private BookReaderInfo readerInfo;
    private PageWordInfo pageWordInfo;
    private NoteDao noteDao;
    private SelectTextListener selectTextListener; // 文字选择监听器
    private boolean pressedOnSelection; // 是否点击在划线区域内
    private BookPageLoader bookPageLoader;
    /**
     * Set only when the handles are drawn, so they stay null until the first selection draw;
     * getThumbAt reads them to choose the nearer handle.
     */
    private Rect startRect; // 起始拖动点区域
    private Rect endRect; // 结束拖动点区域
    /**
     * Page-to-pixel factor from DisplayUtil, read once at construction; some methods call
     * DisplayUtil.getScale again instead of using this field.
     */
    private float scale;
    private boolean moved; // 是否移动
    private PageOutDataInfo pageOutInfo;

    // 工具栏状态
    private boolean toolBarShow = true;
    private ToolBarStateListener toolBarStateListener;

    /**
     * 选中区域
     */
    public enum Mode {
        Normal, SelectText, MoveSelectBack, MoveSelectForward
    }

    // 文字移动端
    public enum Thumb {
        LEFT, RIGHT
    }

    public BookView(Context context) {
        super(context);
        initResources();
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public BookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    /**
     * Shared by all three constructors, so every instance has the DAO, both handle bitmaps and
     * their sizes, and the scale before any draw or touch.
     */
    private void initResources() {
        noteDao = new NoteDao(getContext());
        startBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pstart);
        startBitmapHeight = startBitmap.getHeight();
        startBitmapWidth = startBitmap.getWidth();

        endBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pend);
        endBitmapWidth = endBitmap.getWidth();
        endBitmapHeight = endBitmap.getHeight();

        scale = DisplayUtil.getScale(getContext());
    }

    // 给手指点加上一个半径是150的圆，方面用户看到手指所点的地方
    private void drawTouchCircle(Canvas canvas) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(Color.TRANSPARENT); // 设置透明色
        canvas.drawCircle(touchX, touchY, circleRadius, p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The page itself is drawn first, with the canvas state saved and restored so PageMode
        // transforms do not leak into the selection drawing.
        if (pageMode != null) {
            canvas.save();
            pageMode.draw(canvas);
            canvas.restore();
        }

        // 按下时情况
        if (longPressed && !pressedOnSelection && mode != Mode.Normal.ordinal()) {
            // The selection is drawn only while long-pressed, when the press did not start on an
            // existing underline, and outside Normal mode.
            drawSelection(canvas);
        }

        // A pending underline builds the path and then asks for another frame; updateSelectPath
        // clears drawLine once it finishes.
        if (drawLine) {
            updateSelectPath();
            postInvalidate();
        }

    }

    private void drawSelection(Canvas canvas) {

        // A fresh long press highlights just the anchor word; once a drag has set a Move mode,
        // both directional highlights are drawn, and each one returns early when its end word is
        // null.
        if (mode == Mode.SelectText.ordinal()) {
            drawWordHighlight(canvas);
        } else if (mode == Mode.MoveSelectBack.ordinal()
                || mode == Mode.MoveSelectForward.ordinal()) {
            drawForwardSelection(canvas);
            drawBackwardSelection(canvas);
        }

        // 被按住的小圆点
        drawStartHandle(canvas);
        drawEndHandle(canvas);
    }

    // 绘制背景色
    private void drawForwardSelection(Canvas canvas) {

        // Covers anchorWord through endWord when endWord is on the anchor's line or below it; when
        // endWord is above, the path stays empty.
        if (endWord == null) {
            return;
        }

        forwardPath.reset();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(94, 0, 255, 255));

        if (endWord != null) {
            // anchorWord must be non-null here; the line indices are read straight from the page's
            // line array.
            LineInfo startLine = pageWordInfo.lines[anchorWord.lineIndex];
            LineInfo endLine = pageWordInfo.lines[endWord.lineIndex];
            if (endLine.index < startLine.index) {
                ;
            } else {
                for (int i = startLine.index; i <= endLine.index; i++) {
                    LineInfo line = pageWordInfo.lines[i];
                    if (i == startLine.index && startLine.index == endLine.index) {
                        // Same line: a single box from the anchor's left edge to endWord's right
                        // edge.
                        RectF rectF = wordRect(anchorWord.x, anchorWord.y, endWord.x + endWord.width, endWord.y + endWord.height);
                        forwardPath.addRect(rectF, Direction.CCW);
                    } else if (i == startLine.index) {
                        RectF rectF = wordRect(anchorWord.x, anchorWord.y, startLine.lastWordInfo().x + startLine.lastWordInfo().width, startLine.lastWordInfo().y
                                + startLine.lastWordInfo().height);
                        forwardPath.addRect(rectF, Direction.CCW);
                    } else if (i == endLine.index) {
                        RectF rectF = wordRect(line.firstWordInfo().x, line.firstWordInfo().y, endWord.x + endWord.width, endWord.y + endWord.height);
                        forwardPath.addRect(rectF, Direction.CCW);
                    } else {
                        RectF rectF = wordRect(line.firstWordInfo().x, line.firstWordInfo().y, line.lastWordInfo().x + line.lastWordInfo().width,
                                line.lastWordInfo().y + line.lastWordInfo().height);
                        forwardPath.addRect(rectF, Direction.CCW);
                    }
                }
            }
            canvas.drawPath(forwardPath, paint);
        }
    }

    /**
     * Mirror of drawForwardSelection: walks upward from the anchor's line to startWord's line, so
     * the highlight runs from startWord up to just before the anchor.
     */
    private void drawBackwardSelection(Canvas canvas) {

        if (startWord == null) {
            return;
        }

        backwardPath.reset();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(94, 0, 255, 255));

        if (startWord != null) {
            LineInfo startLine = pageWordInfo.lines[anchorWord.lineIndex];
            LineInfo endLine = pageWordInfo.lines[startWord.lineIndex];
            // startWord on a line below the anchor leaves this path empty.
            if (startLine.index < endLine.index) {
                ;
            } else {
                for (int i = startLine.index; i >= endLine.index; i--) {
                    LineInfo line = pageWordInfo.lines[i];

                    if (i == startLine.index && startLine.index == endLine.index) {
                        // The right edge is anchor.x - 2, and wordRect adds 2 back, so the box
                        // ends exactly at the anchor's left edge and does not cover the anchor
                        // word.
                        RectF rectF = wordRect(startWord.x, startWord.y, anchorWord.x - 2, anchorWord.y + anchorWord.height);
                        backwardPath.addRect(rectF, Direction.CCW);
                    } else if (i == startLine.index) {
                        RectF rectF = wordRect(startLine.firstWordInfo().x, startLine.firstWordInfo().y, anchorWord.x - 2, anchorWord.y + anchorWord.height);
                        backwardPath.addRect(rectF, Direction.CCW);
                    } else if (i == endLine.index) {
                        RectF rectF = wordRect(startWord.x, startWord.y, endLine.lastWordInfo().x + endLine.lastWordInfo().width, endLine.lastWordInfo().y
                                + endLine.lastWordInfo().height);
                        backwardPath.addRect(rectF, Direction.CCW);
                    } else {
                        RectF rectF = wordRect(line.firstWordInfo().x, line.firstWordInfo().y, line.lastWordInfo().x + line.lastWordInfo().width,
                                line.lastWordInfo().y + line.lastWordInfo().height);
                        backwardPath.addRect(rectF, Direction.CCW);
                    }
                }
            }
            canvas.drawPath(backwardPath, paint);
        }
    }


    /**
     * 是否点中选中区域
     *
     * @param x
     * @param y
     * @return
     */
    private boolean isPointInSelectPath(float x, float y) {
        // Tests the bounding box of the whole underline path, so a multi-line selection also
        // catches touches in the gaps to the left and right of its lines.
        RectF rectF = new RectF();
        selectPath.computeBounds(rectF, true);
        return rectF.contains((int) x, (int) y);
    }

    /**
     * 是否点中选中区域
     *
     * @param x
     * @param y
     * @return
     */
    private boolean isPointInSelectRect(float x, float y) {

        // Nothing in this class calls this; it builds the same per-line underline bands as
        // updateSelectPath.
        RectF rectF = null;

        if (startWord == null || endWord == null) {
            return false;
        }

        LineInfo startLine = pageWordInfo.lines[startWord.lineIndex];
        LineInfo endLine = pageWordInfo.lines[endWord.lineIndex];

        if (startLine == null || endLine == null) {
            return false;
        }

        // rectF is overwritten on each pass, so after the loop it holds the band of endWord's
        // line, and the containment test uses only that band.
        for (int i = startLine.index; i <= endLine.index; i++) {
            LineInfo line = pageWordInfo.lines[i];
            WordInfo end = line.lastWordInfo();
            WordInfo start = line.firstWordInfo();
            if (i == startLine.index && startLine.index == endLine.index) {
                rectF = selectRect(startWord.x, startWord.y + startWord.height + 2, endWord.x + endWord.width, endWord.y + endWord.height + 1); // +1
            } else if (i == endLine.index) {
                rectF = selectRect(start.x, start.y + start.height + 2, endWord.x + endWord.width, endWord.y + endWord.height + 1); // +1
            } else if (i == startLine.index) {
                rectF = selectRect(startWord.x, startWord.y + startWord.height + 2, end.x + end.width, end.y + end.height + 1); // +1
            } else {
                rectF = selectRect(start.x, start.y + start.height + 2, end.x + end.width, end.y + end.height + 1); // +1
            }
        }

        return rectF != null && rectF.contains(x, y);
    }

    /**
     * 获取线中心位置
     *
     * @return array [0]-x array [1] -y
     */
    public int[] getSelectRectCenterXY() {
        // Returns the midpoint of startWord's and endWord's top-left corners in view pixels, or
        // {0,0} with no selection. Example: start (10,20), end (50,60), scale 2 gives the box
        // (20,40,100,120) and the centre (60,80).
        int[] p = new int[2];
        RectF rectF = null;
        if (startWord != null && endWord != null) {
            rectF = new RectF(startWord.x * scale, startWord.y * scale, endWord.x * scale, endWord.y * scale);
        }
        if (rectF != null) {
            p[0] = (int) (rectF.left + (rectF.right - rectF.left) / 2);
            p[1] = (int) (rectF.top + (rectF.bottom - rectF.top) / 2);
        }
        return p;
    }

    public int[] getFirstSelectLineXY() {
        int[] p = new int[2];
        if (startWord != null) {
            p[0] = (int) (startWord.x * scale);
            // A point one word height plus 2 units above startWord's top. Example: y=100,
            // height=20, scale 2 gives (100-22)*2 = 156.
            p[1] = (int) ((startWord.y - startWord.height - 2) * scale);
        }
        return p;
    }

    public int[] getLastSelectLineXY() {
        int[] p = new int[2];
        if (endWord != null) {
            p[0] = (int) (endWord.x * scale);
            p[1] = (int) (endWord.y * scale);
        }
        return p;
    }

    /**
     * Scales a page-unit box to pixels and widens its right and bottom by 2 units. Example:
     * (10,20,50,40) at scale 1.5 gives (15,30,78,63).
     */
    private RectF wordRect(int x, int y, int x1, int y1) {
        return new RectF(x * scale, y * scale, (x1 + 2) * scale, (y1 + 2) * scale);
    }

    /**
     * Same arithmetic as wordRect; it is used for the underline bands.
     */
    private RectF selectRect(int x, int y, int x1, int y1) {
        return new RectF(x * scale, y * scale, (x1 + 2) * scale, (y1 + 2) * scale);
    }

    public LineInfo getLine(int index) {
        return pageWordInfo.lines[index];
    }

    public PageMode getPageMode() {
        return pageMode;
    }


    public boolean getIsLongPressState() {
        return longPressed;
    }

    /**
     * viewWidth and viewHeight must already be set through setViewSize, because onSizeChanged does
     * not record them; the loader is passed only if setBookPageLoader ran first.
     */
    public void setPageMode(PageMode p) {
        pageMode = p;
        pageMode.attachView(this);
        pageMode.setSize(viewWidth, viewHeight);
        pageMode.setPageLoader(bookPageLoader);
    }

    /**
     * 设置工具栏状态
     *
     * @param show
     */
    public void setToolBarShow(boolean show) {
        this.toolBarShow = show;
    }

    // 设置绘图尺寸
    public void setViewSize(int w, int h) {
        // The size stored here is the only size setPageMode passes on, so call this before or
        // after it, but before the first draw.
        viewWidth = w;
        viewHeight = h;
        if (pageMode != null)
            pageMode.setSize(viewWidth, viewHeight);
    }

    // 设置长按状态并进入选字模式
    public void setIsLongPress(boolean isLongPress) {
        // Entering selection also marks the gesture as moved, so a release with no drag still
        // shows the popup through the longPressed && moved branch.
        longPressed = isLongPress;
        moved = isLongPress;
        mode = Mode.SelectText.ordinal();
        invalidate();
    }

    public void setPageWordInfo(PageWordInfo pageWordInfo) {
        this.pageWordInfo = pageWordInfo;
    }

    public void setBookReaderInfo(BookReaderInfo readerInfo) {
        this.readerInfo = readerInfo;
        // Replaces any word info set earlier with the current page's word layout from the page
        // controller.
        pageWordInfo = readerInfo.pageController.mBookPageInfo.pageData.pageWordsInfo;
    }

    public void setPageOutInfo(PageOutDataInfo pageOutInfo) {
        this.pageOutInfo = pageOutInfo;
    }

    // 在界面上找到该选中的划线区域
    public void selectWordAt(int x, int y) {
        // findWordAt returns null off any word, which clears the whole selection.
        anchorWord = findWordAt(x, y);
        startWord = anchorWord;
        endWord = anchorWord;
    }

    private int viewHeight;
    private int viewWidth;

    /**
     * Passes straight to super; the sizes this class uses come from setViewSize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Inside a branch, a return skips the shared result logic at the end; every case that
        // finishes with break reaches it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the origin of the slop check, and pressedOnSelection decides
                // whether later events belong to the selection or to the page.
                downX = (int) event.getX();
                downY = (int) event.getY();
                // 获取当前点是否在选中区域
                pressedOnSelection = isPointInSelectPath(downX, downY);
                break;

            case MotionEvent.ACTION_MOVE:

                // 长按拖动个别末端小圆点
                if (longPressed) {
                    // A long press that found no word under it gives up the move without
                    // delegating it.
                    if (anchorWord == null) {
                        return false;
                    }
                    // 绘制圆圈位置
                    touchX = (int) event.getX();
                    touchY = (int) event.getY();
                    // Distance from the down point, in view pixels. Example: a move of 8 px in x
                    // and 12 px in y exceeds the slop of 10 in y, so it counts as a drag.
                    float moveX = Math.abs(event.getX() - downX);
                    float moveY = Math.abs(event.getY() - downY);
                    if (moveX > TOUCH_SLOP || moveY > TOUCH_SLOP) {
                        moved = true;
                    } else {
                        moved = false;
                    }
                    if (moved) {
                        // getThumbAt picks the nearer handle, but the vertical test below
                        // overrides it: below the anchor's top the right thumb moves, above it the
                        // left, and only an exact match keeps the nearer-handle choice.
                        Thumb thumb = Thumb.values()[getThumbAt((int) event.getX(), (int) event.getY())];
                        // Compares the raw touch Y with the anchor's top in pixels; no top offset
                        // is added, unlike drawWordHighlight.
                        if (event.getY() > anchorWord.y * scale) {
                            thumb = Thumb.RIGHT;
                        } else if (event.getY() < anchorWord.y * scale) {
                            thumb = Thumb.LEFT;
                        }
                        // The left thumb moves startWord and sets MoveSelectForward; a point off
                        // every word leaves startWord unchanged.
                        if (thumb == Thumb.LEFT) {
                            mode = Mode.MoveSelectForward.ordinal();
                            WordInfo c = findWordAt(event.getX(), event.getY());
                            if (c != null) {
                                startWord = c;
                            }
                        } else if (thumb == Thumb.RIGHT) {
                            mode = Mode.MoveSelectBack.ordinal();
                            // A position outside every word keeps the previous end word. A word
                            // before the anchor, on its own line, starts the selection instead.
                            WordInfo c = findWordAt(event.getX(), event.getY());
                            if (c != null && c.offset < anchorWord.offset) {
                                startWord = c;
                                endWord = anchorWord;
                            } else if (c != null) {
                                endWord = c;
                            }
                        }
                        invalidate();
                    }

                } else {
                    // Without a long press, every move goes to the page-turn handling.
                    return pageMode.onTouchEvent(event);
                }

                break;
            case MotionEvent.ACTION_UP:
                // With no anchored word there is no selection, so the release goes to the page
                // mode.
                if (anchorWord == null) {
                    return pageMode.onTouchEvent(event);
                }

                // A drag that ends after selecting shows the popup, and the selection state is
                // kept for the listener to use.
                if (longPressed && moved) { // 如果是选择文字状态
                    if (selectTextListener != null) {
                        if (startWord != null && endWord != null) {
                            selectTextListener.onShowPop(event);
                        }
                    }
                } else { // 更改模式

                    // A release outside the underline, with no drag, leaves selection mode and,
                    // when the toolbar is showing, asks the listener to hide it.
                    if (!pressedOnSelection) {
                        if (toolBarShow && toolBarStateListener != null) {
                            toolBarStateListener.onToolBarStateChanged(!toolBarShow);
                        }
                        moved = false;
                        longPressed = false;
                    } else {
                        if (selectTextListener != null) {
                            if (startWord != null && endWord != null) {
                                selectTextListener.onShowPop(event);
                            }
                        }

                        // A tap on an existing underline shows the popup and a toast, then
                        // re-enters selection with moved set, so the next release takes the popup
                        // branch.
                        MessageUtil.show(getContext(), "点击到了划线区域");
                        moved = true;
                        longPressed = true;
                    }
                }
                invalidate();
                break;
            default:
                break;
        }

        // Events are consumed while selecting or when the press started on the underline; all
        // others, including the UP that just left selection, go to the page mode.
        if (longPressed || pressedOnSelection) {
            result = true;
        } else {
            result = pageMode.onTouchEvent(event);
        }

        return result;
    }

    // 清除所选的内容
    public void clearSelection() {
        // Only the words and the underline path are cleared; mode, longPressed and the saved
        // handle rects keep their values.
        anchorWord = null;
        startWord = null;
        endWord = null;

        selectPath.reset();
    }

    /**
     * textPop响应监听
     *
     * @param listener
     */
    public void setOnSelectTextChangeListener(SelectTextListener listener) {
        selectTextListener = listener;
    }

    public interface SelectTextListener {
        void onShowPop(MotionEvent event);
    }

    // 获取对应的起始拉的范围
    public int getThumbAt(int x, int y) {
        // With no handle drawn yet, the right thumb is the default.
        if (startRect == null && endRect == null) {
            return Thumb.RIGHT.ordinal();
        }
        // LEFT is chosen only when the start handle is closer on both axes. Example: start handle
        // at (40,100), end handle at (200,300), touch at (50,120) gives 10<150 and 20<180, so
        // LEFT.
        if (startRect != null && Math.abs(startRect.left - x) < Math.abs(endRect.left - x)
                && Math.abs(startRect.top - y) < Math.abs(endRect.top - y)) {
            return Thumb.LEFT.ordinal();
        }
        return Thumb.RIGHT.ordinal();
    }

    // 绘制背境颜色
    public void drawWordHighlight(Canvas canvas) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(94, 0, 255, 255)); // 设置背景色

        if (anchorWord == null) {
            return;
        }

        // Adds the screen top offset from DisplayUtil to the anchor's scaled top, so this
        // highlight sits lower than the boxes built by wordRect.
        int top = (int) (DisplayUtil.getTopOffset(getContext()) + (anchorWord.y * scale));
        int left = (int) (anchorWord.x * scale);

        // The height uses the word's lineHeight, not its height, and both dimensions get the same
        // +2 units as wordRect.
        RectF mRect = new RectF(left, top, (int) (left + ((anchorWord.width + 2) * scale)),
                (int) (top + ((anchorWord.lineHeight + 2) * scale)));
        canvas.drawRect(mRect, paint);
    }

    public void drawWordHighlightScaled(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(94, 0, 255, 255));

        if (anchorWord == null) {
            return;
        }

        // Same box as drawWordHighlight, rebuilt from a fresh DisplayUtil.getScale and drawn as an
        // integer Rect.
        int top = (int) (DisplayUtil.getTopOffset(getContext()) + (anchorWord.y * DisplayUtil.getScale(getContext())));
        int left = (int) (anchorWord.x * DisplayUtil.getScale(getContext()));

        Rect mRect = new Rect(left, top, (int) (left + ((anchorWord.width + 2) * DisplayUtil.getScale(getContext()))),
                (int) (top + ((anchorWord.lineHeight + 2) * DisplayUtil.getScale(getContext()))));
        canvas.drawRect(mRect, paint);
    }

    public WordInfo getFirstWordInfo() {
        // Needs at least one line with at least one word; returns null only when no page info is
        // set.
        return pageWordInfo == null ? null : pageWordInfo.lines[0].words[0];

    }

    public WordInfo getLastWordInfo() {
        // Last word of the last line, or null when no page info is set.
        WordInfo[] words = pageWordInfo == null ? null : pageWordInfo.lines[pageWordInfo.lines.length - 1].words;
        return pageWordInfo == null ? null : words[words.length - 1];
    }

    // 开始推动小圆点
    public void drawStartHandle(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (startWord != null) {
            startRect = new Rect();
            // The start handle is placed so its bottom-right corner sits on startWord's top-left
            // corner; the rect keeps only left and top, which getThumbAt uses.
            startRect.left = (int) (startWord.x * DisplayUtil.getScale(getContext()) - startBitmap.getWidth());
            startRect.top = (int) ((startWord.y) * DisplayUtil.getScale(getContext()) - startBitmap.getHeight());
            canvas.drawBitmap(startBitmap, startRect.left, startRect.top, paint);
        }
    }

    // 结束推动小圆点
    public void drawEndHandle(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (endWord != null) {
            endRect = new Rect();
            // The end handle's top-left corner sits on endWord's bottom-right corner.
            endRect.left = (int) ((endWord.x + endWord.width) * scale);
            endRect.top = (int) ((endWord.y + endWord.height) * scale);
            canvas.drawBitmap(endBitmap, endRect.left, endRect.top, paint);
        }
    }

    /**
     * Sets both ends directly, leaving anchorWord, mode and the paths unchanged until the next
     * draw.
     */
    public void setSelection(WordInfo startWord, WordInfo endWord) {
        this.startWord = startWord;
        this.endWord = endWord;
    }

    // 画底部线
    public void updateSelectPath() {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1);
        paint.setDither(true);
        paint.setColor(Color.RED);

        // With no complete selection it returns before clearing drawLine.
        if (startWord == null || endWord == null) {
            return;
        }

        selectPath.reset();
        // Builds a one-unit band just under each selected line, from word bottom + 2 to bottom + 3
        // before scaling. Example: y=100, height=20, scale 2 gives 244 to 246 plus the +2 edge, so
        // 244 to 250.
        LineInfo startLine = pageWordInfo.lines[startWord.lineIndex];
        LineInfo endLine = pageWordInfo.lines[endWord.lineIndex];
        if (startLine != null && endLine != null) {
            RectF rectF = null;
            for (int i = startLine.index; i <= endLine.index; i++) {
                LineInfo line = pageWordInfo.lines[i];
                WordInfo end = line.lastWordInfo();
                WordInfo start = line.firstWordInfo();
                if (i == startLine.index && startLine.index == endLine.index) { // 同一行
                    // On a single line the band runs from startWord to endWord; on the first and
                    // last lines of a longer range it stops at the line's end or starts at its
                    // beginning.
                    rectF = selectRect(startWord.x, startWord.y + startWord.height + 2, endWord.x + endWord.width, endWord.y + endWord.height + 1); // +1
                    selectPath.addRect(rectF, Direction.CCW);
                } else if (i == endLine.index) {
                    rectF = selectRect(start.x, start.y + start.height + 2, endWord.x + endWord.width, endWord.y + endWord.height + 1);
                    selectPath.addRect(rectF, Direction.CCW);
                } else if (i == startLine.index) {
                    rectF = selectRect(startWord.x, startWord.y + startWord.height + 2, end.x + end.width, end.y + end.height + 1);
                    selectPath.addRect(rectF, Direction.CCW);
                } else {
                    rectF = selectRect(start.x, start.y + start.height + 2, end.x + end.width, end.y + end.height + 1);
                    selectPath.addRect(rectF, Direction.CCW);
                }

                // Runs once per line with the growing path, so each call gets all bands added so
                // far; pageMode and its current page must exist.
                pageMode.currentPage.pageDrawer.drawSelectLine(paint, selectPath);
            }
        }
        // Clearing the flag here ends the redraw loop onDraw started with postInvalidate.
        drawLine = false;
    }

    /**
     * 获取被选中文字
     *
     * @return
     */
    public String getSelectText() {
        // Concatenates per-line substrings between word offsets with nothing added between lines;
        // returns an empty string with no complete selection.
        StringBuffer mStringBuffer = new StringBuffer();
        if (null == startWord || null == endWord) {
            return mStringBuffer.toString();
        }

        LineInfo startLine = pageWordInfo.lines[startWord.lineIndex];
        LineInfo endLine = pageWordInfo.lines[endWord.lineIndex];
        if (startLine == null || endLine == null) {
            return mStringBuffer.toString();
        }
        // Same line split as updateSelectPath: a single line uses both selection ends, and other
        // lines use their first or last word's offset.
        for (int i = startLine.index; i <= endLine.index; i++) {
            WordInfo end, start;
            LineInfo line = pageWordInfo.lines[i];
            end = line.lastWordInfo();
            start = line.firstWordInfo();
            if (i == startLine.index && startLine.index == endLine.index) { // 同一行
                // Same line: startLine and endLine are the same object here, so the substring
                // comes from that line.
                mStringBuffer.append(endLine.getLineSubString(startWord.offset, endWord.offset));
            } else if (i == endLine.index) {
                mStringBuffer.append(endLine.getLineSubString(start.offset, endWord.offset));
            } else if (i == startLine.index) {
                mStringBuffer.append(startLine.getLineSubString(startWord.offset, end.offset));
            } else {
                mStringBuffer.append(line.getLineSubString(start.offset, end.offset));
            }
        }
        return mStringBuffer.toString();
    }

    public void setDrawLine(boolean isDraw) {
        drawLine = isDraw;
        // When drawing is requested and page info exists, startWord, endWord and readerInfo must
        // all be non-null, because each is read without a check.
        if (pageWordInfo != null && isDraw) {
            BookNote bookNote = new BookNote();
            // Stores the selection text, begin and end word offsets and content ids, the file id
            // and the book id, so the note can be located again.
            bookNote.setType(0);
            bookNote.setColor(Color.RED);
            bookNote.setNote(getSelectText());
            bookNote.setbOffset(startWord.offset);
            bookNote.seteOffset(endWord.offset);
            bookNote.setbContentId(startWord.contentID);
            bookNote.seteContentId(endWord.contentID);
            bookNote.setFileId(pageWordInfo.fileID);
            bookNote.setBookId(readerInfo.bookInfo.getBookId());
            DebugUtil.log(getContext(), " bContentId= " + startWord.contentID + " eContentId= "
                    + endWord.contentID);
            // The note is saved before the view redraws, and no check of the insert result is made
            // here.
            noteDao.insertNote(bookNote);
        }
        invalidate();
    }

    public void setNeedsRedraw(boolean isNeedsRedraw) {
        // Sets the same flag as setDrawLine without saving a note, so the underline path is only
        // rebuilt on the next draw.
        drawLine = isNeedsRedraw;
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Lets the page mode advance its scroll or turn animation each frame.
        if (pageMode != null) {
            pageMode.computeScroll();
        }
    }

    public void setBookPageLoader(BookPageLoader pageLoader) {
        bookPageLoader = pageLoader;
    }

    /**
     * Scans lines in order. Within a line, if the touch is below the current word's bottom band,
     * that line is skipped; otherwise the first word whose horizontal span contains x is returned.
     * Example: at scale 2 a word with y=10 and height=20 has a limit of 64, so a touch at y=70
     * skips its line.
     */
    private WordInfo findWordAt(float x, float y) {
        for (LineInfo line : pageWordInfo.lines) {
            for (WordInfo c : line.words) {
                // Only a lower limit is applied, so the match is the first line not entirely above
                // the touch, even when the touch lies below the page's text.
                if (y > DisplayUtil.getScale(getContext()) * (c.y + c.height + 2)) {
                    Log.e("BookView", " downY2= " + y + "downX2= " + x + "c.y + c.height= " + DisplayUtil.getScale(getContext()) * (c.y + c.height + 2));
                    break;
                }

                // Both edges are inclusive, so a point on the border of two adjacent words returns
                // the earlier one.
                float charLeftPos = c.x * DisplayUtil.getScale(getContext());
                float charRightPos = charLeftPos + (c.width * DisplayUtil.getScale(getContext()));
                if (x >= charLeftPos && x <= charRightPos) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * 工具栏状态改变监听
     */
    public interface ToolBarStateListener {

        /**
         * 工具栏状态改变回调
         */
        void onToolBarStateChanged(boolean show);

    }

    /**
     * Only the long-press release in onTouchEvent calls this listener, and only with false, when
     * the toolbar is showing.
     */
    public void setOnToolBarStateChangedListener(ToolBarStateListener listener) {
        toolBarStateListener = listener;
    }
}
