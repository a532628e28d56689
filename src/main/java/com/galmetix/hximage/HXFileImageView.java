/*
 * Shows a local file or a drawable resource through Picasso and defers each load until the view is
 * attached. The path and resource setters store the source and an optional transformation; while
 * attached they call beginProcess, which applies fit or resize, placeholder and fade settings and
 * then loads into this view. onAttachedToWindow replays the stored source, and
 * onDetachedFromWindow cancels the request and clears the bitmap. Static helpers fetch file
 * bitmaps without a view, and drawing can be scaled about the center.
 */
package com.galmetix.hximage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings("all")
public class HXFileImageView extends HXWebImageView {

    /**
     * Chooses whether a resize is followed by centerCrop or centerInside.
     */
    public enum RESIZE_TYPE {
        CENTER_CROP,
        CENTER_INSIDE,
    }

    /**
     * Set by the file-path setters and cleared to null when a resource is set, so
     * onAttachedToWindow replays only one source.
     */
    protected String mPath;
    private Drawable mDefaultDrawable;
    private boolean needFit, needResize;
    /**
     * Both sizes must be nonzero whenever needResize is set; beginProcess checks this.
     */
    private int targetWidth = 0;
    private int targetHeight = 0;
    private RESIZE_TYPE mResizeType = RESIZE_TYPE.CENTER_CROP;

    /**
     * Static and shared by all instances. It is created lazily in fetchBitmap and keyed by each
     * target's toString, and CancelableTarget removes its entry when its load ends.
     */
    private static HashMap<String, Target> mTargetMap;
    /**
     * Replayed together with mPath or mRes on attach, so a transformation stays with its image
     * across detach and reattach.
     */
    Transformation mTransformation = null;

    public HXFileImageView(Context context) {
        this(context, null);
    }

    public HXFileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HXFileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * needFit and needResize stay set for every later load on this view; each fit or resize
     * setter clears the other, so both are never set at once.
     */
    protected void beginProcess(RequestCreator requestCreator, Transformation trans) {
        if (needFit && needResize) {
            throw new IllegalArgumentException("fit and resize can not be use in same time!");
        }
        // The check runs when the load starts, which can be in onAttachedToWindow, so
        // setImageUriNeedResize(path, 200, 0) on a detached view throws only later, at attach.
        if (needResize && (targetWidth == 0 || targetHeight == 0)) {
            throw new IllegalArgumentException("You need resize the bitmap but set target width(target height) zero. Do you really want do this?");
        }
        // transform returns the creator, so the result is reassigned; the later calls change the
        // same creator in place.
        if (trans != null) requestCreator = requestCreator.transform(trans);
        if (needFit) {
            // fit waits until this view has been measured and scales the image to its size.
            requestCreator.fit();
        } else if (needResize) {
            if (mResizeType == RESIZE_TYPE.CENTER_CROP)
                requestCreator.resize(targetWidth, targetHeight).centerCrop();
            else
                requestCreator.resize(targetWidth, targetHeight).centerInside();
        }
        // One drawable serves as both placeholder and error image; with no default set, neither is
        // applied.
        if (mDefaultDrawable != null) {
            requestCreator.placeholder(mDefaultDrawable).error(mDefaultDrawable);
        }
        // Fading is turned off below Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestCreator.noFade();
        }
        // Loading into this view replaces any earlier Picasso request for the same view.
        requestCreator.into(this);
    }

    public void setImagePath(String filepath) {
        setImagePath(filepath, null);
    }

    public void setImagePath(String filepath, Transformation trans) {
        // An empty or null path is ignored and leaves the previous source and settings stored.
        if (TextUtils.isEmpty(filepath)) {
            return;
        }
        mPath = filepath;
        // The newest image wins on re-attach: its transformation is kept and a stored resource
        // is dropped.
        mTransformation = trans;
        mRes = 0;
        // While detached, the values above are only stored, and onAttachedToWindow starts the
        // load.
        if (isAttachedOnWindow) {
            beginProcess(Picasso.with(getContext()).load(new File(filepath)), trans);
        }
    }

    public void setImageUriNeedFit(String filepath) {
        needFit = true;
        needResize = false;
        setImagePath(filepath);
    }

    /**
     * Uses CENTER_CROP as the default resize mode.
     */
    public void setImageUriNeedResize(String filepath, int targetWidth, int targetHeight) {
        setImageUriNeedResize(filepath, targetWidth, targetHeight, RESIZE_TYPE.CENTER_CROP);
    }


    public void setImageUriNeedResize(String filepath, int targetWidth, int targetHeight, RESIZE_TYPE type) {
        needResize = true;
        needFit = false;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.mResizeType = type;
        setImagePath(filepath);
    }

    /**
     * Resizes with center crop and rounds the corners; the radius is in pixels of the bitmap being
     * transformed.
     */
    public void setImagePathResizeCorner(String filepath, int targetWidth, int targetHeight, int corner) {
        needResize = true;
        needFit = false;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.mResizeType = RESIZE_TYPE.CENTER_CROP;
        setImagePathCorner(filepath, corner);
    }


    public void setImageResourceResizeCorner(int res, int targetWidth, int targetHeight, int corner) {
        needResize = true;
        needFit = false;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.mResizeType = RESIZE_TYPE.CENTER_CROP;
        setImagePathCorner(res, corner);
    }

    /**
     * Rounds the corners with radius corner in pixels on both axes. Picasso builds its cache key
     * from key(), which includes the radius, so different radii on the same image are cached
     * apart.
     */
    public void setImagePathCorner(final int res, final int corner) {
        mTransformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                if (source == null) return null;
                int srcW = source.getWidth();
                int srcH = source.getHeight();
                if (srcW <= 0 || srcH <= 0) return null;
                //创建和原Bitmap等大的圆角图像
                Bitmap output = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xFFFF0000);
                RectF outerRect = new RectF(0, 0, srcW, srcH);
                canvas.drawRoundRect(outerRect, corner, corner, paint);
                //设置图像交叉模式为：取上层和下层交叉的部分
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                Bitmap bitmap = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
                Canvas canvasBtm = new Canvas(bitmap);
                //设置底层图像为：交叉部分的原图像
                canvasBtm.drawBitmap(source, 0, 0, null);
                //把圆角图像叠加到原图像上
                canvasBtm.drawBitmap(output, 0, 0, paint);
                // Picasso expects a transformation to recycle its source when it returns a new
                // bitmap; output was only a temporary mask.
                source.recycle();
                output.recycle();
                return bitmap;
            }

            @Override
            public String key() {
                return "Round" + corner;
            }
        };
        setImagePath(res, mTransformation);
    }

    /**
     * Unlike the file overload, this loads before storing; setting mPath to null makes
     * onAttachedToWindow replay the resource. A res of 0 is not replayed on attach.
     */
    public void setImagePath(int res, Transformation trans) {
        if (isAttachedOnWindow) {
            beginProcess(Picasso.with(getContext()).load(res), trans);
        }
        mRes = res;
        mTransformation = trans;
        mPath = null;
    }

    /**
     * 0 means no resource is stored.
     */
    protected int mRes;

    public void setImagePathCorner(String filepath, final int corner) {
        // Same masking as the resource overload. A radius of 12 gives the key Round12, so two
        // radii on one file are cached separately.
        mTransformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                if (source == null) return null;
                int srcW = source.getWidth();
                int srcH = source.getHeight();
                if (srcW <= 0 || srcH <= 0) return null;
                //创建和原Bitmap等大的圆角图像
                Bitmap output = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xFFFF0000);
                RectF outerRect = new RectF(0, 0, srcW, srcH);
                canvas.drawRoundRect(outerRect, corner, corner, paint);
                //设置图像交叉模式为：取上层和下层交叉的部分
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                Bitmap bitmap = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
                Canvas canvasBtm = new Canvas(bitmap);
                //设置底层图像为：交叉部分的原图像
                canvasBtm.drawBitmap(source, 0, 0, null);
                //把圆角图像叠加到原图像上
                canvasBtm.drawBitmap(output, 0, 0, paint);
                source.recycle();
                output.recycle();
                return bitmap;
            }

            @Override
            public String key() {
                return "Round" + corner;
            }
        };
        setImagePath(filepath, mTransformation);
    }

    public void setDefaultImageResId(int resId) {
        // A resId of zero or below is ignored and keeps the previous default.
        if (resId > 0) {
            mDefaultDrawable = getResources().getDrawable(resId);
        }
    }

    public void setDefaultImageDrawable(Drawable drawable) {
        if (drawable != null) {
            mDefaultDrawable = drawable;
        }
    }

    public void setDefaultImageBitmap(Bitmap bitmap) {
        // Null or recycled bitmaps are ignored and keep the previous default.
        if (bitmap != null && !bitmap.isRecycled()) {
            mDefaultDrawable = new BitmapDrawable(getResources(), bitmap);
        }
    }

    /**
     * Ratio that ties one side to the other in onMeasure; 0 turns the ratio off.
     */
    private float proportion;
    /**
     * When false, height is derived from width; when true, width is derived from height.
     */
    private boolean heightBased;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (proportion != 0) {
            if (!heightBased) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                // For example, width 300 with proportion 0.5 forces an exact height of 150. A
                // result of 0 falls back to UNSPECIFIED so the parent's measurement decides.
                int heightSize = (int) (widthSize * proportion);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
                        heightSize == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
            } else {
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int widthSize = (int) (heightSize * proportion);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
                        widthSize == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected boolean isAttachedOnWindow;

    @Override
    public void onAttachedToWindow() {
        // The flag must be set before replaying, because both setImagePath overloads start a load
        // only when it is true.
        isAttachedOnWindow = true;
        if (!TextUtils.isEmpty(mPath))
            setImagePath(mPath, mTransformation);
        // Only the image set last is stored, a path or a resource.
        if (mRes != 0)
            setImagePath(mRes, mTransformation);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels the pending load and clears the bitmap; the stored source stays so reattaching
        // reloads it.
        Picasso.with(getContext()).cancelRequest(this);
        isAttachedOnWindow = false;
        setImageBitmap(null);
        super.onDetachedFromWindow();
    }

    /**
     * Mirrors Picasso's Target callbacks for callers of fetchBitmap.
     */
    public interface TargetCallback {
        void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

        void onBitmapFailed(Drawable errorDrawable);

        void onPrepareLoad(Drawable placeHolderDrawable);
    }

    /**
     * Takes itself out of mTargetMap on success or failure so its entry lasts only for one load.
     * onPrepareLoad just forwards.
     */
    private static class CancelableTarget implements Target {
        private Context mContext;
        private TargetCallback mCallback;

        public CancelableTarget(Context ctx, TargetCallback callback) {
            mContext = ctx;
            mCallback = callback;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // toString gives the same key used in fetchBitmap's put, since the class does not
            // override it.
            mTargetMap.remove(this.toString());
            Picasso.with(mContext).cancelRequest(this);
            mCallback.onBitmapLoaded(bitmap, from);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            mTargetMap.remove(this.toString());
            Picasso.with(mContext).cancelRequest(this);
            mCallback.onBitmapFailed(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            mCallback.onPrepareLoad(placeHolderDrawable);
        }
    }

    public static void fetchBitmap(Context ctx, String filepath, TargetCallback cb) {
        // A null callback or an empty path returns without any callback.
        if (cb == null || TextUtils.isEmpty(filepath)) return;
        if (mTargetMap == null) mTargetMap = new HashMap<String, Target>();
        // Picasso keeps targets weakly, so hold a strong reference until the load finishes
        CancelableTarget target = new CancelableTarget(ctx, cb);
        mTargetMap.put(target.toString(), target);
        Picasso.with(ctx).load(new File(filepath)).into(target);
    }

    /**
     * Blocks the calling thread until the file is decoded, and Picasso refuses get on the main
     * thread.
     */
    public static Bitmap fetchBitmapSync(Context ctx, String filepath) throws IOException {
        return Picasso.with(ctx).load(new File(filepath)).get();
    }

    /**
     * Changes only how the image is drawn, not the layout: 1 draws at normal size and 0.5 draws at
     * half size, centered.
     */
    public void setScaleBoth(float proportion) {
        mScale = proportion;
        invalidate();
    }


    private float mScale = 1;

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The pivot is the view's center, using integer division, so a width of 101 gives a pivot
        // x of 50.
        canvas.scale(mScale, mScale, width / 2, height / 2);
        super.onDraw(canvas);
    }

}
