/*
 * Static wrappers for the topic detail endpoints. Each wrapper builds a string parameter map and
 * passes it to the shared HXApi instance with a result class and the callback. Only postComment
 * uses POST; every other call, including like, unlike, delete and essence, uses GET. Numbers are
 * sent as decimal strings.
 */
package com.galmetix.haixiu.detail;

import android.text.TextUtils;

import com.galmetix.haixiu.detail.data.CommentData;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.hxapi.HXApi;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;

import java.util.HashMap;
import java.util.Map;

public class DetailApi {

    /**
     * These are the endpoints for the full comment list, the author-only comment list and posting
     * a comment.
     */
    private static final String COMMENT_LIST = "https://www.galmetix.com/app/shy/topic/comment/v1/list";
    private static final String COMMENT_LIST_ONLY_AUTHOR = "https://www.galmetix.com/app/shy/topic/comment/v1/author";
    private static final String POST_COMMENT = "https://www.galmetix.com/app/shy/topic/action/v1/comment";

    private static final String LIKE_TOPIC = "https://www.galmetix.com/app/shy/topic/action/v1/liketopic";
    private static final String UNLIKE_TOPIC = "https://www.galmetix.com/app/shy/topic/action/v1/unliketopic";
    private static final String DELETE_TOPIC = "https://www.galmetix.com/app/shy/topic/action/v1/deletetopic";
    private static final String TOPIC_ESSENCE = "https://www.galmetix.com/app/shy/topic/admin/v1/essence";
    private static final String TOPIC_DETAIL = "https://www.galmetix.com/app/shy/topic/get/v1/detail";


    /**
     * Both endpoints take the same parameters; onlyAuthor only chooses the URL. For example, start
     * 20 is sent as "20".
     */
    public static void getCommentList(String topicId, int start, boolean onlyAuthor, UICallback<CommentData> callback) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("topicId", topicId);
        params.put("start", "" + start);
        if (onlyAuthor) {
            HXApi.getInstance().get(COMMENT_LIST_ONLY_AUTHOR, params, CommentData.class, true, callback);
        } else {
            HXApi.getInstance().get(COMMENT_LIST, params, CommentData.class, true, callback);
        }
    }

    /**
     * A null or empty parentId leaves the parentId key out of the request entirely.
     */
    public static void postComment(String topicId, String parentId, String content, UICallback<HXBaseData> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("topicId", topicId);
        params.put("content", content);
        if (!TextUtils.isEmpty(parentId)) {
            params.put("parentId", parentId);
        }

        HXApi.getInstance().post(POST_COMMENT, params, HXBaseData.class, true, callback);
    }


    /**
     * Like and unlike send the same single topicId parameter to different URLs.
     */
    public static void likeTopic(String topicId, UICallback<HXBaseData> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("topicId", topicId);
        HXApi.getInstance().get(LIKE_TOPIC, params, HXBaseData.class, true, callback);
    }

    public static void unlikeTopic(String topicId, UICallback<HXBaseData> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("topicId", topicId);
        HXApi.getInstance().get(UNLIKE_TOPIC, params, HXBaseData.class, true, callback);
    }


    /**
     * The integer reason is sent as text, for example 3 becomes "3". Its meanings are not defined
     * here.
     */
    public static void deleteTopic(String id, int reason, UICallback<HXBaseData> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("topicId", id);
        params.put("reason", reason + "");
        HXApi.getInstance().get(DELETE_TOPIC, params, HXBaseData.class, true, callback);
    }


    public static void topicEssence(String id, UICallback<HXBaseData> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("topicId", id);
        HXApi.getInstance().get(TOPIC_ESSENCE, params, HXBaseData.class, true, callback);
    }

    /**
     * The response is parsed straight into a TopicItem from the index list data.
     */
    public static void topicDetail(String topicId, UICallback<TopicListData.TopicItem> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("topicId", topicId);
        HXApi.getInstance().get(TOPIC_DETAIL, params, TopicListData.TopicItem.class, true, callback);
    }
}
