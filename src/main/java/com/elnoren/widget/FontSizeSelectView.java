/*
 * Draws a font-size slider: a thin track with seven tick marks and a bitmap thumb, and turns drags
 * on it into one of seven font levels. onSizeChanged derives the track length and the tick spacing
 * from the view width minus the thumb width, and reapplies the stored level once a size is known.
 * Touches move the thumb's left edge freely; on release the thumb snaps to the nearest tick, that
 * tick is mapped to a level, and the level is reported to the listener. mLeft, margin and
 * mFontLevel are shared by drawing, touch handling and the level mapping, so every stop position
 * is a multiple of margin.
 */
package com.elnoren.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.R;

public class FontSizeSelectView extends View {
    /**
     * Height in dp that onMeasure uses when the parent leaves the height open.
     */
    private static final int DEFAULT_HEIGHT = 24;
    // 份数
    private static final int DIVIDER_LINE_COUNT = 6;

    private Bitmap thumbBitmap;
    private int bgColor;
    private float centerY;
    private float thumbHeight;
    private float thumbWidth;
    private float mHeight;
    /**
     * Distance the thumb's left edge can travel: the view width minus the thumb width, so the
     * thumb stays inside the view at both ends.
     */
    private float mLineWidth; // 线宽
    private float mLeft; //拖动块x
    /**
     * Spacing between neighbouring stops, mLineWidth / 6; stop i sits at mLeft = i * margin. It
     * stays 0 until the first onSizeChanged.
     */
    private float margin;
    /**
     * Half the thumb width, so tick i lies under the thumb's centre when mLeft = i * margin.
     */
    private float mDividerLineLeft; // 第一条点线的坐标
    private int mFontLevel = -4; // 初始字体等级,如果mFontLevel=-4，则不设置拖动块的播放位置。
    private FontSizeChangeListener mOnFontSizeChangeListener;

    public interface FontSizeChangeListener {
        void onFontSizeChange(int level);
    }

    public FontSizeSelectView(Context context) {
        this(context, null);
    }

    public FontSizeSelectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontSizeSelectView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Loads the default thumb and seeds the sizes that onSizeChanged and the draw methods read;
     * the view has no size yet, so margin stays 0 here.
     */
    private void init() {
        // 初始拖动图片
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.epub_white_thumb);
        thumbWidth = thumbBitmap.getWidth();
        thumbHeight = thumbBitmap.getHeight();
        mLeft = 0;
        mDividerLineLeft = thumbWidth / 2;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Painted back to front, so the thumb covers the track and the ticks beneath it.
        drawBg(canvas);
        drawDividerLine(canvas);
        drawThumb(canvas);
    }

    /**
     * 设置拖动块图片
     *
     * @param thumbBitmap
     */
    public void setThumbBitmap(Bitmap thumbBitmap) {
        this.thumbBitmap = thumbBitmap;
        thumbWidth = thumbBitmap.getWidth();
        thumbHeight = thumbBitmap.getHeight();
        mDividerLineLeft = thumbWidth / 2;
        // the line and its stops are measured from the thumb's width
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    /**
     * 设置线条背景颜色
     *
     * @param bgColor 颜色值
     */
    public void setThumbBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    /**
     * Recomputes the geometry from the new width. Example: w = 720 with a 60 px thumb gives
     * mLineWidth = 660 and margin = 110, so the stops lie at mLeft 0, 110, … 660 and the ticks at
     * x 30, 140, … 690.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mLineWidth = w - thumbBitmap.getWidth();
        margin = mLineWidth / DIVIDER_LINE_COUNT;
        centerY = mHeight / 2;

        // Before layout margin is 0, so a level set earlier can only be placed correctly here; the
        // -4 sentinel means no level was set.
        if (mFontLevel != -4) {
            setAccuracyThumbPosition(mFontLevel);
        }
    }

    /**
     * A fresh paint is made for each draw call; drawBg and drawDividerLine replace its colour with
     * bgColor.
     */
    private Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.thumb_white_color));
        paint.setDither(true);
        return paint;
    }

    /**
     * 绘制拖动块
     *
     * @param canvas
     */
    private void drawThumb(Canvas canvas) {
        Paint paint = createPaint();
        // Centres the thumb vertically in the view.
        float top = (mHeight - thumbHeight) / 2;
        canvas.drawBitmap(thumbBitmap, mLeft, top, paint);
    }

    /**
     * 绘制线条背景
     *
     * @param canvas
     */
    private void drawBg(Canvas canvas) {
        Paint paint = createPaint();
        paint.setColor(bgColor);
        // 绘制拖动条的高度为2px
        float bgTop = centerY - 1;
        // The track runs from the thumb's centre at the first stop to its centre at the last stop.
        float bgLeft = thumbWidth / 2;
        float bgBottom = centerY + 1;
        float bgRight = mLineWidth + thumbWidth / 2;
        RectF rectF = new RectF(bgLeft, bgTop, bgRight, bgBottom);
        canvas.drawRect(rectF, paint);
    }

    /**
     * 绘制点线
     *
     * @param canvas
     */
    private void drawDividerLine(Canvas canvas) {
        Paint paint = createPaint();
        paint.setColor(bgColor);
        paint.setStrokeWidth(3);
        // 绘制点线的高度为8px
        float bgTop = centerY - 4;
        float bgBottom = centerY + 4;
        // i runs from 0 to 6 inclusive, so six segments produce seven ticks.
        for (int i = 0; i <= DIVIDER_LINE_COUNT; i++) {
            canvas.drawLine(mDividerLineLeft + i * margin, bgTop, mDividerLineLeft + i * margin, bgBottom, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // A wrap_content or unconstrained height becomes exactly 24dp; an exact height and the
        // width spec pass through unchanged.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            int defaultHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    DEFAULT_HEIGHT, getContext().getResources().getDisplayMetrics());
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(defaultHeightPx, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The method always returns true, so the view keeps receiving the move and up events of a
        // gesture it started.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the drag is the slider's, not a swipe of the panel it sits in
                getParent().requestDisallowInterceptTouchEvent(true);
                calculationThumbLeftRange(event.getX());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                calculationThumbLeftRange(event.getX());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the x is first clamped as in a move, then snapped using the raw
                // finger x.
                calculationThumbLeftRange(event.getX());
                fingerUpAccuracyThumbPosition(event.getX());
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Takes the finger's x as the thumb's left edge, clamped to 0..mLineWidth; any x at or left of
     * the first tick pins the thumb to stop 0.
     */
    private void calculationThumbLeftRange(float x) {
        if (x <= mDividerLineLeft)
            mLeft = 0;
        else if (x >= mLineWidth)
            mLeft = mLineWidth;
        else
            mLeft = x;
    }

    /**
     * Snaps the thumb, records the level and notifies. This runs only on up or cancel, so the
     * listener hears one level per gesture, not one per move.
     */
    private void fingerUpAccuracyThumbPosition(float x) {
        mLeft = accuracyThumbPosition(x);
        // a later layout keeps the picked level
        mFontLevel = getFontLevel();
        if (mOnFontSizeChangeListener != null) mOnFontSizeChangeListener.onFontSizeChange(mFontLevel);
    }

    /**
     * 设置字体等级
     *
     * @param fontLevel 字体等级；-1:特小;0:小号;1:中号;2:大号;4:特大;7:超大;10:巨大
     */
    public void setFontLevel(int fontLevel) {
        // Only stores the level; the thumb moves on the next onSizeChanged, or when
        // setAccuracyThumbPosition is called.
        this.mFontLevel = fontLevel;
    }

    /**
     * 设置拖动块位置
     *
     * @param fontLevel 字体等级；-1:特小;0:小号;1:中号;2:大号;4:特大;7:超大;10:巨大;当参数不在范围内，拖动块位置不变
     */
    public void setAccuracyThumbPosition(int fontLevel) {
        // Maps each level to a stop index (-1→0, 0→1, 1→2, 2→3, 4→4, 7→5, 10→6). It neither
        // updates mFontLevel nor notifies the listener, and before layout every stop is 0 because
        // margin is 0.
        if (fontLevel == -1) {
            mLeft = 0;
        } else if (fontLevel == 0) {
            mLeft = margin;
        } else if (fontLevel == 1) {
            mLeft = 2 * margin;
        } else if (fontLevel == 2) {
            mLeft = 3 * margin;
        } else if (fontLevel == 4) {
            mLeft = 4 * margin;
        } else if (fontLevel == 7) {
            mLeft = 5 * margin;
        } else if (fontLevel == 10) {
            mLeft = 6 * margin;
        }

        invalidate();
    }

    /**
     * 获取字号信息
     *
     * @return -1:特小;0:小号;1:中号;2:大号;4:特大;7:超大;10:巨大
     */
    public int getFontLevel() {
        // Returns 1 when mLeft is not exactly on a stop, for example mid-drag. Exact float
        // equality works because snapped positions are built from the same k * margin products.
        int result = 1;
        if (mLeft == 0) {
            result = -1;
        } else if (mLeft == margin) {
            result = 0;
        } else if (mLeft == 2 * margin) {
            result = 1;
        } else if (mLeft == 3 * margin) {
            result = 2;
        } else if (mLeft == 4 * margin) {
            result = 4;
        } else if (mLeft == 5 * margin) {
            result = 7;
        } else if (mLeft == 6 * margin) {
            result = 10;
        }
        return result;
    }

    private float accuracyThumbPosition(float x) {
        float result = x;
        // Rounds to the nearest stop, with ties going to the lower one: an x in (k−0.5, k+0.5]
        // margins maps to k * margin, clamped to stops 0 and 6. With margin 110, x = 200 lies in
        // (165, 220] and snaps to 220, which getFontLevel reports as level 1.
        if ((x >= 0 && x <= margin / 2) || x < 0) {
            result = 0;
        } else if (x > margin / 2 && x <= margin) {
            result = margin;
        } else if (x > margin && x <= 1.5 * margin) {
            result = margin;
        } else if (x > 1.5 * margin && x <= 2 * margin) {
            result = 2 * margin;
        } else if (x > 2 * margin && x <= 2.5 * margin) {
            result = 2 * margin;
        } else if (x > 2.5 * margin && x <= 3 * margin) {
            result = 3 * margin;
        } else if (x > 3 * margin && x <= 3.5 * margin) {
            result = 3 * margin;
        } else if (x > 3.5 * margin && x <= 4 * margin) {
            result = 4 * margin;
        } else if (x > 4 * margin && x <= 4.5 * margin) {
            result = 4 * margin;
        } else if (x > 4.5 * margin && x <= 5 * margin) {
            result = 5 * margin;
        } else if (x > 5 * margin && x <= 5.5 * margin) {
            result = 5 * margin;
        } else if (x > 5.5 * margin && x <= 6 * margin) {
            result = 6 * margin;
        } else if ((x > 6 * margin && x < mLineWidth) || x >= mLineWidth) {
            result = 6 * margin;
        }
        return result;
    }

    /**
     * 拖动状态监听
     *
     * @param onFontSizeChangeListener
     */
    public void setOnFontSizeChangeListener(FontSizeChangeListener onFontSizeChangeListener) {
        this.mOnFontSizeChangeListener = onFontSizeChangeListener;
    }
}
