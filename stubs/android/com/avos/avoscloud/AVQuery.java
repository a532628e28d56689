/*
 * Stand-in for the LeanCloud SDK (not served). See AVIMClient and PushService.
 */
package com.avos.avoscloud;

public class AVQuery<T> {

    String equalKey;
    String equalValue;

    /** On an array field such as an installation's channels: the array holds this value. */
    public AVQuery<T> whereEqualTo(String key, String value) {
        equalKey = key;
        equalValue = value;
        return this;
    }
}
