/*
 * Draws a GLSurfaceView.Renderer onto a TextureView from a thread of its own. When the surface
 * texture becomes available, a RenderThread is started with its size. Size changes and render
 * requests set flags on that thread and wake it, and destroying the surface ends it. Without a
 * surface, getBitmap falls back to the last image passed to setImage, stretched to the view size.
 */
package com.galmetix.haixiu.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

/**
 * 用 EGL 线程把 {@link GLSurfaceView.Renderer} 画到 TextureView 上。
 * 没有可用的 Surface（没有 GPU）时不绘制，{@link #getBitmap()} 返回未加滤镜的当前图片。
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private GLSurfaceView.Renderer mRenderer;
    /**
     * Null before the surface texture is available and after it is destroyed; requestRender and
     * resize calls made in that time are dropped.
     */
    private RenderThread mRenderThread;
    private Bitmap mImage;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    void setImage(Bitmap image) {
        mImage = image;
    }

    public void requestRender() {
        if (mRenderThread != null) {
            mRenderThread.requestRender();
        }
    }

    @Override
    public Bitmap getBitmap() {
        // With a live surface the view returns what was last drawn, filter included.
        if (isAvailable()) {
            return super.getBitmap();
        }
        // With no image, or a view not yet laid out, the stored image itself is returned at its
        // own size, and it may be null.
        if (mImage == null || getWidth() <= 0 || getHeight() <= 0) {
            return mImage;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 2000x1000 image in a
        // 1080x1080 view gets factors 0.54 and 1.08.
        matrix.setScale((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
        new Canvas(bitmap).drawBitmap(mImage, matrix, null);
        return bitmap;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mRenderThread = new RenderThread(surface, width, height);
        mRenderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mRenderThread != null) {
            mRenderThread.resize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mRenderThread != null) {
            mRenderThread.finish();
            mRenderThread = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class RenderThread extends Thread {
        private final SurfaceTexture mSurface;
        private int mWidth;
        private int mHeight;
        /**
         * Both flags start true, so the first pass calls onSurfaceChanged with the initial size
         * and draws a frame without waiting for a request.
         */
        private boolean mSizeChanged = true;
        private boolean mDirty = true;
        private boolean mFinished;

        RenderThread(SurfaceTexture surface, int width, int height) {
            mSurface = surface;
            mWidth = width;
            mHeight = height;
        }

        synchronized void requestRender() {
            mDirty = true;
            notifyAll();
        }

        synchronized void resize(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            // A resize also marks the frame dirty, so the new size is drawn at once.
            mDirty = true;
            notifyAll();
        }

        synchronized void finish() {
            mFinished = true;
            notifyAll();
        }

        @Override
        public void run() {
            // Sets up EGL on this thread: an 8-bit RGBA config for OpenGL ES 2, a context, and a
            // window surface over the SurfaceTexture. The context must be current here before any
            // renderer callback runs.
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], mSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            // The renderer gets a null GL10 argument, so renderer code must not use that argument.
            mRenderer.onSurfaceCreated(null, null);
            while (true) {
                boolean sizeChanged;
                int width;
                int height;
                // Flags are read and cleared under the lock, and drawing happens outside it. A
                // request that arrives while a frame is being drawn sets mDirty again and causes
                // one more frame.
                synchronized (this) {
                    while (!mDirty && !mFinished) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt is treated like finish and ends the loop.
                            mFinished = true;
                        }
                    }
                    if (mFinished) {
                        break;
                    }
                    mDirty = false;
                    sizeChanged = mSizeChanged;
                    mSizeChanged = false;
                    width = mWidth;
                    height = mHeight;
                }
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(null, width, height);
                }
                mRenderer.onDrawFrame(null);
                EGL14.eglSwapBuffers(display, surface);
            }
            // Releases the context from this thread before destroying the surface, the context and
            // the display connection.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }
}
