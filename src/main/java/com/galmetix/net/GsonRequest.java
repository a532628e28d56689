/*
 * A Volley request that decodes the response body as JSON into clazz with the shared Gson,
 * whatever content type is passed in.
 */
package com.galmetix.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Gson网络请求方式
 */
public class GsonRequest<T> extends BaseRequest<T> {

    private final Class<T> clazz;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, byte[] body, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, headers, body, listener, errorListener);
        this.clazz = clazz;
    }

    @Override
    protected Response<T> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType) {
        Response<T> retResp;
        if (mOnRequestListener != null) {
            mOnRequestListener.onResponseHeader(response.headers);
        }
        try {
            // The charset comes from the Content-Type header, and Volley's parser falls back to
            // ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            T result = getGson().fromJson(json, clazz);
            retResp = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {

            // Any failure while decoding becomes a ParseError, which Volley passes to the error
            // listener.
            retResp = Response.error(new ParseError(e));
        }
        return retResp;
    }
}
