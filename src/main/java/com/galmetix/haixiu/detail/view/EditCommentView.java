/*
 * Builds a horizontal comment bar in code: a like icon, an edit box that takes the leftover width,
 * and a post button. Tapping post trims the text and passes the stored parent id and the text to
 * the listener. Callers set the parent id, hint and focus before input. Posting leaves the text
 * and keyboard as they are, so callers run clearText and clearEditTextFocus afterwards.
 */
package com.galmetix.haixiu.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.utils.ScreenUtils;

/**
 * 评论输入条：赞的状态、输入框和发送按钮。发送时带上所回复评论的 id
 */
public class EditCommentView extends LinearLayout {

    public interface OnClickPostListener {
        void onClickPost(String parentId, String content);
    }

    private final ImageView mLikeIcon;
    private final EditText mEditText;
    /**
     * Id of the comment being replied to; it is sent as is with every post and stays null until
     * setParentId is called.
     */
    private String mParentId;
    private OnClickPostListener mListener;

    public EditCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));
        ScreenUtils screen = ScreenUtils.instance(context);
        // The same 8dp value pads the bar and later separates the edit box from its neighbours.
        int padding = screen.dip2px(8);
        setPadding(padding, padding, padding, padding);

        mLikeIcon = new ImageView(context);
        addView(mLikeIcon, new LayoutParams(screen.dip2px(24), screen.dip2px(24)));

        mEditText = new EditText(context);
        mEditText.setId(R.id.edit_text);
        mEditText.setTextSize(14);
        // Width 0 with weight 1 lets the edit box fill whatever the 24dp icon and the button leave
        // free.
        LayoutParams editParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        editParams.leftMargin = padding;
        editParams.rightMargin = padding;
        addView(mEditText, editParams);

        TextView postBtn = new TextView(context);
        postBtn.setId(R.id.post_btn);
        postBtn.setText(R.string.comment);
        postBtn.setTextColor(getResources().getColor(R.color.pink));
        postBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mEditText.getText().toString().trim();
                // A tap does nothing when no listener is set or when the text is empty after
                // trimming, as with "   ".
                if (mListener != null && content.length() > 0) {
                    mListener.onClickPost(mParentId, content);
                }
            }
        });
        addView(postBtn);
        // Starts in the not-liked state so the icon has an image before the first setLiked call.
        setLiked(false);
    }

    public void setOnClickPostListener(OnClickPostListener listener) {
        mListener = listener;
    }

    public void setLiked(boolean liked) {
        mLikeIcon.setImageResource(liked ? R.drawable.detail_bottom_like_icon_red : R.drawable.detail_bottom_like_icon_grey);
    }

    public void setEditTextHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public void setEditTextFocus() {
        mEditText.requestFocus();
    }

    public void clearText() {
        mEditText.setText("");
    }

    public void clearEditTextFocus() {
        // Clearing focus alone does not close the soft keyboard, so it is also hidden through the
        // edit box's window token.
        mEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }
}
