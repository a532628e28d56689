/*
 * Stand-in for the LeanCloud IM SDK (not served): a small working replacement that keeps its
 * clients, conversations and messages in this process. A conversation is unique to its set of
 * members; a message sent in it is kept, and handed (on the main thread) to each registered
 * AVIMMessageHandler for every other member whose client is open. Callbacks run on the main thread.
 */
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMOnlineClientsCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AVIMClient {

    private static final Map<String, AVIMClient> sClients = new HashMap<String, AVIMClient>();
    private static final Map<String, AVIMConversation> sConversations = new HashMap<String, AVIMConversation>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final String clientId;
    private volatile boolean open;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = sClients.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            sClients.put(clientId, client);
        }
        return client;
    }

    public String getClientId() {
        return clientId;
    }

    boolean isOpen() {
        return open;
    }

    /**
     * open and close always succeed at once here: the flag flips immediately and the callback gets
     * a null exception. The LeanCloud SDK instead talks to its server and can report an error.
     */
    public void open(final AVIMClientCallback callback) {
        open = true;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(AVIMClient.this, null);
            }
        });
    }

    public void close(final AVIMClientCallback callback) {
        open = false;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(AVIMClient.this, null);
            }
        });
    }

    /**
     * The conversation of exactly these members (this client included), made on first use.
     */
    public void createConversation(List<String> members, final AVIMConversationCreatedCallback callback) {
        TreeSet<String> all = new TreeSet<String>(members);
        all.add(clientId);
        String id = "conv:" + android.text.TextUtils.join(",", all);
        AVIMConversation conversation;
        synchronized (AVIMClient.class) {
            conversation = sConversations.get(id);
            if (conversation == null) {
                conversation = new AVIMConversation(id, new ArrayList<String>(all), new ArrayList<AVIMMessage>(), null);
                sConversations.put(id, conversation);
            }
        }
        final AVIMConversation result = view(conversation);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(result, null);
            }
        });
    }

    /**
     * Only clients opened in this process count as online; the LeanCloud SDK asks its server.
     */
    public void getOnlineClients(List<String> clients, final AVIMOnlineClientsCallback callback) {
        final List<String> online = new ArrayList<String>();
        synchronized (AVIMClient.class) {
            for (String id : clients) {
                AVIMClient client = sClients.get(id);
                if (client != null && client.open) {
                    online.add(id);
                }
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(online, null);
            }
        });
    }

    /**
     * The same conversation as this client sees it: it sends as this client.
     */
    private AVIMConversation view(AVIMConversation shared) {
        return new AVIMConversation(shared.getConversationId(), shared.getMembers(), shared.messages, this);
    }

    static void deliver(AVIMConversation conversation, final AVIMMessage message) {
        for (String member : conversation.getMembers()) {
            final AVIMClient client;
            synchronized (AVIMClient.class) {
                client = sClients.get(member);
            }
            if (client == null || !client.open || member.equals(message.getFrom())) {
                continue;
            }
            final AVIMConversation view = client.view(conversation);
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    for (AVIMMessageHandler handler : AVIMMessageManager.handlers) {
                        handler.onMessage(message, view, client);
                    }
                }
            });
        }
    }

    static void runOnMain(Runnable runnable) {
        sMainHandler.post(runnable);
    }
}
