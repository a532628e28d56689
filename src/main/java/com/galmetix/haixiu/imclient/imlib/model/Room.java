package com.galmetix.haixiu.imclient.imlib.model;

/**
 * 一个会话的摘要：对方、最后一条消息和未读数
 */
public class Room {

    private final String conversationId;
    private final String memberId;
    private final String lastMessage;
    private final long lastTime;
    private final int unreadCount;

    public Room(String conversationId, String memberId, String lastMessage, long lastTime, int unreadCount) {
        this.conversationId = conversationId;
        this.memberId = memberId;
        this.lastMessage = lastMessage;
        this.lastTime = lastTime;
        this.unreadCount = unreadCount;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
