package com.jalvivik.aframework.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.jalvivik.aframework.util.DisplayUtil;
import com.jalvivik.aframework.widget.wheelview.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: the adapter's items one under the other, visibleItems rows high, the current
 * item in the middle row. Dragging scrolls it, a fling runs on, and it then settles on the
 * nearest item. The current item follows the middle row; the changing listeners hear each change,
 * the scrolling listeners the start and the end of each scroll.
 */
public class WheelView extends ViewGroup {

    private static final int ITEM_HEIGHT_DP = 40;
    private static final int SETTLE_MS = 200;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Scroller scroller;
    private final int itemHeight;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final GradientDrawable topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xEEFFFFFF, 0x00FFFFFF});
    private final GradientDrawable bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xEEFFFFFF, 0x00FFFFFF});
    private ArrayWheelAdapter<?> adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;
    private boolean drawShadows = true;
    private boolean scrolling = false;
    private VelocityTracker velocityTracker;
    private float lastY;

    /** One frame of a fling or of settling; at its end the wheel settles on the current item. */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollToOffset(scroller.getCurrY());
                ViewCompat.postOnAnimation(WheelView.this, this);
            } else {
                settle();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        itemHeight = DisplayUtil.dip2px(context, ITEM_HEIGHT_DP);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** A cyclic wheel takes an index out of range round to the other end. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    /** Fades the rows above and below the middle one. */
    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    /** Shows the adapter's items (none for null); the current item stays, within the new items. */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        stopScrolling();
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                addView(adapter.getItem(i));
            }
            currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
        }
        scrollTo(0, currentItem * itemHeight);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves the item to the middle row at once; an index out of range is ignored unless cyclic. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = (index % count + count) % count;
        }
        stopScrolling();
        scrollTo(0, index * itemHeight);
        changeCurrentItem(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    /** Item i lies i rows below the middle row, so a scroll of i rows centres it. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = (b - t - itemHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, top + i * itemHeight, r - l, top + (i + 1) * itemHeight);
        }
        if (!scrolling) {
            scrollTo(0, currentItem * itemHeight);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawShadows) {
            int top = getScrollY();
            int shadow = (getHeight() - itemHeight) / 2;
            topShadow.setBounds(0, top, getWidth(), top + shadow);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, top + getHeight() - shadow, getWidth(), top + getHeight());
            bottomShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                removeCallbacks(scrollStep);
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY - event.getY();
                if (!scrolling) {
                    if (Math.abs(dy) < touchSlop) {
                        break;
                    }
                    scrolling = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                lastY = event.getY();
                scrollToOffset(getScrollY() + Math.round(dy));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (scrolling) {
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, maxOffset());
                        ViewCompat.postOnAnimation(this, scrollStep);
                    } else {
                        settle();
                    }
                }
                break;
        }
        return true;
    }

    private int maxOffset() {
        return Math.max(0, (adapter.getItemsCount() - 1) * itemHeight);
    }

    /** Scrolls within the items; the item nearest the middle row becomes the current one. */
    private void scrollToOffset(int offset) {
        offset = Math.max(0, Math.min(offset, maxOffset()));
        scrollTo(0, offset);
        changeCurrentItem(Math.round((float) offset / itemHeight));
    }

    /** Slides the current item into the middle row, then ends the scroll. */
    private void settle() {
        int target = currentItem * itemHeight;
        if (getScrollY() != target) {
            scroller.startScroll(0, getScrollY(), 0, target - getScrollY(), SETTLE_MS);
            ViewCompat.postOnAnimation(this, scrollStep);
        } else {
            stopScrolling();
        }
    }

    private void stopScrolling() {
        scroller.forceFinished(true);
        removeCallbacks(scrollStep);
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    private void changeCurrentItem(int index) {
        int old = currentItem;
        currentItem = index;
        if (old != index) {
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }
}
