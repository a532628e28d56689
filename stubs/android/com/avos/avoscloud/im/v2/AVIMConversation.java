/*
 * Stand-in for the LeanCloud SDK (not served). See AVIMClient.
 */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AVIMConversation {

    private final String conversationId;
    private final List<String> members;
    final List<AVIMMessage> messages;
    private final AVIMClient client;

    AVIMConversation(String conversationId, List<String> members, List<AVIMMessage> messages, AVIMClient client) {
        this.conversationId = conversationId;
        this.members = Collections.unmodifiableList(new ArrayList<String>(members));
        this.messages = messages;
        this.client = client;
    }

    public String getConversationId() {
        return conversationId;
    }

    public List<String> getMembers() {
        return members;
    }

    /**
     * Keeps the message and hands it to every other member whose client is open.
     */
    public void sendMessage(final AVIMMessage message, final AVIMConversationCallback callback) {
        if (client == null || !client.isOpen()) {
            AVIMClient.runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.done(new AVIMException("client is not open"));
                }
            });
            return;
        }
        message.from = client.getClientId();
        message.conversationId = conversationId;
        message.timestamp = System.currentTimeMillis();
        synchronized (messages) {
            messages.add(message);
        }
        AVIMClient.deliver(this, message);
        AVIMClient.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }

    /**
     * The latest messages, oldest first.
     */
    public void queryMessages(int limit, final AVIMMessagesQueryCallback callback) {
        final List<AVIMMessage> result;
        synchronized (messages) {
            result = new ArrayList<AVIMMessage>(messages.subList(Math.max(0, messages.size() - limit), messages.size()));
        }
        AVIMClient.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(result, null);
            }
        });
    }
}
