package com.galmetix.net;

/**
 * Callback used to receive the parsed response object.
 *
 * @param <T> the type of object to receive
 */
public interface RequestCallback<T> {

    /**
     * Called when a response is received.
     */
    public void onResponse(T response);


    /**
     * Called when received bad request or server error.
     *
     * @param errorCode    the error code
     * @param errorMessage the error description represent.
     */
    public void onFailed(int errorCode, String errorMessage);
}
