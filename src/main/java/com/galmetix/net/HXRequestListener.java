package com.galmetix.net;

import java.util.Map;

/**
 * Receives progress events for a request; enqueueTyped and enqueueString attach it to the Volley
 * request. onEnd takes statusCode first, before the byte count and time.
 */
public interface HXRequestListener {

    /**
     * When start request.
     *
     * @param bytesSend   the request data size
     * @param requestTime the request data time
     */
    public void onStart(long startTime, long requestSize);


    /**
     * When request header sent.
     *
     * @param headers the request headers
     */
    public void onRequestHeader(Map<String, String> headers);


    /**
     * When receive response header.
     *
     * @param headers the response headers
     */
    public void onResponseHeader(Map<String, String> headers);


    /**
     * When the request ends.
     *
     * @param bytesReceived the receive data size
     * @param responseTime  the receive data time
     * @param statusCode    the HTTP status code.
     */
    public void onEnd(int statusCode, long endTime, long responseSize);

}
