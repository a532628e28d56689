/*
 * Reads display metrics from the given context for screen size, status bar height and dp
 * conversion. Each call to instance wraps the context in a new object.
 */
package com.galmetix.haixiu.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与 dp 换算
 */
public class ScreenUtils {

    private final Context mContext;

    private ScreenUtils(Context context) {
        mContext = context;
    }

    public static ScreenUtils instance(Context context) {
        return new ScreenUtils(context);
    }

    private DisplayMetrics metrics() {
        return mContext.getResources().getDisplayMetrics();
    }

    public int dip2px(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * metrics().density + 0.5f);
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status bar dimension by name, and returns 0 when that resource
        // is not found.
        int id = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? mContext.getResources().getDimensionPixelSize(id) : 0;
    }
}
