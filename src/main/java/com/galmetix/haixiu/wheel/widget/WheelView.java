/*
 * A vertical picker that holds five child views: the current item and two on each side, built by
 * rebuildItems from the adapter. Touch moves add up vertical distance and change the current item
 * one item height at a time through setCurrentItem. setCurrentItem clamps the index, rebuilds the
 * children and notifies change listeners. Scroll listeners hear the start on the first move and
 * the end on release.
 */
package com.galmetix.haixiu.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.galmetix.haixiu.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：显示当前项及上下各两项，上下拖动按项切换，松手后停在最近的一项
 */
public class WheelView extends LinearLayout {

    /**
     * The number of items shown on each side of the current one; the wheel holds 2 * VISIBLE_HALF
     * + 1 children.
     */
    private static final int VISIBLE_HALF = 2;

    private WheelViewAdapter mAdapter;
    private int mCurrentItem;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
    private float mLastY;
    /**
     * Drag distance in pixels not yet turned into whole item steps.
     */
    private float mOffset;
    private boolean mScrolling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        // With an empty adapter this gives min(x, -1) and then max(0, -1), so the index becomes 0.
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, adapter.getItemsCount() - 1));
        rebuildItems();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        // Does nothing before an adapter is set, or while the adapter has no items.
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
        if (index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        // The children are rebuilt before the listeners run, so the listeners see the new item on
        // screen.
        rebuildItems();
        for (OnWheelChangedListener listener : mChangingListeners) {
            listener.onChanged(this, old, mCurrentItem);
        }
    }

    private void rebuildItems() {
        // The current children are kept and handed back to the adapter, by position, as views to
        // reuse.
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViews();
        for (int i = mCurrentItem - VISIBLE_HALF, n = 0; i <= mCurrentItem + VISIBLE_HALF; i++, n++) {
            View cached = n < old.size() ? old.get(n) : null;
            View item = mAdapter.getItem(i, cached, this);
            if (item == null) {
                // Positions outside the data get a blank item instead, such as -2 and -1 when the
                // current item is 0.
                item = mAdapter.getEmptyItem(cached, this);
            }
            // Neighbors are drawn at half opacity, which marks out the current item.
            item.setAlpha(i == mCurrentItem ? 1f : 0.5f);
            addView(item);
        }
    }

    private int itemHeight() {
        // Before layout the height is 0, and the floor of 1 keeps onTouchEvent's divisions from
        // dividing by zero.
        return getChildCount() > 0 ? Math.max(1, getChildAt(0).getHeight()) : 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mOffset = 0;
                // Stops parent views from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Truncates toward zero: with 50px items and 120px dragged down, steps is 2, 20px
                // remain, and the index drops by 2. Dragging down moves to earlier items.
                int steps = (int) (mOffset / itemHeight());
                if (steps != 0) {
                    mOffset -= steps * itemHeight();
                    setCurrentItem(mCurrentItem - steps);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Leftover drag of more than half an item snaps one step further: with 50px items,
                // 30px left moves one step and 20px does not.
                if (Math.abs(mOffset) > itemHeight() / 2) {
                    setCurrentItem(mCurrentItem - (int) Math.signum(mOffset));
                }
                mOffset = 0;
                if (mScrolling) {
                    mScrolling = false;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
