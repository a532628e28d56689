/*
 * Stand-in for the LeanCloud SDK (not served). See AVIMClient and PushService.
 */
package com.avos.avoscloud;

public class AVQuery<T> {

    String containsKey;
    String containsValue;

    public AVQuery<T> whereContains(String key, String value) {
        containsKey = key;
        containsValue = value;
        return this;
    }
}
