/*
 * Tracks one Volley request with its id and remaining resend count for HXApiCore's resendRequest.
 */
package com.galmetix.net;

import com.android.volley.Request;

/**
 * wrapper for HttpRequest
 */
public class RequestWrapper {

    HXRequest request = null;

    HXRequestListener listener = null;

    Request<?> volleyRequest = null;

    int requestId = 0;

    boolean setLoop = false;

    int resendCount = 1;
}
