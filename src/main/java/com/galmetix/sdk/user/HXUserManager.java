/*
 * Keeps the signed-in user's session and profile as one HXLoginData, cached in memory and mirrored
 * as JSON in a private SharedPreferences file, and pushes its cookie into the WebView cookie
 * store. The login, register, sign, profile and logout paths all go through updateLoginUser, which
 * replaces or edits the cached object and commits its JSON. The login state is recomputed on each
 * isLogin call from whether the cached sign is non-empty, so clearing the sign is what logs the
 * user out. After a login, register or logout, the web cookie is resynced and the
 * OnLogNotifyListener, if set, is told last.
 */
package com.galmetix.sdk.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.galmetix.hxapi.HXApi;
import com.galmetix.hxapi.UICallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HXUserManager
 */
public class HXUserManager {

    private static final String TAG = HXUserManager.class.getSimpleName();
    /**
     * Created by the first getInstance call; the context passed to any later call is ignored.
     */
    private static HXUserManager mInstance = null;

    public static final String STR_DIVIDER = "^#";

    public static final String USER_PREFERENCE_NAME = "galmetix_preference";
    private static final String KEY_LOGIN_USER = "key_login_user";
    public static final String KEY_CLIENT_ID = "key_client_id";

    public static final String WEB_COOKIE_KEY = "WebCookieKey";
    public static final String WEB_COOKIE_DOMAIN = "WebCookieDomain";

    /**
     * Holds the application context, so the singleton does not keep the caller's component alive.
     */
    private Context mCtx;

    /**
     * Filled lazily from preferences by the getters. getUserData hands out this same instance, so
     * edits to it change the cache before they are saved.
     */
    private HXLoginData mCacheLoginData = null; // cache the last user object.
    private SharedPreferences mPreferences = null;
    private boolean mIsLogin = false;
    private Gson mGsonTool = null;
    /**
     * Set while a sign refresh is in flight, so repeat refreshSign calls are dropped; both
     * callback paths clear it.
     */
    private boolean mGettingSign = false;

    /**
     * Both cookie objects are created on the first syncWebCookie call.
     */
    private CookieSyncManager mCookieSyncManager = null;
    private CookieManager mCookieManager = null;

    private OnLogNotifyListener mLogNotifyListener = null;

    public static final boolean DEFAULT_VALUE_BOOLEAN = false;
    public static final String DEFAULT_VALUE = "";
    public static final int DEFAULT_VALUE_INT = 0;

    private HXUserManager(Context ctx) {
        mCtx = ctx.getApplicationContext();
        mPreferences = ctx.getSharedPreferences(USER_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mGsonTool = new Gson();
    }

    /**
     * Get singleton
     */
    public static HXUserManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new HXUserManager(ctx);
        }
        return mInstance;
    }

    /**
     * 登录、注册、退出成功时触发的监听事件
     *
     * @param listener
     */
    public void setOnLogNotifyListener(OnLogNotifyListener listener) {
        this.mLogNotifyListener = listener;
    }

    /**
     * Get current user id.
     *
     * @return current user's uid
     */
    public String getUid() {
        // getUserData never returns null, because it falls back to a new HXLoginData, so before
        // any login this returns "" instead of failing.
        if (mCacheLoginData == null) {
            mCacheLoginData = getUserData();
        }
        return mCacheLoginData.id;
    }

    /**
     * Get current user nickname.
     *
     * @return current user's nickname
     */
    public String getUname() {
        if (mCacheLoginData == null) {
            mCacheLoginData = getUserData();
        }
        return mCacheLoginData.name;
    }

    /**
     * Get current user sign value.
     *
     * @return current user's sign
     */
    public String getSign() {
        if (mCacheLoginData == null) {
            mCacheLoginData = getUserData();
        }
        return mCacheLoginData.sign;
    }

    public String getToken() {
        if (mCacheLoginData == null) {
            mCacheLoginData = getUserData();
        }
        return mCacheLoginData.token;
    }

    /**
     * 修改用户名
     *
     * @param uname
     */
    public void setUname(String uname) {
        // Null or empty names are ignored, unlike setIntro, which stores "" for null.
        if (!TextUtils.isEmpty(uname)) {
            // This is the cached object itself, so the edit changes the cache before
            // updateLoginUser saves it.
            HXLoginData newData = getUserData();
            newData.name = uname;
            updateLoginUser(newData);
        }
    }

    public void setAvatar(String avatar) {
        if (!TextUtils.isEmpty(avatar)) {
            HXLoginData newData = getUserData();
            newData.avatar = avatar;
            updateLoginUser(newData);
        }
    }

    public void setIntro(String intro) {
        String newIntro = "";
        if (intro != null) {
            newIntro = intro;
        }

        HXLoginData newData = getUserData();
        newData.intro = newIntro;
        updateLoginUser(newData);
    }

    /**
     * updateSign calls this after the new sign is saved and before web cookies are synced.
     */
    public interface OnSignRefreshListener {
        public void onSignRefresh();
    }

    /**
     * Refresh token and sign.
     */
    public void refreshSign(final OnSignRefreshListener listener) {
        if (!mGettingSign) {
            String token = getToken();
            String uname = getUserData().name;

            mGettingSign = true;

            HXLoginApi.getSign(uname, token, new UICallback<HXSignData>() {
                @Override
                public void onSuccess(HXSignData response) {
                    updateSign(response, listener);
                    // The flag is cleared only after updateSign returns, so a refreshSign call
                    // made from inside onSignRefresh is still dropped.
                    mGettingSign = false; // reset the flag.
                }

                @Override
                public void onFailed(int code, String msg) {
                    // A failed refresh ends the session through the same path as a user logout.
                    logout();
                    mGettingSign = false; // reset the flag.
                }
            });
        }
    }

    /**
     * Register complete
     * @param data
     */
    public void registerComplete(HXLoginData data) {
        // Saves first, because syncWebCookie reads the cookie pair and the sign from the cache
        // that this call replaces.
        updateLoginUser(data);
        mIsLogin = true;

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(WEB_COOKIE_KEY, data.cookieKey).commit();

        syncWebCookie();

        if (mLogNotifyListener != null) {
            mLogNotifyListener.onRegisterSuccess(data);
        }
    }

    /**
     * Login complete: store the user and sync the web cookie.
     */
    public void loginComplete(HXLoginData data) {
        // Same steps as registerComplete; only the listener callback differs.
        updateLoginUser(data);
        mIsLogin = true;

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(WEB_COOKIE_KEY, data.cookieKey).commit();

        syncWebCookie();

        if (mLogNotifyListener != null) {
            mLogNotifyListener.onLoginSuccess(data);
        }
    }

    /**
     * Check login status
     *
     * @return true-login, false-logout.
     */
    public boolean isLogin() {
        checkLogin();

        return mIsLogin;
    }

    /**
     * Check login status
     */
    void checkLogin() {
        if (mCacheLoginData == null) {
            mCacheLoginData = getUserData();
        }

        // Login depends only on the sign. A stored user with a non-empty sign counts as logged in
        // even if its token is empty, and after clearLoginInfo the sign is "", so this yields
        // false.
        if (mCacheLoginData == null || mCacheLoginData.sign.equals("") || mCacheLoginData.sign.length() == 0) {
            mIsLogin = false;
        } else {
            mIsLogin = true;
        }
    }

    /**
     * Logout current user.<br>
     * 退出登录
     */
    public void logout() {
        HXLoginApi.logout(new UICallback<HXLoginData>() {
            @Override
            public void onSuccess(HXLoginData response) {
                logoutComplete();
            }

            @Override
            public void onFailed(int code, String msg) {
                // The server could not be told; the login is dropped on this device all the same.
                logoutComplete();
            }
        });
    }

    /**
     * Logout complete.
     */
    public void logoutComplete() {
        // Clears first, so the listener already sees the logged-out state when it runs.
        clearLoginInfo();

        if (mLogNotifyListener != null) {
            mLogNotifyListener.onLogoutSuccess();
        }
    }

    /**
     * Get hxLogin user object.
     *
     * @return current user cache.
     */
    public HXLoginData getUserData() {
        HXLoginData loginData = null;

        if (mCacheLoginData != null) {
            loginData = mCacheLoginData;
        } else {
            // A missing key yields "", which Gson turns into null, hence the fallback below.
            String userString = mPreferences.getString(KEY_LOGIN_USER, DEFAULT_VALUE);
            loginData = mGsonTool.fromJson(userString, HXLoginData.class);

            // The fallback is not put in the cache here; the getters assign it themselves.
            if (loginData == null) {
                loginData = new HXLoginData();
            }

        }

        return loginData;
    }

    /**
     * Update current login user's info.
     *
     * @param data
     */
    public void updateLoginUser(HXLoginData data) {
        // The passed object becomes the cache itself, so later edits by the caller also change the
        // cache.
        mCacheLoginData = data;

        SharedPreferences.Editor editor = mPreferences.edit();

        String userJson = mGsonTool.toJson(data);
        // commit writes synchronously, then the id and sign are handed to HXApi, so a cleared user
        // passes empty values there.
        editor.putString(KEY_LOGIN_USER, userJson).commit();

        // For sign...
        HXApi.getInstance().setUserInfo(true, data.id, data.sign);
    }

    /**
     * Update current login user's info.
     *
     * @param data
     */
    public void updateLoginUser(ProfileData data) {
        // Merges the profile fields into the existing login data and leaves the token, sign and
        // cookie pair as they are. Unlike the other overload, it does not call HXApi.setUserInfo.
        mCacheLoginData = getUserData();
        mCacheLoginData.id = data.id;
        mCacheLoginData.avatar = data.avatar;
        mCacheLoginData.black = data.black;
        mCacheLoginData.fans = data.fans;
        mCacheLoginData.follow = data.follow;
        mCacheLoginData.intro = data.intro;
        mCacheLoginData.isa = data.isa;
        mCacheLoginData.location = data.location;
        mCacheLoginData.name = data.name;
        mCacheLoginData.mobile = data.mobile;
        mCacheLoginData.birthday = data.birthday;
        mCacheLoginData.group = data.group;

        SharedPreferences.Editor editor = mPreferences.edit();

        String userJson = mGsonTool.toJson(mCacheLoginData);
        editor.putString(KEY_LOGIN_USER, userJson).commit();
    }


    /**
     * 清除当前登录用户的缓存
     */
    synchronized void clearLoginInfo() {
        // Every field is reset to its default, so the sign becomes "" and checkLogin reports
        // logged out from then on.
        HXLoginData loginData = new HXLoginData();
        loginData.id = "";
        loginData.sign = "";
        loginData.token = "";
        updateLoginUser(loginData);

        // Reset web cookies
        syncWebCookie();
    }

    /**
     * Update current sign and token and refresh cache.
     *
     * @param signData the new sign data.
     */
    public void updateSign(HXSignData signData, final OnSignRefreshListener listener) {
        if (mCacheLoginData == null) {
            mCacheLoginData = getUserData();
        }

        // This is an alias, not a copy, so the edits below apply to the cache directly.
        HXLoginData originValue = mCacheLoginData;
        originValue.token = signData.token;
        originValue.sign = signData.sign;
        originValue.cookieKey = signData.cookieKey;
        originValue.cookieValue = signData.cookieValue;

        updateLoginUser(originValue);

        // The listener runs before the web cookie is synced.
        if (listener != null) {
            listener.onSignRefresh();
        }

        // Sync cookie...
        syncWebCookie();
    }

    /**
     * Sync cookies in current user's info to the webview component.
     */
    public void syncWebCookie() {
        // Any exception inside is caught and discarded, so a failed sync gives the caller no
        // signal.
        try {
            if (mCookieSyncManager == null) {
                mCookieSyncManager = CookieSyncManager.createInstance(mCtx);
            }

            if (mCookieManager == null) {
                mCookieManager = CookieManager.getInstance();
            }

            if (mCacheLoginData == null) {
                mCacheLoginData = getUserData();
            }

            // Defaults for the logged-out case; the logged-in branch replaces cookieValue.
            String cookieValue = "value1";
            String domain = "sample-site.example";

            String cookieKey = mCacheLoginData.cookieKey;

            String cookiestr = cookieValue;

            // isLogin recomputes from the cache that was just saved, so the branch follows the
            // current sign.
            if (isLogin()) {
                cookieValue = mCacheLoginData.cookieValue == null ? DEFAULT_VALUE : mCacheLoginData.cookieValue;

                // For example, cookieKey "sid" and cookieValue "a b" give "sid=a+b; domain="
                // followed by the fixed domain.
                cookiestr = URLEncoder.encode(cookieKey) + "=" + URLEncoder.encode(cookieValue)
                        + "; domain=" + domain;
                mCookieManager.setAcceptCookie(true);
                mCookieManager.setCookie(domain, cookiestr);

            } else {
                // When logged out, the stored cookieKey ("" after clearLoginInfo) is paired with
                // the default value, and a fixed __galmetix cookie is also written.
                cookiestr = URLEncoder.encode(cookieKey) + "=" + URLEncoder.encode(cookieValue)
                        + "; domain=" + domain;
                String cookiehaixiu = "__galmetix" + "=" + "value1"
                        + "; domain=" + domain;

                mCookieManager.setAcceptCookie(true);
                mCookieManager.setCookie(domain, cookiehaixiu);
            }

            // Writes cookiestr in both cases; when logged in, this repeats the write made above.
            mCookieManager.setAcceptCookie(true);
            mCookieManager.setCookie(domain, cookiestr);
            // Flushes the cookie changes to the WebView's persistent store.
            mCookieSyncManager.sync();

        } catch (Exception e) {

        }
    }

    /**
     * Get network cookie.
     *
     * @return the cookie keyed by domain, or null when not logged in or no cookie key
     */
    public Map<String, String> getCookie() {
        Map<String, String> cookie = null;

        // isLogin also loads the cache, so mCacheLoginData is non-null below.
        if (isLogin()) {
            String cookieKey = mCacheLoginData.cookieKey;
            if (!TextUtils.isEmpty(cookieKey)) {
                String cookieValue = mCacheLoginData.cookieValue;
                String cookiestr = "";

                try {
                    // Encodes explicitly as UTF-8. For example, key "sid" and value "a b" become
                    // "sid=a+b; domain=" followed by the fixed domain.
                    cookiestr = URLEncoder.encode(cookieKey, "UTF-8") + "=" + URLEncoder.encode(cookieValue, "UTF-8")
                            + "; domain=sample-site.example";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // If encoding throws, the map is still returned, holding an empty string.
                cookie = new HashMap<>();
                cookie.put("sample-site.example", cookiestr);
            }
        }

        return cookie;
    }

    /**
     * 在SharePreferences中存字符串数组，注意split所需的分隔符
     * @param key
     * @param list
     */
    private void setPreferencesList(String key, List<String> list) {
        // A null list leaves the stored value unchanged. For example, ["a","b"] is saved as "a^#b"
        // with no trailing divider.
        if (list != null) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                stringBuffer.append(list.get(i));
                if (i != list.size() - 1)
                    stringBuffer.append(STR_DIVIDER);
            }
            mPreferences.edit().putString(key, stringBuffer.toString()).commit();
        }
    }

    /**
     * 在SharePreferences取字符串数组，注意split所需的分隔符
     * @param key
     * @return
     */
    private List<String> getPreferencesList(String key) {
        List<String> list = null;

        String string = mPreferences.getString(key, DEFAULT_VALUE);
        // An empty string counts as absent, so an empty list saved by setPreferencesList reads
        // back as null.
        if (!DEFAULT_VALUE.equals(string)) {
            // The backslash makes ^ literal in the regex. split drops trailing empty items, and
            // the list returned by Arrays.asList is fixed-size. Any item that itself contains ^#
            // comes back split in two.
            list = Arrays.asList(string.split("\\" + STR_DIVIDER));
        }

        return list;
    }

    /**
     * 登录、注册、退出成功时触发的监听事件
     */
    public interface OnLogNotifyListener {
        /**
         * 登录成功
         *
         * @param data
         */
        public void onLoginSuccess(HXLoginData data);

        /**
         * 注册成功
         */
        public void onRegisterSuccess(HXLoginData data);

        /**
         * 退出成功
         */
        public void onLogoutSuccess();
    }

}
