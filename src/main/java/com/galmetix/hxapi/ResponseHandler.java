/*
 * Declares how network results reach the UI: implementations pass errors, parsed data and raw
 * response strings to callbacks, record stats against a NetworkEvent, and send message text to an
 * OnToastListener.
 */
package com.galmetix.hxapi;

import com.galmetix.net.HXRequest;

public interface ResponseHandler {
    String getBlockRequestPath();

    void setConnectivityType(int connectivityType);

    <T> void handleErrorResponse(HXRequest request, int statusCode, String errMsg,
                                 boolean showToast, UICallback<T> callback, NetworkEvent networkEvent);

    /**
     * @return true if response was accepted and handled
     */
    <T extends HXBaseData> boolean handleResponse(T data,
                                                  boolean showToast, UICallback<T> callback, NetworkEvent networkEvent, boolean retryWhenTokenExpire);

    /**
     * Counterpart of handleResponse for a raw response string, reporting through a
     * UIOriginalCallback instead of a typed UICallback.
     */
    boolean handleUnpackResponse(String response, boolean showToast,
                                 UIOriginalCallback callback, NetworkEvent networkEvent, boolean retryWhenTokenExpire);

    void stats(NetworkEvent networkEvent, int errCode, String errMsg);

    /**
     * Used by childs to handle results from requests
     *
     * @return true if response was accepted and handle
     */
    <T> boolean handleResponseStatus(int errCode, String errMessage, T result,
                                     boolean showToast, UICallback<T> callback, NetworkEvent networkEvent, boolean retryWhenTokenExpire);

    /**
     * Network failures and server failures each get their own message setter, so the two can carry
     * different text.
     */
    void setNetErrorMsg(String errMsg);

    void setServerErrorMsg(String errMsg);


    void setOnToastListener(OnToastListener listener);

    interface OnToastListener {
        void onToast(String msg);
    }
}
