/*
 * Stand-in for the LeanCloud SDK (not served). See AVIMClient and PushService.
 */
package com.avos.avoscloud.im.v2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AVIMMessageManager {

    static final List<AVIMMessageHandler> handlers = new CopyOnWriteArrayList<AVIMMessageHandler>();

    public static void registerMessageHandler(AVIMMessageHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterMessageHandler(AVIMMessageHandler handler) {
        handlers.remove(handler);
    }
}
