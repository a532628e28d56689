/*
 * Frame layout whose bottom child is a full-size GLTextureView driven by a GLTextureImage. The
 * setters forward to that GLTextureImage, and further children added to this layout draw on top of
 * the picture. Snapshots come from the texture view's getBitmap, so they work with or without a GL
 * surface.
 */
package com.galmetix.haixiu.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * GPUImageView 的 TextureView 版本：底层是 {@link GLTextureView}，其上可以叠加子 View
 */
public class GPUTextureImageView extends FrameLayout {

    private final GLTextureView mTextureView;
    private final GLTextureImage mGPUImage;

    public GPUTextureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new GLTextureView(context);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mGPUImage = new GLTextureImage(mTextureView);
    }

    public GLTextureImage getGPUImage() {
        return mGPUImage;
    }

    /**
     * Returns the GLTextureView the picture is drawn on.
     */
    public GLTextureView getGLSurfaceView() {
        return mTextureView;
    }

    public void setScaleType(GLTextureImage.ScaleType scaleType) {
        mGPUImage.setScaleType(scaleType);
    }

    public void setFilter(GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
    }

    public void setImage(Bitmap bitmap) {
        mGPUImage.setImage(bitmap);
    }

    public void requestRender() {
        mGPUImage.requestRender();
    }

    public void onPause() {
    }

    public void onResume() {
        // Redraws the current image on resume; the request is dropped if the surface is not
        // available yet.
        requestRender();
    }

    /**
     * 当前画面的截图，宽高为 width x height
     */
    public Bitmap saveToBitmapSync(int width, int height) throws InterruptedException {
        // Sizes below 1 are raised to 1 so bitmap creation gets valid sizes. With nothing to show,
        // a blank bitmap of that size is returned. Otherwise the shown picture is scaled with
        // filtering, so a 1080x1080 frame asked for at 640x480 is stretched to 640x480.
        Bitmap shown = mTextureView.getBitmap();
        if (shown == null) {
            return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        }
        return Bitmap.createScaledBitmap(shown, Math.max(width, 1), Math.max(height, 1), true);
    }

    public static void getBitmapForMultipleFilters(Bitmap bitmap, List<GPUImageFilter> filters,
                                                   GPUImage.ResponseListener<Bitmap> listener) {
        // Delegates to the library, which applies each filter to the bitmap and reports each
        // result to the listener.
        GPUImage.getBitmapForMultipleFilters(bitmap, filters, listener);
    }
}
