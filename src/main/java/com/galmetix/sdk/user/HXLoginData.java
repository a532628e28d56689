/*
 * Holds the signed-in user's session credentials (token, sign and cookie pair) together with
 * profile fields. HXUserManager stores it as JSON in preferences and treats a non-empty sign as
 * logged in.
 */
package com.galmetix.sdk.user;

import com.galmetix.hxapi.HXBaseData;

import java.io.Serializable;

/**
 * Users data.
 */
public class HXLoginData extends HXBaseData implements Serializable {
    public static final int GROUP_NORMAL = 0;
    public static final int GROUP_ADMIN = 100;
    public static final int GROUP_SUPER_ADMIN = 999;

    /**
     * HXUserManager.updateSign overwrites these four from HXSignData, while profile updates leave
     * them untouched.
     */
    public String token = "";
    public String sign = "";
    public String cookieKey = "";
    public String cookieValue = "";

    public String name = "";
    public String intro = "";
    public String id = "";
    public String location = "";
    public String avatar = "";
    public int follow;
    public int fans;
    public int black;
    public boolean isa;
    public String mobile = "";
    public String birthday = "";
    public int group; // 用户类型

    public String DBAccessToken = "";
    public String DBRefreshToken = "";
    public boolean isDoubanLogin;

    public int requestCode;
}
