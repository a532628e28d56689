/*
 * Follows a vertical drag in two phases. onInterceptTouchEvent watches each gesture from its down
 * point and takes it over once the finger moves down past the touch slop while the subclass
 * reports its child at the top. onTouchEvent then moves the header by half the finger distance.
 * The header is placed by a top margin that goes from minus its height up toward zero as it is
 * pulled. mRefreshing blocks new pulls until refreshOver runs.
 */
package com.galmetix.haixiu.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新容器：上方是 {@link DefaultHeadView}，下方是子类创建的刷新视图。
 * 刷新视图在顶部时向下拉动出现头部，松开时超过头部高度则开始刷新，{@link #refreshOver(Object)} 结束刷新。
 */
public abstract class RefreshLayout extends LinearLayout {

    public interface OnRefreshListener {
        void onPullDown(float y);

        void onRefresh();

        void onRefreshOver(Object obj);
    }

    private final DefaultHeadView mHeadView;
    private final View mRefreshView;
    /**
     * 60 dp in pixels; at density 2 that is 120. It is both the header's height and the pull
     * distance that starts a refresh.
     */
    private final int mHeadHeight;
    private final int mTouchSlop;
    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshing;
    private float mDownY;
    private boolean mPulling;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeadHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeadView = new DefaultHeadView(context);
        addView(mHeadView, new LayoutParams(LayoutParams.MATCH_PARENT, mHeadHeight));
        // Starts fully hidden, with a top margin of minus the header height.
        setHeadOffset(0);
        mRefreshView = createRefreshView();
        addView(mRefreshView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract View createRefreshView();

    protected abstract boolean childIsOnTop();

    public View getRefreshView() {
        return mRefreshView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setLoadingImage(int drawableRes) {
        mHeadView.setLoadingImage(drawableRes);
    }

    public void setLoadingTextColor(int color) {
        mHeadView.setLoadingTextColor(color);
    }

    /**
     * 显示刷新中的头部，并通知开始刷新
     */
    public void setToRefreshing() {
        // Repeated calls while refreshing neither restart the animation nor notify the listener
        // again.
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        // Full height shows the whole header while the refresh runs.
        setHeadOffset(mHeadHeight);
        mHeadView.refreshing();
        mHeadView.startAnim();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    /**
     * 刷新结束：把结果交给 onRefreshOver，收起头部
     */
    public void refreshOver(Object obj) {
        // The flag is cleared before notifying, so the listener may start another refresh from
        // onRefreshOver.
        mRefreshing = false;
        mHeadView.normal();
        setHeadOffset(0);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefreshOver(obj);
        }
    }

    /**
     * visibleHeight is how much of the header shows, and topMargin is visibleHeight minus the
     * header height. With a header of 120, visible 50 gives -70, 0 hides the header, and 200 gives
     * +80.
     */
    private void setHeadOffset(int visibleHeight) {
        mHeadView.setPadding(0, 0, 0, 0);
        LayoutParams lp = (LayoutParams) mHeadView.getLayoutParams();
        lp.topMargin = visibleHeight - mHeadHeight;
        mHeadView.setLayoutParams(lp);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, the child keeps every touch, so no second pull can start.
        if (mRefreshing) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture resets the origin and the pulling flag.
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The gesture is taken only for a downward move beyond the slop while the child is
                // at its top. Upward moves, and moves inside a scrolled child, stay with the
                // child.
                if (ev.getY() - mDownY > mTouchSlop && childIsOnTop()) {
                    mPulling = true;
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that were not taken over as a pull get LinearLayout's default handling.
        if (!mPulling) {
            return super.onTouchEvent(ev);
        }
        // Half the finger distance, and never negative: a 300 px drag gives 150.
        float distance = Math.max(0, (ev.getY() - mDownY) / 2);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Capped at twice the header height, so the header stops following the finger
                // beyond that.
                setHeadOffset((int) Math.min(distance, mHeadHeight * 2));
                // Progress ratio: 1 at the trigger distance, and not capped.
                mHeadView.updateLevel(distance / mHeadHeight);
                if (distance >= mHeadHeight) {
                    mHeadView.releaseToRefresh();
                } else {
                    mHeadView.pullToRefresh();
                }
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onPullDown(distance);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                // Cancel is treated like release. At or beyond the header height a refresh starts
                // (150 against 120, for example); otherwise the header snaps back hidden.
                if (distance >= mHeadHeight) {
                    setToRefreshing();
                } else {
                    mHeadView.normal();
                    setHeadOffset(0);
                }
                return true;
        }
        // Any other action during a pull is consumed without effect.
        return true;
    }
}
