/*
 * Shows a paged list of users for the uid, title and type given as query parameters of the
 * launching URI. The first page loads on start and on pull-down refresh; its answer is handed to
 * the list's refreshOver, and onRefreshOver passes it on to parseInitData. Scrolling to the bottom
 * appends pages from mStart. One flag, mRequesting, covers both kinds of request, so a refresh and
 * a next page never run together.
 */
package com.galmetix.haixiu.profile.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.profile.adapter.HXUserListAdapter;
import com.galmetix.haixiu.profile.data.UserListData;
import com.galmetix.haixiu.pulltorefresh.RefreshLayout;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.hxapi.UICallback;

public class HXUserListActivity extends HXBaseAct implements View.OnClickListener {
    /**
     * Type values passed to getUserList; they also pick the message shown for an empty list.
     */
    public static final int TYPE_FOLLOWS = 0;
    public static final int TYPE_FANS = 1;
    public static final int TYPE_BLACKS = 2;
    private HXListView mListView;
    private TextView mTitleView;
    private boolean mIsEnd;
    /**
     * Shared by first-page and next-page requests, so only one request is pending at a time.
     */
    private boolean mRequesting;
    private HXUserListAdapter mAdapter;
    /**
     * Offset for the next page: start plus count of the last page received.
     */
    private int mStart;

    private String mUid;
    /**
     * Stays TYPE_FOLLOWS when the type parameter is missing or not a number, because the
     * parse below throws and the catch keeps the default.
     */
    private int mType = TYPE_FOLLOWS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list_ly);
        findViewById(R.id.back_btn).setOnClickListener(this);
        mTitleView = (TextView) findViewById(R.id.title);
        mListView = (HXListView) findViewById(R.id.listview);
        mAdapter = new HXUserListAdapter();
        ((ListView) mListView.getRefreshView()).setAdapter(mAdapter);
        mListView.setOnScrollBottomListener(new HXListView.OnScrollBottomListener() {
            @Override
            public void onScrollBottom() {
                requestMoreData();
            }
        });
        mListView.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDown(float y) {
            }

            @Override
            public void onRefresh() {
                requestInitData();
            }

            // A null result is skipped, so the current items stay.
            @Override
            public void onRefreshOver(Object obj) {
                if (obj != null) {
                    parseInitData((UserListData) obj);
                }
            }
        });

        // Title, uid and type all come from the URI; without one, the uid stays null and the type
        // stays TYPE_FOLLOWS.
        Uri uri = getIntent().getData();
        if (uri != null) {
            mTitleView.setText(uri.getQueryParameter("title"));
            mUid = uri.getQueryParameter("uid");
            try {
                mType = Integer.parseInt(uri.getQueryParameter("type"));
            } catch (Exception e) {
            }
        }

        requestInitData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void requestInitData() {
        if (!mRequesting) {
            mRequesting = true;
            showProgress();
            // No page size is passed here; the returned start and count decide mStart.
            ProfileApi.getUserList(mType, mUid, 0, new UICallback<UserListData>() {
                @Override
                public void onSuccess(UserListData response) {
                    mRequesting = false;
                    if (!isFinishing()) {
                        hideProgress();
                        mListView.refreshOver(response);
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    mListView.refreshOver(null);
                    mRequesting = false;
                }
            });
        } else {
            // A pull made while a page loads is ended at once.
            mListView.refreshOver(null);
        }
    }

    /**
     * Replaces the adapter data, then sets the footer state and sets mStart from start plus count;
     * e.g. start 0 and count 20 give 20.
     */
    private void parseInitData(UserListData data) {
        mAdapter.setData(data.getList());
        // An empty first page ends paging and shows a message chosen by type; an unknown type gets
        // the general message.
        if (data.total == 0 || data.getList().size() == 0) {
            mIsEnd = true;
            if (mType == TYPE_FANS) {
                mListView.empty("暂无粉丝");
            } else if (mType == TYPE_FOLLOWS) {
                mListView.empty("暂无关注的人");
            } else if (mType == TYPE_BLACKS) {
                mListView.empty("暂无黑名单");
            } else {
                mListView.empty("暂无内容");
            }
        } else {
            if ((data.start + data.count) < data.total) {
                mIsEnd = false;
                mListView.loadingFooter();
            } else {
                mIsEnd = true;
                mListView.noMoreFooter();
            }
        }
        mStart = data.start + data.count;
    }

    private void requestMoreData() {
        // Skipped while any request is pending, a refresh included, or once the last page reported
        // no more items.
        if (!mRequesting && !mIsEnd) {
            mRequesting = true;
            ProfileApi.getUserList(mType, mUid, mStart, new UICallback<UserListData>() {
                @Override
                public void onSuccess(UserListData response) {
                    mRequesting = false;
                    if (!isFinishing()) {
                        parseMoreData(response);
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    // A failure clears only the flag, so the next scroll retries the same offset.
                    mRequesting = false;
                }
            });
        }
    }

    private void parseMoreData(UserListData data) {
        mAdapter.addData(data.getList());
        // The end test is the inverse of the first page's below-total test; e.g. start 20, count
        // 20 and total 40 give 40, which ends paging.
        if ((data.start + data.count) >= data.total) {
            mIsEnd = true;
            mListView.noMoreFooter();
        } else {
            mIsEnd = false;
            mListView.loadingFooter();
        }
        mStart = data.start + data.count;
    }
}
