/*
 * Builds platform toasts restyled with a configurable background, centered position and padded
 * white text, and wraps each one in an HXToast that tracks whether it is showing. makeText styles
 * the inner toast and records, in a shared static flag, whether the app is in the foreground. show
 * displays the toast only when that flag allows it and HXToastManager reports no matching toast
 * already showing. Showing registers the toast with the manager, and it is removed on cancel or
 * after a fixed delay.
 */
package com.galmetix.haixiu.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.sdk.util.HXUtils;

/**
 * Customer toast of pink color scheme.
 */
public class HXToast extends Toast {

    /**
     * This value is shared by all later makeText calls, so setToastBg affects only toasts built
     * after it.
     */
    private static int mToastBg = R.drawable.toast_bg;

    /**
     * Because it is static, the value comes from the most recent makeText call, not necessarily
     * from the call that built this toast.
     */
    private static boolean sNeedShow = true;
    private Toast toast;

    public HXToast(Context context) {
        super(context);
    }

    private static HXToast initPinkToast(Toast toast, Context context) {
        HXToast pinkToast = new HXToast(context);
        pinkToast.toast = toast;
        return pinkToast;
    }

    /**
     * Toast background customization.<br>
     * 通知提示框背景设置,百分百透明色也可以自己制定了
     *
     * @param background Background drawable resource id.
     */
    public static void setToastBg(int background) {
        HXToast.mToastBg = background;
    }

    @SuppressLint("ShowToast")
    public static HXToast makeText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.getView().setBackgroundResource(mToastBg);
        toast.setGravity(Gravity.CENTER, 0, 0);

        ViewGroup layout = (ViewGroup) toast.getView();
        View v = layout.getChildAt(0);
        // Styling applies only when the toast view's first child is a TextView; otherwise the
        // toast keeps its platform text look.
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            ScreenUtils tools = ScreenUtils.instance(context);
            tv.setPadding(tools.dip2px(5), tools.dip2px(5), tools.dip2px(5), tools.dip2px(8));
            tv.setShadowLayer(0, 0, 0, 0);
            tv.setMinWidth(tools.dip2px(180));
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(context.getResources().getColor(android.R.color.white));
            tv.setBackgroundColor(Color.TRANSPARENT);
        }

        sNeedShow = HXUtils.isForeground(context);

        return initPinkToast(toast, context);
    }

    @SuppressLint("ShowToast")
    public static HXToast makeText(Context context, int resId, int duration) {
        CharSequence charSequence = context.getResources().getString(resId);
        return makeText(context, charSequence, duration);
    }

    private boolean isShowing = false;

    @Override
    public void show() {
        if (!HXToastManager.getInstance().hasSameShowingToast(this) && sNeedShow) {
            toast.show();
            handleToastShow();
            // Clears the showing state after 3500 ms for LENGTH_LONG and 2000 ms otherwise. The
            // isShowing check skips this step if cancel has already run.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isShowing) {
                        handleToastHide();
                    }
                }
            }, toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
        }
    }

    @Override
    public void cancel() {
        toast.cancel();
        handleToastHide();
    }

    private void handleToastHide() {
        HXToastManager.getInstance().removeFromCurrentShowingToasts(this);
        isShowing = false;
    }

    private void handleToastShow() {
        isShowing = true;
        HXToastManager.getInstance().addCurrentShowingToast(this);
    }

    public boolean isShowing() {
        return isShowing;
    }

    public String getContent() {
        // Assumes the first child is a TextView; any other layout fails the cast.
        ViewGroup layout = (ViewGroup) toast.getView();
        TextView tv = (TextView) layout.getChildAt(0);
        return tv.getText().toString();
    }
}
