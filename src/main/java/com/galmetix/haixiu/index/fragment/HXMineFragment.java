/*
 * Shows the logged-in user's own profile page: a header with avatar, name, intro, place and
 * follow, fan and block counts, sitting above a paged list of that user's topics split into tabs.
 * Two tab bars are kept in step, one inside the list header and one floating over the list, and a
 * tab change on either reloads the first page for that tab. First-page and next-page loads use
 * separate in-flight flags, mStart carries the next offset and mIsEnd stops paging. Bus events
 * either set mNeedRefresh, so the next onResume reloads list and profile, or patch the like state
 * of listed topics in place.
 */
package com.galmetix.haixiu.index.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseFragment;
import com.galmetix.haixiu.index.IndexApi;
import com.galmetix.haixiu.index.adapter.TopicListAdapter;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.haixiu.view.UserTabView;
import com.galmetix.hxapi.UICallback;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.user.ProfileData;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class HXMineFragment extends HXBaseFragment implements View.OnClickListener {

    /**
     * Built once and reused, because onCreateView skips all setup while it is set, so later calls
     * return the same views, adapter and listeners.
     */
    private View mContentView;
    private HXListView mListView;

    private RelativeLayout mTopLy;
    private ImageView mSettingBtn;
    /**
     * Floating copy of the header tab bar. It is shown only while the header is scrolled fully
     * under the top bar.
     */
    private UserTabView mFloatUserTabView;

    /**
     * Its measured height minus 95 dp is the scroll distance used by both the top bar fade and the
     * scroll-back in parseInitData.
     */
    private ViewGroup mHeaderView;
    private UserTabView mUserTabView;

    private HXWebImageView mAvatar;
    private TextView mName;
    private TextView mDesc;

    private TextView mPlace;
    private TextView mFollows;
    private TextView mFans;
    private TextView mBlacks;

    private TopicListAdapter mAdapter;

    /**
     * Set when the last page has arrived or the list is empty, which blocks requestMoreTopicData;
     * a first-page request clears it.
     */
    private boolean mIsEnd;
    private boolean mIsRequestInit;
    private boolean mIsRequestMore;
    /**
     * Offset of the next page, equal to start + count of the last response.
     */
    private int mStart;
    /**
     * Set by bus events and consumed in onResume.
     */
    private boolean mNeedRefresh;


    /**
     * Registers for onEvent on the event bus; onDestroy unregisters.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HXEvent.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.my_profile_ly, null);
            mListView = (HXListView) mContentView.findViewById(R.id.listview);
            mTopLy = (RelativeLayout) mContentView.findViewById(R.id.top_ly);

            mSettingBtn = (ImageView) mContentView.findViewById(R.id.setting_btn);
            mSettingBtn.setOnClickListener(this);

            mFloatUserTabView = (UserTabView) mContentView.findViewById(R.id.float_tab_ly);
            // A tab picked on the floating bar is mirrored on the header bar, then page one of
            // that tab is requested.
            mFloatUserTabView.setOnChangeTabListener(new UserTabView.OnChangeTabListener() {
                @Override
                public void onChanged(int pos) {
                    mUserTabView.selectTab(pos);
                    requestTopicData(pos);
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // With no rows laid out there is no top to measure.
                    if (view.getChildCount() == 0) {
                        return;
                    }

                    // Once the first visible row is past position 0, the header has scrolled away
                    // entirely, so the top bar is opaque and the floating tabs show.
                    if (firstVisibleItem > 0) {
                        mFloatUserTabView.setVisibility(View.VISIBLE);
                        mTopLy.setBackgroundColor(Color.argb(255, 248, 115, 111));
                    } else {
                        // How far the header has scrolled up, in pixels.
                        int offset = -view.getChildAt(0).getTop();

                        int full = mHeaderView.getMeasuredHeight() - ScreenUtils.instance(getActivity()).dip2px(95);
                        // Scroll is mapped linearly onto alpha. For example, with full = 315 px,
                        // scrolling 105 px gives 105 * 255 / 315 = 85, and scrolling 400 px gives
                        // 323, which is capped to 255.
                        int alpha = offset * 255 / full;
                        alpha = Math.min(alpha, 255);

                        // The floating tabs appear only at full opacity, which means the header
                        // has scrolled at least full pixels.
                        if (alpha == 255) {
                            mFloatUserTabView.setVisibility(View.VISIBLE);
                        } else {
                            mFloatUserTabView.setVisibility(View.GONE);
                        }

                        mTopLy.setBackgroundColor(Color.argb(alpha, 248, 115, 111));
                    }
                }
            });


            mHeaderView = (ViewGroup) inflater.inflate(R.layout.my_profile_header_ly, null);

            mUserTabView = (UserTabView) mHeaderView.findViewById(R.id.tab_ly);
            // Same as the floating bar's listener, the other way round, so both bars always show
            // the same tab.
            mUserTabView.setOnChangeTabListener(new UserTabView.OnChangeTabListener() {
                @Override
                public void onChanged(int pos) {
                    mFloatUserTabView.selectTab(pos);
                    requestTopicData(pos);
                }
            });

            mAvatar = (HXWebImageView) mHeaderView.findViewById(R.id.avatar);
            mAvatar.setOnClickListener(this);

            mName = (TextView) mHeaderView.findViewById(R.id.name);
            mName.setOnClickListener(this);

            mDesc = (TextView) mHeaderView.findViewById(R.id.desc);
            mDesc.setOnClickListener(this);

            mPlace = (TextView) mHeaderView.findViewById(R.id.place);
            mPlace.setOnClickListener(this);

            mFollows = (TextView) mHeaderView.findViewById(R.id.follows);
            mFollows.setOnClickListener(this);

            mFans = (TextView) mHeaderView.findViewById(R.id.fans);
            mFans.setOnClickListener(this);

            mBlacks = (TextView) mHeaderView.findViewById(R.id.blacks);
            mBlacks.setOnClickListener(this);

            ((ListView) mListView.getRefreshView()).addHeaderView(mHeaderView);

            mAdapter = new TopicListAdapter();
            ((ListView) mListView.getRefreshView()).setAdapter(mAdapter);

            // Pull-down refresh is off. Reloads come from tab changes and from onResume after a
            // flagging event.
            mListView.canPullDown(false);
            mListView.setOnScrollBottomListener(new HXListView.OnScrollBottomListener() {
                @Override
                public void onScrollBottom() {
                    // Pages follow the tab selected on the header bar, which both listeners keep
                    // equal to the floating one.
                    requestMoreTopicData(mUserTabView.getCurTab());
                }
            });

            // Fills the header from the cached login data so it is not blank until
            // requestProfileData answers.
            preParseProfileData();

            // Both bars start on tab 0, matching the first page requested next.
            mUserTabView.selectTab(0);
            mFloatUserTabView.selectTab(0);

            requestTopicData(0);
            requestProfileData();
        }
        return mContentView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        // Reloads only after an event has flagged it. If the views are not built yet, the flag is
        // left set so a later resume still reloads.
        super.onResume();
        if (mNeedRefresh) {
            if (mUserTabView == null) {
                return;
            }
            mNeedRefresh = false;
            requestTopicData(mUserTabView.getCurTab());
            requestProfileData();
        }
    }

    @Override
    public void onClick(View v) {
        // Avatar and name open profile settings, while intro and place do nothing. The three
        // counts open the same user list page for the current uid with an encoded title and type
        // 0, 1 or 2.
        switch (v.getId()) {
            case R.id.avatar:
            case R.id.name:
                //跳转修改个人资料
                HX2Uri.toUriAct(getActivity(), "haixiu://profilesetting");
                break;
            case R.id.desc:
                break;
            case R.id.place:
                break;
            case R.id.follows:
                HX2Uri.toUriAct(getActivity(), "haixiu://userlist?uid=" + HXUserManager.getInstance(getActivity()).getUid() + "&title=" + Uri.encode("我关注的") + "&type=0");
                break;
            case R.id.fans:
                HX2Uri.toUriAct(getActivity(), "haixiu://userlist?uid=" + HXUserManager.getInstance(getActivity()).getUid() + "&title=" + Uri.encode("关注我的") + "&type=1");
                break;
            case R.id.blacks:
                HX2Uri.toUriAct(getActivity(), "haixiu://userlist?uid=" + HXUserManager.getInstance(getActivity()).getUid() + "&title=" + Uri.encode("我的黑名单") + "&type=2");
                break;
            case R.id.setting_btn:
                //跳转到设置页面
                HX2Uri.toUriAct(getActivity(), "haixiu://setting");
                break;
        }
    }

    /**
     * Loads page one (offset 0, 20 items) of the given tab for the current user, with a progress
     * indicator.
     */
    private void requestTopicData(final int tab) {
        // While a first-page load is in flight, any further call is dropped; a tab picked
        // meanwhile is loaded when the pending answer arrives.
        if (mIsRequestInit) {
            return;
        }
        mIsRequestInit = true;
        // A new first page may have more pages after it, so paging is unblocked until
        // parseInitData decides.
        mIsEnd = false;

        showProgress();
        IndexApi.getUserTopicListData(tab, HXUserManager.getInstance(getActivity()).getUid(), 0, 20, new UICallback<TopicListData>() {
            @Override
            public void onSuccess(TopicListData response) {
                hideProgress();
                mIsRequestInit = false;
                // If the tab changed while this request was in flight, the answer is dropped and
                // the now-current tab is requested, so one tab's topics never show under another.
                // For example, tab 0 is requested, the user picks tab 1 (that call is dropped by
                // the flag), and tab 0's answer then triggers a request for tab 1.
                if (tab != mUserTabView.getCurTab()) {
                    requestTopicData(mUserTabView.getCurTab());
                    return;
                }
                parseInitData(response);
            }

            @Override
            public void onFailed(int code, String msg) {
                hideProgress();
                mIsRequestInit = false;
                // On failure with the tab unchanged, the list keeps what it had and no message is
                // shown.
                if (tab != mUserTabView.getCurTab()) {
                    requestTopicData(mUserTabView.getCurTab());
                }
            }
        });
    }

    /**
     * Fetches the 20 items after mStart for the given tab. Only one such request runs at a time,
     * and none run after the end.
     */
    private void requestMoreTopicData(final int tab) {
        if (mIsRequestMore || mIsEnd) {
            return;
        }
        mIsRequestMore = true;
        IndexApi.getUserTopicListData(tab, HXUserManager.getInstance(getActivity()).getUid(), mStart, 20, new UICallback<TopicListData>() {
            @Override
            public void onSuccess(TopicListData response) {
                mIsRequestMore = false;
                // A page of a tab that is no longer shown is dropped.
                if (tab == mUserTabView.getCurTab()) {
                    parseMoreData(response);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                mIsRequestMore = false;
            }
        });
    }

    private void parseInitData(TopicListData data) {
        // The fragment is no longer attached, so the views are left untouched.
        if (getActivity() == null) {
            return;
        }
        // For example, start 0 with count 20 gives 20 as the next offset.
        mStart = data.start + data.count;

        // Either a zero total or an empty page counts as an empty list, ending paging.
        if (data.total == 0 || data.getTopics().size() == 0) {
            mIsEnd = true;
            mListView.empty("暂无内容");
        } else {
            // For example, start 0, count 20 and total 45 gives 20 < 45, so more pages follow;
            // with a total of 20 the list ends.
            if (data.start + data.count < data.total) {
                mIsEnd = false;
                mListView.loadingFooter();
            } else {
                mIsEnd = true;
                mListView.noMoreFooter();
            }
        }
        // Replaces the adapter contents rather than appending, since this is a first page.
        mAdapter.setData(data.getTopics());

        // If the user had scrolled past the point where the header is hidden, the list is moved
        // back so the header is scrolled away by exactly full pixels. The new tab's topics then
        // start just below the tab bar instead of mid-list.
        if (((ListView) mListView.getRefreshView()).getFirstVisiblePosition() > 0
                || ((ListView) mListView.getRefreshView()).getChildCount() > 0
                && -((ListView) mListView.getRefreshView()).getChildAt(0).getTop() > (mHeaderView.getMeasuredHeight() - ScreenUtils.instance(getActivity()).dip2px(95))) {
            ((ListView) mListView.getRefreshView()).setSelectionFromTop(0, -(mHeaderView.getMeasuredHeight() - ScreenUtils.instance(getActivity()).dip2px(95)));
        }
    }

    private void parseMoreData(TopicListData data) {
        if (getActivity() == null) {
            return;
        }
        // Appends follow the same offset rule. For example, start 20 and count 20 give 40; then
        // start 40, count 5 and total 45 end paging.
        mStart = data.start + data.count;

        if (data.start + data.count < data.total) {
            mIsEnd = false;
            mListView.loadingFooter();
        } else {
            mIsEnd = true;
            mListView.noMoreFooter();
        }
        mAdapter.addData(data.getTopics());
    }

    private void requestProfileData() {
        // Fetches the current user's profile, stores it in the user manager and redraws the
        // header. Failures are ignored, so the header keeps its earlier values.
        ProfileApi.getProfileData(HXUserManager.getInstance(getActivity()).getUid(), new UICallback<ProfileData>() {
            @Override
            public void onSuccess(ProfileData response) {
                if (getActivity() == null) {
                    return;
                }
                HXUserManager.getInstance(getActivity()).updateLoginUser(response);
                parseProfileData(response);
            }

            @Override
            public void onFailed(int code, String msg) {
            }
        });
    }

    /**
     * Counts are shown as the number followed by a label.
     */
    private void parseProfileData(ProfileData data) {
        if (getActivity() == null) {
            return;
        }
        mAvatar.setCircleImageUrl(data.avatar);
        mName.setText(data.name);
        mDesc.setText(data.intro);
        mPlace.setText(data.location);
        mFollows.setText(data.follow + " 关注");
        mFans.setText(data.fans + " 粉丝");
        mBlacks.setText(data.black + " 黑名单");
    }

    /**
     * Uses the cached login data; it is called from onCreateView, while an activity is present.
     */
    private void preParseProfileData() {
        HXLoginData data = HXUserManager.getInstance(getActivity()).getUserData();
        mAvatar.setCircleImageUrl(data.avatar);
        mName.setText(data.name);
        mDesc.setText(data.intro);
        mPlace.setText(data.location);
        mFollows.setText(data.follow + " 关注");
        mFans.setText(data.fans + " 粉丝");
        mBlacks.setText(data.black + " 黑名单");
    }

    /**
     * Login, delete, edit, publish and profile-modify events only flag a reload for the next
     * onResume. Like and unlike change the first listed topic with that id in place and redraw the
     * list.
     */
    @Subscribe
    public void onEvent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("hx_login_success".equals(intent.getAction())) {
            mNeedRefresh = true;
        } else if ("hx_delete_success".equals(intent.getAction())) {
            mNeedRefresh = true;
        } else if ("hx_edit_success".equals(intent.getAction())) {
            mNeedRefresh = true;
        } else if ("hx_publish_success".equals(intent.getAction())) {
            mNeedRefresh = true;
        } else if ("hx_like_topic".equals(intent.getAction())) {
            String tid = intent.getStringExtra("tid");
            List<TopicListData.TopicItem> list = mAdapter.getData();
            for (int i = 0; i < list.size(); i++) {
                // Entries with an empty id never match.
                if (!TextUtils.isEmpty(list.get(i).id) && list.get(i).id.equals(tid)) {
                    list.get(i).isLiked = true;
                    list.get(i).like_count = list.get(i).like_count + 1;
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if ("hx_unlike_topic".equals(intent.getAction())) {
            String tid = intent.getStringExtra("tid");
            List<TopicListData.TopicItem> list = mAdapter.getData();
            for (int i = 0; i < list.size(); i++) {
                if (!TextUtils.isEmpty(list.get(i).id) && list.get(i).id.equals(tid)) {
                    list.get(i).isLiked = false;
                    // The count never goes below zero.
                    if (list.get(i).like_count > 0) {
                        list.get(i).like_count = list.get(i).like_count - 1;
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if ("hx_modify_profile".equals(intent.getAction())) {
            mNeedRefresh = true;
        }
    }
}
