/*
 * Shows one home topic list, either hot or follows, picked with setListType, in a pull-to-refresh
 * list that loads further pages at the bottom. A pull refresh resets mRequestStart to 0 and calls
 * requestInitData, whose result goes to refreshOver; onRefreshOver parses any non-null result with
 * parseData. Bottom scrolling calls requestMoreData and parseMoreData, and both parse paths
 * advance mRequestStart. Bus events reload the list or remove a deleted topic, and the scroll
 * position tracked during scrolling is restored in onActivityCreated.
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

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseFragment;
import com.galmetix.haixiu.index.IndexApi;
import com.galmetix.haixiu.index.adapter.TopicListAdapter;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.pulltorefresh.RefreshLayout;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.hxapi.UICallback;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class HomeContentFragment extends HXBaseFragment {
    public static final int HOME_LIST_TYPE_HOT = 0;
    public static final int HOME_LIST_TYPE_FOLLOWS = 1;

    private View mContentView;
    private HXListView mListView;
    private TopicListAdapter mAdapter;

    /**
     * Updated by onScroll. Together with mCurOffset, it is restored in onActivityCreated when the
     * list already has data.
     */
    private int mCurPosition;
    private int mCurOffset;

    /**
     * Read by every request and by the event handler, so it has to be set before the list loads.
     */
    private int mListType = HOME_LIST_TYPE_HOT;

    private boolean mRequestInit;
    private boolean mRequestMore;
    private boolean mIsEnd;
    /**
     * Offset of the next request, reset to 0 for a first page.
     */
    private int mRequestStart;

    public void setListType(int type) {
        this.mListType = type;
    }

    /**
     * Registers for onEvent and shows progress before the first load starts.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HXEvent.getBus().register(this);
        showProgress();
    }

    public void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
    }

    @Subscribe
    public void onEvent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Publishing only affects the hot list, which scrolls to the top and refreshes.
        if ("hx_publish_success".equals(intent.getAction())
                && mListType == HOME_LIST_TYPE_HOT) {
            if (mListView != null) {
                ((ListView) mListView.getRefreshView()).setSelection(0);
                mListView.setToRefreshing();
            }
        } else if ("hx_delete_success".equals(intent.getAction())) {
            // Nothing to update before the view is built.
            if (mListView == null || mAdapter == null) {
                return;
            }
            List<TopicListData.TopicItem> list = mAdapter.getData();
            for (int i = 0; i < list.size(); i++) {
                // Removes the first topic whose id matches and redraws the list.
                if (list.get(i).id.equals(intent.getStringExtra("tid"))) {
                    list.remove(i);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if ("hx_edit_success".equals(intent.getAction())) {
            if (mListView == null || mAdapter == null) {
                return;
            }
            boolean found = false;
            List<TopicListData.TopicItem> list = mAdapter.getData();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id.equals(intent.getStringExtra("tid"))) {
                    found = true;
                    break;
                }
            }
            // Reloads only if the edited topic is currently listed.
            if (found && mListView != null) {
                ((ListView) mListView.getRefreshView()).setSelection(0);
                mListView.setToRefreshing();
            }
        } else if ("hx_login_success".equals(intent.getAction()) || "hx_logout_success".equals(intent.getAction())) {
            // The follows list depends on who is logged in, so it restarts from offset 0. It calls
            // requestInitData directly rather than through a pull refresh.
            if (mListType == HOME_LIST_TYPE_FOLLOWS && mListView != null) {
                ((ListView) mListView.getRefreshView()).setSelection(0);
                showProgress();
                mRequestStart = 0;
                requestInitData();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and reused, so the list, adapter and listeners persist across later calls.
        if (mContentView == null) {
            mContentView = new HXListView(getActivity());
            mListView = (HXListView) mContentView;

            mListView.setLoadingImage(R.drawable.pull_to_refresh_indicator_bg);

            mAdapter = new TopicListAdapter();
            ((ListView) mListView.getRefreshView()).setAdapter(mAdapter);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The first visible row and its top offset are recorded on every scroll.
                    mCurPosition = firstVisibleItem;
                    if (view.getChildCount() > 0) {
                        mCurOffset = view.getChildAt(0).getTop();
                    }
                }
            });
            mListView.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
                @Override
                public void onPullDown(float y) {
                }

                @Override
                public void onRefresh() {
                    mRequestStart = 0;
                    requestInitData();
                }

                @Override
                public void onRefreshOver(Object obj) {
                    // Null, which requestInitData passes on failure, leaves the list as it was.
                    if (obj != null) {
                        TopicListData data = (TopicListData) obj;
                        parseData(data);
                    }
                }
            });
            mListView.setOnScrollBottomListener(new HXListView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
                    requestMoreData();
                }
            });
        }
        return mContentView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty list starts a refresh; otherwise the recorded scroll position is restored.
        if (mAdapter.getCount() == 0) {
            mListView.setToRefreshing();
        } else {
            ((ListView) mListView.getRefreshView()).setSelectionFromTop(mCurPosition, mCurOffset);
        }
    }

    /**
     * When the list is empty, or already exactly at the top (first row at position 0 with top 0),
     * it refreshes; otherwise it only scrolls to the top.
     */
    public void toTopOrRefresh() {
        ListView listview = (ListView) mListView.getRefreshView();
        if (listview.getChildCount() == 0) {
            mListView.setToRefreshing();
        } else if (listview.getFirstVisiblePosition() == 0
                && listview.getChildAt(0).getTop() == 0) {
            mListView.setToRefreshing();
        } else {
            listview.setSelection(0);
        }
    }

    private void requestInitData() {
        // The follows list needs a login. Without one, nothing is requested and the list ends
        // empty.
        if (mListType == HOME_LIST_TYPE_FOLLOWS && !HXUserManager.getInstance(getActivity()).isLogin()) {
            hideProgress();
            mListView.refreshOver(new TopicListData());
            return;
        }
        // Only one first-page request runs at a time.
        if (mRequestInit) {
            return;
        }
        mRequestInit = true;
        // Requests 20 items from mRequestStart, which onRefresh has just set to 0.
        IndexApi.getIndexData(mRequestStart, 20, mListType, new UICallback<TopicListData>() {
            @Override
            public void onSuccess(TopicListData response) {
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

    private void requestMoreData() {
        if (mListType == HOME_LIST_TYPE_FOLLOWS && !HXUserManager.getInstance(getActivity()).isLogin()) {
            return;
        }
        // Only one page request runs at a time, none while the first page reloads, and none run
        // after the last page.
        if (mRequestMore || mIsEnd || mRequestInit) {
            return;
        }
        mRequestMore = true;
        // Requests the 20 items after the offset left by the last parse.
        IndexApi.getIndexData(mRequestStart, 20, mListType, new UICallback<TopicListData>() {
            @Override
            public void onSuccess(TopicListData response) {
                parseMoreData(response);
                mRequestMore = false;
            }

            @Override
            public void onFailed(int code, String msg) {
                mRequestMore = false;
            }
        });
    }

    private void parseData(TopicListData data) {
        // A zero total shows the empty message and ends paging.
        if (data.total == 0) {
            mIsEnd = true;
            mListView.empty("暂无内容");
        } else {
            // For example, start 0, count 20 and total 45 gives 20 < 45, so the loading footer
            // shows; with a total of 20 the no-more footer shows instead.
            if (data.start + data.count < data.total) {
                mIsEnd = false;
                mListView.loadingFooter();
            } else {
                mIsEnd = true;
                mListView.noMoreFooter();
            }
        }
        mAdapter.setData(data.getTopics());
        // Next offset is start + count, 20 in the example above.
        mRequestStart = data.start + data.count;
    }

    private void parseMoreData(TopicListData data) {
        // mIsEnd is already false whenever this runs, so only the end case has to set it.
        if (data.start + data.count < data.total) {
            mListView.loadingFooter();
        } else {
            mIsEnd = true;
            mListView.noMoreFooter();
        }
        mAdapter.addData(data.getTopics());
        mRequestStart = data.start + data.count;
    }
}
