/*
 * Builds request parameters for account actions and hands each request to the HXApi singleton,
 * which sends it to a fixed endpoint and reports back through the caller's UICallback, typed to
 * the expected response class. Every method is static and keeps no state, so the class imposes no
 * call order. The three find-password calls are separate requests, so the caller sequences them:
 * get a code, check it, then set the password. Each password is passed through HXUtils.md5 before
 * it goes into the parameter map.
 */
package com.galmetix.sdk.user;

import android.text.TextUtils;

import com.galmetix.hxapi.HXApi;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;
import com.galmetix.sdk.util.HXUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Users Api.
 */
public class HXLoginApi {

    public static final String LOGIN = "https://www.sample-site.example/app/shy/user/account/v1/login";
    public static final String LOGOUT = "https://www.sample-site.example/app/shy/user/account/v1/logout";
    public static final String GET_CAPTCHA = "https://www.sample-site.example/app/shy/user/account/v1/msgcode";
    public static final String REGISTER = "https://www.sample-site.example/app/shy/user/account/v1/registerbymobile";
    public static final String AUTH_WEIXIN_COMPLETE_URL = "https://www.sample-site.example/app/shy/user/account/v1/complete";
    public static final String FIND_PASSWORD_GET_CAPTCHA = "https://www.sample-site.example/app/shy/user/account/v1/findpassword";
    public static final String FIND_PASSWORD_CHECK_CAPTCHA = "https://www.sample-site.example/app/shy/user/account/v1/checkmsgcode";
    public static final String UPDATE_PASSWORD = "https://www.sample-site.example/app/shy/user/account/v1/updatepassword";
    public static final String GET_DOUBAN_AUTH_URL = "https://www.sample-site.example/app/shy/user/doubanauth/v1/doubanauthurl";
    public static final String AUTH_WEIXIN_URL = "https://www.sample-site.example/app/shy/user/weixinauth/v1/userinfo";

    /**
     * Normal login
     */
    public static void normalLogin(String phoneNumber, String password, UICallback<HXLoginData> callback) {
        // Sends the phone number as username plus the hashed password in a POST; the result type
        // HXLoginData is the object HXUserManager.loginComplete stores.
        Map<String, String> params = new HashMap<>();
        params.put("username", phoneNumber);
        params.put("password", HXUtils.md5(password));

        HXApi.getInstance().post(LOGIN, params, HXLoginData.class, true, callback);
    }

    /**
     * logout
     */
    public static void logout(UICallback<HXLoginData> callback) {
        // Sends no parameters and, unlike every other call here, passes false as the fourth
        // argument to HXApi.
        HXApi.getInstance().get(LOGOUT, null, HXLoginData.class, false, callback);
    }

    /**
     * get sign
     */
    public static void getSign(String userName, String token, UICallback<HXSignData> callback) {
    }

    /**
     * get captcha
     */
    public static void getCaptcha(String phoneNumber, UICallback<HXBaseData> callback) {
        // Only the mobile number is sent, under the key mobile.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        HXApi.getInstance().get(GET_CAPTCHA, params, HXBaseData.class, true, callback);
    }

    /**
     * Register.
     */
    public static void register(String phoneNumber, String captcha, String nickname, String password, String sign, UICallback<HXLoginData> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        params.put("msgCode", captcha);
        params.put("name", nickname);
        params.put("password", HXUtils.md5(password));

        // A non-empty sign switches the request to the complete endpoint and adds a _sign field;
        // null or "" (TextUtils.isEmpty) posts a plain registration. For example, sign "abc" posts
        // mobile, msgCode, name, password and _sign=abc to AUTH_WEIXIN_COMPLETE_URL, while sign ""
        // posts the first four to REGISTER.
        if (!TextUtils.isEmpty(sign)) {
            params.put("_sign", sign);
            HXApi.getInstance().post(AUTH_WEIXIN_COMPLETE_URL, params, HXLoginData.class, true, callback);
        } else {
            HXApi.getInstance().post(REGISTER, params, HXLoginData.class, true, callback);
        }
    }

    /**
     * get captcha
     */
    public static void getFindPasswordCaptcha(String phoneNumber, UICallback<HXBaseData> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        HXApi.getInstance().get(FIND_PASSWORD_GET_CAPTCHA, params, HXBaseData.class, true, callback);
    }

    /**
     * 找回密码时检验验证码是否正确.
     */
    public static void checkFindPasswordCaptcha(String phoneNumber, String captcha, UICallback<HXBaseData> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        params.put("msgCode", captcha);
        // Only verifies the code. updatePassword does not resend it, so the mobile number is the
        // only value the two requests share.
        HXApi.getInstance().get(FIND_PASSWORD_CHECK_CAPTCHA, params, HXBaseData.class, true, callback);
    }

    /**
     * 找回密码时重设或修改密码.
     */
    public static void updatePassword(String phoneNumber, String password, UICallback<HXBaseData> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        // The new password is hashed the same way as in normalLogin and register.
        params.put("password", HXUtils.md5(password));
        HXApi.getInstance().post(UPDATE_PASSWORD, params, HXBaseData.class, true, callback);
    }

    public static void getDoubanAuthUrl(UICallback<HXGetDoubanAuthUrlData> callback) {
        // Takes no parameters; authUrl in the response stays "" if the reply leaves it out.
        HXApi.getInstance().get(GET_DOUBAN_AUTH_URL, null, HXGetDoubanAuthUrlData.class, true, callback);
    }

    public static void authWeixin(String code, UICallback<HXLoginData> callback) {
        Map<String, String> params = new HashMap<>();
        // The code is sent unchanged under the key code, and a successful reply arrives as
        // HXLoginData, the same type as a normal login.
        params.put("code", code);
        HXApi.getInstance().get(AUTH_WEIXIN_URL, params, HXLoginData.class, true, callback);
    }
}
