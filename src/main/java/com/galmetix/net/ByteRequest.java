/*
 * A Volley request that delivers the raw response body bytes unchanged. Header building is
 * overridden so that a null header map becomes a new mutable map, and both cases then share one
 * path.
 */
package com.galmetix.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求，返回byte[]
 */
public class ByteRequest extends BaseRequest<byte[]> {

    public ByteRequest(int method, String url, Map<String, String> headers, byte[] body, Response.Listener<byte[]> listener, Response.ErrorListener
            errorListener) {
        super(method, url, headers, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Like the base version, the User-Agent is added and onRequestHeader is called.
        // requestSize still grows on each call.
        Map<String, String> requestHeaders = headers == null ? new HashMap<String, String>() : headers;
        if (!TextUtils.isEmpty(userAgent)) {
            requestHeaders.put("User-Agent", userAgent);
        }
        requestSize += getMapSizeInByte(requestHeaders);
        byte[] body = getBody();
        requestSize += body == null ? 0 : body.length;
        if (mOnRequestListener != null) {
            mOnRequestListener.onStart(requestStartTime, requestSize);
            mOnRequestListener.onRequestHeader(requestHeaders);
        }
        return requestHeaders;
    }

    @Override
    protected Response<byte[]> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType) {
        if (mOnRequestListener != null) {
            mOnRequestListener.onResponseHeader(response.headers);
        }
        // The content type is ignored, so JSON and MessagePack bodies are returned alike, with a
        // cache entry parsed from the headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
