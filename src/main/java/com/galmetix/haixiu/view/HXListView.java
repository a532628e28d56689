/*
 * Wraps a ListView in the pull-to-refresh RefreshLayout and adds a footer row that can show a
 * loading, no-more or empty state. The superclass supplies the list from createRefreshView; the
 * constructor attaches the footer, hides it, and installs a single scroll listener. That listener
 * records whether the last row is visible and, once scrolling stops, fires the bottom callback. It
 * then forwards every scroll event to any listener given to setOnScrollListener, since the list's
 * own listener slot is already taken. childIsOnTop lets the refresh gesture start only at the top
 * of the list, unless canPullDown(false) has turned it off.
 */
package com.galmetix.haixiu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.pulltorefresh.RefreshLayout;

public class HXListView extends RefreshLayout {
    private boolean mCanPullDown = true;
    private View mFooterView;
    private ProgressBar mFooterProgressBar;
    private TextView mFooterTextView;
    private TextView mEmptyText;

    public interface OnScrollBottomListener {
        void onScrollBottom();
    }

    public HXListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ListView lv = (ListView) getRefreshView();
        mFooterView = LayoutInflater.from(context).inflate(R.layout.hx_listview_footer, null);
        mFooterTextView = (TextView) mFooterView.findViewById(R.id.footer_text);
        mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.progress_bar);
        mEmptyText = (TextView) mFooterView.findViewById(R.id.empty_text);

        lv.addFooterView(mFooterView);
        // The footer starts hidden, and callers switch it with loadingFooter, noMoreFooter, empty
        // or hideFooter.
        hideFooter();
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The bottom callback waits for the idle state so it fires once per scroll rather
                // than on every onScroll frame. Clearing the flag afterwards stops a later idle
                // event from firing it again until onScroll sees the end once more.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (mLastItemVisible && mOnScrollBottomListener != null) {
                        mOnScrollBottomListener.onScrollBottom();
                        mLastItemVisible = false;
                    }
                }
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(absListView, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // This is true when the visible window reaches the last row: first 10 plus 5
                // visible gives 15, which meets a total of 15. An empty list (0 + 0 >= 0) also
                // counts.
                mLastItemVisible = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (mScrollListener != null) {
                    mScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public HXListView(Context context) {
        this(context, null);
    }

    @Override
    protected View createRefreshView() {
        return LayoutInflater.from(getContext())
                .inflate(R.layout.hx_listview_layout, null, false);
    }

    public void canPullDown(boolean b) {
        mCanPullDown = b;
    }

    @Override
    protected boolean childIsOnTop() {
        // Returning false blocks the pull-to-refresh gesture whatever the scroll position.
        if (!mCanPullDown) {
            return false;
        }
        ListView refreshView = (ListView) getRefreshView();
        // An empty list counts as on top. Otherwise row 0 must be the first visible row and its
        // top edge must not be scrolled above the list's top.
        return refreshView.getChildCount() == 0 ||
                ((refreshView.getFirstVisiblePosition() == 0) &&
                        (refreshView.getChildAt(0).getTop() >= 0));
    }

    private AbsListView.OnScrollListener mScrollListener;

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        mScrollListener = onScrollListener;
    }

    private boolean mLastItemVisible;

    private OnScrollBottomListener mOnScrollBottomListener;

    public void setOnScrollBottomListener(OnScrollBottomListener onScrollBottomListener) {
        mOnScrollBottomListener = onScrollBottomListener;
    }

    /**
     * Each footer method sets all four visibilities, so they can be called in any order without
     * leftovers from an earlier state.
     */
    public void empty(String emptyText) {
        mFooterView.setVisibility(View.VISIBLE);
        mFooterProgressBar.setVisibility(View.GONE);
        mFooterTextView.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setText(emptyText);
    }

    public void noMoreFooter() {
        mFooterView.setVisibility(View.VISIBLE);
        mFooterProgressBar.setVisibility(View.GONE);
        mFooterTextView.setVisibility(View.VISIBLE);
        mEmptyText.setVisibility(View.GONE);
        mFooterTextView.setText(R.string.load_no_more);
    }

    public void loadingFooter() {
        mFooterView.setVisibility(View.VISIBLE);
        mFooterProgressBar.setVisibility(View.VISIBLE);
        mFooterTextView.setVisibility(View.VISIBLE);
        mEmptyText.setVisibility(View.GONE);
        mFooterTextView.setText(R.string.load_more);
    }

    public void hideFooter() {
        mFooterView.setVisibility(View.GONE);
        mFooterProgressBar.setVisibility(View.GONE);
        mFooterTextView.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.GONE);
    }
}
