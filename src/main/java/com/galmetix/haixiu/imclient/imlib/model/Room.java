/*
 * Immutable row of the recent conversations list. The rooms table builds it from stored columns,
 * and the list adapter reads it for the name lookup, the message text and the unread badge.
 */
package com.galmetix.haixiu.imclient.imlib.model;

/**
 * 一个会话的摘要：对方、最后一条消息和未读数
 */
public class Room {

    private final String memberId;
    private final String lastMessage;
    /**
     * Zero hides the badge in the list row.
     */
    private final int unreadCount;

    public Room(String memberId, String lastMessage, int unreadCount) {
        this.memberId = memberId;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
