/*
 * Static wrappers around the shared HXApi client for the publish flow: uploading an image, saving
 * or editing a post, posting a topic to an external group page, and fetching the sticker list.
 * Each call is asynchronous and reports through the callback it is given. The two image uploads
 * wrap that callback, so any failure reaches the caller as error code 0 without the upstream
 * message.
 */
package com.galmetix.haixiu.publish;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galmetix.haixiu.data.HXUploadImageData;
import com.galmetix.haixiu.index.InitConfig;
import com.galmetix.haixiu.publish.data.HXStickerListData;
import com.galmetix.hxapi.HXApi;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;
import com.galmetix.hxapi.UIOriginalCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HXPublishApi {

	private static final String PUBLISH = "https://www.photo-club.example/app/shy/topic/post/v1/save";

	private static final String EDIT = "https://www.photo-club.example/app/shy/topic/post/v1/edit";

	private static final String STICKER_LIST = "https://www.photo-club.example/app/shy/topic/sticker/v1/list";

	/**
	 * Uploads the bitmap with imageUrl as its storage key. The upload token is read from the
	 * shared init config at call time, so that config must already hold image settings.
	 */
	public static void postImage(String imageUrl, Bitmap postBitmap, final UICallback<HXUploadImageData> callback) {

		HashMap<String, String> formData = new HashMap<String, String>();
		formData.put("key", imageUrl);
		formData.put("token", InitConfig.getInstance().getData().getImage().token);
		HXApi.getInstance().postImage("https://upload.qiniu.com/", imageUrl, postBitmap, 100, formData, HXUploadImageData.class, new UICallback<HXUploadImageData>() {
			@Override
			public void onSuccess(HXUploadImageData response) {
				callback.onSuccess(response);
			}

			@Override
			public void onFailed(int errCode, String errMsg) {

				callback.onFailed(0, "");
			}
		});
	}

	/**
	 * Sends the bitmap under a fixed file name, with the four session values passed through as
	 * form fields under their own names.
	 */
	public static void postImageToDouban(String bid, String dbcl2, String ue, String ck, Bitmap postBitmap, final UICallback<HXUploadImageData> callback) {

		HashMap<String, String> formData = new HashMap<String, String>();
		formData.put("bid", bid);
		formData.put("dbcl2", dbcl2);
		formData.put("ue", ue);
		formData.put("ck", ck);
		HXApi.getInstance().postImage("https://www.douban.com/group/galmetix/new_topic", "uploadImage.jpg", postBitmap, 100, formData, HXUploadImageData.class, new UICallback<HXUploadImageData>() {
			@Override
			public void onSuccess(HXUploadImageData response) {
				callback.onSuccess(response);
			}

			@Override
			public void onFailed(int errCode, String errMsg) {

				callback.onFailed(0, "");
			}
		});
	}

	/**
	 * params is appended raw after '?', so the caller must pass a query string that is already
	 * encoded.
	 */
	public static void publish(String params, HashMap<String, String> postData, final UICallback<HXBaseData> callback) {
		HXApi.getInstance().post(PUBLISH + "?" + params, postData, HXBaseData.class, false, callback);
	}

	/**
	 * Builds a flat list with every tag name first, then each postData entry whose key is
	 * non-empty, as key and value joined by a fixed separator. Entries follow HashMap iteration
	 * order, which is unspecified. tagNameList must be non-null because addAll throws on null,
	 * while a null postData just adds nothing.
	 */
	public static void publishToDouban(HashMap<String, String> postData, List<String> tagNameList, final UIOriginalCallback callback) {
		List<String> postList = new ArrayList<String>();
		postList.addAll(tagNameList);
		if (postData != null) {
			for (Map.Entry<String, String> entry : postData.entrySet()) {
				if (!TextUtils.isEmpty(entry.getKey())) {
					postList.add(entry.getKey() + "-.-.-" + entry.getValue());
				}
			}
		}
		HXApi.getInstance().post("https://www.douban.com/group/galmetix/new_topic", postList, false, callback, true);
	}

	public static void edit(String params, HashMap<String, String> postData, final UICallback<HXBaseData> callback) {
		HXApi.getInstance().post(EDIT + "?" + params, postData, HXBaseData.class, false, callback);
	}

	public static void getStickerList(final UICallback<HXStickerListData> callback) {
		HXApi.getInstance().get(STICKER_LIST, null, HXStickerListData.class, true, callback);
	}

}
