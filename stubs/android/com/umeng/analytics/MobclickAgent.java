/*
 * Stand-in for the Umeng analytics SDK (not served; an analytics service is not rebuilt).
 * A plain stand-in: it records and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
