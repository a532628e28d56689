/*
 * Shows a paged list of notices in a pull-to-refresh list view, fetched 20 at a time with
 * IndexApi.getNoticeList. The view and adapter are built once in onCreateView and then reused. A
 * first-page response goes to the list view's refreshOver, and data reaching the onRefreshOver
 * listener goes to parseData, which replaces the adapter contents. Scrolling to the bottom runs
 * requestMoreData and parseMoreData, which append. mRequestStart carries the next offset between
 * both paths. A logout event on the bus clears the list and defers a reload to select or onResume.
 */
package com.galmetix.haixiu.index.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galmetix.haixiu.base.HXBaseFragment;
import com.galmetix.haixiu.index.IndexApi;
import com.galmetix.haixiu.index.adapter.NoticeAdapter;
import com.galmetix.haixiu.index.data.NoticeData;
import com.galmetix.haixiu.pulltorefresh.RefreshLayout;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.hxapi.UICallback;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class InternalNoticeFragment extends HXBaseFragment {

    /**
     * Set only by the logout event; select and onResume reload and clear it only when the view
     * exists and a user is logged in.
     */
    private boolean     mNeedRefresh;

    private NoticeAdapter   mAdapter;

    /**
     * True while a first-page request is pending, so further requestInitData calls are dropped
     * until onSuccess or onFailed clears it.
     */
    private boolean             mRequestInit;
    /**
     * Same one-request-at-a-time guard, for load-more requests.
     */
    private boolean             mRequestMore;
    /**
     * Set by parseData when the last page is reached or the list is empty; while true,
     * requestMoreData sends nothing.
     */
    private boolean             mIsEnd;
    private HXListView          mListView;
    /**
     * Offset for the next request, taken as start + count of the last response; reset to 0 by
     * pull-down refresh and by logout.
     */
    private int                 mRequestStart;
    private View           mContentView;

    /**
     * First visible row and its top pixel offset, saved on every scroll and restored in
     * onActivityCreated.
     */
    private int             mCurPosition;
    private int             mCurOffset;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HXEvent.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built only on the first call, so a recreated fragment view returns the same list,
        // adapter, data and listeners without refetching.
        if (mContentView == null) {
            mContentView = new HXListView(getActivity());
            mListView = (HXListView)mContentView;
            mListView.canPullDown(false);
            mAdapter = new NoticeAdapter();
            ((ListView)mListView.getRefreshView()).setAdapter(mAdapter);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    mCurPosition = firstVisibleItem;
                    // getChildAt(0) is only valid when a row is laid out, so the offset keeps its
                    // last value while the list has no children.
                    if (view.getChildCount() > 0) {
                        mCurOffset = view.getChildAt(0).getTop();
                    }
                }
            });

            mListView.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
                @Override
                public void onPullDown(float height) {

                }

                @Override
                public void onRefresh() {
                    // Resets the offset so a refresh fetches the first page again instead of
                    // continuing from the last loaded page.
                    mRequestStart = 0;
                    requestInitData();
                }

                @Override
                public void onRefreshOver(Object data) {
                    // requestInitData passes null on failure, so a failed refresh leaves the
                    // current list and footer untouched.
                    if (data != null)
                        parseData((NoticeData)data);
                }
            });

            mListView.setOnScrollBottomListener(new HXListView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
                    requestMoreData();
                }
            });

            requestInitData();
            showProgress();
        }

        return mContentView;
    }

    public void select() {
        // The view check skips a reload before onCreateView has run; clearing mNeedRefresh
        // afterwards makes the reload happen once.
        if (mNeedRefresh && mContentView != null && HXUserManager.getInstance(getActivity()).isLogin()) {
            requestInitData();
            showProgress();
            mNeedRefresh = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNeedRefresh && mContentView != null && HXUserManager.getInstance(getActivity()).isLogin()) {
            requestInitData();
            showProgress();
            mNeedRefresh = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the saved scroll position only when rows exist; otherwise the saved row index
        // would point past an empty list.
        if (mAdapter.getCount() > 0)
            ((ListView)mListView.getRefreshView()).setSelectionFromTop(mCurPosition, mCurOffset);
    }

    private void requestInitData() {
        if (!mRequestInit) {
            mRequestInit = true;
            // Requests 20 notices starting at mRequestStart, which is 0 on the first load, after a
            // refresh and after logout.
            IndexApi.getNoticeList(mRequestStart, 20, new UICallback<NoticeData>() {
                @Override
                public void onSuccess(NoticeData response) {
                    hideProgress();
                    mListView.refreshOver(response);
                    mRequestInit = false;
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    mListView.refreshOver(null);
                    mRequestInit = false;
                }
            });
        }
    }

    private void requestMoreData() {
        if (!mRequestMore && !mIsEnd) {
            mRequestMore = true;
            // Continues from the offset stored by the last parseData or parseMoreData.
            IndexApi.getNoticeList(mRequestStart, 20, new UICallback<NoticeData>() {
                @Override
                public void onSuccess(NoticeData response) {
                    parseMoreData(response);
                    mRequestMore = false;
                }

                @Override
                public void onFailed(int code, String msg) {
                    // Only the flag is cleared on failure, so the next scroll to the bottom
                    // retries the same offset.
                    mRequestMore = false;
                }
            });
        }
    }

    private void parseData(NoticeData response) {
        // A zero total or an empty page shows the empty text and marks the end, so no load-more
        // request follows.
        if (response.total != 0 && response.getNotices().size() != 0) {
            // Example: start 0, count 20, total 45 gives 20 < 45, so a loading footer is shown;
            // later pages give 40 < 45, then 40 + 5 = 45 >= 45, which shows the no-more footer.
            if (response.start + response.count >= response.total) {
                mIsEnd = true;
                mListView.noMoreFooter();
            }
            else {
                mIsEnd = false;
                mListView.loadingFooter();
            }
        }
        else {
            mIsEnd = true;
            mListView.empty("暂无内容");
        }

        mAdapter.setData(response.getNotices());
        // Next page starts right after this one, e.g. 0 + 20 = 20.
        mRequestStart = response.start + response.count;
    }

    private void parseMoreData(NoticeData response) {
        // Same start + count >= total test as parseData, but the notices are appended to the
        // adapter instead of replacing its data.
        if (response.start + response.count >= response.total) {
            mListView.noMoreFooter();
        }
        else {
            mListView.loadingFooter();
        }

        mAdapter.addData(response.getNotices());
        mRequestStart = response.start + response.count;
    }

    @Subscribe
    public void onEvent(Intent intent) {
        // On logout the list is emptied and the offset reset at once, while the reload waits for
        // select or onResume with a logged-in user.
        if ("hx_logout_success".equals(intent.getAction())) {
            mNeedRefresh = true;
            mRequestStart = 0;
            mAdapter.setData(new ArrayList<>());
        }
    }
}
