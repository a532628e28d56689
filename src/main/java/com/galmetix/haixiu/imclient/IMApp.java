/*
 * Static glue between login state and chat and push. init stores the app and starts both managers,
 * and for a non-empty uid it binds chat to that user and subscribes its push channel. loginSuccess
 * and registerSuccess cache the user, bind and open the chat client, and subscribe. logoutSuccess
 * closes the client and unsubscribes. init must run first, since loginSuccess reads the stored
 * app.
 */
package com.galmetix.haixiu.imclient;

import android.text.TextUtils;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.galmetix.haixiu.app.HXApp;
import com.galmetix.haixiu.imclient.imlib.controller.ChatManager;
import com.galmetix.haixiu.imclient.service.CacheService;
import com.galmetix.haixiu.imclient.service.PushManager;
import com.galmetix.sdk.user.HXUserManager;

/**
 * 聊天与推送的入口：启动时初始化，登录、注册后打开当前用户的聊天客户端并订阅其推送频道，退出后关闭并退订
 */
public class IMApp {

    private static HXApp sApp;

    /**
     * Shared callback that ignores its result, so failures to open or close the client are not
     * reported.
     */
    private static final AVIMClientCallback NO_OP = new AVIMClientCallback() {
        @Override
        public void done(AVIMClient client, AVIMException e) {
        }
    };

    public static void init(HXApp app, String uid) {
        sApp = app;
        PushManager.getInstance().init(app);
        ChatManager.getInstance().init(app);
        // With no saved user, the chat client stays unbound until login.
        if (!TextUtils.isEmpty(uid)) {
            ChatManager.getInstance().setupManagerWithUserId(uid);
            PushManager.getInstance().subscribeCurrentUserChannel(uid);
        }
    }

    public static void registerSuccess() {
        loginSuccess();
    }

    public static void loginSuccess() {
        HXUserManager userManager = HXUserManager.getInstance(sApp);
        CacheService.registerUser(userManager.getUserData());
        ChatManager.getInstance().setupManagerWithUserId(userManager.getUid());
        ChatManager.getInstance().openClient(NO_OP);
        PushManager.getInstance().subscribeCurrentUserChannel(userManager.getUid());
    }

    public static void logoutSuccess() {
        ChatManager.getInstance().closeClient(NO_OP);
        PushManager.getInstance().unsubscribeCurrentUserChannel();
    }
}
