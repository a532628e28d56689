/*
 * Loads images through Picasso into plain bitmaps and hands them to an OnRequestListener instead
 * of a view. Each public entry point turns its input into a Uri and calls a private loader, which
 * creates a RequestTarget, records it in the shared static map and starts the Picasso request into
 * it. The target reports success or failure to its listener and then removes its own map entry, so
 * the map holds a target only while its load is pending.
 */
package com.galmetix.hximage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.HashMap;

/**
 * 请求网络图片
 */
public class HXImageRequester {

	// 持有Target的强引用，避免请求完成前被回收
	private static HashMap<String, Target> mTargetMap;

	/**
	 * Any exception from parsing or starting the load is printed and swallowed, and the listener
	 * then gets no callback at all.
	 */
	public static void requestBitmap(Context context, String uri,
			OnRequestListener l) {
		try {
			requestBitmap(context, Uri.parse(uri), l);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null path makes the File constructor throw, and the exception is printed here rather than
	 * reported through the listener.
	 */
	public static void requestBitmapFromFile(Context context, String filePath,
			int width, int height, HXImageRequester.OnRequestListener l) {
		try {
			requestBitmap(context, Uri.fromFile(new File(filePath)), true,
					width, height, l);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passing 0 for width and height makes the private loader skip resizing.
	 */
	public static void requestBitmap(Context context, Uri uri,
			HXImageRequester.OnRequestListener l) {
		requestBitmap(context, uri, false, 0, 0, l);
	}

	/**
	 * 请求bitmap资源
	 */
	private static void requestBitmap(Context context, Uri uri,
			boolean needResize, int width, int height,
			OnRequestListener l) {
		// A null Uri starts nothing, and the listener is never called.
		if (uri != null) {
			// The map is created lazily on first use and is shared by every request and target.
			if (mTargetMap == null) {
				mTargetMap = new HashMap<String, Target>();
			}
			RequestTarget requestTarget = new RequestTarget(l);
			// The key is the target's default toString, which is its class name plus identity
			// hash, so each new target gets its own entry; removal in the callbacks uses the same
			// key.
			mTargetMap.put(requestTarget.toString(), requestTarget);
			RequestCreator rc = Picasso.with(context).load(uri);
			// Resizing happens only when it is requested and both sizes are nonzero. For example,
			// 0x200 loads the image at full size.
			if (needResize && width != 0 && height != 0) {
				rc = rc.resize(width, height);
			}
			rc.into(requestTarget);
		}
	}

	/**
	 * Unlike the Uri loader, this one guards against an empty path and center-crops after
	 * resizing. For example, a 400x300 image requested at 100x100 is scaled and cropped to fill
	 * the square instead of being stretched.
	 */
	public static void requestBitmapFromFile(Context context, String filePath,
			Transformation transformation, boolean needResize, int width,
			int height, OnRequestListener l) {
		if (!TextUtils.isEmpty(filePath)) {
			Uri uri = Uri.fromFile(new File(filePath));
			if (mTargetMap == null) {
				mTargetMap = new HashMap<String, Target>();
			}
			RequestTarget requestTarget = new RequestTarget(l);
			mTargetMap.put(requestTarget.toString(), requestTarget);
			RequestCreator rc = Picasso.with(context).load(uri);
			if (transformation != null) {
				rc = rc.transform(transformation);
			}
			if (needResize && width != 0 && height != 0) {
				rc = rc.resize(width, height).centerCrop();
			}
			rc.into(requestTarget);
		}
	}

	/**
	 * Uses the same registration and load flow as the other loaders, with an optional
	 * transformation and no resize.
	 */
	private static void requestBitmap(Context context, Uri uri,
			Transformation transformation,
			OnRequestListener l) {
		if (uri != null) {
			if (mTargetMap == null) {
				mTargetMap = new HashMap<String, Target>();
			}
			RequestTarget requestTarget = new RequestTarget(l);
			mTargetMap.put(requestTarget.toString(), requestTarget);
			RequestCreator rc = Picasso.with(context).load(uri);
			if (transformation != null) {
				rc = rc.transform(transformation);
			}
			rc.into(requestTarget);
		}
	}

	/**
	 * Bridges Picasso's Target callbacks to an OnRequestListener, which may be null.
	 */
	public static class RequestTarget implements Target {

		OnRequestListener mListener;

		public RequestTarget(OnRequestListener l) {
			mListener = l;
		}

		/**
		 * Placeholders are not used for bitmap requests, so nothing happens before the load.
		 */
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}

		/**
		 * The listener is notified first, and then the map entry is dropped so the target is no
		 * longer held.
		 */
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			if (mListener != null) {
				mListener.onSuccess(bitmap);
			}
			mTargetMap.remove(this.toString());
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			if (mListener != null) {
				mListener.onFailed();
			}
			mTargetMap.remove(this.toString());
		}
	}

	public interface OnRequestListener {
		/**
		 * 请求成功
		 * 
		 * @param bitmap
		 */
		void onSuccess(Bitmap bitmap);

		/**
		 * 请求失败
		 */
		void onFailed();
	}
}
