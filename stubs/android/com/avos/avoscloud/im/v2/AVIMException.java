/*
 * Stand-in for the LeanCloud SDK (not served). See AVIMClient and PushService.
 */
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {

    public AVIMException(String message) {
        super(message);
    }
}
