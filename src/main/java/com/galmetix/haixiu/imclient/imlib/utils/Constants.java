/*
 * Holds the intent extra key for the chat partner's id.
 */
package com.galmetix.haixiu.imclient.imlib.utils;

public class Constants {

    /**
     * 聊天对方的用户 id（Intent extra）
     */
    public static String MEMBER_ID = "member_id";
}
