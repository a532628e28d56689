/*
 * An ImageView that loads its picture from a Uri through Picasso, with an optional transformation,
 * resize and callback. Every setter stores its arguments in fields and starts a load only while
 * the view is attached to a window. onAttachedToWindow replays the stored request, and
 * onDetachedFromWindow cancels it and clears the bitmap. The circle, round-corner and
 * top-round-corner setters differ only in the Transformation they pass, and each returns a key
 * built from its parameters so Picasso caches their outputs separately.
 */
package com.galmetix.hximage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class HXWebImageView extends ImageView {

	/**
	 * Holds the last non-null Uri requested, so the load can be replayed when the view is attached
	 * again.
	 */
	private Uri mUri;

	boolean mNeedResize;

	private int mWidth = 0;

	private int mHeight = 0;

	private boolean mIsAttachedToWindow;
	/**
	 * This placeholder is applied to a load only when it is non-null.
	 */
	private Drawable mDefaultDrawable;

	private Transformation mTransformation;

	Callback mCallback;

	public HXWebImageView(Context context) {
		this(context, null);
	}

	public HXWebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HXWebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String uri) {
		setImageUrl(uri, null);
	}

	/**
	 * A parse exception is printed and swallowed, and no load starts.
	 */
	public void setImageUrl(String uri, Transformation transformation) {
		try {
			setImageUri(Uri.parse(uri), transformation, null, false, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setImageUrl(String uri, Transformation transformation, Callback callback) {
		try {
			setImageUri(Uri.parse(uri), transformation, callback, false, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads with no transformation; the resize applies only when both sizes are nonzero, and it
	 * center-crops.
	 */
	public void setResizeImageUrl(String uri, int width, int height) {
		try {
			setImageUri(Uri.parse(uri), null, null, true, width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Crops the source to the centered square of its shorter side, then paints that square through
	 * a BitmapShader onto a circle. For example, a 300x200 source gives size 200, x 50 and y 0.
	 */
	public void setCircleImageUrl(String uri, Callback callback) {
		Transformation transformation = new Transformation() {
			@Override
			public Bitmap transform(final Bitmap source) {
				if (source == null) {
					return null;
				}
				int size = Math.min(source.getWidth(), source.getHeight());
				int x = (source.getWidth() - size) / 2;
				int y = (source.getHeight() - size) / 2;
				// createBitmap can return the source itself when the region covers the whole
				// bitmap, so the source is recycled here only when a new bitmap was made.
				Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
				if (squaredBitmap != source) {
					source.recycle();
				}
				Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				paint.setAntiAlias(true);
				float r = size / 2f;
				canvas.drawCircle(r, r, r, paint);
				// When squaredBitmap is the source, the source is recycled at this point instead.
				squaredBitmap.recycle();
				return bitmap;
			}

			@Override
			public String key() {
				// The key is constant, so every circle crop of the same Uri shares one cache
				// entry.
				return "cycle";
			}
		};
		setImageUrl(uri, transformation, callback);
	}

	public void setCircleImageUrl(String uri) {
		setCircleImageUrl(uri, null);
	}

	/**
	 * Masks the whole image to a rounded rectangle with a corner radius of round pixels; no
	 * callback is passed.
	 */
	public void setRoundCornerImageUrl(String uri, final int round) {
		Transformation transformation = new Transformation() {
			@Override
			public Bitmap transform(Bitmap source) {
				if (source == null) {
					return null;
				}
				int width = source.getWidth();
				int height = source.getHeight();
				Bitmap output = null;
				// A zero-sized source produces null.
				if (width > 0 && height > 0) {
					output = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);

					final int color = 0xffff0000;
					final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(color);
					final RectF rectF = new RectF(0, 0, width,
							height);

					canvas.drawRoundRect(rectF, round, round,
							paint);
					// With DST_IN, drawing the opaque rounded rectangle over the copied source
					// keeps source pixels only where the mask is opaque, so the corners become
					// transparent.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

					Bitmap bitmap = Bitmap.createBitmap(width,
							height, Bitmap.Config.ARGB_8888);
					Canvas canvas2 = new Canvas(bitmap);
					canvas2.drawBitmap(source, 0, 0, null);

					source.recycle();
					canvas2.drawBitmap(output, 0, 0, paint);
					output.recycle();
					output = bitmap;
				}
				return output;
			}

			@Override
			public String key() {
				return "Round" + round;
			}
		};
		setImageUrl(uri, transformation);
	}

	/**
	 * Scales and center-crops the source to resultWidth x resultHeight, then rounds its corners.
	 * The mask is round pixels taller than the result, so its bottom corners fall outside the
	 * bitmap and only the top corners are rounded.
	 */
	public void setTopRoundCornerImageUrl(String uri, final int round, final float resultWidth, final float resultHeight) {

		Transformation transformation = new Transformation() {

			@Override
			public String key() {
				return "TopRound" + round + "x" + resultWidth + "x" + resultHeight;
			}

			@Override
			public Bitmap transform(Bitmap source) {
				if (source == null) {
					return null;
				}

				int width = source.getWidth();
				int height = source.getHeight();
				Bitmap output = null;
				if (width > 0 && height > 0) {

					float left = 0F;
					float top = 0F;
					float right = width;
					float bottom = height;


					// chosenHeight is the source height after scaling to the target width. If it
					// exceeds the target, the top and bottom are trimmed. For example, a 400x400
					// source with a 200x100 target gives chosenHeight 200, top 50 target pixels,
					// which is 400*50/200 = 100 source pixels, and bottom 300.
					float chosenHeight = height * resultWidth / width;
					if (chosenHeight > resultHeight) {
						top = (chosenHeight - resultHeight) / 2f;

						top = width * top / resultWidth;
						bottom = height - top;
					} else {
						// For example, a 400x200 source with a 100x100 target gives chosenWidth
						// 200, left 50 target pixels, which is 200*50/100 = 100 source pixels, and
						// right 300.
						float chosenWidth = width * resultHeight / height;
						left = (chosenWidth - resultWidth) / 2f;

						left = height * left / resultHeight;

						right = width - left;
					}

					// The float sizes are truncated to int for every bitmap and rectangle.
					output = Bitmap.createBitmap((int) resultWidth, (int) (resultHeight + round), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);

					// 绘制圆角位图
					final int color = 0xffff0000;
					final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setAntiAlias(true);
					paint.setColor(color);
					final RectF rectF = new RectF(0, 0, resultWidth, resultHeight + round);
					canvas.drawRoundRect(rectF, round, round, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

					final Rect srcRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
					final Rect dstRect = new Rect(0, 0, (int) resultWidth, (int) resultHeight);

					// 绘制结果
					Bitmap resultBitmap = Bitmap.createBitmap((int) resultWidth, (int) resultHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas2 = new Canvas(resultBitmap);
					// The source rectangle found above is scaled into the whole result, so the
					// aspect ratio is kept.
					canvas2.drawBitmap(source, srcRect, dstRect, null);
					source.recycle();
					canvas2.drawBitmap(output, 0, 0, paint);
					output.recycle();
					output = resultBitmap;
				}
				return output;
			}
		};
		setImageUrl(uri, transformation);
	}

	/**
	 * The arguments are stored before the null check, so a later attach replays these settings.
	 */
	private void setImageUri(Uri uri, Transformation transformation, Callback callback, boolean needResize, int width, int height) {
		mTransformation = transformation;
		mNeedResize = needResize;
		mWidth = width;
		mHeight = height;
		mCallback = callback;
		if (uri != null) {
			mUri = uri;
			// While the view is detached the request is only stored; onAttachedToWindow starts it.
			if (mIsAttachedToWindow) {
				RequestCreator requestCreator = Picasso.with(getContext()).load(mUri);
				if (mDefaultDrawable != null) {
					requestCreator = requestCreator.placeholder(mDefaultDrawable);
				}
				if (transformation != null) {
					requestCreator = requestCreator.transform(transformation);
				}
				if (needResize && width != 0 && height != 0) {
					requestCreator = requestCreator.resize(width, height).centerCrop();
				}
				// Picasso ties the request to this view, which replaces any earlier pending
				// request for it.
				requestCreator.into(this, callback);
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		mIsAttachedToWindow = true;

		// The stored request is replayed now that the attached flag is set.
		if (mUri != null) {
			setImageUri(mUri, mTransformation, mCallback, mNeedResize, mWidth, mHeight);
		}
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		// Cancelling and clearing the image leaves the detached view holding no bitmap; the stored
		// fields let the load restart on reattach.
		Picasso.with(getContext()).cancelRequest(this);
		mIsAttachedToWindow = false;
		setImageBitmap(null);
		super.onDetachedFromWindow();
	}
}
