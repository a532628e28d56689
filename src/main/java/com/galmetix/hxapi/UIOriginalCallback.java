/*
 * String-result callback type taken by ResponseHandler.handleUnpackResponse.
 */
package com.galmetix.hxapi;

public interface UIOriginalCallback extends UICallback<String> {
}
