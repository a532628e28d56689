/*
 * Stand-in for the LeanCloud SDK (not served). See AVIMClient and PushService.
 */
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

import java.util.List;

public abstract class AVIMOnlineClientsCallback {

    public abstract void done(List<String> onlineClients, AVIMException e);
}
