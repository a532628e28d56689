/*
 * Hooks into WebView navigation and page loads. Links that don't start with http open through
 * HX2Uri instead of the WebView. Every finished page is sent back to the page-side object
 * window.handler with its full HTML. On a non-login page of the Douban host where the dbcl2 cookie
 * is present, it also gets a login-success call.
 */
package com.galmetix.haixiu.webview;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmetix.sdk.util.HX2Uri;

/**
 * 非 http(s) 的链接（haixiu:// 等）交给 HX2Uri 打开；页面加载完成后把 HTML 交给 handler.loadFinish 取标题，
 * 豆瓣登录完成（登录页之外的豆瓣页面且已有 dbcl2 cookie）时调用 handler.doubanLoginSuccess
 */
public class HXWebViewClient extends WebViewClient {

    private static final String DOUBAN_HOST = "www.douban.com";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The prefix test covers both http and https, and returning true stops the WebView from
        // loading the link itself.
        if (url != null && !url.startsWith("http")) {
            HX2Uri.toUriAct(view.getContext(), url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.loadUrl("javascript:window.handler.loadFinish('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        Uri uri = Uri.parse(url);
        // The host must match exactly, so douban.com without www does not qualify.
        if (DOUBAN_HOST.equals(uri.getHost()) && !uri.getPath().startsWith("/accounts/login")) {
            String cookie = CookieManager.getInstance().getCookie("http://" + DOUBAN_HOST + "/");
            if (cookie != null && cookie.contains("dbcl2=")) {
                // Runs on every qualifying page finish, so it can fire more than once.
                view.loadUrl("javascript:window.handler.doubanLoginSuccess();");
            }
        }
    }
}
