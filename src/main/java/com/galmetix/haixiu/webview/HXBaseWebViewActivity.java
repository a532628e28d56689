/*
 * Shows a web page whose title and address come from the `title` and `url` query parameters of the
 * launching intent's data URI, and passes results from that page back into the app. onCreate
 * inflates the layout and configures the WebView through initWebView. It then loads the `url`
 * value and reads an integer `key_login_request_code` from it into mRequestCode. Page scripts call
 * WebViewHandler methods under the JavaScript name `handler`. Those calls arrive off the UI
 * thread, so work that reads the WebView or changes views is posted to the WebView first. The
 * lifecycle overrides forward pause and resume to the WebView, and onDestroy tears it down and
 * sets mWebView to null.
 */
package com.galmetix.haixiu.webview;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.sdk.user.HXLoginApi;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;

import java.lang.reflect.Method;

import org.jsoup.Jsoup;

public class HXBaseWebViewActivity extends HXBaseAct {
    private static final String TAG = "HXBaseWebViewActivity";
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    protected TextView mTitle;
    protected WebView mWebView;
    private BroadcastReceiver mReceiver;
    private Uri mUri;
    /**
     * Request code read from the loaded url's key_login_request_code parameter. If that parameter
     * is absent or not a number, the parse error is swallowed and the field stays 0. Its value is
     * copied into login data and into the register link.
     */
    public int mRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_ly);
        mTitle = (TextView) findViewById(R.id.title);
        mWebView = (WebView) findViewById(R.id.webview);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Settings and the JavaScript bridge are installed before the client is set and before the
        // first loadUrl, so the first page already sees them.
        initWebView();
        mWebView.setWebViewClient(new HXWebViewClient());
        // The data URI carries both values. If its url parameter contains
        // key_login_request_code=7, that page is loaded and mRequestCode becomes 7.
        mUri = getIntent().getData();
        if (mUri != null) {
            mTitle.setText(mUri.getQueryParameter(KEY_TITLE));
            mWebView.loadUrl(mUri.getQueryParameter(KEY_URL));
            // A missing url makes Uri.parse fail, and a missing or non-numeric code makes parseInt
            // throw; both are caught, leaving mRequestCode at 0.
            try {
                Uri url = Uri.parse(mUri.getQueryParameter(KEY_URL));
                mRequestCode = Integer.parseInt(url.getQueryParameter("key_login_request_code"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * 配置webview，修改默认配置，添加一些实用配置api
     */
    private void initWebView() {
        // A scale of 0 tells the WebView to use its default initial zoom.
        mWebView.setInitialScale(0);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.requestFocusFromTouch();
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setBlockNetworkImage(false);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Page scripts reach WebViewHandler as window.handler; on API 17 and later only methods
        // marked @JavascriptInterface are callable.
        mWebView.addJavascriptInterface(new WebViewHandler(), "handler");

        //A HTC specific hack
        try {
            // The method is looked up by reflection because WebSettings does not declare it
            // everywhere. Where it is missing, getMethod throws and the catch ignores it. It is
            // invoked only below Honeycomb on devices whose manufacturer string contains HTC.
            Method method = WebSettings.class.getMethod("setNavDump", Boolean.TYPE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.MANUFACTURER.contains("HTC")) {
                method.invoke(settings, true);
            }
        } catch (Exception e) {
        }
        //Disable all cached passwords
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

        // Calls that need newer APIs sit in nested @TargetApi classes and are reached only when
        // the running SDK level is high enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Level16Apis.disableUniversalAccess(settings);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Level17Apis.setMediaPlaybackRequiresUserGesture(settings, false);
        }
        // HTML5 Configuration Parameters
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(databasePath);
        settings.setGeolocationDatabasePath(databasePath);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // 5 * 1048576 bytes sets a 5 MiB limit on the app cache.
        settings.setAppCacheMaxSize(5 * 1048576);
        settings.setAppCachePath(databasePath);
        settings.setAppCacheEnabled(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // The receiver is created and registered only once per activity, and onDestroy unregisters
        // it, so the two steps must stay paired.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
            registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver was never registered; initWebView always
        // registers it during onCreate.
        unregisterReceiver(mReceiver);
        // Loading is stopped and caches and child views are released before destroy(). Setting the
        // field to null afterwards makes the null checks in onPause and onResume skip the WebView.
        mWebView.stopLoading();
        mWebView.destroyDrawingCache();
        mWebView.clearCache(false);
        mWebView.freeMemory();
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // WebView.onPause and onResume are public only from Honeycomb on, so older devices
            // skip them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mWebView.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's page history and leaves the screen only when
        // there is no page to return to.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge object exposed to page scripts. Its methods run on a WebView background thread, not
     * the UI thread.
     */
    public class WebViewHandler {
        @JavascriptInterface
        public void doubanAuthSuccess(String response) {
            // A null or empty response is ignored and the screen stays open.
            if (!TextUtils.isEmpty(response)) {
                HXLoginData data = null;
                Gson gson = new Gson();
                try {
                    // Malformed JSON throws inside fromJson. A JSON null yields a null object, so
                    // the next line throws instead. Either case shows the error toast and
                    // finishes.
                    data = gson.fromJson(response, HXLoginData.class);
                    data.requestCode = mRequestCode;
                    data.isDoubanLogin = true;
                } catch (Exception e) {
                    HXToast.makeText(HXBaseWebViewActivity.this, "数据异常，请尝试使用其他登录方式！", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // A positive code means the server reported a failure: its msg is shown and the
                // screen closes. Zero or a negative code continues the login.
                if (data.code > 0) {
                    HXToast.makeText(HXBaseWebViewActivity.this, data.msg, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    final HXLoginData finalData = data;
                    // Posted to the WebView so that getUrl, startActivity and finish run on the UI
                    // thread.
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the login server's own callback page may hand over login data.
                            if (!Uri.parse(HXLoginApi.LOGIN).getHost().equals(Uri.parse(String.valueOf(mWebView.getUrl())).getHost())) {
                                return;
                            }
                            // Without a mobile number, the app's register screen is opened with
                            // fromThirdLogin=1, the request code and the login data as an extra.
                            // Otherwise the data goes to HXUserManager.loginComplete. Both paths
                            // then close this screen.
                            if (TextUtils.isEmpty(finalData.mobile)) {
                                Intent viewIntent = new Intent();
                                viewIntent.setData(Uri.parse("haixiu://register?fromThirdLogin=1&key_login_request_code=" + mRequestCode));
                                viewIntent.putExtra("login_data", finalData);
                                startActivity(viewIntent);
                            } else {
                                HXUserManager.getInstance(HXBaseWebViewActivity.this).loginComplete(finalData);
                            }
                            finish();
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void doubanLoginSuccess() {
            // Called by the page to close this screen directly.
            finish();
        }

        @JavascriptInterface
        public void loadFinish(final String html) {
            // The page passes its HTML here; Jsoup takes the document title from it and shows it.
            // Parse errors are ignored, so the previous title stays.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTitle.setText(Jsoup.parse(html).title());
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Wraps a Jelly Bean setting so it is only called behind the SDK check in initWebView.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class Level16Apis {
        static void disableUniversalAccess(WebSettings settings) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private final static class Level17Apis {

        /**
         * NoSuchMethodError is caught so that devices whose WebSettings lack this method keep
         * running.
         */
        static void setMediaPlaybackRequiresUserGesture(WebSettings settings, boolean require) {
            try {
                settings.setMediaPlaybackRequiresUserGesture(require);
            } catch (NoSuchMethodError e) {
            }
        }
    }
}
