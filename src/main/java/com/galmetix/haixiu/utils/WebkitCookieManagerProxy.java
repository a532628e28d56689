/*
 * Takes the place of java.net's cookie handling but keeps cookies in WebView's CookieManager, so
 * requests made through java.net and pages in a WebView see the same cookies. put copies
 * Set-Cookie headers into WebView under the request url. get reads them back as a single Cookie
 * header.
 */
package com.galmetix.haixiu.utils;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * java.net 的 cookie 与 WebView 的 CookieManager 共用一个 cookie 库
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        // No store is passed to the parent; cookies are stored through the webkit manager instead.
        super(null, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String key = header.getKey();
            // Header names are compared without regard to case. Each value of a matching header is
            // stored on its own, and all other headers are ignored.
            if (key != null && (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) {
                for (String value : header.getValue()) {
                    webkitCookieManager.setCookie(url, value);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // WebView returns every cookie for the url as one string, such as "a=1; b=2", which goes
        // out as the single Cookie value. With no cookie, an empty map is returned and no header
        // is added.
        String cookie = uri == null ? null : webkitCookieManager.getCookie(uri.toString());
        if (cookie == null || cookie.length() == 0) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
