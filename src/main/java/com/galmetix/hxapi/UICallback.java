/*
 * Delivers either a typed result or a status code with an error message.
 */
package com.galmetix.hxapi;

public interface UICallback<T> {
    void onSuccess(T response);

    void onFailed(int statusCode, String errorMessage);
}
