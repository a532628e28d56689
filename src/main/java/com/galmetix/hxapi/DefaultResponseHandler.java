/*
 * Turns a request's outcome into UI feedback, a callback and a stats record. handleResponse maps a
 * parsed body to a business code and passes it to handleResponseStatus, which decides on toasts,
 * success or failure, and whether to resend. handleErrorResponse covers transport and parse
 * failures. Both end in stats, which writes the outcome into the NetworkEvent and gathers host, IP
 * and header details for failing system codes. A toast appears only when showToast is true and a
 * listener is set.
 */
package com.galmetix.hxapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galmetix.net.HXRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Default response handle.
 */
public class DefaultResponseHandler implements ResponseHandler {
    private Context mContext;
    /**
     * Only set at its declaration, so getBlockRequestPath returns null.
     */
    private String mBlockRequestPath = null;
    private int mConnectivityType = 0;
    /**
     * When this is 1, stats tags its parameters with feature "chromium".
     */
    private int mNetworkStackType = 0;//1:Chromium
    /**
     * Custom toast texts; when empty, the handler falls back to the R.string.server_err or
     * R.string.net_err resources.
     */
    private String mNetErrorMsg;
    private String mServerErrorMsg;
    private String mUserAgent;

    /**
     * Receives every toast text; with no listener, toasts are skipped without notice.
     */
    OnToastListener mOnToastListener = null;

    public DefaultResponseHandler(Context context, String netErrorMsg, String serverErrorMsg, String userAgent) {
        mContext = context;
        mNetErrorMsg = netErrorMsg;
        mServerErrorMsg = serverErrorMsg;
        mUserAgent = userAgent;
    }

    /**
     * 处理response状态码.
     * return true:需要resend 
     */
    @Override
    public <T> boolean handleResponseStatus(int errCode, String errMessage, T result, boolean showToast, UICallback<T> callback, NetworkEvent networkEvent, boolean retryWhenTokenExpire) {
        boolean needResend = false;
        // Code 10022 takes its own path: the callback fails, HXApi.signOverdue is called, and no
        // stats are recorded.
        if (errCode == 10022) {
            if (callback != null) {
                callback.onFailed(errCode, errMessage);
            }
            HXApi.getInstance().signOverdue();
        } else {
            boolean success = false;
            if (errCode == 10000) {
                success = true;
            } else if (errCode == 44444 || Utils.isServerFailure(errCode)) {
                if (showToast) {
                    if (!TextUtils.isEmpty(mServerErrorMsg)) {
                        if(mOnToastListener != null){
                            mOnToastListener.onToast(mServerErrorMsg);
                        }
                    } else {
                        if(mOnToastListener != null){
                            mOnToastListener.onToast(mContext.getResources().getString(R.string.server_err));
                        }
                    }
                }
            } else if (errCode == 4021) {
                // 4021 asks the caller to resend, but the callback still receives onFailed and
                // stats are still recorded.
                needResend = true;
            } else {
                // Any other code toasts the server's own message, but only when that message is
                // non-empty.
                if (showToast && !TextUtils.isEmpty(errMessage)) {
                    if(mOnToastListener != null){
                        mOnToastListener.onToast(errMessage);
                    }
                }
            }

            if (callback != null) {
                if (success) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailed(errCode, errMessage);
                }
            }
            // A missing message is recorded as the text "null".
            stats(networkEvent, errCode, TextUtils.isEmpty(errMessage) ? "null" : errMessage);
        }
        return needResend;
    }
    
    
    /**
     * 处理统一response.
     * return true:需要resend 
     */
    @Override
    public <T extends HXBaseData> boolean handleResponse(T data, boolean showToast, UICallback<T> callback, NetworkEvent networkEvent, boolean retryWhenTokenExpire) {
        // When checkData passes, code 10000 is forced whatever data.code holds. Otherwise a code
        // of 0 also counts as success, e.g. code 0 with msg "ok" reaches onSuccess. A null body
        // becomes code 0 and fails, but only when a callback exists; with no callback nothing is
        // reported or recorded.
        boolean needResend = false;
        if (HXApi.checkData(data)) {
            needResend = handleResponseStatus(10000, data.msg, data, showToast, callback, networkEvent, retryWhenTokenExpire);
        } else if(data != null){
            int code = (data.code == 0) ? 10000 : data.code;
            String msg = data.msg;
            needResend = handleResponseStatus(code, msg, data, showToast, callback, networkEvent, retryWhenTokenExpire);
        } else if(callback != null){
            needResend = handleResponseStatus(0, "" , null, showToast, callback, networkEvent, retryWhenTokenExpire);
        }
        return needResend;
    }
    
    
    /**
     * 处理非unified response.
     * return true:需要resend 
     */
    @Deprecated
    @Override
    public boolean handleUnpackResponse(String response, boolean showToast, UIOriginalCallback callback, NetworkEvent networkEvent, boolean retryWhenTokenExpire) {
        // Always treated as success with an empty message, and never asks for a resend.
        handleResponseStatus(10000, "" , response, showToast, callback, networkEvent, retryWhenTokenExpire);
        return false;
    }

    /**
     * 处理error response.
     */
    @Override
    public <T> void handleErrorResponse(HXRequest request, int statusCode, String errMsg, boolean showToast, UICallback<T> callback, NetworkEvent networkEvent) {
        final String TAG = "HXApi";
        Log.d(TAG, "VolleyError: " + errMsg);
        if (showToast) {

            // Status 200 gets the server message, the same as server failures; any other status
            // gets the network message.
            if (Utils.isServerFailure(statusCode) || statusCode == 200) {
                if (!TextUtils.isEmpty(mServerErrorMsg)) {
                    if(mOnToastListener != null){
                        mOnToastListener.onToast(mServerErrorMsg);
                    }
                } else {
                    if(mOnToastListener != null){
                        mOnToastListener.onToast(mContext.getResources().getString(R.string.server_err));
                    }
                }
            } else {
                if (TextUtils.isEmpty(mNetErrorMsg)) {
                    if(mOnToastListener != null){
                        mOnToastListener.onToast(mContext.getResources().getString(R.string.net_err));
                    }
                } else {
                    if(mOnToastListener != null){
                        mOnToastListener.onToast(mNetErrorMsg);
                    }
                }
            }
        }
        if (callback != null) {
            // The callback receives the original message; the "ParseError" replacement below
            // affects only stats.
            callback.onFailed(statusCode, errMsg);
        }

        // a 200 reaching the error path means the body could not be parsed
        if (statusCode == 200) {
            errMsg = "ParseError";
        }
        // The business code is recorded as 0 for every error that reaches this path.
        stats(networkEvent, 0, errMsg == null ? "null" : errMsg);
    }

    /**
     * 上报结果.
     */
    @Override
    public void stats(NetworkEvent networkEvent, int errCode, String errMsg) {
        // A null event does nothing. Otherwise the event's mBizCode and mErrorMsg are overwritten,
        // and mSysCode decides which details go into params.
        if(networkEvent != null){
            networkEvent.mBizCode = errCode;
            networkEvent.mErrorMsg = errMsg;
            Map<String, Object> params = new HashMap<String, Object>();  
            if(mNetworkStackType == 1){
                params.put("feature", "chromium");  
            }

            // For 4xx system codes, e.g. 404, the host, the IP and the internal-address flag are
            // added, with "" for a missing host or IP.
            if (networkEvent.mSysCode >= 400 && networkEvent.mSysCode < 500) {
                final String KEY_REQUEST_HOST = "host";
                final String KEY_REQUEST_IP = "ip";
                final String KEY_REQUEST_INTERNAL = "internal";
                String host = "", ip = "";
                if(networkEvent.mAuthority != null){
                    host = networkEvent.mAuthority;
                }
                params.put(KEY_REQUEST_HOST, host);
                if(networkEvent.mIpAddress != null){
                    ip = networkEvent.mIpAddress;
                }
                params.put(KEY_REQUEST_IP, ip);
                params.put(KEY_REQUEST_INTERNAL, networkEvent.mUseInternalIpAddress);
            }


            // System code 0, a server failure, or a 200 marked "ParseError" by handleErrorResponse
            // adds the request's Host header and the response's Server, Z-Server, Z-Proxy and
            // Backend headers. Each is "" when absent, and a null or empty header map adds
            // nothing.
            if (networkEvent.mSysCode == 0 || Utils.isServerFailure(networkEvent.mSysCode)
                    || (networkEvent.mSysCode == 200 && "ParseError".equals(errMsg))) {
                Map<String, String> requestHeaders = networkEvent.mRequestHeaders;
                if (requestHeaders != null && requestHeaders.size() > 0) {
                    String REQUEST_HOST_KEY = "Host";
                    String reqHost = requestHeaders.get(REQUEST_HOST_KEY);
                    if (reqHost == null) {
                        reqHost = "";
                    }
                    params.put("reqHost", reqHost);
                }

                Map<String, String> responseHeaders = networkEvent.mResponseHeaders;
                if (responseHeaders != null && responseHeaders.size() > 0) {
                    String SERVER_KEY = "Server";
                    String Z_SERVER_KEY = "Z-Server";
                    String Z_PROXY_KEY = "Z-Proxy";
                    String BACKEND_KEY = "Backend";
                    String server = responseHeaders.get(SERVER_KEY);
                    String zServer = responseHeaders.get(Z_SERVER_KEY);
                    String zProxy = responseHeaders.get(Z_PROXY_KEY);
                    String backend = responseHeaders.get(BACKEND_KEY);
                    if (server == null) {
                        server = "";
                    }
                    params.put("server", server);
                    if (zServer == null) {
                        zServer = "";
                    }
                    params.put("zServer", zServer);
                    if (zProxy == null) {
                        zProxy = "";
                    }
                    params.put("zProxy", zProxy);
                    if (backend == null) {
                        backend = "";
                    }
                    params.put("backend", backend);
                }
            }

        }
    }

    @Override
    public String getBlockRequestPath() {
        return mBlockRequestPath;
    }

    @Override
    public void setNetErrorMsg(String errMsg) {
        mNetErrorMsg = errMsg;
    }

    @Override
    public void setServerErrorMsg(String errMsg) {
        mServerErrorMsg = errMsg;
    }

    @Override
    public void setConnectivityType(int connectivityType) {
        mConnectivityType = connectivityType;
    }

    @Override
    public void setOnToastListener(OnToastListener listener) {
        // A new listener affects only toasts from later calls; passing null turns toasts off.
        mOnToastListener = listener;
    }

}
