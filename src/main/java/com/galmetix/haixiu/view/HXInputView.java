/*
 * Builds a single-line input row in code: an icon, a text field that takes the remaining width,
 * and a clear button. A text watcher on the field calls updateClearBtn after every edit. The clear
 * button's visibility therefore follows both the mClearEnabled flag and whether the field holds
 * text. enableClearBtn and disableClearBtn change the flag and refresh the button at once, and the
 * other public setters forward to the icon or the field.
 */
package com.galmetix.haixiu.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.utils.ScreenUtils;

/**
 * 输入框：左侧图标（R.id.image）、输入区、有内容时显示的清除按钮
 */
public class HXInputView extends LinearLayout {

    private final ImageView mImage;
    private final EditText mEditText;
    private final ImageView mClearBtn;
    private boolean mClearEnabled;

    public HXInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 20dp in pixels: the side of the icon and of the clear button, and, halved, the icon's
        // right margin (10dp).
        int size = ScreenUtils.instance(context).dip2px(20);

        mImage = new ImageView(context);
        mImage.setId(R.id.image);
        LayoutParams imageParams = new LayoutParams(size, size);
        imageParams.rightMargin = size / 2;
        addView(mImage, imageParams);

        mEditText = new EditText(context);
        // Color 0 is fully transparent, which replaces the field's default background.
        mEditText.setBackgroundColor(0);
        mEditText.setSingleLine(true);
        mEditText.setTextSize(15);
        // Width 0 with weight 1 gives the field all the width left after the two 20dp images.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mClearBtn = new ImageView(context);
        mClearBtn.setImageResource(R.drawable.close_btn_bg);
        // Stays hidden until enableClearBtn has been called and the field holds text.
        mClearBtn.setVisibility(GONE);
        mClearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which hides this button again.
                mEditText.setText("");
            }
        });
        addView(mClearBtn, new LayoutParams(size, size));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearBtn();
            }
        });
    }

    private void updateClearBtn() {
        // Shown only when both hold: enabled with "abc" typed shows it, while enabled with empty
        // text, or disabled with text, hides it.
        mClearBtn.setVisibility(mClearEnabled && mEditText.length() > 0 ? VISIBLE : GONE);
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    public void enableClearBtn() {
        mClearEnabled = true;
        updateClearBtn();
    }

    public void disableClearBtn() {
        mClearEnabled = false;
        updateClearBtn();
    }

    public void setImageRes(int drawableRes) {
        mImage.setImageResource(drawableRes);
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setText(String text) {
        mEditText.setText(text);
        // Moves the cursor to just after the last character of the new text.
        mEditText.setSelection(mEditText.length());
    }

    public Editable getInputText() {
        // Returns the field's live Editable rather than a snapshot, so it reflects later edits.
        return mEditText.getText();
    }
}
