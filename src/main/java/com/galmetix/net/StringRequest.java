/*
 * A Volley request whose response body is decoded into a String. The raw headers go to the request
 * listener first. The bytes are then decoded with the charset named in the response headers and
 * wrapped with a cache entry built from those headers.
 */
package com.galmetix.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 网络请求，返回String
 */
public class StringRequest extends BaseRequest<String> {

    public StringRequest(int method, String url, Map<String, String> headers, byte[] body, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, headers, body, listener, errorListener);
    }

    @Override
    protected Response<String> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType) {
        if (mOnRequestListener != null) {
            // The headers are reported before decoding, even when decoding later fails.
            mOnRequestListener.onResponseHeader(response.headers);
        }
        try {
            // Uses the charset from the Content-Type header, or UTF-8 when none is given.
            String content = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(content, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // A charset the platform can't decode becomes a ParseError rather than a thrown
            // exception.
            return Response.error(new ParseError(e));
        }
    }
}
