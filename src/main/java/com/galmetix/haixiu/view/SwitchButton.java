/*
 * A two-state toggle view that handles its own clicks: each click calls setStatus with the
 * opposite state. setStatus stores the state, mirrors it into the view's selected flag, repaints,
 * and notifies the single registered listener. onDraw paints a pill-shaped track in pink or gray
 * with a white knob at the right or left end.
 */
package com.galmetix.haixiu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galmetix.haixiu.R;

/**
 * 开关按钮：点击切换开/关，状态改变时通知监听者
 */
public class SwitchButton extends View implements View.OnClickListener {

    public enum STATUS {
        ON,
        OFF
    }

    public interface OnStatusChangeListener {
        void onChange(STATUS status);
    }

    private STATUS mStatus = STATUS.OFF;
    /**
     * Holds only one listener; setting another replaces it.
     */
    private OnStatusChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is its own click listener, so a later setOnClickListener call would stop the
        // toggling.
        setOnClickListener(this);
    }

    public STATUS getStatus() {
        return mStatus;
    }

    /**
     * 状态有变化时才通知监听者
     */
    public void setStatus(STATUS status) {
        if (status == mStatus) {
            return;
        }
        mStatus = status;
        // Selected is true only for ON, so state-based drawables and styles follow the switch.
        setSelected(status == STATUS.ON);
        invalidate();
        if (mListener != null) {
            mListener.onChange(status);
        }
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        setStatus(mStatus == STATUS.ON ? STATUS.OFF : STATUS.ON);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        mRect.set(0, 0, w, h);
        mPaint.setColor(getResources().getColor(mStatus == STATUS.ON ? R.color.pink : R.color.gray));
        // A corner radius of h/2 makes both ends semicircles.
        canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
        mPaint.setColor(getResources().getColor(R.color.white));
        // The knob's center sits half a height from the active end: a 100x40 view puts it at x=80
        // when ON and x=20 when OFF, with radius 18.
        float cx = mStatus == STATUS.ON ? w - h / 2 : h / 2;
        canvas.drawCircle(cx, h / 2, h / 2 - 2, mPaint);
    }
}
