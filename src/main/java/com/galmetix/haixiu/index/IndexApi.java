/*
 * Static request builders for the home feed, discover page, per-user topic lists and notice list.
 * Each builds string query parameters and picks an endpoint. The request is then passed to the
 * shared HXApi client, which parses the response into the given data class and reports to the UI
 * callback.
 */
package com.galmetix.haixiu.index;

import com.galmetix.haixiu.index.data.DiscoverData;
import com.galmetix.haixiu.index.data.NoticeData;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.index.fragment.HomeContentFragment;
import com.galmetix.hxapi.HXApi;
import com.galmetix.hxapi.UICallback;

import java.util.HashMap;

public class IndexApi {
	public static final String GET_FOLLOWS_LIST_URL = "https://www.app-host.example/app/shy/topic/get/v1/mine";
	public static final String GET_LIKE_TOPIC_LIST_URL = "https://www.app-host.example/app/shy/user/home/v1/likes";
	public static final String GET_POST_TOPIC_LIST_URL = "https://www.app-host.example/app/shy/user/home/v1/posts";
	public static final String GET_REPLY_TOPIC_LIST_URL = "https://www.app-host.example/app/shy/user/home/v1/comments";
	public static final String GET_INDEX_LIST_URL = "https://www.app-host.example/app/shy/topic/get/v2/list";
	public static final String GET_DISCOVER_LIST_URL = "https://www.app-host.example/app/shy/discovery/get/v1/list";
	public static final String NOTICE_LIST = "https://www.app-host.example/app/shy/message/get/v1/notice";

	public static final int TOPIC_TYPE_POST = 0;
	public static final int TOPIC_TYPE_LIKE = 1;
	public static final int TOPIC_TYPE_REPLY = 2;

	/**
	 * start and count are sent as decimal strings for paging. HOME_LIST_TYPE_HOT selects the hot
	 * list, and any other type value selects the followed-topics list.
	 */
	public static void getIndexData(int start, int count, int type, UICallback<TopicListData> callback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("start", start + "");
		params.put("count", count + "");
		String url;
		if (type == HomeContentFragment.HOME_LIST_TYPE_HOT) {
			url = GET_INDEX_LIST_URL;
		} else {
			url = GET_FOLLOWS_LIST_URL;
		}

		HXApi.getInstance().get(url, params, TopicListData.class, true, callback);
	}

	public static void getDiscoverData(UICallback<DiscoverData> callback) {
		// This request has no query parameters, so null is passed instead of a map.
		HXApi.getInstance()
				.get(GET_DISCOVER_LIST_URL, null, DiscoverData.class, true, callback);
	}

	/**
	 * Type 0 selects posts and 1 selects likes. Every other value, including 2 and out-of-range
	 * numbers, selects replies.
	 */
	public static void getUserTopicListData(int type, String userId, int start, int count,
	                                        UICallback<TopicListData> callback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("userId", userId);
		params.put("start", start + "");
		params.put("count", count + "");
		String url;
		if (type == TOPIC_TYPE_POST) {
			url = GET_POST_TOPIC_LIST_URL;
		} else if (type == TOPIC_TYPE_LIKE) {
			url = GET_LIKE_TOPIC_LIST_URL;
		} else {
			url = GET_REPLY_TOPIC_LIST_URL;
		}
		HXApi.getInstance().get(url, params, TopicListData.class, true, callback);
	}

	public static void getNoticeList(int start, int count, UICallback<NoticeData> callback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("start", start + "");
		params.put("count", count + "");
		HXApi.getInstance().get(NOTICE_LIST, params, NoticeData.class, true, callback);
	}


}
