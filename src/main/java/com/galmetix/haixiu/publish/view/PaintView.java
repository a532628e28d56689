/*
 * A photo-mosaic editor built on ImageView. The first onDraw after a bitmap is set builds
 * mCanvasBitmap with the view's aspect ratio, centres the source bitmap on it and sets mBaseMatrix
 * to scale that canvas onto the view. Each touch is mapped back through the inverse of mBaseMatrix
 * into canvas pixels. The colour under the finger fills a square snapped to a grid of mMosaicSize.
 * Every frame clears the margins outside the image and draws the canvas over the ImageView's own
 * content, and getImageBitmap crops the image area back out.
 */
package com.galmetix.haixiu.publish.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PaintView extends ImageView {
    /**
     * Block edge in dp before scaling by mSizeRatio; at density 3 it is 72 px, times the default
     * ratio gives 46.59, truncated to 46 px.
     */
    private static final int MOSAIC_SIZE_IN_DP = 24;
    private int mMosaicSize;
    private float mOldX;
    private float mOldY;

    private Bitmap mOriginBitmap;
    private Bitmap mCanvasBitmap;
    private Canvas mDrawCanvas;
    private boolean mBitmapCreated = false;
    /**
     * True when the image is relatively taller than the view, so its height fills the view and
     * padding goes left and right.
     */
    private boolean mIsPortrait = false;

    private Paint mDrawPaint;
    private Paint mCanvasPaint;
    private Path mDrawPath;

    private float mSizeRatio = 0.647058824f; // 马赛克块大小的缩放比例
    private final float[] mMatrixValues = new float[9];

    private DisplayMetrics dm;

    private Matrix mBaseMatrix;
    private Matrix mInvertBaseMatrix;
    private Matrix mInvertMatrix;
    private Matrix mDrawMatrix;
    private float mImageSizeRatio;
    private boolean mReplaceInitMatrix;
    private Matrix mInitBaseMatrix;

    public PaintView(Context context) {
        super(context);
        init();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mInitBaseMatrix = new Matrix();
        dm = getResources().getDisplayMetrics();
        // 1.设置画笔
        mDrawPaint = new Paint();
        mDrawPaint.setAntiAlias(true);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND); // 设置笔的形状为radius
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND); //　设置连接处形状
        mCanvasPaint = new Paint(Paint.DITHER_FLAG);
        mCanvasPaint.setColor(Color.BLACK);

        // 2.设置画线，Bitmap，Canvas
        mDrawPath = new Path();
        mDrawCanvas = new Canvas();

        mBaseMatrix = new Matrix();
        mDrawMatrix = new Matrix();
        mInvertMatrix = new Matrix();
        mInvertBaseMatrix = new Matrix();

        // Also recomputed on every ACTION_DOWN, so a later setSizeRatio takes effect from the next
        // stroke.
        mMosaicSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOSAIC_SIZE_IN_DP, dm) * mSizeRatio);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mBitmapCreated) {
            if (mOriginBitmap == null) {
                return;
            }
            // Measured by now, so a bitmap set before measuring gets its real orientation.
            mIsPortrait = isPortrait();
            /*
             * mCanvasBitmap与视图宽高比相同，mOriginBitmap居中画在mCanvasBitmap上，
             * mBaseMatrix为mCanvasBitmap到屏幕上的变换，mInvertBaseMatrix为其逆变换
             */
            float w = getMeasuredWidth();
            float h = getMeasuredHeight();
            if (mIsPortrait) {
                // Portrait example: view 1080x1920, source 600x1200 gives a canvas 675x1200 and a
                // scale of 1.6. Landscape mirrors this with the width fixed instead.
                mCanvasBitmap = Bitmap.createBitmap((int) (mOriginBitmap.getHeight() / h * w), mOriginBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                mBaseMatrix.setScale(h / mOriginBitmap.getHeight(), h / mOriginBitmap.getHeight());
            } else {
                mCanvasBitmap = Bitmap.createBitmap(mOriginBitmap.getWidth(), (int) (mOriginBitmap.getWidth() / w * h), Bitmap.Config.ARGB_8888);
                mBaseMatrix.setScale(w / mOriginBitmap.getWidth(), w / mOriginBitmap.getWidth());
            }
            mBaseMatrix.invert(mInvertBaseMatrix);
            mDrawCanvas.setBitmap(mCanvasBitmap);

            // The offset centres the source on the padded axis; in the example it is (675 - 600) /
            // 2 = 37.5.
            if (mIsPortrait) {
                //竖屏
                mDrawCanvas.drawBitmap(mOriginBitmap, (mOriginBitmap.getHeight() / h * w - mOriginBitmap.getWidth()) / 2, 0, mCanvasPaint);
            } else {
                //横屏
                mDrawCanvas.drawBitmap(mOriginBitmap, 0, (mOriginBitmap.getWidth() / w * h - mOriginBitmap.getHeight()) / 2, mCanvasPaint);
            }
            mBitmapCreated = true;
        }
        if (mCanvasBitmap != null) {
            /**
             * 清除图片区域以外的部分
             */
            mCanvasPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            if (mIsPortrait) {
                //竖屏
                mDrawCanvas.drawRect(0, 0, (mCanvasBitmap.getWidth() - mCanvasBitmap.getHeight() * mImageSizeRatio) / 2,
                        mCanvasBitmap.getHeight(), mCanvasPaint);
                mDrawCanvas.drawRect((mCanvasBitmap.getWidth() + mCanvasBitmap.getHeight() * mImageSizeRatio) / 2, 0, mCanvasBitmap.getWidth(),
                        mCanvasBitmap.getHeight(), mCanvasPaint);
            } else {
                //横屏
                mDrawCanvas.drawRect(0, 0, mCanvasBitmap.getWidth(), (mCanvasBitmap.getHeight() - mCanvasBitmap.getWidth() / mImageSizeRatio) / 2
                        , mCanvasPaint);
                mDrawCanvas.drawRect(0, (mCanvasBitmap.getHeight() + mCanvasBitmap.getWidth() / mImageSizeRatio) / 2, mCanvasBitmap.getWidth(),
                        mCanvasBitmap.getHeight(), mCanvasPaint);
            }
            // The same paint draws the canvas to the screen below, so CLEAR must be removed first
            // or that draw would erase instead of paint.
            mCanvasPaint.setXfermode(null);

            // Copies the base matrix only on the first draw after setImageBitmap, because
            // setImageBitmap is what raises this flag.
            if (mReplaceInitMatrix) {
                mInitBaseMatrix.set(mBaseMatrix);
                mReplaceInitMatrix = false;
            }
            Matrix finalMatrix = getDrawMatrix();
            canvas.drawBitmap(mCanvasBitmap, finalMatrix, mCanvasPaint); //画出bitmap
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming the event even with no canvas keeps the gesture with this view until the
        // bitmap exists.
        if (mCanvasBitmap == null) {
            return true;
        }
        // 1.获取当前触点坐标
        float touchX = event.getX();
        float touchY = event.getY();
        // 记录对应于mCanvasBitmap上点的坐标
        float[] canvasPoints = new float[]{touchX, touchY};
        // Only scaling is involved, so the inverse maps a touch at x = 1080 in the example to 675.
        // That value is then clamped to 674, because getPixel rejects coordinates outside the
        // bitmap.
        mBaseMatrix.invert(mInvertMatrix);
        mInvertMatrix.mapPoints(canvasPoints);
        float x = canvasPoints[0];
        float y = canvasPoints[1];
        if (x < 0) {
            x = 0;
        } else if (x > mCanvasBitmap.getWidth()-1){
            x = mCanvasBitmap.getWidth()-1;
        }
        if (y < 0) {
            y = 0;
        } else if (y > mCanvasBitmap.getHeight() - 1) {
            y = mCanvasBitmap.getHeight() - 1;
        }

        // 记录进入当前方法时触屏区域的像素颜色
        int pixel = mCanvasBitmap.getPixel((int) x, (int) y);
        // 2.画图
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Down only records the start point and sets up the fill paint; no block is drawn
            // until the finger moves or lifts.
            case MotionEvent.ACTION_DOWN:
                // Path对象和Paint一样，无需再new新的，避免内存浪费
                mOldX = x;
                mOldY = y;
                mDrawPath.reset();
                mDrawPath.moveTo(x, y);
                mDrawPaint.setColor(pixel);
                mDrawPaint.setStrokeWidth(1);
                mDrawPaint.setStyle(Paint.Style.FILL);
                mMosaicSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOSAIC_SIZE_IN_DP, dm) * mSizeRatio); // 按当前比例重新计算马赛克块大小
                break;
            case MotionEvent.ACTION_MOVE:
                //　在当前触点处画条线，连接之前的和现在的，使刚才的触点处的痕迹过渡到本次触点处
                mDrawPath.lineTo(x, y);
                // When paint skips, the method returns without invalidating and without moving
                // mOldX/mOldY, so small moves add up until a full block's distance from the last
                // painted block.
                if (paint(x, y, pixel, event)) return true;
                mOldX = x;
                mOldY = y;
                break;
            case MotionEvent.ACTION_UP:
                mDrawPath.lineTo(x, y);
                // On lift, paint never skips, so a tap still leaves one block.
                if (paint(x, y, pixel, event)) return true;
                break;

            default:
                break;
        }
        // 刷新绘图视图，带上了前面的填色和本次画痕
        invalidate();
        return true;
    }

    /**
     * 在触点所在位置画出马赛克块
     *
     * @return 未画出马赛克块（离上次位置不超过一个马赛克块）时返回true
     */
    private boolean paint(float x, float y, int pixel, MotionEvent event) {
        // Skips unless the point is more than one block away from the last painted point on at
        // least one axis; ACTION_UP always passes.
        if (event.getAction() != MotionEvent.ACTION_UP && (Math.abs(x - mOldX) <= mMosaicSize) && (Math.abs(y - mOldY) <= mMosaicSize)) {
            return true;
        }
        mDrawPaint.setColor(pixel);
        // Integer division snaps to the grid; with a size of 46 and x = 100, 100 / 46 = 2, so the
        // square spans 92 to 138.
        mDrawCanvas.drawRect((int) x / mMosaicSize * mMosaicSize, (int) y / mMosaicSize * mMosaicSize, ((int) x / mMosaicSize + 1) * mMosaicSize, ((int) y / mMosaicSize + 1) * mMosaicSize, mDrawPaint);
        return false;
    }

    public Bitmap getImageBitmap() {
        Bitmap sourceBitmap = null;
        try {
            // Crops the image band back out of the padded canvas using the same centring offset as
            // onDraw. The result is null if the crop fails, including before any canvas exists,
            // since the Throwable catch absorbs the null dereference.
            if (!mIsPortrait) {
                //横屏
                sourceBitmap = Bitmap.createBitmap(mCanvasBitmap, 0, (int) Math.abs(mCanvasBitmap.getHeight() - mCanvasBitmap.getWidth() / mImageSizeRatio) / 2, mCanvasBitmap.getWidth(), (int) (mCanvasBitmap.getWidth() / mImageSizeRatio));
            } else {
                //竖屏
                sourceBitmap = Bitmap.createBitmap(mCanvasBitmap, (int) Math.abs(mCanvasBitmap.getWidth() - mCanvasBitmap.getHeight() * mImageSizeRatio) / 2, 0, (int) (mCanvasBitmap.getHeight() * mImageSizeRatio), mCanvasBitmap.getHeight());
            }
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        } catch (Throwable e) {

        }

        return sourceBitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Resetting the flag makes the next onDraw rebuild the canvas and discard earlier mosaic
        // work.
        mBitmapCreated = false;
        mReplaceInitMatrix = true;
        super.setImageBitmap(bm);
        setPaintImageBitmap(bm);
    }

    /**
     * 设置背景图片，过程一开始就需要设置
     */
    public void setPaintImageBitmap(Bitmap bitmap) {
        // 背景
        if (bitmap != null) {
            // A null bitmap is ignored and the previous source is kept. Calling this directly,
            // rather than through setImageBitmap, leaves mBitmapCreated unchanged, so an existing
            // canvas is not rebuilt.
            mOriginBitmap = bitmap;
            mImageSizeRatio = (float) mOriginBitmap.getWidth() / mOriginBitmap.getHeight();
            mIsPortrait = isPortrait();
            invalidate(); // 用invalidate()触发onDraw()方法
        }
    }

    /**
     * Before measuring, w / h is 0 / 0, which is NaN; the comparison is then false and the result
     * is true, which is why onDraw asks again.
     */
    private boolean isPortrait() {
        float w = getMeasuredWidth();
        float h = getMeasuredHeight();
        if (mImageSizeRatio > w / h) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Applied only when mMosaicSize is next recomputed, on the following ACTION_DOWN.
     */
    public void setSizeRatio(float ratio) {
        mSizeRatio = ratio;
    }

    private Matrix getDrawMatrix() {
        // Returns the shared mDrawMatrix instance, reset to equal mBaseMatrix, on each call.
        mDrawMatrix.reset();
        mDrawMatrix.postConcat(mBaseMatrix);
        return mDrawMatrix;
    }
}
