/*
 * Draws the like and comment counter bar. setData sets the like icon from the liked state, shows
 * both counts, and registers this view as the click listener for both labels. Clicks are passed on
 * to HXDetailActivity, which must be the context.
 */
package com.galmetix.haixiu.detail.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.detail.HXDetailActivity;
import com.galmetix.haixiu.detail.data.DetailCommonData;

public class DetailUtilView extends DetailModelView implements View.OnClickListener {

    private TextView mLikeText;

    private TextView mCommentText;

    public DetailUtilView(Context context) {
        super(context);
        init();
    }

    public DetailUtilView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailUtilView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.detail_util_view, this);
        setBackgroundColor(getResources().getColor(R.color.white));
        mLikeText = (TextView) findViewById(R.id.like_text);
        mCommentText = (TextView) findViewById(R.id.comment_text);
    }

    @Override
    public void setData(DetailCommonData data) {
        if (data.isLiked) {
            // The icon goes on the left; a red heart means liked, a grey one means not liked.
            mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_like_icon_red, 0, 0, 0);
        } else {
            mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_like_icon_grey, 0, 0, 0);
        }

        // Stores the liked state as a Boolean tag on the label; nothing in this class reads it
        // back.
        mLikeText.setTag(data.isLiked);

        // Concatenating with "" turns the number into text, because setText(int) would treat the
        // number as a string resource id.
        mLikeText.setText("" + data.like_count);
        mCommentText.setText("" + data.comments_count);

        mLikeText.setOnClickListener(this);
        mCommentText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two labels are registered, so only these two ids reach this method.
        switch (v.getId()) {
            case R.id.like_text:
                ((HXDetailActivity)getContext()).likeOrUnlike();
                break;
            // Passes no comment id or author name, unlike the row click in DetailCommentView,
            // which passes both.
            case R.id.comment_text:
                ((HXDetailActivity)getContext()).showCommentEditView(null, null);
                break;
        }
    }
}
