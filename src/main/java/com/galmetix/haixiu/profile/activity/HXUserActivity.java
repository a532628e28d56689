/*
 * Shows one user's profile screen, opened by a URI whose uid query parameter names the user.
 * onCreate builds a list whose header holds the profile card and a tab strip, with a second,
 * floating tab strip kept on the same tab; picking a tab on either strip selects it on the other
 * and reloads the topic list. Topics come in pages of twenty. requestTopicData replaces the list
 * from offset 0, and requestMoreTopicData appends from mStart, with one flag for each kind of
 * request in flight. The profile request fills the card and sets mData, which the follow, message
 * and more-options actions read. Follow and unfollow change the screen first and roll it back if
 * the call fails.
 */
package com.galmetix.haixiu.profile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.imclient.activity.ChatRoomActivity;
import com.galmetix.haixiu.imclient.imlib.utils.Constants;
import com.galmetix.haixiu.index.adapter.TopicListAdapter;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.haixiu.view.UserTabView;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.user.ProfileData;
import com.galmetix.sdk.util.HX2Uri;

public class HXUserActivity extends HXBaseAct implements View.OnClickListener {
    private HXListView mListView;
    private ViewGroup mHeaderView;
    private HXWebImageView mAvatar;
    private TextView mName;
    private TextView mDesc;
    private TextView mPlace;
    private TextView mFollows;
    private TextView mFans;
    private RelativeLayout mFollowBtn;
    private RelativeLayout mMessageBtn;
    private RelativeLayout mTopLy;
    private TextView mFollowText;
    private ImageView mBackBtn;
    private ImageView mMoreBtn;
    private UserTabView mUserTabView;
    /**
     * Copy of the header's tab strip, pinned under the top bar. It is shown only once the header
     * has scrolled far enough, and it is kept on the same tab as mUserTabView.
     */
    private UserTabView mFloatUserTabView;
    private TopicListAdapter mAdapter;

    /**
     * Offset of the next topic page, set to start plus count of the last page received; e.g. a
     * first page with start 0 and count 20 sets it to 20.
     */
    private int mStart;
    /**
     * True when the current tab has no further topic pages, which stops requestMoreTopicData from
     * sending anything.
     */
    private boolean mIsEnd;
    /**
     * Set while a first-page topic request is pending; no second first-page request is started
     * meanwhile.
     */
    private boolean mIsRequestInit;
    /**
     * Set while a next-page request is pending, so scrolling to the bottom again and again sends
     * only one request.
     */
    private boolean mIsRequestMore;
    /**
     * Profile from the last successful profile request. It is null until then, and the follow and
     * more-options actions do nothing while it is null.
     */
    private ProfileData mData;
    private String mUid;
    private Uri mUri;
    /**
     * Set while a follow or unfollow call is pending, so taps in between are ignored.
     */
    private boolean mFollowing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uid query parameter of the launching URI picks whose profile is shown; without a
        // URI, mUid stays null.
        mUri = getIntent().getData();
        if (mUri != null) {
            mUid = mUri.getQueryParameter("uid");
        }
        setContentView(R.layout.user_profile_ly);

        mListView = (HXListView) findViewById(R.id.listview);
        mTopLy = (RelativeLayout) findViewById(R.id.top_ly);
        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mMoreBtn = (ImageView) findViewById(R.id.more_btn);
        mMoreBtn.setOnClickListener(this);
        mFloatUserTabView = (UserTabView) findViewById(R.id.float_tab_ly);
        // Tab changes on the floating strip are mirrored to the header strip before the list
        // reloads.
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
                // Nothing is laid out while the list has no children, so the bar is left as it is.
                if (view.getChildCount() != 0) {
                    // Once the header row has scrolled off, the top bar is fully opaque and the
                    // floating tabs show.
                    if (firstVisibleItem > 0) {
                        mFloatUserTabView.setVisibility(View.VISIBLE);
                        mTopLy.setBackgroundColor(Color.argb(255, 0xf8, 0x73, 0x6f));
                    } else {
                        // Pixels the header has scrolled up, since its top turns negative as it
                        // moves off the screen.
                        int y = -view.getChildAt(0).getTop();

                        // Alpha grows linearly over the header height minus 95dp, so the bar goes
                        // from clear to opaque over that range; e.g. with a 600px header and 95dp
                        // equal to 285px, a 157px scroll gives 157*255/315 = 127.
                        int alpha = y * 255 / (mHeaderView.getMeasuredHeight() - ScreenUtils.instance(HXUserActivity.this).dip2px(95f));
                        // Scrolling past that range would give more than 255, so the value is
                        // capped.
                        alpha = Math.min(alpha, 255);

                        // The floating tabs appear only when the bar is fully opaque.
                        if (alpha == 255) {
                            mFloatUserTabView.setVisibility(View.VISIBLE);
                        } else {
                            mFloatUserTabView.setVisibility(View.GONE);
                        }

                        mTopLy.setBackgroundColor(Color.argb(alpha, 0xf8, 0x73, 0x6f));
                    }

                }
            }
        });

        // Inflated without a parent and then added as a list header, so it scrolls with the
        // topics; its measured height drives the fade above.
        mHeaderView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.user_header_ly, null);
        mUserTabView = (UserTabView) mHeaderView.findViewById(R.id.tab_ly);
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
        mFollowBtn = (RelativeLayout) mHeaderView.findViewById(R.id.follow_btn);
        mFollowBtn.setOnClickListener(this);
        mMessageBtn = (RelativeLayout) mHeaderView.findViewById(R.id.message_btn);
        mMessageBtn.setOnClickListener(this);
        mFollowText = (TextView) mHeaderView.findViewById(R.id.follow_text);

        ((ListView) mListView.getRefreshView()).addHeaderView(mHeaderView);

        // The header is added before the adapter is set, which list views before API 19 require.
        mAdapter = new TopicListAdapter();
        ((ListView) mListView.getRefreshView()).setAdapter(mAdapter);
        // Pull-to-refresh is switched off; the only further loading is of pages at the bottom.
        mListView.canPullDown(false);
        mListView.setOnScrollBottomListener(new HXListView.OnScrollBottomListener() {
            @Override
            public void onScrollBottom() {
                // Next pages follow the tab currently selected in the header strip.
                requestMoreTopicData(mUserTabView.getCurTab());
            }
        });
        // Both strips start on the first tab, matching the first topic request made just below.
        mUserTabView.selectTab(0);
        mFloatUserTabView.selectTab(0);
        requestTopicData(0);
        requestProfileData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.more_btn:
                showMoreDialog();
                break;
            case R.id.follows:
                // The follows and fans lists open by URI with this uid, a fixed title and a type
                // of 0 or 1, which HXUserListActivity reads as TYPE_FOLLOWS or TYPE_FANS.
                HX2Uri.toUriAct(this, "haixiu://userlist?uid=" + mUid + "&title=" + Uri.encode("他关注的") + "&type=0");
                break;
            case R.id.fans:
                HX2Uri.toUriAct(this, "haixiu://userlist?uid=" + mUid + "&title=" + Uri.encode("他的粉丝") + "&type=1");
                break;
            case R.id.follow_btn:
                followOrUnfollow();
                break;
            case R.id.message_btn:
                // Without login, the login screen opens instead of the chat. The chat gets this
                // uid and the loaded name, or an empty name if the profile has not arrived yet.
                if (HXUserManager.getInstance(this).isLogin()) {
                    Intent intent = new Intent(this, ChatRoomActivity.class);
                    intent.putExtra(Constants.MEMBER_ID, mUid);
                    intent.putExtra("name", mData == null ? "" : mData.name);
                    startActivity(intent);
                } else {
                    HX2Uri.toUriAct(this, "haixiu://login");
                }
                break;
        }
    }

    /**
     * Loads the first 20 topics of a tab and replaces the list. A tab change made while a
     * first-page load is pending is loaded when the pending answer arrives.
     */
    private void requestTopicData(final int tab) {
        if (!mIsRequestInit) {
            mIsRequestInit = true;
            mIsEnd = false;
            showProgress();
            ProfileApi.getUserTopicListData(tab, mUid, 0, 20, new UICallback<TopicListData>() {
                @Override
                public void onSuccess(TopicListData response) {
                    hideProgress();
                    mIsRequestInit = false;
                    // The answer belongs to tab. If the user moved to another tab meanwhile, it is
                    // discarded and the current tab is fetched, which works only because
                    // mIsRequestInit was cleared on the line above.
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
                    // A failure for a tab that is no longer selected also retries with the current
                    // tab. A failure on the current tab leaves the list as it was.
                    if (tab != mUserTabView.getCurTab()) {
                        requestTopicData(mUserTabView.getCurTab());
                    }
                }
            });
        }
    }

    /**
     * Appends the next 20 topics of tab from mStart. Nothing is sent while a page is pending or
     * when the tab has no more pages.
     */
    private void requestMoreTopicData(final int tab) {
        if (!mIsRequestMore && !mIsEnd) {
            mIsRequestMore = true;
            ProfileApi.getUserTopicListData(tab, mUid, mStart, 20, new UICallback<TopicListData>() {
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
                    // A failed page only clears the flag, so the next scroll to the bottom asks
                    // for the same offset again.
                    mIsRequestMore = false;
                }
            });
        }
    }

    /**
     * Applies a first page. It sets mStart and the footer state and replaces the adapter data. If
     * the user had scrolled past the header, it scrolls back so the new list starts just below the
     * pinned bar.
     */
    private void parseInitData(TopicListData data) {
        if (!isFinishing()) {
            mStart = data.start + data.count;
            // The page counts as empty when the total is 0 or the page has no topics. mStart is
            // still set, but mIsEnd stops further requests.
            if (data.total == 0 || data.getTopics().size() == 0) {
                mIsEnd = true;
                mListView.empty("暂无内容");
            } else {
                // More pages exist while start plus count is below total; e.g. start 0 and count
                // 20 keep loading when total is 45 and end when total is 20.
                if ((data.start + data.count) < data.total) {
                    mIsEnd = false;
                    mListView.loadingFooter();
                } else {
                    mIsEnd = true;
                    mListView.noMoreFooter();
                }
            }
            mAdapter.setData(data.getTopics());
            // If the list was scrolled beyond the header range used for the fade, it is put back
            // to exactly that offset. A tab switch then leaves the header scrolled up to the bar
            // instead of showing only the new list's later rows.
            if (((ListView) mListView.getRefreshView()).getFirstVisiblePosition() > 0 ||
                    (((ListView) mListView.getRefreshView()).getChildCount() > 0 && -((ListView) mListView.getRefreshView()).getChildAt(0).getTop() > (mHeaderView.getMeasuredHeight() - ScreenUtils.instance(this).dip2px(95f)))) {
                ((ListView) mListView.getRefreshView()).setSelectionFromTop(0, -(mHeaderView.getMeasuredHeight() - ScreenUtils.instance(this).dip2px(95f)));
            }
        }
    }

    /**
     * Applies a next page. It advances mStart, sets the footer by the same below-total rule as the
     * first page, and appends the topics.
     */
    private void parseMoreData(TopicListData data) {
        if (!isFinishing()) {
            mStart = data.start + data.count;
            if ((data.start + data.count) < data.total) {
                mIsEnd = false;
                mListView.loadingFooter();
            } else {
                mIsEnd = true;
                mListView.noMoreFooter();
            }
            mAdapter.addData(data.getTopics());
        }
    }

    /**
     * A failed profile request leaves the card blank and mData null. The follow and more-options
     * actions then do nothing, and a chat opens with an empty name.
     */
    private void requestProfileData() {
        ProfileApi.getProfileData(mUid, new UICallback<ProfileData>() {
            @Override
            public void onSuccess(ProfileData response) {
                if (!isFinishing()) {
                    parseProfileData(response);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
            }
        });
    }

    /**
     * Fills the card; when the user is already followed, the button shows the unfollow label
     * without an icon. mData is set last, so actions that read it only see it once the views match
     * it.
     */
    private void parseProfileData(ProfileData data) {
        if (!isFinishing()) {
            mAvatar.setCircleImageUrl(data.avatar);
            mName.setText(data.name);
            mDesc.setText(data.intro);
            mPlace.setText(data.location);
            mFollows.setText(data.follow + " 关注");
            mFans.setText(data.fans + " 粉丝");
            if (data.isFollowed) {
                mFollowText.setText(R.string.unfollow);
                mFollowText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                mFollowText.setText(R.string.follow);
                mFollowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_follow_icon, 0, 0, 0);
            }
            mData = data;
        }
    }

    /**
     * Offers report and a block toggle. Nothing is shown until both a uid and a profile are
     * present, since the second item's label comes from mData.isBlacked.
     */
    private void showMoreDialog() {
        if (!TextUtils.isEmpty(mUid) && mData != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String[] items = new String[2];
            items[0] = getResources().getString(R.string.report);
            if (mData.isBlacked) {
                items[1] = getResources().getString(R.string.cancel_black);
            } else {
                items[1] = getResources().getString(R.string.add_black);
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            showReportItems();
                            break;
                        case 1:
                            // Blocking and unblocking need login; otherwise the login screen
                            // opens.
                            if (!HXUserManager.getInstance(HXUserActivity.this).isLogin()) {
                                HX2Uri.toUriAct(HXUserActivity.this, "haixiu://login");
                            } else {
                                if (mData.isBlacked) {
                                    showProgress();
                                    ProfileApi.cancelBlack(mUid, new UICallback<HXBaseData>() {
                                        @Override
                                        public void onSuccess(HXBaseData response) {
                                            hideProgress();
                                            // Only the local flag changes on success, so the next
                                            // dialog shows the opposite label; a failure leaves
                                            // the flag unchanged.
                                            mData.isBlacked = false;
                                        }

                                        @Override
                                        public void onFailed(int code, String msg) {
                                            hideProgress();
                                        }
                                    });
                                } else {
                                    showProgress();
                                    ProfileApi.addBlack(mUid, new UICallback<HXBaseData>() {
                                        @Override
                                        public void onSuccess(HXBaseData response) {
                                            hideProgress();
                                            mData.isBlacked = true;
                                        }

                                        @Override
                                        public void onFailed(int code, String msg) {
                                            hideProgress();
                                        }
                                    });
                                }
                            }
                            break;
                    }
                }
            }).setCancelable(true);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Lists the report reasons from a string array. The index of the chosen item goes to the
     * report call with the uid, and the answer only hides the progress.
     */
    private void showReportItems() {
        if (!TextUtils.isEmpty(mUid)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String[] items = getResources().getStringArray(R.array.user_report_list);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgress();
                    ProfileApi.report(1, mUid, which, new UICallback<HXBaseData>() {
                        @Override
                        public void onSuccess(HXBaseData response) {
                            hideProgress();
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            hideProgress();
                        }
                    });
                }
            }).setCancelable(true);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Flips the follow state before the call: the label, icon and fan count change at once, and a
     * failed call restores them. mFollowing blocks a second tap until the answer arrives, and
     * nothing happens before the profile has loaded.
     */
    private void followOrUnfollow() {
        if (!HXUserManager.getInstance(this).isLogin()) {
            HX2Uri.toUriAct(this, "haixiu://login");
        } else {
            if (mData != null && !mFollowing) {
                mFollowing = true;
                if (mData.isFollowed) {
                    mData.isFollowed = false;
                    mFollowText.setText(R.string.follow);
                    mFollowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_follow_icon, 0, 0, 0);
                    // E.g. 10 fans show as 9 at once and return to 10 if the unfollow fails.
                    mData.fans--;
                    mFans.setText(mData.fans + " 粉丝");
                    ProfileApi.unfollow(mUid, new UICallback<HXBaseData>() {
                        @Override
                        public void onSuccess(HXBaseData response) {
                            mFollowing = false;
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            mFollowing = false;
                            mData.isFollowed = true;
                            mFollowText.setText(R.string.unfollow);
                            mFollowText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            mData.fans++;
                            mFans.setText(mData.fans + " 粉丝");
                        }
                    });
                } else {
                    mData.isFollowed = true;
                    mFollowText.setText(R.string.unfollow);
                    mFollowText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mData.fans++;
                    mFans.setText(mData.fans + " 粉丝");
                    ProfileApi.follow(mUid, new UICallback<HXBaseData>() {
                        @Override
                        public void onSuccess(HXBaseData response) {
                            mFollowing = false;
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            mFollowing = false;
                            mData.isFollowed = false;
                            mFollowText.setText(R.string.follow);
                            mFollowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_follow_icon, 0, 0, 0);
                            mData.fans--;
                            mFans.setText(mData.fans + " 粉丝");
                        }
                    });
                }
            }
        }
    }
}
