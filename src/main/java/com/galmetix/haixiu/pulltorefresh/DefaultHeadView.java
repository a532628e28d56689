/*
 * Header view for pull-to-refresh, showing a title and an indicator image whose look follows the
 * pull distance. The state callbacks change the title text, and updateLevel maps the pull fraction
 * onto the indicator drawable's level. startAnim spins the image with an endless one-second
 * rotation, and it is a separate call, since refreshing only changes the text. Both normal and
 * updateLevel cancel that spin.
 */
package com.galmetix.haixiu.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetix.haixiu.R;

public class DefaultHeadView extends RelativeLayout implements ILoadingLayout {
    private static final int LEVEL_STEP = 50; //进度的步长
    /**
     * RotateDrawable levels run from 0 to 10000 across its full rotation range, so this is the
     * level of a complete sweep.
     */
    private static final int MAX_LEVEL = 10000; //最大水平，总共10000

    private RotateAnimation mRotateAnim;
    private TextView mTitle; // 指示头标题
    private ImageView mIndicatorView;// 指示头图像
    private RotateDrawable mIndicator; // 图像的指示头
    private int mLevel;

    public DefaultHeadView(Context context) {
        this(context, null);
    }

    public DefaultHeadView(Context context, AttributeSet attrs) {
        // Both constructors end here, where the layout is inflated and the views bound; every
        // other method depends on them.
        super(context, attrs);
        LayoutInflater.from(context).inflate(
                R.layout.pulltorefresh_header_layout, this);

        mIndicatorView = (ImageView) findViewById(R.id.indicator_view);
        mIndicator = (RotateDrawable) mIndicatorView.getDrawable();
        mTitle = (TextView) findViewById(R.id.head_layout_title);

        // The rotation turns about the image's centre, at half of its own width and height, and
        // stops at 359 so that a restart at 0 does not repeat the same frame.
        mRotateAnim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnim.setDuration(1000);
        mRotateAnim.setInterpolator(new LinearInterpolator());
        mRotateAnim.setRepeatCount(Animation.INFINITE);
        mRotateAnim.setRepeatMode(Animation.RESTART);

    }


    @Override
    public void pullToRefresh() {
        // 刷新提示
        mTitle.setText(getResources().getString(R.string.pull_to_refresh));
    }

    @Override
    public void releaseToRefresh() {
        mTitle.setText(getResources().getString(R.string.release_to_refresh));
    }

    @Override
    public void refreshing() {
        mTitle.setText(getResources().getString(R.string.refreshing));

    }

    @Override
    public void normal() {
        mTitle.setText(getResources().getString(R.string.pull_to_refresh));
        // The level is reset so the next pull starts from an unrotated indicator.
        mLevel = 0;
        mIndicator.setLevel(0);
        // 取消动画
        mRotateAnim.cancel();
        mIndicatorView.clearAnimation();

    }

    /**
     * 改变进度
     */
    @Override
    public void updateLevel(float scale) {
        // 取消箭头动画
        mRotateAnim.cancel();
        mIndicatorView.clearAnimation();

        // A zero or negative scale becomes level 0. For example, a scale of 0.5 gives 10000 × 0.5
        // = level 5000, half the sweep.
        if (scale > 0) {
            mLevel = (int) (MAX_LEVEL * scale);
        } else
            mLevel = 0;

        mIndicator.setLevel(mLevel);
    }

    /**
     * 开始动画
     */
    public void startAnim() {
        mIndicatorView.startAnimation(mRotateAnim);
    }

    public void setLoadingImage(int imageId) {
        mIndicatorView.setImageResource(imageId);
    }

    public void setLoadingTextColor(int textColor) {
        mTitle.setTextColor(textColor);
    }

}
