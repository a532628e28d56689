/*
 * Separate String-result callback type that adds no methods to UICallback.
 */
package com.galmetix.hxapi;

public interface UIRawCallback extends UICallback<String> {
}
