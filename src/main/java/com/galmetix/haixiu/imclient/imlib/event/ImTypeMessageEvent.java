/*
 * Carries one received message and its conversation over the event bus, from the chat manager's
 * handler to subscribers such as the recent conversations list.
 */
package com.galmetix.haixiu.imclient.imlib.event;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;

/**
 * 收到一条聊天消息
 */
public class ImTypeMessageEvent {

    public final AVIMMessage message;
    public final AVIMConversation conversation;

    public ImTypeMessageEvent(AVIMMessage message, AVIMConversation conversation) {
        this.message = message;
        this.conversation = conversation;
    }
}
