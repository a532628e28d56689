/*
 * Draws one comment row: the author header, an optional quoted reply, and the comment text.
 * Clicking the row asks HXDetailActivity to open the comment editor with this comment's id and
 * author name, so the context must be that activity.
 */
package com.galmetix.haixiu.detail.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.detail.HXDetailActivity;
import com.galmetix.haixiu.detail.data.DetailCommonData;
import com.galmetix.haixiu.view.HXUserInfoView;

public class DetailCommentView extends DetailModelView {

    private HXUserInfoView mUserInfoView;

    private TextView mCommentContent;

    private ViewGroup mReplyLy;

    private TextView mReplyContent;

    /**
     * Every constructor runs init, so the child views exist whichever one the layout inflater or
     * code uses.
     */
    public DetailCommentView(Context context) {
        super(context);
        init();
    }

    public DetailCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates with this view as the parent, so the layout's views become its children and
        // findViewById below can find them.
        inflate(getContext(), R.layout.detail_comment_view, this);
        mUserInfoView = (HXUserInfoView) findViewById(R.id.user_info_view);
        mCommentContent = (TextView) findViewById(R.id.comment_content);
        mReplyLy = (ViewGroup) findViewById(R.id.reply_ly);
        mReplyContent = (TextView) findViewById(R.id.reply_content);
    }

    /**
     * The getters never return null, so a row with no comment or author shows empty or default
     * values. isAuthor chooses both the tag type and the "楼主" (thread starter) label, which is
     * empty for other users.
     */
    @Override
    public void setData(final DetailCommonData data) {
        // 用户类型: 2 为楼主, 0 为普通用户
        mUserInfoView.setData(data.getCommentItemData().getAuthor().avatar, data.getCommentItemData().getAuthor().name, data.getCommentItemData().getAuthor().id, data.isAuthor ? HXUserInfoView.TAG_TYPE_AUTHOR : HXUserInfoView.TAG_TYPE_NORMAL, data.isAuthor ? "楼主" : "", data.getCommentItemData().time, false);
        // Visibility is set in both branches, so a second setData call cannot leave an earlier
        // quote showing.
        if (data.getCommentItemData().getQuoteComment() == null) {
            mReplyLy.setVisibility(GONE);
        } else {
            mReplyLy.setVisibility(VISIBLE);
            // Shown as "name: text", for example "Lin: nice photo".
            mReplyContent.setText(data.getCommentItemData().getQuoteComment().getAuthor().name + ": " + data.getCommentItemData().getQuoteComment().text);
        }
        mCommentContent.setText(data.getCommentItemData().text);
        // Replaces any earlier listener; the closure keeps the data object from this call.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HXDetailActivity)getContext()).showCommentEditView(data.getCommentItemData().id, data.getCommentItemData().getAuthor().name);
            }
        });
    }
}
