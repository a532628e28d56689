/*
 * Pairs a GPUImage renderer with a GLTextureView: the constructor installs the renderer on the
 * view, and each setter updates the renderer and then asks the view for a new frame. setImage also
 * hands the bitmap to the view, so the view can still produce a bitmap when no GL surface exists.
 */
package com.galmetix.haixiu.gpuimage;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

/**
 * GPUImage 的 TextureView 版本：持有图片、滤镜和渲染器，由 {@link GLTextureView} 绘制
 */
public class GLTextureImage {

    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }

    private final GPUImageRenderer mRenderer;
    private final GLTextureView mTextureView;
    private Bitmap mCurrentBitmap;

    public GLTextureImage(GLTextureView textureView) {
        // Starts with the library's plain pass-through filter until setFilter replaces it.
        mRenderer = new GPUImageRenderer(new GPUImageFilter());
        mTextureView = textureView;
        mTextureView.setRenderer(mRenderer);
    }

    public void setFilter(GPUImageFilter filter) {
        mRenderer.setFilter(filter);
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        mCurrentBitmap = bitmap;
        // The false argument tells the renderer not to recycle the caller's bitmap.
        mRenderer.setImageBitmap(bitmap, false);
        mTextureView.setImage(bitmap);
        requestRender();
    }

    public void setScaleType(ScaleType scaleType) {
        mRenderer.setScaleType(scaleType == ScaleType.CENTER_INSIDE
                ? GPUImage.ScaleType.CENTER_INSIDE : GPUImage.ScaleType.CENTER_CROP);
        // Changing the scale type drops the loaded image, so setImage must be called again
        // afterwards.
        mRenderer.deleteImage();
        mCurrentBitmap = null;
        requestRender();
    }

    public boolean canDeleteImage() {
        // True only between setImage and the next deleteImage or setScaleType.
        return mCurrentBitmap != null;
    }

    public void deleteImage() {
        mRenderer.deleteImage();
        mCurrentBitmap = null;
        requestRender();
    }

    public void requestRender() {
        mTextureView.requestRender();
    }
}
