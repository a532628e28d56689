/*
 * Holds the process-wide chat state for one signed-in user: the client id, that user's rooms table
 * and the conversation currently on screen. init must run first; it keeps the application context
 * and registers the message handler. setupManagerWithUserId then picks the user and opens that
 * user's table, and closeClient drops all three fields. Incoming messages for the current client
 * are written to the rooms table, counted as unread unless their conversation is the one being
 * viewed, and posted on the event bus. Text that is sent is recorded the same way without unread,
 * then pushed to the recipient when the recipient is offline.
 */
package com.galmetix.haixiu.imclient.imlib.controller;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMOnlineClientsCallback;
import com.galmetix.haixiu.imclient.imlib.event.ImTypeMessageEvent;
import com.galmetix.haixiu.imclient.service.PushManager;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HXEvent;

import java.util.Collections;
import java.util.List;

/**
 * 聊天的入口：当前用户的聊天客户端、会话表，收到消息时记入会话表并发出 {@link ImTypeMessageEvent}
 */
public class ChatManager {

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static ChatManager sInstance;

    private Context mContext;
    private String mSelfId;
    private RoomsTable mRoomsTable;
    private String mChattingConvId;

    /**
     * One handler serves all clients. It ignores messages while no user is set up, or when the
     * receiving client is not the current user.
     */
    private final AVIMMessageHandler mMessageHandler = new AVIMMessageHandler() {
        @Override
        public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
            if (mRoomsTable == null || !client.getClientId().equals(mSelfId)) {
                return;
            }
            // Example: while viewing conversation A, a message in A is stored as read, and a
            // message in B raises B's unread count by one.
            boolean unread = !conversation.getConversationId().equals(mChattingConvId);
            mRoomsTable.updateRoom(conversation.getConversationId(), message.getFrom(), message.getContent(),
                    message.getTimestamp(), unread);
            // Posted after the table write, so subscribers that reload from the table see the new
            // row.
            HXEvent.getBus().post(new ImTypeMessageEvent(message, conversation));
        }
    };

    /**
     * Synchronized so that concurrent first calls end up sharing one instance.
     */
    public static synchronized ChatManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, because the singleton outlives
        // any activity.
        mContext = context.getApplicationContext();
        // Removes any earlier registration of this same handler before adding it, for when init is
        // called more than once.
        AVIMMessageManager.unregisterMessageHandler(mMessageHandler);
        AVIMMessageManager.registerMessageHandler(mMessageHandler);
    }

    public void setupManagerWithUserId(String userId) {
        // The same user again keeps the existing table. A new id replaces it with a table backed
        // by that user's own database file. A null userId throws here.
        if (userId.equals(mSelfId)) {
            return;
        }
        mSelfId = userId;
        mRoomsTable = new RoomsTable(mContext, userId);
    }

    public String getSelfId() {
        return mSelfId;
    }

    /**
     * Uses mSelfId, so setupManagerWithUserId has to come first.
     */
    public void openClient(AVIMClientCallback callback) {
        AVIMClient.getInstance(mSelfId).open(callback);
    }

    public void closeClient(AVIMClientCallback callback) {
        if (mSelfId != null) {
            AVIMClient.getInstance(mSelfId).close(callback);
        }
        // State is cleared even when no user was set, and without waiting for the close callback.
        // From then on the handler's null check drops incoming messages and the list shows no
        // rooms.
        mSelfId = null;
        mRoomsTable = null;
        mChattingConvId = null;
    }

    public RoomsTable getRoomsTable() {
        return mRoomsTable;
    }

    /**
     * 与 memberId 的单聊会话
     */
    public void fetchConversationWithUserId(String memberId, AVIMConversationCreatedCallback callback) {
        // The member list passed holds only the other user.
        AVIMClient.getInstance(mSelfId).createConversation(Collections.singletonList(memberId), callback);
    }

    /**
     * 正在聊天的会话收到的消息不计未读，进入时清空它的未读数；传 null 表示离开
     */
    public void setChattingConversationId(String convId) {
        // Entering a conversation resets its stored unread count. Passing null changes no counts,
        // but later messages in that conversation count as unread again.
        mChattingConvId = convId;
        if (convId != null && mRoomsTable != null) {
            mRoomsTable.clearUnread(convId);
        }
    }

    /**
     * 发送文字消息；对方不在线时推送到对方的频道
     */
    public void sendTextMessage(final AVIMConversation conversation, final String memberId, final String text,
                                final AVIMConversationCallback callback) {
        final AVIMMessage message = new AVIMMessage();
        message.setContent(text);
        conversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                // Only a successful send updates the table and starts the online check. The
                // caller's callback runs either way, with the error or null.
                if (e == null && mRoomsTable != null) {
                    // memberId is the recipient, so the room row names the other user. unread is
                    // false because this user wrote the message.
                    mRoomsTable.updateRoom(conversation.getConversationId(), memberId, text, message.getTimestamp(), false);
                    pushIfOffline(memberId, text);
                }
                callback.done(e);
            }
        });
    }

    /**
     * Asks the server whether the recipient's client is online, and sends no push if that query
     * fails. The push text is the sender's name, a colon and the message: uname "foo" and text
     * "hi" give "foo: hi".
     */
    private void pushIfOffline(final String memberId, final String text) {
        AVIMClient.getInstance(mSelfId).getOnlineClients(Collections.singletonList(memberId), new AVIMOnlineClientsCallback() {
            @Override
            public void done(List<String> onlineClients, AVIMException e) {
                if (e == null && !onlineClients.contains(memberId)) {
                    String name = HXUserManager.getInstance(mContext).getUname();
                    PushManager.getInstance().pushMessage(memberId, name + ": " + text, "haixiu://im");
                }
            }
        });
    }
}
