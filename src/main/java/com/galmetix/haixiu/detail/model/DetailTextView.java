/*
 * Draws a plain text row on a white background, with 10dp side padding and 5dp top and bottom
 * padding. setData copies the row's text into the inflated TextView and does nothing else.
 */
package com.galmetix.haixiu.detail.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.detail.data.DetailCommonData;
import com.galmetix.haixiu.utils.ScreenUtils;

public class DetailTextView extends DetailModelView {

    private TextView mText;

    public DetailTextView(Context context) {
        super(context);
        init();
    }

    public DetailTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.detail_text_view, this);
        setBackgroundColor(getResources().getColor(R.color.white));
        mText = (TextView) findViewById(R.id.detail_text_view);
        setPadding(ScreenUtils.instance(getContext()).dip2px(10), ScreenUtils.instance(getContext()).dip2px(5), ScreenUtils.instance(getContext()).dip2px(10), ScreenUtils.instance(getContext()).dip2px(5));
    }

    @Override
    public void setData(DetailCommonData data) {
        // text defaults to an empty string, so an unset row shows a blank line.
        mText.setText(data.text);
    }
}
