package com.galmetix.hxapi;

import com.galmetix.net.HXRequest;

/**
 * Routes request results to UICallback and NetworkEvent. The boolean handlers return true when the
 * response was accepted and handled.
 */
public interface ResponseHandler {
    String getBlockRequestPath();

    void setConnectivityType(int connectType);

    <T> void handleErrorResponse(HXRequest request, int status, String rawResponse,
                                 boolean showNetErrorMsg, UICallback<T> callback, NetworkEvent event);

    /**
     * @return true if response was accepted and handled
     */
    <T extends HXBaseData> boolean handleResponse(T response,
                                                  boolean showServerErrorMsg, UICallback<T> uiCb, NetworkEvent eventCb, boolean handleFailed);

    /**
     * Takes the unparsed response text and reports to a String-typed UIOriginalCallback instead of
     * parsed HXBaseData.
     */
    boolean handleUnpackResponse(String rawResponse, boolean showServerErrorMsg,
                                 UIOriginalCallback uiCb, NetworkEvent eventCb, boolean handleFailed);

    void stats(NetworkEvent event, int time, String reqUrl);

    /**
     * Used by childs to handle results from requests
     *
     * @return true if response was accepted and handle
     */
    <T> boolean handleResponseStatus(int statusCode, String rawResponse, T response,
                                     boolean showServerErrorMsg, UICallback<T> uiCb, NetworkEvent eventCb, boolean handleFailed);

    void setNetErrorMsg(String msg);

    void setServerErrorMsg(String msg);

    void setOnToastListener(OnToastListener listener);

    interface OnToastListener {
        void onToast(String msg);
    }
}
