/*
 * A Volley request base that sends a fixed header map and byte body, stamps start and end times,
 * counts bytes sent and received, and reports these to an optional HXRequestListener. The
 * overrides of getUrl, getHeaders, parseNetworkResponse and parseNetworkError record the figures
 * as Volley calls them. Decoding is left to subclasses through parserNetworkResponseContent, which
 * receives JSON or MSGPACK chosen from the response Content-Type. A single Gson instance is shared
 * by all requests.
 */
package com.galmetix.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求
 */
public abstract class BaseRequest<T> extends Request<T> {

    enum ResponseContentType {
        JSON,
        MSGPACK
    }

    /**
     * It is created on the first getGson call and reused afterwards.
     */
    private static Gson gson = null;

    /**
     * The times are System.currentTimeMillis values, and the sizes are byte counts that the
     * overrides below accumulate.
     */
    public long requestStartTime = 0;
    public long requestEndTime = 0;
    public long requestSize = 0;
    public long responseSize = 0;

    /**
     * This map may be null; getHeaders writes User-Agent into it, which changes the caller's map.
     */
    protected final Map<String, String> headers;

    protected final byte[] body;

    private final Response.Listener<T> listener;

    protected HXRequestListener mOnRequestListener = null;

    /**
     * 设置Content-Type
     */
    private String contentType = "";

    /**
     * 设置User-Agent
     */
    protected String userAgent = null;

    public BaseRequest(int method, String url, Map<String, String> headers, byte[] body, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    protected static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    static long getMapSizeInByte(Map<String, String> map) {
        long mapSize = 0;
        if (map != null && map.size() != 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    byte[] keyBytes = entry.getKey().getBytes();
                    mapSize += keyBytes.length;
                }
                if (entry.getValue() != null) {
                    byte[] valueBytes = entry.getValue().getBytes();
                    mapSize += valueBytes.length;
                }
            }
        }
        return mapSize;
    }

    /**
     * Only an exact match selects MSGPACK; a value carrying parameters such as a charset falls
     * back to JSON.
     */
    static ResponseContentType getContentType(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        if (headers != null
                && headers.containsKey("Content-Type")
                && "application/x-msgpack"
                .equals(headers.get("Content-Type"))) {
            return ResponseContentType.MSGPACK;
        }
        return ResponseContentType.JSON;
    }

    /**
     * 设置定制User-Agent
     *
     * @param userAgent 为null或空字符时不会发送该header
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * An empty value keeps Volley's default content type.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setOnRequestListener(HXRequestListener l) {
        mOnRequestListener = l;
    }

    /**
     * The start time is reset on every call, so it ends up as the time of the last call.
     */
    @Override
    public String getUrl() {
        requestStartTime = System.currentTimeMillis();
        return super.getUrl();
    }

    /**
     * Both branches add User-Agent when it is set, add header and body bytes to requestSize, and
     * then report. Because of the +=, every call adds again. For example, null headers, the
     * User-Agent "app/1" and a 20-byte body give 5 + 10 + 20 = 35.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = null;
        if (this.headers != null) {
            headers = this.headers;
            if (!TextUtils.isEmpty(userAgent)) {
                headers.put("User-Agent", userAgent);
            }
            requestSize += getMapSizeInByte(headers);
            byte[] body = getBody();
            requestSize += body != null ? body.length : 0;

            if (mOnRequestListener != null) {
                mOnRequestListener.onStart(requestStartTime, requestSize);
                mOnRequestListener.onRequestHeader(headers);
            }
        } else {
            if (!TextUtils.isEmpty(userAgent)) {
                headers = new HashMap<String, String>();
                headers.put("User-Agent", userAgent);
                int headerSize = userAgent.getBytes().length + "User-Agent".getBytes().length;
                requestSize += headerSize;
            } else {
                // When there is nothing to send, an immutable empty map is returned.
                headers = Collections.emptyMap();
            }

            byte[] body = getBody();
            requestSize += body != null ? body.length : 0;
            if (mOnRequestListener != null) {
                mOnRequestListener.onStart(requestStartTime, requestSize);
                mOnRequestListener.onRequestHeader(headers);
            }
        }

        return headers;
    }

    /**
     * Params are fixed empty and final, so the body comes only from the constructor's array.
     */
    @Override
    protected final Map<String, String> getParams() throws AuthFailureError {
        return Collections.emptyMap();
    }

    @Override
    public String getBodyContentType() {
        String ret = "";
        if (!TextUtils.isEmpty(contentType)) {
            ret = contentType;
        } else {
            ret = super.getBodyContentType();
        }

        return ret;
    }

    /**
     * A null body becomes an empty array, so the size counters see zero bytes.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        return body != null ? body : new byte[0];
    }

    /**
     * The end time is set only if neither parsing nor an earlier call has set it.
     */
    @Override
    public boolean hasHadResponseDelivered() {
        if (requestEndTime == 0) {
            requestEndTime = System.currentTimeMillis();
        }
        return super.hasHadResponseDelivered();
    }

    /**
     * Being final, this makes subclasses decode only through parserNetworkResponseContent, so
     * timing and sizes are always recorded before decoding.
     */
    @Override
    protected final Response<T> parseNetworkResponse(NetworkResponse response) {
        requestEndTime = System.currentTimeMillis();

        // 统计响应大小
        responseSize += getMapSizeInByte(response.headers);
        responseSize += response.data == null ? 0 : response.data.length;
        if (mOnRequestListener != null) {
            mOnRequestListener.onEnd(response.statusCode, requestEndTime, responseSize);
        }

        return parserNetworkResponseContent(response, getContentType(response));

    }

    /**
     * On error, responseSize is overwritten with the error body length instead of added to, and
     * the status is 0 when there is no response. All of this happens only when a listener is set.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (mOnRequestListener != null && volleyError != null) {
            // 统计响应大小
            requestEndTime = System.currentTimeMillis();
            int statusCode = volleyError.networkResponse == null ? 0 : volleyError.networkResponse.statusCode;
            byte[] response = volleyError.networkResponse == null ? null : volleyError.networkResponse.data;
            responseSize = response == null ? 0 : response.length;

            mOnRequestListener.onEnd(statusCode, requestEndTime, responseSize);
        }
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected void deliverResponse(T response) {
        // The decoded result goes to the listener given to the constructor.
        listener.onResponse(response);
    }

    // overriding this method to choose between parsing JSON and MessagePack
    protected abstract Response<T> parserNetworkResponseContent(NetworkResponse response, ResponseContentType contentType);
}
