/*
 * Displays one bitmap through a GPU filter, hosts Spirit children (stickers) plus a PaintView
 * overlay, and can rasterize the composed result into JPEG files. Loading goes through build(),
 * which waits until the view is attached, reads the image size on a worker thread, then computes
 * the boundary and loads the bitmap, filter and stickers on the main thread via mHandler.
 * mStateData is the shared record of filter ID, adjust value, sticker list and saved paths: filter
 * and sticker methods update it, buildInternal replaces it and saveStage returns it. The save
 * methods block their calling thread on a Semaphore while posted main-thread steps switch children
 * to save mode (startSave), draw the view and later restore edit state (endSave), so they must not
 * be called on the main thread.
 */
package com.galmetix.haixiu.publish.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.gpuimage.GLTextureImage;
import com.galmetix.haixiu.gpuimage.GPUTextureImageView;
import com.galmetix.haixiu.publish.data.EditedImageData;
import com.galmetix.haixiu.publish.data.StickerData;
import com.galmetix.haixiu.publish.util.GPUImageFilterUtil;
import com.galmetix.haixiu.publish.util.ImageOperatorInternal;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.hximage.HXImageRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/*
 * Stage is a view which can add stickers on it
 */

public class Stage extends GPUTextureImageView {
    /**
     * Lower bound of the filter strength scale accepted by adjustFilter.
     */
    public static final int FILTER_ADJUST_MIN_VALUE = 0;

    /**
     * Upper bound of the filter strength scale; adjustFilter hard-codes the same 0 to 100 range
     * rather than reading these constants.
     */
    public static final int FILTER_ADJUST_MAX_VALUE = 100;

    /**
     * 70 percent of the way from min to max: (100 - 0) * 0.7f + 0 works out to 70, used for each
     * new filter and as the StageData default.
     */
    public static final int FILTER_ADJUST_INITIAL_VALUE = (int) ((float) (FILTER_ADJUST_MAX_VALUE - FILTER_ADJUST_MIN_VALUE)
            * 0.7f + FILTER_ADJUST_MIN_VALUE);
    /**
     * Created anew by buildFilter for every non-none filter; choosing filter -1 leaves the
     * previous adjuster in place, which is why canAdjust checks the filter ID first.
     */
    private GPUImageFilterUtil.FilterAdjuster mAdjuster;
    /**
     * The bitmap currently shown; while it is non-null, onMeasure forces the view to the boundary
     * size.
     */
    protected Bitmap mBitmap;
    /**
     * Available width, captured once from the measured size the first time calculateBoundary runs
     * and kept afterwards.
     */
    private int mOriginWidth;
    /**
     * Available height, captured together with mOriginWidth but reduced by 15dp.
     */
    private int mOriginHeight;
    /**
     * Single-element array so anonymous callbacks can write it; set true before the first draw
     * pass of saveSync and saveSyncForEditBase, and reset to false inside that pass's callback on
     * the main thread.
     */
    private boolean[] mDrawWithoutTagFlag = new boolean[]{false};

    /*
     * handle touch events
     */
    private int mDownX;
    /**
     * Together with mDownX, the touch-down position used for slop checks and for click
     * percentages; both go back to 0 on ACTION_UP.
     */
    private int mDownY;
    private boolean mTagsEditable = true;
    /**
     * Edit flag passed to stickers attached by the one-argument addSticker; toggled by
     * disableStickersEdit and enableStickersEdit.
     */
    private boolean mStickerEditable = true;
    /**
     * Static, so it is shared by all stages and rewritten by each init call.
     */
    private static int TOUCH_SLOP;
    private PaintFlagsDrawFilter mAntiAlasFilter;
    /**
     * True while the current gesture still counts as a click on the stage itself.
     */
    private boolean mPerformClick;
    /**
     * The one spirit kept in edit state; onEdit switches the previous one off before replacing it.
     */
    private Spirit mSpiritInEdit;
    /**
     * Drawing overlay child, added in init and shown or hidden by paintMode and normalMode.
     */
    private PaintView mPaintView;

    /*
     * the image bounds on the stage, recalculated each time an image is set
     */
    private Rect mBoundary;

    /**
     * Delegates to the two-argument constructor with no attributes.
     */
    public Stage(Context context) {
        this(context, null);
    }

    /**
     * Styled attributes are obtained and recycled without reading any value, then init sets up the
     * stage.
     */
    public Stage(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.Stage);
            a.recycle();
        }
        init(context);
    }

    /**
     * Sets defaults, registers the sticker edit-state forwarder and adds the paint overlay as a
     * child.
     */
    private void init(Context context) {
        /*
         * set the scale type as center inside default
         */
        setScaleType(GLTextureImage.ScaleType.CENTER_INSIDE);
        setClickable(true);
        /*
         * if you don't set clip children as false then when you scale a spirit
         * out of the boundary the touch event will not be delivered to it.
         */
        setClipChildren(false);
        /*
         * anti alas fileter
         */
        mAntiAlasFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        // Pixel distance a finger must move before a touch stops counting as a click.
        TOUCH_SLOP = ViewConfiguration.get(getContext())
                .getScaledTouchSlop();
        mBoundary = new Rect();
        // A fresh StageData has filterID -1 and an empty original path until build supplies real
        // data.
        mStateData = new StageData();

        // Only Sticker edit-state changes reach mStickerChosedListener; null spirits and other
        // Spirit types are ignored.
        Spirit.setGlobalEditStateListener(new Spirit.OnGlobalEditStateChangeListener() {

            @Override
            public void onEditStateChange(boolean editState, Spirit spirit) {
                if (spirit == null) {
                    return;
                }
                if (spirit instanceof Sticker) {
                    if (mStickerChosedListener != null) {
                        mStickerChosedListener.onStickerChoosed(editState);
                    }
                }
            }

        });
        // Added in init, so this overlay is a child from the start; its visibility is the only
        // difference between paint mode and normal mode.
        mPaintView = new PaintView(getContext());
        addView(mPaintView);
    }

    /**
     * Forwards the brush size ratio to the paint overlay.
     */
    public void setPaintSizeRatio(float ratio) {
        mPaintView.setSizeRatio(ratio);
    }

    public void paintMode() {
        mPaintView.setVisibility(VISIBLE);
    }

    public void normalMode() {
        mPaintView.setVisibility(GONE);
    }

    /**
     * Loads an existing drawing into the paint overlay.
     */
    public void setPaintedBitmap(Bitmap bitmap) {
        mPaintView.setImageBitmap(bitmap);
    }

    /**
     * Returns the overlay's current drawing.
     */
    public Bitmap getPaintedBitmap() {
        return mPaintView.getImageBitmap();
    }

    /**
     * Main-looper handler shared by every Stage, used to bring worker-thread results back to the
     * UI thread.
     */
    private static final Handler mHandler = new Handler(
            Looper.getMainLooper());

    /**
     * Once an image is set, the view is measured exactly to the boundary computed for it, ignoring
     * the parent's constraints.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBitmap != null) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundary.width(),
                    MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundary.height(),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Applies the anti-alias and bitmap-filter flags to the canvas before children are drawn, so
     * scaled or rotated stickers are smoothed.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.setDrawFilter(mAntiAlasFilter);
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Removing spirits goes through detachSpiritFromStage, which also drops their data from the
     * current mStateData and fires DELETE events.
     */
    private void resetStage() {
        mBitmap = null;
        mSpiritInEdit = null;
        clearAllSpirit();
    }

    /**
     * @param bitmap the bitmap that will be set to stage
     */
    private void effectAfterBitmapFetched(
            Bitmap bitmap) {
        // Order matters: the bitmap is stored and a layout requested before the image is handed to
        // the GPU view, and the filter saved in mStateData is applied afterwards.
        setBackgroundColor(0);
        mBitmap = bitmap;
        requestLayout();
        super.setImage(mBitmap);
        requestRender();
        buildFilter(mStateData.filterID, mStateData.adjust);
    }

    /**
     * While true, onStageEdited stays silent so that rebuilding a stage is not reported as a user
     * edit.
     */
    private boolean mIsBuilding;

    /**
     * Fits the image into the captured area: for origin 1080x1500 and a 4000x3000 image,
     * CENTER_INSIDE takes min(1500/3000, 1080/4000) = 0.27, giving a 1080x810 rect at the origin;
     * any other scale type uses max, which fills the area and may exceed it.
     */
    protected Rect calculateBoundary(int imageW, int imageH) {
        // The origin size is only captured while one side is still zero, so later layout changes
        // do not alter it; if the view is not measured yet both stay 0 and the boundary comes out
        // empty.
        if (mOriginWidth == 0 || mOriginHeight == 0) {
            mOriginWidth = getMeasuredWidth();
            mOriginHeight = getMeasuredHeight()
                    - ScreenUtils.instance(getContext()).dip2px(15);
        }
        /*
         * center inside type screen size.
         */
        float scale;
        int imageHeight = imageH;
        int imageWidth = imageW;
        if (mScaleType == GLTextureImage.ScaleType.CENTER_INSIDE) {
            scale = Math.min((float) mOriginHeight / imageHeight,
                    (float) mOriginWidth / imageWidth);
        } else {
            scale = Math.max((float) mOriginHeight / imageHeight,
                    (float) mOriginWidth / imageWidth);
        }
        // Sizes are truncated, then forced even by dropping one pixel, for example 811 becomes
        // 810.
        int realHeight = (int) (imageHeight * scale);
        int realWidth = (int) (imageWidth * scale);
        if (realHeight % 2 != 0) {
            realHeight--;
        }
        if (realWidth % 2 != 0) {
            realWidth--;
        }
        return new Rect(0, 0, realWidth, realHeight);
    }

    /**
     * Shared stage state; replaced wholesale by buildInternal, so references held from before a
     * build no longer follow the stage.
     */
    private StageData mStateData;

    /**
     * ID -1 selects the no-op filter without touching mAdjuster; any other ID indexes
     * FilterType.values() by ordinal, so an ID outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    private void buildFilter(int filterID, int adjust) {
        if (filterID == -1) {
            GPUImageFilter filter = GPUImageFilterUtil
                    .createNoneFilter(getContext());
            super.setFilter(filter);
        } else {
            GPUImageFilter filter = GPUImageFilterUtil.createFilterForType(
                    getContext(),
                    GPUImageFilterUtil.FilterType.values()[filterID]);
            mAdjuster = new GPUImageFilterUtil.FilterAdjuster();
            mAdjuster.setFilter(filter);
            super.setFilter(filter);
            // Stores the adjust value in mStateData and renders; onStageEdited is suppressed while
            // a build is running.
            adjustFilter(adjust);
            mAdjuster.canAdjust();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * adjust the filter the adjust ranges from 0 to 100
     */
    public void adjustFilter(final int percent) {
        // Values outside 0 to 100 throw rather than being clamped.
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException(
                    "Percent must range from 0 to 100!");
        }
        // Without an adjuster (no filter set yet) the value is neither applied nor stored.
        if (mAdjuster != null) {
            mStateData.adjust = percent;
            mAdjuster.adjust(percent);
            onStageEdited();
            requestRender();
        }
    }

    /**
     * Notifies the edit listener only outside a build.
     */
    void onStageEdited() {
        if (mOnStageEditListener != null && !mIsBuilding) {
            mOnStageEditListener.onStageEdit();
        }
    }

    public int getFilterAdjustValue() {
        return mStateData.adjust;
    }

    public int getFilterID() {
        return mStateData.filterID;
    }

    /**
     * Each item comes from mStateData's own list, so addSticker finds it already present and the
     * list is not grown while it is iterated.
     */
    private void buildStickers(List<StickerData> stickers) {
        if (stickers == null || stickers.size() == 0) {
            return;
        }
        for (StickerData stickerData : stickers) {
            addSticker(stickerData, false);
        }
    }

    /**
     * Records the data first, then loads the image through HXImageRequester; on failure nothing is
     * attached, while the recorded data stays in the list.
     */
    public void addSticker(final StickerData stickerData, final boolean inEdit) {
        if (stickerData == null)
            return;
        final String path = stickerData.img;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The list is created on first use; an entry equal to one already stored is not added
        // twice.
        if (mStateData.getStickers() == null) {
            List<StickerData> stickerDatas = new ArrayList<>(1);
            stickerDatas.add(stickerData);
            mStateData.setStickers(stickerDatas);
        } else if (!mStateData.getStickers().contains(stickerData)) {
            mStateData.getStickers().add(stickerData);
        }

        HXImageRequester.requestBitmap(getContext(), path, new HXImageRequester.OnRequestListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    Sticker sticker = Sticker.
                            identifySticker(stickerData, getContext());
                    // Attaches the loaded sticker with the requested edit state, reports an ADD
                    // and makes it the stage's current edit target.
                    sticker.attach(Stage.this, bitmap, stickerData, inEdit);
                    effectOnEditListener(OnSpiritEditListener.TYPE.ADD, sticker);
                    onEdit(sticker);
                }
            }

            @Override
            public void onFailed() {
            }
        });
        // Fires right away, before the sticker image has loaded.
        onStageEdited();
    }

    /*
     * loads the sticker image from disk on a background thread
     */
    public void addSticker(final StickerData stickerData) {
        if (stickerData == null)
            return;
        final String path = stickerData.img;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (mStateData.getStickers() == null) {
            List<StickerData> stickerDatas = new ArrayList<>(1);
            stickerDatas.add(stickerData);
            mStateData.setStickers(stickerDatas);
        } else if (!mStateData.getStickers().contains(stickerData)) {
            mStateData.getStickers().add(stickerData);
        }
        // request
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageOperatorInternal.getDiskBitmapSync(path);
                if (bitmap != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Sticker sticker = Sticker.identifySticker(stickerData, getContext());
                            sticker.attach(Stage.this, bitmap, stickerData, mStickerEditable);
                            effectOnEditListener(OnSpiritEditListener.TYPE.ADD, sticker);
                            onEdit(sticker);
                        }
                    });
                }
            }
        }).start();
        // Like the other overload, this reports the edit before the background load finishes.
        onStageEdited();
    }

    /**
     * Kept locally because calculateBoundary chooses between min and max scaling from it.
     */
    @Override
    public void setScaleType(GLTextureImage.ScaleType scaleType) {
        mScaleType = scaleType;
        super.setScaleType(scaleType);
    }

    private GLTextureImage.ScaleType mScaleType = GLTextureImage.ScaleType.CENTER_INSIDE;

    /**
     * Turns every Spirit child out of edit state and forgets the current edit target.
     */
    public void clearSpiritEditState() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof Spirit) {
                ((Spirit) child).changeEditState(false);
            }
        }
        mSpiritInEdit = null;
    }

    /**
     * Removes only Spirit children, so the paint overlay is left in place.
     */
    private void clearAllSpirit() {
        // iterate backwards since children are removed while looping
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof Spirit) {
                detachSpiritFromStage((Spirit) child);
            }
        }
    }

    /**
     * Called on the main thread before the view is drawn for saving; every Spirit leaves edit
     * state and enters its save mode.
     */
    private void startSave() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof Spirit) {
                ((Spirit) child).changeEditState(false);
                ((Spirit) child).startSave();
            }
        }
    }

    /**
     * Undoes startSave, putting back edit state only for mSpiritInEdit.
     */
    private void endSave() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof Spirit) {
                if (child == mSpiritInEdit) {
                    ((Spirit) child).changeEditState(true);
                } else {
                    ((Spirit) child).changeEditState(false);
                }
                ((Spirit) child).endSave();
            }
        }
    }

    /**
     * Build deferred until attachment; a later build call while detached replaces it, and
     * detaching discards it.
     */
    private Runnable mBuildRunnable = null;
    private boolean mIsAttached;

    /**
     * An image that was already loaded is handed back to the GPU view, whose image is deleted on
     * detach; otherwise a pending build is posted to run after attachment.
     */
    @Override
    protected void onAttachedToWindow() {
        mIsAttached = true;
        if (mBitmap != null) {
            super.setImage(mBitmap);
        } else if (mBuildRunnable != null) {
            mHandler.post(mBuildRunnable);
        }
        super.onAttachedToWindow();
    }

    /**
     * Drops any pending build and frees the GPU image when it can be deleted.
     */
    @Override
    protected void onDetachedFromWindow() {
        mIsAttached = false;
        mBuildRunnable = null;
        if (getGPUImage().canDeleteImage()) {
            getGPUImage().deleteImage();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Null is ignored; otherwise the boundary is recomputed from the bitmap size and a layout
     * requested so onMeasure picks it up.
     */
    @Override
    public void setImage(Bitmap bitmap) {
        if (bitmap != null) {
            int origW = bitmap.getWidth();
            int origH = bitmap.getHeight();
            mBitmap = bitmap;
            mBoundary = calculateBoundary(origW, origH);
            requestLayout();
            super.setImage(bitmap);
        }
    }

    /**
     * Changes only the GPU image; mBitmap and the boundary keep their previous values.
     */
    public void setImageWithOutCalculateBoundary(Bitmap bitmap) {
        if (bitmap != null) {
            super.setImage(bitmap);
        }
    }

    /**
     * Multi-finger events are taken by the stage itself instead of being passed to child spirits.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() <= 1) {
            return super.onInterceptTouchEvent(ev);
        }
        return true;
    }

    /**
     * Detects a tap on the stage: ACTION_DOWN starts a candidate click, moving past TOUCH_SLOP
     * cancels it and ACTION_UP reports it; every event is still passed to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // A down while a sticker is being edited only ends that edit; it is not reported as a
            // stage click.
            if (mSpiritInEdit != null && mSpiritInEdit instanceof Sticker) {
                mPerformClick = false;
            } else {
            /*
            * mPerformClick indicate if this is a click.all the spirit will
			* be clear edit state if it is mSpiritOnCurrentEdit will also be
			* null
			*/
                mPerformClick = true;
            }
            /*
             * hide the delay before the action down is dispatched. so the
			 * state has no effect on the spirit
			 */
            clearSpiritEditState();
            // Edit state is cleared before recording the position, so every down on the stage
            // deselects all spirits.
            mDownX = x;
            mDownY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Movement cancels the click once it passes the touch slop on either axis.
            if (Math.abs(x - mDownX) >= TOUCH_SLOP || Math.abs(y - mDownY) >= TOUCH_SLOP) {
                mPerformClick = false;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Coordinates are reported as percentages of the boundary: a down at (270, 405) in a
            // 1080x810 boundary gives (25, 50).
            if (mPerformClick && mOnStageClickListener != null) {
                mOnStageClickListener.onStageClick(
                        this,
                        (((float) mDownX / mBoundary.width()) * 100),
                        (((float) mDownY / mBoundary.height()) * 100));
            }
            // Reset so the next gesture starts from a clean position.
            mDownY = 0;
            mDownX = 0;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps at most one spirit in edit state by switching off the previous one when a different
     * spirit takes over.
     */
    void onEdit(Spirit spiritOnCurrentEdit) {
        if (mSpiritInEdit != null && mSpiritInEdit != spiritOnCurrentEdit) {
            mSpiritInEdit.changeEditState(false);
        }
        mSpiritInEdit = spiritOnCurrentEdit;
    }

    /**
     * Sticker data is removed from mStateData by equality before the view is removed; then a
     * DELETE event and a stage edit are reported, and the edit target is cleared if it was this
     * spirit.
     */
    public void detachSpiritFromStage(Spirit spirit) {
        Object object = spirit.saveData();
        if (object != null && object instanceof StickerData && mStateData.getStickers().contains(object)) {
            mStateData.getStickers().remove(object);
        }
        removeView(spirit);
        effectOnEditListener(OnSpiritEditListener.TYPE.DELETE, spirit);
        onStageEdited();
        if (mSpiritInEdit == spirit) {
            mSpiritInEdit = null;
        }
    }

    /**
     * Changes visibility only; hidden stickers remain children and are still included by
     * saveStage.
     */
    public void hideAllStickers() {
        View child;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            child = getChildAt(i);
            if (child instanceof Sticker) {
                child.setVisibility(GONE);
            }
        }
    }

    /**
     * Counterpart of hideAllStickers; only Sticker children are shown again.
     */
    public void showAllStickers() {
        View child;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            child = getChildAt(i);
            if (child instanceof Sticker) {
                child.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Looks the child up by view ID and ignores IDs that do not belong to a Spirit.
     */
    public void detachSpiritFromStage(int spiritID) {
        View child = findViewById(spiritID);
        if (child != null && child instanceof Spirit) {
            detachSpiritFromStage((Spirit) child);
        }
    }

    /**
     * Forwards ADD or DELETE events only when type, spirit and listener are all present.
     */
    private void effectOnEditListener(OnSpiritEditListener.TYPE type, Spirit spirit) {
        if (type == null || spirit == null || mOnSpiritEditListener == null) {
            return;
        }
        mOnSpiritEditListener.onSpiritEdit(type, spirit);
    }

    @Override
    public void setFilter(GPUImageFilter filter) {
        super.setFilter(filter);
    }

    /**
     * Records the ID and rebuilds the filter at strength 70, discarding the previous adjust value
     * unless the ID is -1.
     */
    public void setFilter(int filterID) {
        mStateData.filterID = filterID;
        buildFilter(filterID, FILTER_ADJUST_INITIAL_VALUE);
    }

    /**
     * Converts the enum to its ordinal so buildFilter can index FilterType.values() with it; null
     * is ignored.
     */
    public void setFilter(GPUImageFilterUtil.FilterType type) {
        if (type == null) {
            return;
        }
        int filterID = type.ordinal();
        setFilter(filterID);
    }

    /**
     * Filter -1 short-circuits to false so a stale or null mAdjuster is not consulted.
     */
    public boolean canAdjust() {
        return mStateData.filterID == -1 ? false : mAdjuster.canAdjust();
    }

    /**
     * Returns the bitmap set by setImage or the build path, not the filtered rendering.
     */
    public Bitmap getShowedBitmap() {
        return mBitmap;
    }

    /**
     * Package-private so children can map their positions against the image area.
     */
    Rect getBoundary() {
        return mBoundary;
    }

    /**
     * Replaces the boundary without requesting a layout.
     */
    public void setBoundary(Rect r) {
        mBoundary = r;
    }

    /**
     * @param storePath Where the bitmap will be save.
     * @return The path of the saved whole bitmap (with all the background and editing state).
     * @throws InterruptedException
     */
    public String saveAllSync(String storePath) throws InterruptedException {
        // Blocks the calling thread; each acquire waits for a step posted to the main thread, so
        // calling this on the main thread would never return. The base image comes from
        // saveToBitmapSync at the view's measured size.
        Bitmap output = saveToBitmapSync(getMeasuredWidth(), getMeasuredHeight());
        Canvas canvas = new Canvas(output);
        final Bitmap[] tempArray = new Bitmap[1];
        // Starts at zero permits so each acquire waits for exactly one release from the posted
        // step.
        final Semaphore waiter = new Semaphore(0);
        post(new Runnable() {
            @Override
            public void run() {
                startSave();
                waiter.release();
            }
        });
        waiter.acquire();
        // Draws the whole view, children included, into a new bitmap on the main thread and hands
        // it back through tempArray.
        SaveStageRunnable run = new SaveStageRunnable(this, new OnSaveListener() {
            @Override
            public void onStageSaved(Bitmap afterDraw) {
                tempArray[0] = afterDraw;
                waiter.release();
            }
        });
        post(run);
        waiter.acquire();
        Bitmap afterDraw = tempArray[0];
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        Matrix matrix = new Matrix();
        // An identity matrix with SRC_OVER places the captured view layer over the base image
        // pixel for pixel.
        canvas.drawBitmap(afterDraw, matrix, paint);
        // File name is the current time in milliseconds plus "_all_for_tag", saved as JPEG under
        // storePath.
        String path = ImageOperatorInternal
                .save(System.currentTimeMillis() + "_all_for_tag", output,
                        storePath, Bitmap.CompressFormat.JPEG);
        // Both bitmaps are recycled before returning; only the file path survives.
        afterDraw.recycle();
        output.recycle();

        /*
         * restore the child state
         */
        post(new Runnable() {
            @Override
            public void run() {
                // Posted without waiting, so the path may be returned before children leave save
                // mode.
                endSave();
            }
        });
        return path;
    }

    /**
     * Runs two draw passes, the first with mDrawWithoutTagFlag set, and draws only the second
     * pass's bitmap onto the caller's bitmap, which must be mutable for the Canvas and is recycled
     * at the end. Like the other save methods, it must run off the main thread.
     */
    public String saveSyncForEditBase(String storePath, Bitmap bitmap) throws InterruptedException {
        String prefix = String.valueOf(System.currentTimeMillis());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Matrix matrix = new Matrix();

        // AS 为底图编辑基础的，都不能截取出tag导出
        final Bitmap[] tempArray = new Bitmap[1];
        final Semaphore waiter = new Semaphore(0);
        post(new Runnable() {
            @Override
            public void run() {
                startSave();
                waiter.release();
            }
        });
        waiter.acquire();

        // stage上不能有tag
        mDrawWithoutTagFlag[0] = true;
        SaveStageRunnable stageRunnable = new SaveStageRunnable(this, new OnSaveListener() {
            @Override
            public void onStageSaved(Bitmap afterDraw) {
                // Cleared inside the callback, on the main thread, right after the first pass has
                // been drawn.
                mDrawWithoutTagFlag[0] = false;
                tempArray[0] = afterDraw;
                waiter.release();
            }
        });
        post(stageRunnable);
        waiter.acquire();
        // The caller's bitmap is the base the full capture is composited onto.
        Canvas canvas = new Canvas(bitmap);

        // save all
        stageRunnable = new SaveStageRunnable(this, new OnSaveListener() {
            @Override
            public void onStageSaved(Bitmap afterDraw) {
                tempArray[0] = afterDraw;
                waiter.release();
            }
        });
        post(stageRunnable);
        waiter.acquire();
        Bitmap afterDraw = tempArray[0];
        // 将添加编辑的结果吃到底图bitmap上。
        canvas.drawBitmap(afterDraw, matrix, paint);
        // Saved with the time prefix and "_mixed_all"; the same path is recorded as
        // mStateData.mixedWhole.
        String path2 = ImageOperatorInternal
                .save(prefix + "_mixed_all", bitmap,
                        storePath, Bitmap.CompressFormat.JPEG);
        afterDraw.recycle();
        mStateData.mixedWhole = path2;
        // The caller's bitmap is recycled here and must not be used afterwards.
        bitmap.recycle();

        /*
         * restore the child state
         */
        post(new Runnable() {
            @Override
            public void run() {
                // Restores edit state asynchronously after the files are written.
                endSave();
            }
        });
        return path2;
    }

    /**
     * Composites both passes onto the caller's bitmap in order, first the pass with the flag set
     * and then the full pass over it, and writes a single JPEG. The caller's mutable bitmap is
     * recycled at the end.
     */
    public String saveSync(String storePath, Bitmap bitmap) throws InterruptedException {
        String prefix = String.valueOf(System.currentTimeMillis());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        Matrix matrix = new Matrix();


        /** save non tags sync go first */
        final Bitmap[] tempArray = new Bitmap[1];
        final Semaphore waiter = new Semaphore(0);
        post(new Runnable() {
            @Override
            public void run() {
                startSave();
                waiter.release();
            }
        });
        waiter.acquire();
        mDrawWithoutTagFlag[0] = true;
        // also run a draw task
        SaveStageRunnable stageRunnable = new SaveStageRunnable(this, new OnSaveListener() {
            @Override
            public void onStageSaved(Bitmap afterDraw) {
                mDrawWithoutTagFlag[0] = false;
                tempArray[0] = afterDraw;
                waiter.release();
            }
        });
        post(stageRunnable);

        // Waits for the first draw pass before compositing.
        waiter.acquire();
        Bitmap afterDraw = tempArray[0];
        Canvas canvas = new Canvas(bitmap);

        // 将添加编辑的结果吃到底图bitmap上。
        canvas.drawBitmap(afterDraw, matrix, paint);
        // Recycled before the second pass reuses tempArray.
        afterDraw.recycle();
        // 因为没有将bitmap销毁，所以继续使用这个bitmap来吃当前的stage ————— onDraw 有tag 的view.

        stageRunnable = new SaveStageRunnable(this, new OnSaveListener() {
            @Override
            public void onStageSaved(Bitmap afterDraw) {
                tempArray[0] = afterDraw;
                waiter.release();
            }
        });
        post(stageRunnable);

        // save all
        waiter.acquire();
        // The second capture, drawn with the flag back to false, goes on top of the first on the
        // same canvas.
        afterDraw = tempArray[0];
        // 将添加编辑的结果吃到底图bitmap上。
        canvas.drawBitmap(afterDraw, matrix, paint);
        // 将添加了编辑tag的 mixed 图 存储起来。
        String path2 = ImageOperatorInternal
                .save(prefix + "_mixed_all", bitmap,
                        storePath, Bitmap.CompressFormat.JPEG);
        afterDraw.recycle();
        // The saved path becomes the stage's mixedWhole so a later build can refer to it.
        mStateData.mixedWhole = path2;
        bitmap.recycle();
        /*
         * restore the child state
         */
        post(new Runnable() {
            @Override
            public void run() {
                endSave();
            }
        });
        return path2;
    }

    /**
     * <p>
     * save stage data sync with some work down on it.
     * </p>
     *
     * @param storePath the path to save the file,or directory
     * @return file absolute path: index [0]:mixedWithoutTags, [1]:mixedAll
     * @throws InterruptedException
     */
    public String[] saveSync(String storePath) throws InterruptedException {
        // Writes two JPEGs with a shared time prefix: the base plus the first pass as
        // "_mixed_without_tags", then the same canvas with the full pass added as "_mixed_all".
        // Returns {withoutTags, all} and must run off the main thread.
        String prefix = String.valueOf(System.currentTimeMillis());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        Matrix matrix = new Matrix();
        /** save non tags sync go first */
        final Bitmap[] tempArray = new Bitmap[1];
        final Semaphore waiter = new Semaphore(0);
        post(new Runnable() {
            @Override
            public void run() {
                startSave();
                waiter.release();
            }
        });
        waiter.acquire();
        mDrawWithoutTagFlag[0] = true;
        // also run a draw task
        SaveStageRunnable stageRunnable = new SaveStageRunnable(this, new OnSaveListener() {
            @Override
            public void onStageSaved(Bitmap afterDraw) {
                mDrawWithoutTagFlag[0] = false;
                tempArray[0] = afterDraw;
                waiter.release();
            }
        });
        post(stageRunnable);

        waiter.acquire();
        Bitmap afterDraw = tempArray[0];
        // The base is taken only after the first pass has completed, then both layers are
        // composited onto it.
        Bitmap output = saveToBitmapSync(getMeasuredWidth(),
                getMeasuredHeight());
        Canvas canvas = new Canvas(output);

        // 将添加编辑的结果吃到底图bitmap上。
        canvas.drawBitmap(afterDraw, matrix, paint);
        String path = ImageOperatorInternal
                .save(prefix + "_mixed_without_tags", output,
                        storePath, Bitmap.CompressFormat.JPEG);
        // The first capture is recycled once its file is written; output stays alive for the
        // second layer.
        afterDraw.recycle();
        // 因为没有将output销毁，所以继续使用这个bitmap来吃当前的stage ————— onDraw 有tag 的view.

        stageRunnable = new SaveStageRunnable(this, new OnSaveListener() {
            @Override
            public void onStageSaved(Bitmap afterDraw) {
                tempArray[0] = afterDraw;
                waiter.release();
            }
        });
        post(stageRunnable);
        // save all
        waiter.acquire();
        afterDraw = tempArray[0];
        // 将添加编辑的结果吃到底图bitmap上。
        canvas.drawBitmap(afterDraw, matrix, paint);
        // 将添加了编辑tag的 mixed 图 存储起来。
        String path2 = ImageOperatorInternal
                .save(prefix + "_mixed_all", output, storePath,
                        Bitmap.CompressFormat.JPEG);
        afterDraw.recycle();
        // Only the second path is recorded in mStateData.
        mStateData.mixedWhole = path2;
        output.recycle();
        /*
         * restore the child state
         */
        post(new Runnable() {
            @Override
            public void run() {
                endSave();
            }
        });
        // Index 0 is the file without the full pass, index 1 the fully composed one.
        return new String[]{path, path2};
    }

    /**
     * Also makes the one-argument addSticker attach later stickers without edit state, and drops
     * the edit target if it was a sticker.
     */
    public void disableStickersEdit() {
        mStickerEditable = false;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof Sticker) {
                ((Spirit) child).disableEdit();
                if (mSpiritInEdit == child) {
                    mSpiritInEdit = null;
                }
            }
        }
    }

    /**
     * Re-enables editing on existing stickers and for later loads, but selects none of them.
     */
    public void enableStickersEdit() {
        mStickerEditable = true;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof Sticker) {
                ((Spirit) child).enableEdit();
            }
        }
    }

    /**
     * Rebuilds the sticker list from the current Sticker children in child order, hidden ones
     * included; with no stickers the list becomes null.
     */
    public StageData saveStage() {
        List<StickerData> saves = null;
        for (int i = 0, size = getChildCount(); i < size; i++) {
            View childView = getChildAt(i);
            if (childView instanceof Sticker) {
                if (saves == null) {
                    saves = new ArrayList<>();
                }
                StickerData object = (StickerData) ((Sticker) childView)
                        .saveData();
                saves.add(object);
            }
        }
        mStateData.setStickers(saves);
        return mStateData;
    }

    /**
     * Unlike clearAllSpirit, removes only Sticker children; each removal also updates mStateData
     * and the listeners.
     */
    public void clearAllStickers() {
        // iterate backwards since children are removed while looping
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof Sticker) {
                detachSpiritFromStage((Sticker) child);
            }
        }
    }

    /**
     * Null data becomes a fresh StageData whose original path is empty, so buildInternal returns
     * without calling the listener. While detached the build is stored and posted on attach.
     */
    public void build(final StageData data, final OnBuildListener listener) {
        final StageData stageData;
        if (data == null) {
            stageData = new StageData();
        } else {
            stageData = data;
        }
        if (!mIsAttached) {
            mBuildRunnable = new Runnable() {

                @Override
                public void run() {
                    buildInternal(stageData, listener);
                }
            };
        } else {
            buildInternal(stageData, listener);
        }
    }

    /**
     * Same as the two-argument build, but passes a ready bitmap through to buildInternal.
     */
    public void build(final StageData data, final OnBuildListener listener, final Bitmap editMiddleStateImg) {
        final StageData stageData;
        if (data == null) {
            stageData = new StageData();
        } else {
            stageData = data;
        }
        if (!mIsAttached) {
            mBuildRunnable = new Runnable() {

                @Override
                public void run() {
                    buildInternal(stageData, listener, editMiddleStateImg);
                }
            };
        } else {
            buildInternal(stageData, listener, editMiddleStateImg);
        }
    }

    /**
     * Copies EditedImageData into a new StageData; null input is ignored without calling the
     * listener.
     */
    public void build(EditedImageData e, OnBuildListener listener) {
        if (e == null) {
            return;
        }
        StageData data = new StageData();
        data.original = e.imagePathOriginal;
        data.mixedWhole = e.imagePathEdited;
        data.filterID = e.filterID;
        data.adjust = e.adjust;
        data.setStickers(e.getStickerList());
        build(data, listener);
    }

    /**
     * Same copy as the two-argument overload, also passing the ready bitmap along.
     */
    public void build(EditedImageData e, OnBuildListener listener, Bitmap editMiddleStateImg) {
        if (e == null) {
            return;
        }
        StageData data = new StageData();
        data.original = e.imagePathOriginal;
        data.mixedWhole = e.imagePathEdited;
        data.filterID = e.filterID;
        data.adjust = e.adjust;
        data.setStickers(e.getStickerList());
        build(data, listener, editMiddleStateImg);
    }

    /**
     * Without a ready bitmap, falls back to loading from the original path.
     */
    private void buildInternal(final StageData stageData,
                               final OnBuildListener listener, final Bitmap editMiddleStateImg) {
        if (editMiddleStateImg == null) {
            buildInternal(stageData, listener);
            return;
        }
        // mIsBuilding must be set before resetStage so the DELETE-driven onStageEdited calls from
        // removing old spirits are suppressed; the old state is cleared before the new one is
        // installed.
        mIsBuilding = true;
        resetStage();
        mStateData = stageData;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread only reads the size; the boundary and the build happen on the
                // main thread.
                final int origW = editMiddleStateImg.getWidth();
                final int origH = editMiddleStateImg.getHeight();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBoundary = calculateBoundary(origW, origH);
                        buildAllData(editMiddleStateImg, listener);
                    }
                });
            }
        }).start();
    }

    private void buildInternal(final StageData stageData,
                               final OnBuildListener listener) {
        // An empty original path ends the build silently, with no listener call and mIsBuilding
        // untouched.
        final String path = stageData.original;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Same ordering as the bitmap variant, so clearing old spirits is not reported as an edit.
        mIsBuilding = true;
        resetStage();
        mStateData = stageData;
        // read the image size in the background, then load the bitmap scaled to the boundary
        new Thread(new Runnable() {
            @Override
            public void run() {
                int[] dimension = new int[2];
                // Fills dimension with width then height; a value of 0 or less on either side
                // means failure.
                ImageOperatorInternal.getImageDimension(path, dimension);
                final int origW = dimension[0];
                final int origH = dimension[1];
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (origW > 0 && origH > 0) {
                            mBoundary = calculateBoundary(origW, origH);
                            if (mBoundary != null && mBoundary.width() > 0
                                    && mBoundary.height() > 0) {
                                // Decodes the file on the main thread, sized to the boundary just
                                // computed.
                                Bitmap bitmap = ImageOperatorInternal.getDiskBitmapSync(path,
                                        mBoundary.width(), mBoundary.height());
                                buildAllData(bitmap, listener);
                            } else {
                                // No room measured yet for the image: the build fails.
                                if (listener != null) {
                                    listener.onBuildFaild();
                                }
                                mIsBuilding = false;
                            }
                        } else {
                            // Unreadable image size: the build fails and the flag is cleared so
                            // later edits are reported again.
                            if (listener != null) {
                                listener.onBuildFaild();
                            }
                            mIsBuilding = false;
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Sets the image and filter, starts loading stickers and clears edit state; sticker images
     * load asynchronously, so onBuildSuccess can fire before they appear. mIsBuilding drops only
     * after the listener call.
     */
    private void buildAllData(Bitmap bitmap, OnBuildListener
            listener) {
        effectAfterBitmapFetched(bitmap);
        buildStickers(mStateData.getStickers());
        clearSpiritEditState();
        if (listener != null) {
            listener.onBuildSuccess();
        }
        mIsBuilding = false;
    }

    /**
     * Receives stage taps as percentages of the boundary.
     */
    public void setOnStageClickListener(OnStageClickListener l) {
        mOnStageClickListener = l;
    }

    private OnStageClickListener mOnStageClickListener;

    /**
     * Receives ADD and DELETE events for spirits.
     */
    public void setOnSpiritEditListener(OnSpiritEditListener l) {
        mOnSpiritEditListener = l;
    }

    private OnSpiritEditListener mOnSpiritEditListener;

    /**
     * listen to changes of the stage.<br>
     * be notified when adjust the filter or add/remove stickers
     */
    public void setOnStageEditListener(OnStageEditListener listener) {
        mOnStageEditListener = listener;
    }

    private OnStageEditListener mOnStageEditListener;

    /**
     * Receives the edit state of stickers as reported by Spirit's global edit-state listener.
     */
    public void setOnStickerChosedListener(OnStickerStateChangeListener listener) {
        mStickerChosedListener = listener;
    }

    private OnStickerStateChangeListener mStickerChosedListener;

    // ----------------------------------
    // support class and interface define
    // ----------------------------------
    public static class StageData implements Parcelable {
        /*
         * the id of the gpu filter, -1 for none
         */
        public int filterID = -1;
        /**
         * Defaults to 70 so a new filter starts at the same strength as setFilter(int) uses.
         */
        public int adjust = FILTER_ADJUST_INITIAL_VALUE;
        /**
         * Carried through parcelling only; nothing else here reads or writes it.
         */
        public int editIndex;
        /*
         * the original bit map saved as a file path
         */
        public String original = "";

        /*
         * the saved bitmap composed of filter and stickers
         */
        public String mixedWhole = "";
        /**
         * Null until set; addSticker creates it on first use and saveStage may set it back to
         * null.
         */
        private List<StickerData> stickers;

        public StageData() {
        }

        /**
         * Reads fields in the same order writeToParcel writes them, and always creates a list
         * before filling it, so a parcelled StageData returns with a non-null sticker list.
         */
        private StageData(Parcel in) {
            filterID = in.readInt();
            adjust = in.readInt();
            editIndex = in.readInt();
            original = in.readString();
            mixedWhole = in.readString();
            stickers = new ArrayList<>();
            in.readList(stickers, StickerData.class.getClassLoader());
        }

        public List<StickerData> getStickers() {
            return stickers;
        }

        public void setStickers(List<StickerData> stickers) {
            this.stickers = stickers;
        }

        /**
         * Standard Parcelable factory that delegates to the private Parcel constructor.
         */
        public static final Parcelable.Creator<StageData> CREATOR = new Parcelable.Creator<StageData>() {
            @Override
            public StageData createFromParcel(Parcel source) {
                return new StageData(source);
            }

            @Override
            public StageData[] newArray(int size) {
                return new StageData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here must stay in step with the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(filterID);
            dest.writeInt(adjust);
            dest.writeInt(editIndex);
            dest.writeString(original);
            dest.writeString(mixedWhole);
            dest.writeList(stickers);

        }

    }

    /**
     * Callback through which SaveStageRunnable returns the captured bitmap.
     */
    private interface OnSaveListener {
        public void onStageSaved(Bitmap afterDraw);
    }

    /**
     * Posted to the main thread; draws the stage at its measured size into a new ARGB_8888 bitmap,
     * whose ownership passes to the listener. A zero measured size makes Bitmap.createBitmap
     * throw.
     */
    private static class SaveStageRunnable implements Runnable {
        OnSaveListener listener;
        Stage stage;

        public SaveStageRunnable(Stage stage, OnSaveListener l) {
            listener = l;
            this.stage = stage;
        }

        @Override
        public void run() {
            int w = stage.getMeasuredWidth();
            int h = stage.getMeasuredHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            stage.draw(canvas);
            if (listener != null)
                listener.onStageSaved(bitmap);
        }
    }

    /**
     * Reports whether a sticker entered or left edit state.
     */
    public interface OnStickerStateChangeListener {
        public void onStickerChoosed(boolean choosed);
    }

    /**
     * Fired on filter adjustments and sticker additions or removals, except during a build.
     */
    public interface OnStageEditListener {
        public void onStageEdit();
    }

    /**
     * Tap position as percentages of the image boundary, from 0 to 100 inside it.
     */
    public interface OnStageClickListener {
        public void onStageClick(Stage stage, float xPercent, float yPercent);

    }

    /**
     * Tells which spirit was added to or removed from the stage.
     */
    public interface OnSpiritEditListener {

        public static enum TYPE {
            ADD, DELETE;
        }

        public void onSpiritEdit(TYPE type, Spirit spirit);
    }

    /**
     * onBuildFaild is called only by the path-based build when the image size or the boundary is
     * invalid.
     */
    public interface OnBuildListener {

        public void onBuildSuccess();

        public void onBuildFaild();

    }
}
