/*
 * Shows one topic with its paged comments in a list and handles liking, commenting, editing,
 * deleting, pinning and reporting that topic. onCreate takes the topic from an intent extra, or
 * fetches it by the "tid" query parameter of the launch URI. parseTopicData splits the topic body
 * into text and image rows and closes them with one like/comment row. requestCommentData then
 * loads the first comment page, and scrolling to the bottom pulls later pages through
 * requestMoreCommentData. mTopicData, mCommonData, mCommentStartPosition, mStart and mIsEnd are
 * shared by these steps, and results such as like, unlike and delete go out on the event bus as
 * Intents carrying an action and a "tid" extra.
 */
package com.galmetix.haixiu.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.detail.data.CommentData;
import com.galmetix.haixiu.detail.data.DetailCommonData;
import com.galmetix.haixiu.detail.view.EditCommentView;
import com.galmetix.haixiu.detail.view.RootLayout;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.publish.activity.HXPublishActivity;
import com.galmetix.haixiu.publish.data.PublishItemData;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.haixiu.view.HXUserInfoView;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to its own buttons for clicks and to the root layout for size changes; the root shrinks
 * and grows as the soft keyboard opens and closes, and that change is what shows or hides the
 * comment editor.
 */
public class HXDetailActivity extends HXBaseAct implements View.OnClickListener, RootLayout.OnSizeChangedListener {

    /**
     * Extra key under which callers pass a Serializable TopicListData.TopicItem; without it
     * onCreate falls back to the launch URI.
     */
    public static final String DETAIL_TOPIC_DATA_KEY = "detail_topic_data_key";

    private HXListView mListView;
    private ViewGroup mHeaderView;
    private TextView mTitleView;
    private HXUserInfoView mUserInfoView;
    private DetailAdapter mAdapter;
    private ImageView mBackBtn;
    private ImageView mMoreBtn;
    private ViewGroup mBottomLy;
    private TextView mBottomCommentText;
    private ImageView mBottomLikeBtn;
    private RootLayout mRootView;
    private EditCommentView mEditCommentView;
    private View mShadowView;

    /**
     * Set from the intent extra or from the topicDetail response, and null until then; most
     * methods return early while it is null.
     */
    private TopicListData.TopicItem mTopicData;
    /**
     * Holds only the topic rows built by parseTopicData (text, image and the final like/comment
     * row). Comment rows go straight to the adapter and are never stored here.
     */
    private List<DetailCommonData> mCommonData;
    /**
     * Offset of the next comment page, computed as start + count of the last page parsed.
     */
    private int mStart;
    private boolean mIsEnd;
    /**
     * Number of topic rows, so the like/comment row sits at index mCommentStartPosition - 1 in
     * mCommonData.
     */
    private int mCommentStartPosition;
    private boolean mOnlyAuthor;
    /**
     * Set while a like or unlike request is in flight, so repeated taps cannot send a second
     * request or flip the counts twice.
     */
    private boolean mRequestLike;
    private String mCurCommentParentId;
    private String mCurCommentParentUname;
    /**
     * Separate in-flight flags for the first page and for later pages, so a reload can start while
     * a page-more request is still pending.
     */
    private boolean mRequestInitCommentData;
    private boolean mRequestMoreCommentData;
    /**
     * Generation counter, bumped on every first-page load, which lets late page-more results from
     * an older list be recognised and dropped.
     */
    private int mCommentReloads;

    @Subscribe
    public void onEvent(Intent intent) {
        // An edit made on the publish screen for this same topic arrives as "hx_edit_success" with
        // its tid. Closing here drops the pre-edit copy held in mTopicData, and opening the topic
        // again loads it fresh.
        if (intent != null && "hx_edit_success".equals(intent.getAction())
                && mTopicData != null) {
            if (mTopicData.id != null && mTopicData.id.equals(intent.getStringExtra("tid"))) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registration is paired with the unregister call in onDestroy; without it, onEvent would
        // never receive bus events.
        HXEvent.getBus().register(this);
        setContentView(R.layout.detail_layout);
        // Views must exist before parseTopicData runs, because it writes into mTitleView,
        // mUserInfoView, mAdapter and the bottom like button.
        initViews();
        mTopicData = (TopicListData.TopicItem)getIntent().getSerializableExtra(DETAIL_TOPIC_DATA_KEY);
        // No extra means the screen was opened from a link. The topic is fetched by its tid, and
        // if the URI has none, only an error toast is shown and the screen stays empty.
        if(mTopicData == null) {
            Uri uri = getIntent().getData();
            if(uri != null && uri.getQueryParameter("tid") != null) {
                requestTopicData(uri.getQueryParameter("tid"));
            } else {
                HXToast.makeText(this, "数据异常！", Toast.LENGTH_LONG).show();
            }
        } else {
            parseTopicData();
            requestCommentData();
        }
    }

    private void requestTopicData(String tid) {
        showProgress();
        // The progress indicator stays up after success; requestCommentData shows it again and its
        // own callbacks hide it.
        DetailApi.topicDetail(tid, new UICallback<TopicListData.TopicItem>() {
            @Override
            public void onSuccess(TopicListData.TopicItem response) {
                mTopicData = response;
                parseTopicData();
                requestCommentData();
            }

            @Override
            public void onFailed(int code, String msg) {
                hideProgress();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
    }

    private void initViews() {
        mRootView = (RootLayout) findViewById(R.id.detail_root_view);
        mRootView.setOnSizeChangedListener(this);
        mListView = (HXListView) findViewById(R.id.detail_listview);
        mListView.canPullDown(false);
        // Reaching the end of the list asks for the next page; requestMoreCommentData ignores the
        // call while a page is loading or once mIsEnd is set.
        mListView.setOnScrollBottomListener(new HXListView.OnScrollBottomListener() {
            @Override
            public void onScrollBottom() {
                requestMoreCommentData();
            }
        });
        // The title and author block is a list header, so it scrolls with the rows. It is added
        // before setAdapter because older ListView versions reject headers added after an adapter
        // is set.
        mHeaderView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.detail_header_ly, null);
        mTitleView = (TextView) mHeaderView.findViewById(R.id.detail_title);
        mUserInfoView = (HXUserInfoView) mHeaderView.findViewById(R.id.user_info_view);
        ((ListView)mListView.getRefreshView()).addHeaderView(mHeaderView);
        mAdapter = new DetailAdapter();
        ((ListView)mListView.getRefreshView()).setAdapter(mAdapter);

        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mMoreBtn = (ImageView) findViewById(R.id.more_btn);
        mMoreBtn.setOnClickListener(this);
        mBottomLy = (ViewGroup) findViewById(R.id.bottom_ly);
        mBottomLy.setOnClickListener(this);
        mBottomCommentText = (TextView) findViewById(R.id.bottom_comment_text);
        // Default target is the topic author; showCommentEditView changes this label when replying
        // to a named comment author.
        mBottomCommentText.setText("回复楼主");
        mBottomLikeBtn = (ImageView) findViewById(R.id.bottom_like_icon);
        mBottomLikeBtn.setOnClickListener(this);

        mEditCommentView = (EditCommentView) findViewById(R.id.edit_comment_view);
        // The editor hands back the parent id it was given in showCommentEditView, so one callback
        // serves both topic replies and replies to comments.
        mEditCommentView.setOnClickPostListener(new EditCommentView.OnClickPostListener() {
            @Override
            public void onClickPost(String parentId, String content) {
                postComment(parentId, content);
            }
        });
        // Tapping the dim layer only hides the keyboard; the editor and the layer disappear later,
        // when onSizeChanged sees the root grow.
        mShadowView = findViewById(R.id.shadow_view);
        mShadowView.setOnClickListener(this);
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
            case R.id.bottom_ly:
                showCommentEditView(null, null);
                break;
            case R.id.bottom_like_icon:
                likeOrUnlike();
                break;
            case R.id.shadow_view:
                hideKeyboard();
                break;
        }
    }

    /**
     * Menu entries depend on state and role. The first entry switches between all comments and
     * author-only comments, then come comment and like or unlike, and then edit, delete and (for
     * admins) pin for the author, delete and pin for other admins, or report for everyone else. A
     * non-author regular user therefore gets four entries: author-only, comment, like and report.
     */
    private void showMoreDialog() {
        if (mTopicData != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final ArrayList<String> itemsArrayList = new ArrayList<String>();
            if (mOnlyAuthor) {
                itemsArrayList.add(getResources().getString(R.string.look_all));
            } else {
                itemsArrayList.add(getResources().getString(R.string.look_only_author));
            }
            itemsArrayList.add(getResources().getString(R.string.comment));
            if (mTopicData.isLiked) {
                itemsArrayList.add(getResources().getString(R.string.cancel_like));
            } else {
                itemsArrayList.add(getResources().getString(R.string.like));
            }
            if (HXUserManager.getInstance(this).getUid().equals(mTopicData.getAuthor().id)) {
                itemsArrayList.add(getResources().getString(R.string.edit));
                itemsArrayList.add(getResources().getString(R.string.delete));
                if(HXUserManager.getInstance(this).getUserData().group >= HXLoginData.GROUP_ADMIN) {
                    itemsArrayList.add(getResources().getString(R.string.settop));
                }
            } else if (HXUserManager.getInstance(this).getUserData().group >= HXLoginData.GROUP_ADMIN) {
                itemsArrayList.add(getResources().getString(R.string.delete));
                itemsArrayList.add(getResources().getString(R.string.settop));
            } else {
                itemsArrayList.add(getResources().getString(R.string.report));
            }
            String[] items = new String[itemsArrayList.size()];
            itemsArrayList.toArray(items);
            builder.setItems(items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The list length and order vary, so the tapped entry is matched by
                            // its label text rather than by its index; e.g. which = 3 in the
                            // four-entry menu above resolves to the report label.
                            if (itemsArrayList.get(which).equals(getResources().getString(R.string.look_all))
                                    || itemsArrayList.get(which).equals(getResources().getString(R.string.look_only_author))) {
                                // Switching the filter rebuilds the topic rows and reloads
                                // comments from offset 0 with the new mOnlyAuthor value.
                                // requestCommentData clears the old comment rows before adding the
                                // new page.
                                mOnlyAuthor = !mOnlyAuthor;
                                parseTopicData();
                                requestCommentData();
                            } else if (itemsArrayList.get(which).equals(getResources().getString(R.string.comment))) {
                                showCommentEditView(null, null);
                            } else if (itemsArrayList.get(which).equals(getResources().getString(R.string.like))
                                    || itemsArrayList.get(which).equals(getResources().getString(R.string.cancel_like))) {
                                likeOrUnlike();
                            } else if (itemsArrayList.get(which).equals(getResources().getString(R.string.edit))) {
                                goEdit();
                            } else if (itemsArrayList.get(which).equals(getResources().getString(R.string.delete))) {
                                showDeleteItems();
                            } else if (itemsArrayList.get(which).equals(getResources().getString(R.string.settop))) {
                                topicEssence();
                            } else if (itemsArrayList.get(which).equals(getResources().getString(R.string.report))) {
                                showReportItems();
                            }
                        }
                    })
                    .setCancelable(true);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Sends the pin request for the current topic; a success shows a toast, and a failure shows
     * nothing.
     */
    private void topicEssence() {
        DetailApi.topicEssence(mTopicData.id, new UICallback<HXBaseData>() {
            @Override
            public void onSuccess(HXBaseData response) {
                HXToast.makeText(HXDetailActivity.this, "操作成功", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailed(int code, String msg) {}
        });
    }

    /**
     * Rebuilds the topic body as PublishItemData for the publish screen in edit mode. Image rows
     * keep their uploaded URL and size, text rows lose the client signature, and any other row
     * type, such as the like/comment row, is skipped.
     */
    private void goEdit() {
        ArrayList<PublishItemData> publishItemList = new ArrayList<PublishItemData>();
        for (int i=0; i<mCommonData.size(); i++) {
            DetailCommonData itemData = mCommonData.get(i);
            PublishItemData publishItemData = new PublishItemData();
            if (itemData.type == DetailCommonData.TYPE_IMAGE) {
                publishItemData.type = PublishItemData.TYPE_IMAGE;
                publishItemData.uploadedImageUrl = itemData.getPhoto().url;
                publishItemData.imageWidth = itemData.getPhoto().getSize().width;
                publishItemData.imageHeight = itemData.getPhoto().getSize().height;
            } else if (itemData.type == DetailCommonData.TYPE_TEXT) {
                publishItemData.type = PublishItemData.TYPE_TEXT;
                // Strip the client signature appended to posted text
                int tagIndex = itemData.text.indexOf("----- 来自请不要害羞Android客户端");
                if (tagIndex == -1) {
                    publishItemData.content = itemData.text;
                } else {
                    publishItemData.content = itemData.text.substring(0, tagIndex);
                }
                if (TextUtils.isEmpty(publishItemData.content)) {
                    continue;
                }
            } else {
                continue;
            }
            publishItemList.add(publishItemData);
        }
        Intent intent = new Intent(this, HXPublishActivity.class);
        intent.putExtra(HXPublishActivity.KEY_IS_EDIT, true);
        intent.putExtra(HXPublishActivity.KEY_PUBLISH_TID, mTopicData.id);
        intent.putExtra(HXPublishActivity.KEY_PUBLISH_IS_DOUBAN, mTopicData.isDouban);
        intent.putExtra(HXPublishActivity.KEY_PUBLISH_DOUBAN_TID, mTopicData.dbtid);
        intent.putExtra(HXPublishActivity.KEY_PUBLISH_ITEM_LIST, publishItemList);
        // The three-character share tag is removed from the title before editing, so "【晒】cat" is
        // passed on as "cat"; other titles go through unchanged.
        if (mTopicData.title.startsWith("『晒』")
                || mTopicData.title.startsWith("【晒】")) {
            intent.putExtra(HXPublishActivity.KEY_PUBLISH_TITLE, mTopicData.title.substring(3, mTopicData.title.length()));
        } else {
            intent.putExtra(HXPublishActivity.KEY_PUBLISH_TITLE, mTopicData.title);
        }
        startActivity(intent);
    }

    /**
     * Does nothing when the topic has no content, which leaves mCommonData as it was; on a first
     * call it stays null, and likeOrUnlike then returns early.
     */
    private void parseTopicData() {
        if (!TextUtils.isEmpty(mTopicData.content)) {
            if (!TextUtils.isEmpty(mTopicData.title)
                    && (mTopicData.title.startsWith("『晒』")
                    || mTopicData.title.startsWith("【晒】"))) {

                SpannableString ss = new SpannableString(mTopicData.title);
                // Only the first three characters, the share tag, are coloured; the rest of the
                // title keeps the view's own colour.
                ForegroundColorSpan redColorSpan = new ForegroundColorSpan(Color.parseColor("#f8736f"));
                ss.setSpan(redColorSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTitleView.setText(ss);
            } else {
                mTitleView.setText(mTopicData.title);
            }
            // The empty string fills the tag-text argument; creation time and the anonymity flag
            // come straight from the topic.
            mUserInfoView.setData(mTopicData.getAuthor().avatar, mTopicData.getAuthor().name, mTopicData.getAuthor().id,
                    HXUserInfoView.TAG_TYPE_NORMAL, "", mTopicData.created, mTopicData.isAnonymity);
            List<DetailCommonData> array = new ArrayList<DetailCommonData>();
            String content = mTopicData.content;
            // Split the content into text and photo parts at each photo placeholder
            Pattern p = Pattern.compile("<图片[0-9]+>", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(content);

            // Start of the text not yet consumed, which moves to the end of each placeholder
            // match.
            int baseIndex = 0;
            while (m.find()) {
                // Text between two placeholders is trimmed, and blank runs are skipped, so
                // adjacent placeholders do not create empty rows.
                if (baseIndex < m.start()) {
                    String text = content.substring(baseIndex, m.start()).trim();
                    if (!TextUtils.isEmpty(text)) {
                        DetailCommonData textData = new DetailCommonData();
                        textData.type = DetailCommonData.TYPE_TEXT;
                        // The dot does not match line breaks, so the signature is removed from its
                        // marker up to the last closing word on the same line.
                        textData.text = text.replaceAll("----- 来自请不要害羞.+客户端", "");
                        array.add(textData);
                    }
                }

                if (m.group() != null) {
                    // Strips the leading "<图片" and the closing ">". For "abc<图片2>def" the match
                    // covers indices 3 to 8 and picId is "2"; "abc" becomes a text row before it
                    // and "def" is left for the trailing-text step.
                    String picId = m.group().substring(3, m.group().length() -1);
                    // Photos are searched from the end, so if two photos share a seqId the later
                    // one is used. A placeholder with no matching photo adds no row.
                    for(int j=mTopicData.getPhotos().size() - 1; j>=0; j--) {
                        if (picId.equals(mTopicData.getPhotos().get(j).seqId)) {
                            DetailCommonData imageData = new DetailCommonData();
                            imageData.type = DetailCommonData.TYPE_IMAGE;
                            imageData.setPhoto(mTopicData.getPhotos().get(j));
                            array.add(imageData);
                            break;
                        }
                    }
                }
                baseIndex = m.end();
            }
            // Text after the last placeholder, or the whole body when there is no placeholder,
            // becomes the final text row.
            if (baseIndex < content.length()) {
                String text = content.substring(baseIndex, content.length()).trim();
                if (!TextUtils.isEmpty(text)) {
                    DetailCommonData textData = new DetailCommonData();
                    textData.type = DetailCommonData.TYPE_TEXT;
                    textData.text = text.replaceAll("----- 来自请不要害羞.+客户端", "");
                    array.add(textData);
                }
            }

            // The like/comment row is appended last, so its index is array.size() - 1, which is
            // why mCommentStartPosition is set to the size right after.
            DetailCommonData utilData = new DetailCommonData();
            utilData.type = DetailCommonData.TYPE_UTIL;
            utilData.isLiked = mTopicData.isLiked;
            utilData.like_count = mTopicData.like_count;
            utilData.comments_count = mTopicData.comments_count;
            array.add(utilData);
            mCommentStartPosition = array.size();
            mCommonData = array;
            mAdapter.setData(array);

            mEditCommentView.setLiked(mTopicData.isLiked);
            if (mTopicData.isLiked) {
                mBottomLikeBtn.setImageResource(R.drawable.detail_bottom_like_icon_red);
            } else {
                mBottomLikeBtn.setImageResource(R.drawable.detail_bottom_like_icon_grey);
            }
        }
    }

    private void requestCommentData() {
        // Prevents two first-page loads at once, and does nothing before the topic is known, for
        // example while the deep-link fetch is pending or after it failed.
        if (mRequestInitCommentData || mTopicData == null) {
            return;
        }
        mRequestInitCommentData = true;
        // Bumped before the request, so any page-more request already in flight sees a different
        // generation when it returns.
        mCommentReloads++;
        showProgress();

        // Offset 0 asks for the first page; mOnlyAuthor picks between the author-only list and the
        // full list.
        DetailApi.getCommentList(mTopicData.id, 0, mOnlyAuthor, new UICallback<CommentData>() {
            @Override
            public void onSuccess(CommentData response) {
                hideProgress();
                mRequestInitCommentData = false;
                // Old comment rows are cleared only when the new first page has arrived, so a
                // failed reload leaves the current list in place.
                mAdapter.clearComment();
                parseCommentData(response);
            }

            @Override
            public void onFailed(int code, String msg) {
                hideProgress();
                mRequestInitCommentData = false;
            }
        });
    }

    private void requestMoreCommentData() {
        // A page-more request is skipped while another is pending, after the last page, or before
        // the topic exists.
        if (mRequestMoreCommentData
                || mIsEnd
                || mTopicData == null) {
            return;
        }
        mRequestMoreCommentData = true;
        // Captures the generation at request time to compare against the one current when the
        // response arrives.
        final int reloads = mCommentReloads;
        DetailApi.getCommentList(mTopicData.id, mStart, mOnlyAuthor, new UICallback<CommentData>() {
            @Override
            public void onSuccess(CommentData response) {
                // The flag is cleared even when a stale page is dropped; otherwise paging would
                // stay blocked.
                mRequestMoreCommentData = false;
                // A page asked for before the first page was reloaded belongs to the old list.
                if (reloads == mCommentReloads) {
                    parseCommentData(response);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                mRequestMoreCommentData = false;
            }
        });
    }

    /**
     * Appends one comment row per comment, marking rows written by the topic author, then moves
     * mStart on and picks the footer. For example, start 20, count 20 and total 45 give mStart 40,
     * which is below 45, so the loading footer shows; a next page of start 40 and count 5 gives
     * 45, so the no-more footer shows and mIsEnd becomes true.
     */
    private void parseCommentData(CommentData data) {
        List<DetailCommonData> array = new ArrayList<DetailCommonData>();
        for (int i=0; i<data.getComments().size(); i++) {
            DetailCommonData commentData = new DetailCommonData();
            commentData.type = DetailCommonData.TYPE_COMMENT;
            commentData.setCommentItemData(data.getComments().get(i));
            commentData.isAuthor = mTopicData.getAuthor().id.equals(data.getComments().get(i).getAuthor().id);
            array.add(commentData);
        }
        mAdapter.addData(array);

        mStart = data.start + data.count;
        // A total of zero shows the empty message and also stops further paging.
        if (data.total == 0) {
            mIsEnd = true;
            mListView.empty("暂无评论");
        } else {
            if (mStart < data.total) {
                mIsEnd = false;
                mListView.loadingFooter();
            } else {
                mListView.noMoreFooter();
                mIsEnd = true;
            }
        }
    }

    /**
     * Reached from the bottom like icon and from the menu. A logged-out user is sent to the login
     * screen before any state is touched.
     */
    public void likeOrUnlike() {
        if (!HXUserManager.getInstance(this).isLogin()) {
            HX2Uri.toUriAct(this, "haixiu://login");
            return;
        }
        if (mTopicData == null || mCommonData == null) {
            return;
        }
        if (mRequestLike) {
            return;
        }
        mRequestLike = true;
        // Update the UI optimistically and roll back if the request fails
        if (mTopicData.isLiked) {
            mCommonData.get(mCommentStartPosition - 1).isLiked = false;
            mCommonData.get(mCommentStartPosition - 1).like_count--;
            mTopicData.like_count--;
            mTopicData.isLiked = false;
            mAdapter.notifyDataSetChanged();
            mEditCommentView.setLiked(false);
            mBottomLikeBtn.setImageResource(R.drawable.detail_bottom_like_icon_grey);

            // Success posts "hx_unlike_topic" with the tid on the bus for subscribers that show
            // this topic.
            DetailApi.unlikeTopic(mTopicData.id, new UICallback<HXBaseData>() {
                @Override
                public void onSuccess(HXBaseData response) {
                    mRequestLike = false;
                    Intent intent = new Intent();
                    intent.setAction("hx_unlike_topic");
                    intent.putExtra("tid", mTopicData.id);
                    HXEvent.getBus().post(intent);
                }

                @Override
                public void onFailed(int code, String msg) {
                    mRequestLike = false;
                    mCommonData.get(mCommentStartPosition - 1).isLiked = true;
                    mCommonData.get(mCommentStartPosition - 1).like_count++;
                    mTopicData.like_count++;
                    mTopicData.isLiked = true;
                    mAdapter.notifyDataSetChanged();
                    mEditCommentView.setLiked(true);
                    mBottomLikeBtn.setImageResource(R.drawable.detail_bottom_like_icon_red);
                }
            });
        } else {
            mCommonData.get(mCommentStartPosition - 1).isLiked = true;
            mCommonData.get(mCommentStartPosition - 1).like_count++;
            mTopicData.like_count++;
            mTopicData.isLiked = true;
            mAdapter.notifyDataSetChanged();
            mEditCommentView.setLiked(true);
            mBottomLikeBtn.setImageResource(R.drawable.detail_bottom_like_icon_red);

            // Success posts "hx_like_topic" with the tid on the bus, mirroring the unlike branch.
            DetailApi.likeTopic(mTopicData.id, new UICallback<HXBaseData>() {
                @Override
                public void onSuccess(HXBaseData response) {
                    mRequestLike = false;
                    Intent intent = new Intent();
                    intent.setAction("hx_like_topic");
                    intent.putExtra("tid", mTopicData.id);
                    HXEvent.getBus().post(intent);
                }

                @Override
                public void onFailed(int code, String msg) {
                    mRequestLike = false;
                    mCommonData.get(mCommentStartPosition - 1).isLiked = false;
                    mCommonData.get(mCommentStartPosition - 1).like_count--;
                    mTopicData.like_count--;
                    mTopicData.isLiked = false;
                    mAdapter.notifyDataSetChanged();
                    mEditCommentView.setLiked(false);
                    mBottomLikeBtn.setImageResource(R.drawable.detail_bottom_like_icon_grey);
                }
            });
        }
    }

    /**
     * A null or empty parentUname means a reply to the topic author; otherwise the label and hint
     * name the comment author. The editor becomes visible once the keyboard opens and
     * onSizeChanged sees the root shrink.
     */
    public void showCommentEditView(String parentId, String parentUname) {
        mCurCommentParentId = parentId;
        mCurCommentParentUname = parentUname;
        if (TextUtils.isEmpty(parentUname)) {
            mBottomCommentText.setText("回复楼主");
            mEditCommentView.setEditTextHint("回复楼主");
        } else {
            mBottomCommentText.setText("回复" + parentUname);
            mEditCommentView.setEditTextHint("回复" + parentUname);
        }
        mEditCommentView.setParentId(parentId);
        mEditCommentView.setEditTextFocus();
        showKeyboard();
    }

    /**
     * Posting needs a logged-in user and a loaded topic. On success the editor is cleared, the
     * keyboard is hidden and the first comment page is reloaded, which also resets paging, so the
     * new comment appears.
     */
    public void postComment(String parentId, String content) {
        if (!HXUserManager.getInstance(this).isLogin()) {
            HX2Uri.toUriAct(this, "haixiu://login");
            return;
        }
        if (mTopicData == null) {
            return;
        }
        showProgress();
        DetailApi.postComment(mTopicData.id, parentId, content, new UICallback<HXBaseData>() {
            @Override
            public void onSuccess(HXBaseData response) {
                hideProgress();
                // The toast text is whatever message the server returned in the response.
                HXToast.makeText(HXDetailActivity.this, response.msg, Toast.LENGTH_LONG).show();
                mEditCommentView.clearText();
                mEditCommentView.clearEditTextFocus();
                hideKeyboard();
                requestCommentData();
            }

            @Override
            public void onFailed(int code, String msg) {
                hideProgress();
            }
        });
    }

    // The root layout shrinks when the soft keyboard opens and grows when it closes
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The first layout reports an old size of 0 x 0, which is not a keyboard change and must
        // not toggle the editor.
        if (oldw == 0 && oldh == 0) {
            return;
        }
        if (h > oldh) {
            // Visibility changes are posted to run after the current layout pass, rather than
            // changing views while onSizeChanged is still running inside layout. A taller root
            // means the keyboard closed, and a shorter one means it opened.
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    mEditCommentView.setVisibility(View.GONE);
                    mShadowView.setVisibility(View.GONE);
                }
            });
        } else if (h < oldh) {
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    mEditCommentView.setVisibility(View.VISIBLE);
                    mShadowView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Each entry of the topic_report_list array is a report reason; the tapped index is sent as
     * the reason together with the topic id.
     */
    private void showReportItems() {
        if (mTopicData != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String[] items = getResources().getStringArray(R.array.topic_report_list);
            builder.setItems(items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress();
                            ProfileApi.report(0, mTopicData.id, which, new UICallback<HXBaseData>() {
                                @Override
                                public void onSuccess(HXBaseData response) {
                                    hideProgress();
                                    HXToast.makeText(HXDetailActivity.this, "举报成功", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailed(int code, String msg) {
                                    hideProgress();
                                }
                            });
                        }
                    })
                    .setCancelable(true);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * The tapped index of the reason list is sent with the topic id. On success
     * "hx_delete_success" is posted with the tid and the screen closes, while a failure only hides
     * the progress indicator.
     */
    private void showDeleteItems() {
        if (mTopicData != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String[] items = getResources().getStringArray(R.array.topic_report_list);
            builder.setItems(items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress();
                            DetailApi.deleteTopic(mTopicData.id, which, new UICallback<HXBaseData>() {
                                @Override
                                public void onSuccess(HXBaseData response) {
                                    hideProgress();
                                    HXToast.makeText(HXDetailActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent();
                                    intent.setAction("hx_delete_success");
                                    intent.putExtra("tid", mTopicData.id);
                                    HXEvent.getBus().post(intent);
                                    finish();
                                }

                                @Override
                                public void onFailed(int code, String msg) {
                                    hideProgress();
                                }
                            });
                        }
                    })
                    .setCancelable(true);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
