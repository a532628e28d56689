/*
 * Draws one photo row as wide as the screen minus its side padding, with the height scaled to keep
 * the photo's aspect ratio, and loads the image from its URL. Clicking the row opens
 * HXZoomWatchActivity with a one-item list holding this photo's URL.
 */
package com.galmetix.haixiu.detail.model;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.detail.HXZoomWatchActivity;
import com.galmetix.haixiu.detail.data.DetailCommonData;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.hximage.HXWebImageView;

import java.util.ArrayList;

public class DetailImageView extends DetailModelView {

    private HXWebImageView mImage;

    public DetailImageView(Context context) {
        super(context);
        init();
    }

    public DetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.detail_image_view, this);
        setBackgroundColor(getResources().getColor(R.color.white));
        mImage = (HXWebImageView) findViewById(R.id.detail_image_view);
        // The 10dp left and right padding is the 20dp that setData subtracts from the screen
        // width.
        setPadding(ScreenUtils.instance(getContext()).dip2px(10), ScreenUtils.instance(getContext()).dip2px(5), ScreenUtils.instance(getContext()).dip2px(10), ScreenUtils.instance(getContext()).dip2px(5));
    }

    @Override
    public void setData(final DetailCommonData data) {
        // The layout params are changed in place; the new size takes effect on the next layout
        // pass.
        mImage.getLayoutParams().width = ScreenUtils.instance(getContext()).getScreenWidth() - ScreenUtils.instance(getContext()).dip2px(20);
        if (data.getPhoto().getSize().height > 0 && data.getPhoto().getSize().width > 0) {
            // Multiplies before dividing, so integer truncation happens only once. For example, a
            // 1020px width and a 800x600 photo give 1020*600/800 = 765.
            mImage.getLayoutParams().height = mImage.getLayoutParams().width * data.getPhoto().getSize().height / data.getPhoto().getSize().width;
        } else {
            // With an unknown or zero size, the height is set to 0, so the image takes no vertical
            // space.
            mImage.getLayoutParams().height = 0;
        }
        mImage.setImageUrl(data.getPhoto().url);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> imgList = new ArrayList<String>();
                imgList.add(data.getPhoto().url);
                Intent intent = new Intent(getContext(), HXZoomWatchActivity.class);
                // Index 0, because the list holds only this one photo.
                intent.putExtra(HXZoomWatchActivity.ZOOM_WATCH_INDEX, 0);
                intent.putExtra(HXZoomWatchActivity.ZOOM_WATCH_LIST, imgList);
                getContext().startActivity(intent);
            }
        });
    }
}
