/*
 * Draws a three-tab bar for posts, likes and replies, where the selected tab gets pink text and a
 * visible underline. A click notifies the OnChangeTabListener only when it picks a tab other than
 * the current one, then selects that tab. selectTab can also be called directly, and then it never
 * notifies.
 */
package com.galmetix.haixiu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetix.haixiu.R;

public class UserTabView extends LinearLayout implements View.OnClickListener {
    private View mReplyLine;
    private View mLikeLine;
    private View mPostLine;

    private RelativeLayout mReplyLy;
    private RelativeLayout mLikeLy;
    private RelativeLayout mPostLy;

    private TextView mPostText;
    private TextView mLikeText;
    private TextView mReplyText;
    /**
     * Starts at 0, but no tab is highlighted until selectTab runs.
     */
    private int mTab; // 0 post 1 like 2 reply

    public int getCurTab() {
        return mTab;
    }

    public interface OnChangeTabListener {
        /**
         * pos uses the same indices as mTab: 0 for posts, 1 for likes, 2 for replies.
         */
        void onChanged(int pos);
    }

    private OnChangeTabListener mListener;

    public void setOnChangeTabListener(OnChangeTabListener listener) {
        this.mListener = listener;
    }

    public UserTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public UserTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserTabView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_tab_ly, this);

        mPostLy = (RelativeLayout) findViewById(R.id.post_ly);
        mPostLy.setOnClickListener(this);
        mLikeLy = (RelativeLayout) findViewById(R.id.like_ly);
        mLikeLy.setOnClickListener(this);
        mReplyLy = (RelativeLayout) findViewById(R.id.reply_ly);
        mReplyLy.setOnClickListener(this);

        mPostLine = findViewById(R.id.post_line);
        mLikeLine = findViewById(R.id.like_line);
        mReplyLine = findViewById(R.id.reply_line);

        mPostText = (TextView) findViewById(R.id.post_text);
        mLikeText = (TextView) findViewById(R.id.like_text);
        mReplyText = (TextView) findViewById(R.id.reply_text);
    }

    /**
     * Resets all three tabs to gray with no underline first, so exactly one tab ends up
     * highlighted. Any pos other than 0 or 1 selects the reply tab, so 5 behaves like 2.
     */
    public void selectTab(int pos) {
        this.mTab = pos;
        mPostLine.setVisibility(GONE);
        mLikeLine.setVisibility(GONE);
        mReplyLine.setVisibility(GONE);

        mPostText.setTextColor(getResources().getColor(R.color.dark_gray));
        mLikeText.setTextColor(getResources().getColor(R.color.dark_gray));
        mReplyText.setTextColor(getResources().getColor(R.color.dark_gray));

        if (pos == 0) {
            mPostText.setTextColor(getResources().getColor(R.color.pink));
            mPostLine.setVisibility(VISIBLE);
        } else if (pos == 1) {
            mLikeText.setTextColor(getResources().getColor(R.color.pink));
            mLikeLine.setVisibility(VISIBLE);
        } else {
            mReplyText.setTextColor(getResources().getColor(R.color.pink));
            mReplyLine.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reply_ly:
                // The listener runs before selectTab, so getCurTab still returns the previous tab
                // inside onChanged. Clicking the current tab skips the listener but still redraws
                // the tab.
                if (mTab != 2) {
                    if (mListener != null) {
                        mListener.onChanged(2);
                    }
                }
                selectTab(2);
                break;
            case R.id.post_ly:
                if (mTab != 0) {
                    if (mListener != null) {
                        mListener.onChanged(0);
                    }
                }
                selectTab(0);
                break;
            case R.id.like_ly:
                if (mTab != 1) {
                    if (mListener != null) {
                        mListener.onChanged(1);
                    }
                }
                selectTab(1);
                break;
        }
    }
}
