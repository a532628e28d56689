/*
 * Static wrappers for the user profile endpoints: each builds a string parameter map, sends it as
 * a GET or POST through the HXApi singleton with the class to parse the reply into, and passes the
 * result to the caller's callback. postAvatar chains two requests, an image upload followed by a
 * profile update. checkDoubanLogin fetches a web page and inspects its raw text instead of parsing
 * a response class.
 */
package com.galmetix.haixiu.profile;

import android.graphics.Bitmap;

import com.galmetix.haixiu.data.HXUploadImageData;
import com.galmetix.haixiu.index.InitConfig;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.profile.activity.HXUserListActivity;

import com.galmetix.haixiu.profile.data.UserListData;
import com.galmetix.hxapi.HXApi;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;
import com.galmetix.hxapi.UIOriginalCallback;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.ProfileData;

import java.util.HashMap;
import java.util.Map;

public class ProfileApi {

    /**
     * Lookups, block and follow actions are sent as GET, while report, feedback and profile edits
     * are sent as POST.
     */
    public static final String GET_PROFILE = "https://www.app-server.example/app/shy/user/profile/v1/info";
    public static final String GET_POST_TOPIC_LIST_URL = "https://www.app-server.example/app/shy/user/home/v1/posts";
    public static final String GET_LIKE_TOPIC_LIST_URL = "https://www.app-server.example/app/shy/user/home/v1/likes";
    public static final String GET_REPLY_TOPIC_LIST_URL = "https://www.app-server.example/app/shy/user/home/v1/comments";
    public static final String ADD_BLACK = "https://www.app-server.example/app/shy/user/action/v1/black";
    public static final String CANCEL_BLACK = "https://www.app-server.example/app/shy/user/action/v1/unblack";
    public static final String REPORT = "https://www.app-server.example/app/shy/topic/action/v1/report";
    public static final String CALLBACK = "https://www.app-server.example/app/shy/user/action/v1/feedback";
    public static final String FOLLOW = "https://www.app-server.example/app/shy/user/action/v1/follow";
    public static final String UNFOLLOW = "https://www.app-server.example/app/shy/user/action/v1/unfollow";
    public static final String FOLLOWS = "https://www.app-server.example/app/shy/user/profile/v1/follows";
    public static final String FANS = "https://www.app-server.example/app/shy/user/profile/v1/fans";
    public static final String BLACKS = "https://www.app-server.example/app/shy/user/profile/v1/blacks";
    public static final String MODIFY_PROFILE = "https://www.app-server.example/app/shy/user/account/v1/modify";

    public static final String CHECK_DOUBAN_LOGIN = "http://www.douban.com/group/galmetix/new_topic";

    /**
     * Values for the type argument of getUserTopicListData.
     */
    public static final int TOPIC_TYPE_POST = 0;
    public static final int TOPIC_TYPE_LIKE = 1;
    public static final int TOPIC_TYPE_REPLY = 2;

    /**
     * Requests one user's profile, with the reply parsed into ProfileData.
     */
    public static void getProfileData(String userId, UICallback<ProfileData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        HXApi.getInstance().get(GET_PROFILE, params, ProfileData.class, true,
                uiCallback);
    }

    /**
     * Pages through a user's topics: start and limit are sent as the start and count parameters,
     * turned into strings by concatenation.
     */
    public static void getUserTopicListData(int type, String userId, int start, int limit,
                                            UICallback<TopicListData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", userId);
        params.put("start", start + "");
        params.put("count", limit + "");

        // Any type other than POST or LIKE, including unknown values, falls through to the reply
        // list; every branch overwrites this initial value.
        String url = GET_POST_TOPIC_LIST_URL;
        if (type == TOPIC_TYPE_POST) {
            url = GET_POST_TOPIC_LIST_URL;
        } else if (type == TOPIC_TYPE_LIKE) {
            url = GET_LIKE_TOPIC_LIST_URL;
        } else {
            url = GET_REPLY_TOPIC_LIST_URL;
        }

        HXApi.getInstance().get(url, params, TopicListData.class, true, uiCallback);
    }

    /**
     * Blocks userId; cancelBlack below undoes it through CANCEL_BLACK.
     */
    public static void addBlack(String userId, UICallback<HXBaseData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        HXApi.getInstance().get(ADD_BLACK, params, HXBaseData.class, true,
                uiCallback);
    }

    public static void cancelBlack(String userId, UICallback<HXBaseData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        HXApi.getInstance().get(CANCEL_BLACK, params, HXBaseData.class, true,
                uiCallback);
    }

    /**
     * Reports an object; objectType and reason are sent as decimal strings alongside objectId.
     */
    public static void report(int objectType, String objectId, int reason,
                              UICallback<HXBaseData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("objectId", objectId);
        params.put("objectType", objectType + "");
        params.put("reason", reason + "");
        HXApi.getInstance().post(REPORT, params, HXBaseData.class, true,
                uiCallback);
    }

    /**
     * Posts free-text feedback in the content field.
     */
    public static void callback(String content,
                                UICallback<HXBaseData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        HXApi.getInstance().post(CALLBACK, params, HXBaseData.class, true,
                uiCallback);
    }

    /**
     * follow and unfollow each send only userId, as a GET.
     */
    public static void follow(String userId, UICallback<HXBaseData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        HXApi.getInstance().get(FOLLOW, params, HXBaseData.class,
                true, uiCallback);
    }

    public static void unfollow(String userId, UICallback<HXBaseData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        HXApi.getInstance().get(UNFOLLOW, params, HXBaseData.class,
                true, uiCallback);
    }

    /**
     * Lists follows or fans, paged by start; any other type value requests BLACKS.
     */
    public static void getUserList(int type, String userId, int start, UICallback<UserListData> uiCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("start", start + "");
        String url = null;
        if (type == HXUserListActivity.TYPE_FOLLOWS) {
            url = FOLLOWS;
        } else if (type == HXUserListActivity.TYPE_FANS) {
            url = FANS;
        } else {
            url = BLACKS;
        }
        HXApi.getInstance().get(url, params, UserListData.class, true, uiCallback);
    }

    /**
     * Uploads the bitmap under key, using the upload token from InitConfig's image config, then
     * saves the resulting address as the avatar. The caller's callback therefore receives the
     * profile update's result, not the upload's.
     */
    public static void postAvatar(String key, Bitmap bitmap, final UICallback<HXLoginData> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", key);
        params.put("token", InitConfig.getInstance().getData().getImage().token);

        HXApi.getInstance().postImage("https://upload.qiniu.com/", key, bitmap, 100, params, HXUploadImageData.class, new UICallback<HXUploadImageData>() {

            @Override
            public void onSuccess(HXUploadImageData response) {
                // The saved address is the configured image domain with the returned key appended
                // directly, with no separator added.
                saveAvatar(InitConfig.getInstance().getData().getImage().domain + response.key, callback);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // Upload errors reach the caller as code 0 with an empty message; the original
                // code and text are dropped.
                callback.onFailed(0, "");
            }

        });
    }

    /**
     * Each save method posts a single field to MODIFY_PROFILE and parses the reply as HXLoginData;
     * only the field name differs between them.
     */
    public static void saveAddress(String location, UICallback<HXLoginData> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("location", location);
        HXApi.getInstance().post(MODIFY_PROFILE, params, HXLoginData.class, true, callback);
    }

    public static void saveBirthday(String birthday, UICallback<HXLoginData> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("birthday", birthday);
        HXApi.getInstance().post(MODIFY_PROFILE, params, HXLoginData.class, true, callback);
    }

    /**
     * The intro is sent in the signature field.
     */
    public static void saveIntro(String intro, UICallback<HXLoginData> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("signature", intro);
        HXApi.getInstance().post(MODIFY_PROFILE, params, HXLoginData.class, true, callback);
    }

    /**
     * The nickname is sent in the name field.
     */
    public static void saveNickname(String nickname, UICallback<HXLoginData> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", nickname);
        HXApi.getInstance().post(MODIFY_PROFILE, params, HXLoginData.class, true, callback);
    }

    public static void saveAvatar(String avatarUrl, UICallback<HXLoginData> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("avatar", avatarUrl);
        HXApi.getInstance().post(MODIFY_PROFILE, params, HXLoginData.class, true, callback);
    }

    /**
     * Fetches the CHECK_DOUBAN_LOGIN page as raw text with no parameters. The check succeeds only
     * when the body contains a fixed marker phrase; a missing phrase and a failed request both
     * call onFailed. When checkCallback is null, both outcomes do nothing.
     */
    public static void checkDoubanLogin(final CheckCallback checkCallback) {
        HXApi.getInstance().get(CHECK_DOUBAN_LOGIN, null, false, new
                UIOriginalCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (checkCallback != null) {
                            if (response.contains("小组发言")) {
                                checkCallback.onSuccess();
                            } else {
                                checkCallback.onFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        if (checkCallback != null) {
                            checkCallback.onFailed();
                        }
                    }
                });
    }

    /**
     * Receives the outcome of checkDoubanLogin.
     */
    public interface CheckCallback {
        void onSuccess();

        void onFailed();
    }

}
