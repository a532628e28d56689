/*
 * Keeps chat user profiles in a static map keyed by user id. Both methods lock on the class, so
 * reads and writes from different threads take turns.
 */
package com.galmetix.haixiu.imclient.imlib.utils;

import com.galmetix.sdk.user.HXLoginData;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天中用到的用户资料缓存（id -> 用户）
 */
public class AVUserCacheUtils {

    private static final Map<String, HXLoginData> sUsers = new HashMap<String, HXLoginData>();

    public static synchronized HXLoginData getCachedUser(String id) {
        return sUsers.get(id);
    }

    /**
     * A later put for the same id replaces the earlier entry. A missing id reads back as null.
     */
    public static synchronized void cacheUser(String id, HXLoginData user) {
        sUsers.put(id, user);
    }
}
