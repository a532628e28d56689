package com.galmetix.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Collections;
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
        // This replaces the base version, so no User-Agent is added and onRequestHeader is never
        // called. requestSize still grows on each call.
        Map<String, String> responseHeaders = headers == null ? Collections.<String, String>emptyMap() : headers;
        requestSize += getMapSizeInByte(responseHeaders);
        byte[] body = getBody();
        requestSize += body == null ? 0 : body.length;
        if (mOnRequestListener != null) {
            mOnRequestListener.onStart(requestStartTime, requestSize);
        }
        return responseHeaders;
    }

    @Override
    protected Response<byte[]> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType) {
        if (mOnRequestListener != null) {
            mOnRequestListener.onResponseHeader(response.headers);
        }
        // The raw bytes are returned whatever the content type.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
