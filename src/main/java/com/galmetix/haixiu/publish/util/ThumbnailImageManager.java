/*
 * Hands out one shared instance and makes center-cropped thumbnails of an in-memory bitmap on a
 * newly started thread, passing each result to a caller-supplied listener.
 */
package com.galmetix.haixiu.publish.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import java.util.HashMap;
import java.util.Map;

public class ThumbnailImageManager {

	private Map<String, Drawable> mThumbnailMap = new HashMap<String, Drawable>();
	/**
	 * Nested holder class creates the single instance only when getInstance first touches it,
	 * since Java runs class initialization once.
	 */
	private static class ThumbnailImageManagerHolder{
		public static ThumbnailImageManager instance = new ThumbnailImageManager();
	}
	
	public static ThumbnailImageManager getInstance(){
		return ThumbnailImageManagerHolder.instance;
	}
	
	public interface GenerateThumnailListener{
		void onSuccess(Drawable thumbnail);
	}
	
	/**
	 * Returns at once, and onSuccess then runs on the worker thread rather than the caller's, so
	 * view updates must be posted back; a null source starts no thread and produces no callback.
	 */
	public void getThumbnailBitmap(final Context context, final Bitmap source, final int width, final int height, final GenerateThumnailListener listener){
		if(source != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = ThumbnailUtils.extractThumbnail(source, width, height);
					listener.onSuccess(new BitmapDrawable( bitmap));
				}
			}).start();
		}
	}
	
	
}
