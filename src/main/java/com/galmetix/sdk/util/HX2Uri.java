/*
 * Opens a URI string as an ACTION_VIEW activity, turning http and https links into the app
 * scheme's "web" host with the whole link URL-encoded in the url parameter. The scheme is static
 * state set by setAppScheme and falls back to a default when empty, and optional params travel as
 * an extra under KEY_PARAMS.
 */
package com.galmetix.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * 实现类实现H5页面与原生应用交互
 *
 */

public class HX2Uri {

    public static final String KEY_PARAMS = "hx2uri_key_params";

    private static final String TAG = "HX2Uri";

    /**
     * An empty value means unset, and getAppScheme then returns "haixiu".
     */
    private static String sScheme = "";

    /**
     * setAppScheme 配置URI
     * @param scheme scheme
     */
    public static void setAppScheme(String scheme) {
        sScheme = scheme;
    }

    static String getAppScheme() {
        return TextUtils.isEmpty(sScheme) ? "haixiu" : sScheme;
    }

    public static void toUriAct(Context ctx, final String uriStr) {
        toUriAct(ctx, uriStr, null);
    }

    /**
     *
     * @param ctx context
     * @param uriStr String
     * @param params 需要传值的参数
     */
    public static void toUriAct(Context ctx, final String uriStr, final HashMap<String, String> params) {
        // Null or empty input does nothing, and any exception from parsing or starting the
        // activity is swallowed, so callers see no error.
        if (!TextUtils.isEmpty(uriStr)) {
            try {
                String s = uriStr.trim();
                Uri uri = Uri.parse(s);
                String currentUrlScheme = uri.getScheme();

                String appScheme = getAppScheme();

                // http(s) 链接交给应用内的 web 页面打开
                if (("http".equals(currentUrlScheme) || "https".equals(currentUrlScheme)) &&
                        !TextUtils.isEmpty(appScheme)) {

                    uri = Uri.parse(appScheme + "://web?url=" + Uri.encode(s));

                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(KEY_PARAMS, params);
                ctx.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }
}
