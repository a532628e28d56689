/*
 * Describes an HTTP request built through Builder, which collects the method, URL, headers, body,
 * tag and cache flag. build passes these into a new HXRequest, which is read through plain
 * getters.
 */
package com.galmetix.net;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次HTTP请求的描述，由 {@link Builder} 创建
 */
public class HXRequest {

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final HXRequestBody body;
    private final Object tag;
    private final boolean shouldCache;

    private HXRequest(Builder builder) {
        method = builder.method;
        url = builder.url;
        // This is the builder's own map, not a copy, so headers added to the builder after build
        // also show here.
        headers = builder.headers;
        body = builder.body;
        tag = builder.tag;
        shouldCache = builder.shouldCache;
    }

    public String method() {
        return method;
    }

    public String urlString() {
        return url;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public HXRequestBody body() {
        return body;
    }

    public Object tag() {
        return tag;
    }

    public boolean shouldCache() {
        return shouldCache;
    }

    public static class Builder {
        /**
         * Defaults are GET with no body, and caching on.
         */
        private String method = "GET";
        private String url;
        private final Map<String, String> headers = new HashMap<String, String>();
        private HXRequestBody body;
        private Object tag;
        private boolean shouldCache = true;

        public Builder get() {
            method = "GET";
            // Switching to GET drops any body set by an earlier post call.
            body = null;
            return this;
        }

        public Builder post(HXRequestBody body) {
            method = "POST";
            this.body = body;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder shouldCache(boolean shouldCache) {
            this.shouldCache = shouldCache;
            return this;
        }

        public Builder addHeader(String name, String value) {
            // A repeated name replaces the earlier value, so each header holds one value.
            headers.put(name, value);
            return this;
        }

        public HXRequest build() {
            // Nothing is checked here, and a URL that was never set stays null.
            return new HXRequest(this);
        }
    }
}
