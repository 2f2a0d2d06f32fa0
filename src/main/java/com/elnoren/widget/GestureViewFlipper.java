/*
 * Extends ViewFlipper so that a horizontal swipe shows the next or previous child with a slide
 * animation. onInterceptTouchEvent watches touches first; once a horizontal drag passes the 50 px
 * slop and exceeds the vertical drag, mScrollState becomes FLIPPING and the flipper takes the
 * gesture from its children. On release, onTouchEvent turns the swipe direction into
 * setCurrentItem(mCurItem ± 1), which picks the animations and informs the page listener. The
 * in-animations' listener moves the state to MOVING and back to IDLE. An optional GestureHandler
 * receives message codes for down, up and long vertical drags.
 */
package com.elnoren.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.elnoren.core.ResourceLookup;

/**
 * 使用滑动手势翻页的ViewFlipper
 *
 */
public class GestureViewFlipper extends ViewFlipper {
    private static final String TAG = GestureViewFlipper.class.getSimpleName();

    /**
     * IDLE lets children receive touches, FLIPPING means a horizontal swipe has been recognised,
     * and MOVING means a page's in-animation is running.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_FLIPPING = 1;
    public static final int SCROLL_STATE_MOVING = 2;


    private float mLastX;
    private float mLastY;
    private int mTouchSlop = 50; // 滑动的响应距离，即手指滑动多出该值才能翻页
    private int mCurItem; // 当前页
    private int mScrollState = SCROLL_STATE_IDLE;

    private Animation rightInAnim;
    private Animation leftOutAnim;
    private Animation leftInAnim;
    private Animation rightOutAnim;

    private OnViewFlipperPageChangeListener mPageChangeListener;
    private GestureHandler gestureHandler;


    public GestureViewFlipper(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 初始化动画效果
     */
    public GestureViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Loads the four slide animations by name and forces each to 250 ms. The state listener goes
     * only on the two in-animations, so they alone drive the MOVING and IDLE transitions.
     */
    private void initView(Context context) {
        rightInAnim = AnimationUtils.loadAnimation(getContext(), ResourceLookup.getResourceId(context, "anim", "slide_alpha_in_right"));
        leftOutAnim = AnimationUtils.loadAnimation(getContext(), ResourceLookup.getResourceId(context, "anim", "slide_alpha_out_left"));
        leftInAnim = AnimationUtils.loadAnimation(getContext(), ResourceLookup.getResourceId(context, "anim", "slide_alpha_in_left"));
        rightOutAnim = AnimationUtils.loadAnimation(getContext(), ResourceLookup.getResourceId(context, "anim", "slide_alpha_out_right"));
        rightInAnim.setDuration(250);
        leftInAnim.setDuration(250);
        rightOutAnim.setDuration(250);
        leftOutAnim.setDuration(250);
        rightInAnim.setAnimationListener(new MoveAnimListener());
        leftInAnim.setAnimationListener(new MoveAnimListener());
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
    }

    /**
     * 跳转到某一页
     *
     * @param position 要跳转到的页
     */
    public void setCurrentItem(int position, boolean anim) {
        Log.e(TAG, "setCurrentItem " + position);
        // An out-of-range position, such as a swipe back from page 0 or past the last page, only
        // resets the state to IDLE, so the next touch reaches the children again.
        if (position < 0
                || position >= getChildCount()
                || getChildCount() == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        // For the same page, or when anim is false, both animations are cleared; otherwise the new
        // page slides in from the right when it lies after the current one and from the left when
        // it lies before it.
        if (position == mCurItem || !anim) {
            // 初始化界面,不加动画效果
            setInAnimation(null);
            setOutAnimation(null);
        } else if (position > mCurItem) {
            setInAnimation(rightInAnim);
            setOutAnimation(leftOutAnim);
        } else if (position < mCurItem) {
            // 上一页
            setInAnimation(leftInAnim);
            setOutAnimation(rightOutAnim);
        }
        // Goes through the override below, which updates mCurItem before the listener hears the
        // position.
        setDisplayedChild(position);
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Keeps mCurItem equal to the displayed child for every call through this override, also when
     * the base class wraps the index around.
     */
    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        mCurItem = getDisplayedChild();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Raw screen coordinates are used here and in onInterceptTouchEvent, so mLastX and mLastY
        // recorded by either method stay comparable; the cast to int drops the fraction.
        float x = (int) ev.getRawX();
        float y = (int) ev.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: { // 手指按下事件，初始化坐标
                Log.i(TAG, "onTouchEvent ACTION_DOWN:" + x + ", " + y);
                if (gestureHandler != null) {
                    gestureHandler.sendEmptyMessage(GestureHandler.ACTION_DOWN);
                }
                mLastX = x;
                mLastY = y;
                break;
            }
            case MotionEvent.ACTION_CANCEL: // 取消事件
            case MotionEvent.ACTION_UP: { // 手指离开
                if (gestureHandler != null) {
                    gestureHandler.sendEmptyMessage(GestureHandler.ACTION_UP);
                }
                Log.i(TAG, "onTouchEvent ACTION_UP:" + x + ", " + y);
                int xAbs = (int) Math.abs(x - mLastX);
                int yAbs = (int) Math.abs(y - mLastY);
                // Flips only if the drag was already marked FLIPPING. Example: down at x 300 and
                // up at x 200 with 20 px of vertical drift gives xAbs 100, which is above 50 and
                // above 20; since x < mLastX, the next page is shown.
                if (xAbs > mTouchSlop && xAbs > yAbs && mScrollState == SCROLL_STATE_FLIPPING) {
                    // 判断滑动手势
                    if (x > mLastX) {
                        // 向右(上一页)
                        setCurrentItem(mCurItem - 1, true);
                    } else if (x < mLastX) {
                        // 向左（下一页）
                        setCurrentItem(mCurItem + 1, true);
                    }
                } else if (mScrollState == SCROLL_STATE_FLIPPING) {
                    // a drag that ends short of a flip leaves the children their touches again
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                Log.i(TAG, "onTouchEvent ACTION_MOVE:" + x + ", " + y);
                int xAbs = (int) Math.abs(mLastX - x);
                int yAbs = (int) Math.abs(mLastY - y);
                // A mostly vertical drag beyond the slop is reported only while child index 2 is
                // displayed, and is sent again on every such move event.
                if (yAbs > xAbs && yAbs > mTouchSlop) {
                    // 拖拽微小距离,响应
                    if (gestureHandler != null && mCurItem == 2) {
                        gestureHandler.sendEmptyMessage(GestureHandler.MOVE_ENOUGH_Y);
                    }
                }
                if (xAbs > mTouchSlop && xAbs > yAbs) {
                    // 拖拽微小距离,响应
                    setScrollState(SCROLL_STATE_FLIPPING);
                }
                break;
            }
        }
        // Returns true so that this view keeps the rest of a gesture once it has it.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        // Once the state is not IDLE, move events are intercepted without being examined; every
        // other event is examined below.
        if (action != MotionEvent.ACTION_MOVE || mScrollState == SCROLL_STATE_IDLE) {
            float x = ev.getRawX();
            float y = ev.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN: // 纪录手指按下的位置
                    mLastX = x;
                    mLastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int xAbs = (int) Math.abs(mLastX - x); // 手指移动时，对比按下时的位置差
                    int yAbs = (int) Math.abs(mLastY - y);

                    if (xAbs > mTouchSlop && xAbs > yAbs) {
                        // 拖拽距离大于定义的值
                        setScrollState(SCROLL_STATE_FLIPPING);
                    }
                    break;
            }
            // A down event that arrives while a page animation runs (MOVING) is intercepted, so
            // children get no touches until the animation ends.
            return mScrollState != SCROLL_STATE_IDLE;
        }
        return true;
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
    }


    public OnViewFlipperPageChangeListener getPageChangeListener() {
        return mPageChangeListener;
    }

    public void setPageChangeListener(OnViewFlipperPageChangeListener pageChangeListener) {
        this.mPageChangeListener = pageChangeListener;
    }

    public GestureHandler getGestureHandler() {
        return gestureHandler;
    }

    public void setGestureHandler(GestureHandler gestureHandler) {
        this.gestureHandler = gestureHandler;
    }

    public interface OnViewFlipperPageChangeListener {
        void onPageSelected(int position);
    }

    /**
     * 切换子view动画监听内部类
     */
    class MoveAnimListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            setScrollState(SCROLL_STATE_MOVING);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /**
     * Holds only the message codes that the flipper sends with sendEmptyMessage. A plain Handler
     * ignores messages, so the instance passed to setGestureHandler decides what they trigger,
     * through an overridden handleMessage or a callback.
     */
    public static class GestureHandler extends Handler {
        public static final int ACTION_DOWN = 1;
        public static final int ACTION_UP = 2;
        public static final int MOVE_ENOUGH_Y = 3;
    }
}
