/*
 * Shows a bitmap sticker inside a Stage and lets the user move, scale, rotate and delete it by
 * touch. attach must run first: it sizes the image to a third of the stage width, wraps it in an
 * ImageView, adds itself to the stage centred, and derives the hit rects, scale limits and
 * rotation offset that every later call reads. While editing, dispatchDraw rotates the canvas and
 * draws a border plus a close button and a transform button centred on two content corners.
 * onTouchEvent turns gestures into dragBy, scaleTo and rotateTo, which keep the frame layout size
 * and the four corner rects in step with the transformed content.
 */
package com.galmetix.haixiu.publish.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.publish.data.StickerData;
import com.galmetix.haixiu.publish.util.StickerUtil;

public class Sticker extends Spirit {

    /**
     * Button side in dp; init converts it to pixels in mButtonWidth, and the frame is always the
     * content plus one button width so each button overhangs the content by half.
     */
    private static final int DEFAULT_BUTTON_WIDTH = 28;
    /**
     * Divisor of the stage width that gives the initial sticker width.
     */
    private static final int STICKER_SCALE = 3;
    private static int DEFAULT_EDIT_BORDER_WIDTH = 2;
    private static int DEFAULT_EDIT_BORDER_COLOR = Color.parseColor("#ccffffff");
    private static int TOUCH_SLOP;
    /**
     * Scale limits, recomputed from the current frame size by updateScaleParams.
     */
    private float mScaleRatioMin, mScaleRatioMax;
    private float mRotateDegree;
    /**
     * Angle passed to getRotateDegree so that a touch on the untouched transform button yields no
     * extra rotation.
     */
    private float mRotateDirectionOffset;
    /**
     * Half the stage size; dragBy adds the current translation to it to get the sticker centre,
     * since the sticker is laid out centred.
     */
    private int mInitialTranslateX, mInitialTranslateY;
    private float mInitialScaleLength;
    private OPERATION mOperation;
    private Drawable mCloseBackground, mTransformBackground;
    /**
     * Four corner rects in frame coordinates; rotateTo moves all of them so touch tests follow the
     * rotated drawing.
     */
    private RectF mCloseButtonHitRect, mTransformButtonHitRect, mImageTopRightRect, mImageBottomLeftRect;
    private Rect mCloseDrawRect, mTransformDrawRect;
    private int mButtonWidth;   //Button 的边长，按钮初始为正方形
    private StickerData mStickerData;
    private Paint mEditBorderPaint;
    private int mBorderWidth;
    private int mImageInitialWidth, mImageInitialHeight;
    private View mStickerInternal;
    private Matrix mTransformHelper;
    /**
     * Content rect at scale 1, before rotation; rotateTo maps it to find the rotated bounding box.
     */
    private RectF mSelfBoundaryRect;
    private boolean mLimitInBoundary = true;
    private float mScale = 1.0f;
    /**
     * Edit state recorded on the last ACTION_DOWN; ACTION_UP reads it to decide whether a tap
     * counts as a click.
     */
    private boolean mInEditOld = false;

    public Sticker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    public Sticker(Context context) {
        this(context, null);//调用下方的构造函数
    }

    public Sticker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets up pixel sizes, the border paint and the two button drawables; attribute slots 0 and 1
     * override the default icons only when they resolve to a drawable.
     */
    private void init(Context context, AttributeSet attrs) {
        mTransformHelper = new Matrix();
        mButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_BUTTON_WIDTH, getResources().getDisplayMetrics());
        mBorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_EDIT_BORDER_WIDTH, getResources().getDisplayMetrics());
        mEditBorderPaint = new Paint();
        mEditBorderPaint.setAntiAlias(true);
        mEditBorderPaint.setStyle(Paint.Style.STROKE);
        mEditBorderPaint.setStrokeWidth(mBorderWidth);
        mEditBorderPaint.setColor(DEFAULT_EDIT_BORDER_COLOR);
        if (null == attrs) {
            setTransformBackground(R.drawable.sticker_zoom_icon);
            setCloseBackground(R.drawable.close_btn_bg);
        } else {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Sticker);
            mTransformBackground = typedArray.getDrawable(0);
            if (null == mTransformBackground) {
                setTransformBackground(R.drawable.sticker_zoom_icon);
            }
            mCloseBackground = typedArray.getDrawable(1);
            if (null == mCloseBackground) {
                setCloseBackground(R.drawable.close_btn_bg);
            }
            // The TypedArray must be recycled after reading; the drawables already taken stay
            // valid.
            typedArray.recycle();
        }
        TOUCH_SLOP = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // The canvas, not the view, is rotated, so touch coordinates arrive unrotated and hit
        // testing relies on the rects that rotateTo rotates.
        canvas.rotate(mRotateDegree, lp.width >> 1, lp.height >> 1);
        super.dispatchDraw(canvas);
        if (mInEdit) {
            /********START 绘制Content的边框*********/
            int left = mStickerInternal.getLeft();
            int top = mStickerInternal.getTop();
            int right = mStickerInternal.getRight();
            int bottom = mStickerInternal.getBottom();
            canvas.drawRect(left, top, right, bottom, mEditBorderPaint);
            /********END 绘制Content的边框*********/

            /********START 绘制Close按钮*********/
            if (null == mCloseDrawRect) {
                mCloseDrawRect = new Rect();
            }
            // Each button square is centred on a content corner; with a 56 px button and content
            // left/top at 28, the close button spans 0..56, filling the frame corner.
            mCloseDrawRect.left = left - mButtonWidth / 2;
            mCloseDrawRect.top = top - mButtonWidth / 2;
            mCloseDrawRect.right = left + mButtonWidth / 2;
            mCloseDrawRect.bottom = top + mButtonWidth / 2;
            mCloseBackground.setBounds(mCloseDrawRect);
            mCloseBackground.draw(canvas);
            /********END 绘制Close按钮*********/

            /********START 绘制Transform按钮*********/
            if (null == mTransformDrawRect) {
                mTransformDrawRect = new Rect();
            }
            mTransformDrawRect.left = right - mButtonWidth / 2;
            mTransformDrawRect.top = bottom - mButtonWidth / 2;
            mTransformDrawRect.right = right + mButtonWidth / 2;
            mTransformDrawRect.bottom = bottom + mButtonWidth / 2;
            mTransformBackground.setBounds(mTransformDrawRect);
            mTransformBackground.draw(canvas);
            /********END 绘制Transform按钮*********/
        }
    }

    /**
     * Returns early, leaving the sticker unattached, when image or stage is null; otherwise the
     * order matters, because the hit rects, scale params and rotation offset all need the frame
     * size, and initTransform needs the scale limits.
     */
    void attach(Stage stage, Bitmap image, StickerData data, boolean editable) {
        if (null == image) {
            Log.w("Sticker.java", "Empty sticker bitmap, quick return!");
            return;
        }
        if (null == stage) {
            Log.w("Sticker.java", "Empty stage view, quick return!");
            return;
        }
        mInEdit = editable;
        mStickerData = data;
        mContainerBoundary = stage.getBoundary();//根据显示界面确定宽高
        mStage = stage;
        /********START 创建Sticker对应的View，即Content********/
        int[] boundary = calcStickerBoundary(image);
        mStickerInternal = buildContentView(image, boundary);
        updateImageInitialDimension(boundary);/** 记录Image的初始宽高（无Sticker4Edit的按钮时） */
        addView(mStickerInternal);//添加Image内容
        /********END 创建Sticker对应的View，即Content********/

        /** 初始大小情况下Sticker各组件的宽高 */
        int stickerWidth = boundary[0] + mButtonWidth;
        int stickerHeight = boundary[1] + mButtonWidth;

        /** 将当前Sticker作为一个Frame添加到FrameLayout内（即Stage內），X、Y坐标居中，大小根据内容*/
        updateStickerLayoutParams(stickerWidth, stickerHeight);
        stage.addView(this);

        /** 根据当前的Sticker大小设置Button和Content的Hit Rect，用以后续点击的判断 */
        updateControllerRects(stickerWidth, stickerHeight);

        /** 根据当前的Sticker大小设置缩放的参数 */
        updateScaleParams(stickerWidth, stickerHeight);

        /** 设置X、Y坐标的中心位移（屏幕中心）*/
        mInitialTranslateX = mContainerBoundary.width() >> 1;
        mInitialTranslateY = mContainerBoundary.height() >> 1;

        /** 记录内容本身大小矩形，不包括按钮UI */
        updateSelfBoundaryRect(boundary);

        /** 记录旋转方向的初始偏移角度 */
        updateRotateParams(stickerWidth, stickerHeight);

        /** 变形设置 */
        initTransform(0, 0, 1.0f, 0.0f);
    }

    private void initTransform(int dx, int dy, float scale, float rotate) {
        dragBy(dx, dy);
        // A maximum below 1 means the sticker at natural size is larger than the stage allows, so
        // it starts at the largest allowed scale instead.
        if (mScaleRatioMax < 1.0f) {
            scaleTo(mScaleRatioMax);
        } else {
            scaleTo(scale);
        }
        rotateTo(rotate);
    }

    private void updateRotateParams(int stickerWidth, int stickerHeight) {
        // Passes the bottom-right corner, the right-edge midpoint and the centre of the frame.
        mRotateDirectionOffset = StickerUtil.getDegree(//得到底邊和變形框（按鼠旋轉）邊的夾角
                new float[]{stickerWidth, stickerHeight},
                new float[]{stickerWidth, stickerHeight / 2},
                (stickerWidth / 2), (stickerHeight / 2));//得到角度
    }

    private void updateSelfBoundaryRect(int[] boundary) {
        mSelfBoundaryRect = new RectF(0, 0, boundary[0], boundary[1]);
    }

    private void updateScaleParams(int stickerWidth, int stickerHeight) {
        mScaleRatioMin = StickerUtil.getMinScale(mButtonWidth, mButtonWidth, mButtonWidth,
                mButtonWidth, stickerWidth, stickerHeight);//得到最小比例
        mScaleRatioMax = StickerUtil.getMaxScale(stickerWidth, stickerHeight, mContainerBoundary.width(), mContainerBoundary.height());//得到最大比例
        // Distance from frame centre to transform button centre, the reference length for
        // getScale; for a 416x236 frame and 56 px button, (208,118) to (388,208) is about 201 px.
        mInitialScaleLength = StickerUtil.getDistanceBetweenTwoPoints(stickerWidth >> 1, stickerHeight >> 1,
                stickerWidth - (mButtonWidth / 2), stickerHeight - (mButtonWidth / 2));//得到初始中心点到右下角按钮中心的距离
    }

    private void updateControllerRects(int stickerWidth, int stickerHeight) {
        // Close button covers the top-left button square and the transform button the
        // bottom-right; the other two rects fill the remaining corners.
        mCloseButtonHitRect = new RectF(0, 0, mButtonWidth, mButtonWidth);//關閉按鈕
        mTransformButtonHitRect = new RectF(stickerWidth - mButtonWidth, stickerHeight - mButtonWidth,
                stickerWidth, stickerHeight);//變形按鈕
        mImageTopRightRect = new RectF(mTransformButtonHitRect.left, mCloseButtonHitRect.top,
                mTransformButtonHitRect.right, mCloseButtonHitRect.bottom);
        mImageBottomLeftRect = new RectF(mCloseButtonHitRect.left, mTransformButtonHitRect.top,
                mCloseButtonHitRect.right, mTransformButtonHitRect.bottom);
    }

    private void updateStickerLayoutParams(int stickerWidth, int stickerHeight) {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(stickerWidth, stickerHeight);
        flp.gravity = Gravity.CENTER;
        setLayoutParams(flp);
    }

    private void updateImageInitialDimension(int[] boundary) {
        mImageInitialWidth = boundary[0];
        mImageInitialHeight = boundary[1];
    }

    /**
     * Converts half the bitmap's pixel size as dp, then keeps that aspect ratio at a third of the
     * stage width; example at density 2: a 400x200 bitmap gives 400x200 px, and a 1080 px stage
     * gives 360 wide and 200*360/400 = 180 high.
     */
    protected int[] calcStickerBoundary(Bitmap image) {
        int originImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                image.getWidth() >> 1,
                getResources().getDisplayMetrics());//等比例缩小
        int originImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (image.getHeight() >> 1),
                getResources().getDisplayMetrics());
        int stickerW, stickerH;//宽高
        // Stages narrower or shorter than STICKER_SCALE pixels would give a width of 0, so the
        // converted bitmap size is used as is.
        if (mContainerBoundary.width() < STICKER_SCALE || mContainerBoundary.height() < STICKER_SCALE) {
            stickerW = originImageWidth;
            stickerH = originImageHeight;
        } else {
            stickerW = mContainerBoundary.width() / STICKER_SCALE;
            stickerH = originImageHeight * stickerW / originImageWidth;//按比例
        }
        return new int[]{stickerW, stickerH};
    }

    protected View buildContentView(Bitmap image, int[] boundary) {
        int contentWidth = boundary[0];
        int contentHeight = boundary[1];
        /*** START 创建Sticker2Edit对应的原bitmap用于显示 **/
        ImageView stickerImage = new ImageView(getContext());
        RelativeLayout.LayoutParams slp =//相对位置布局
                new RelativeLayout.LayoutParams(contentWidth, contentHeight);
        // The content is centred in the frame, which rotateTo relies on when it offsets corner
        // positions by half the size difference.
        slp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);//居中
        stickerImage.setLayoutParams(slp);
        stickerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        stickerImage.setImageBitmap(image);
        /*** END 创建Sticker2Edit对应的原bitmap用于显示 **/
        return stickerImage;
    }

    /**
     * Recomputes all derived geometry for a new content size and reapplies the current scale and
     * rotation; does nothing before attach has built the content view.
     */
    protected void updateContentView(int[] boundary) {
        if (null != mStickerInternal) {
            updateImageInitialDimension(boundary);
            int stickerWidth = boundary[0] + mButtonWidth;
            int stickerHeight = boundary[1] + mButtonWidth;
            updateStickerLayoutParams(stickerWidth, stickerHeight);
            updateControllerRects(stickerWidth, stickerHeight);
            updateScaleParams(stickerWidth, stickerHeight);
            updateSelfBoundaryRect(boundary);
            updateRotateParams(stickerWidth, stickerHeight);
            initTransform(0, 0, mScale, mRotateDegree);
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void dragBy(int deltaX, int deltaY) {
        super.dragBy(deltaX, deltaY);
        // Centre of the sticker in stage coordinates, from the stage centre plus the translation
        // so far.
        int centerX = (int) (mInitialTranslateX + getTranslationX());
        int centerY = (int) (mInitialTranslateY + getTranslationY());
        if (mLimitInBoundary) {//边界限制
            if (deltaX < 0) {//向左滑动
                // Clamps the step so the centre stops on the boundary; with left at 0 and the
                // centre at 540, a step of -600 becomes -540.
                if (centerX + deltaX < mContainerBoundary.left) {
                    deltaX = mContainerBoundary.left - centerX;
                }
            } else {//向右
                if (centerX + deltaX > mContainerBoundary.right) {
                    deltaX = mContainerBoundary.right - centerX;
                }
            }

            if (deltaY < 0) {//向上
                if (centerY + deltaY < mContainerBoundary.top) {
                    deltaY = mContainerBoundary.top - centerY;
                }
            } else {//向下
                if (centerY + deltaY > mContainerBoundary.bottom) {
                    deltaY = mContainerBoundary.bottom - centerY;
                }
            }
        }
        setTranslationX(getTranslationX() + deltaX);
        setTranslationY(getTranslationY() + deltaY);
    }

    @Override
    public void scaleTo(float scaleRatio) {
        super.scaleTo(scaleRatio);
        if (scaleRatio >= mScaleRatioMax) {
            if (mLimitInBoundary) {
                scaleRatio = mScaleRatioMax;
            }
        } else if (scaleRatio <= mScaleRatioMin) {
            scaleRatio = mScaleRatioMin;
        }
        mScale = scaleRatio;
        int targetWidth = (int) (mImageInitialWidth * scaleRatio);
        int targetHeight = (int) (mImageInitialHeight * scaleRatio);
        ViewGroup.LayoutParams stickerLP = mStickerInternal.getLayoutParams();
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width += targetWidth - stickerLP.width;
        lp.height += targetHeight - stickerLP.height;
        stickerLP.width = targetWidth;
        stickerLP.height = targetHeight;
        requestLayout();
    }

    @Override
    public void rotateTo(float rotateDegree) {
        super.rotateTo(rotateDegree);
        // Java's remainder keeps the sign, so 370 becomes 10 and -30 stays -30.
        this.mRotateDegree = rotateDegree % 360.0f;
        ViewGroup.LayoutParams lp = mStickerInternal.getLayoutParams();
        int centerX = lp.width / 2;//本身宽,假设
        int centerY = lp.height / 2;//本身高

        mTransformHelper.reset();
        // Scale and rotation about the content centre match how the content is drawn, so mapping
        // the scale-1 rect gives the axis-aligned box of the visible content.
        mTransformHelper.postScale(mScale, mScale, centerX, centerY);//设置中心点放大缩小
        mTransformHelper.postRotate(mRotateDegree, centerX, centerY);//旋转

        RectF newSelfBoundaryRect = new RectF();
        mTransformHelper.mapRect(newSelfBoundaryRect, mSelfBoundaryRect);
        int width = (int) newSelfBoundaryRect.width() + mButtonWidth;//新的宽
        int height = (int) newSelfBoundaryRect.height() + mButtonWidth;//新的高
        // Half the growth from content to new frame, used to shift content-local corner positions
        // into frame coordinates; rotating 360x180 content by 90 degrees gives a 236x416 frame and
        // margins of -62 and 118.
        int xMargin = (width - lp.width) / 2;//宽的差距
        int yMargin = (height - lp.height) / 2;//高的差距
        // Corners passed are content-local: (0,0) close, (w,h) transform, (w,0) top-right, (0,h)
        // bottom-left.
        resetHitRect(centerX, centerY, 0, 0, xMargin, yMargin, mButtonWidth,
                mButtonWidth, mCloseButtonHitRect);//重新计算点击区域
        resetHitRect(centerX, centerY, lp.width, lp.height, xMargin, yMargin,
                mButtonWidth, mButtonWidth, mTransformButtonHitRect);
        resetHitRect(centerX, centerY, lp.width, 0, xMargin, yMargin, mButtonWidth,
                mButtonWidth, mImageTopRightRect);
        resetHitRect(centerX, centerY, 0, lp.height, xMargin, yMargin, mButtonWidth,
                mButtonWidth, mImageBottomLeftRect);
        // The frame becomes the rotated bounding box plus one button width, so buttons at rotated
        // corners stay inside it.
        lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        requestLayout();
        postInvalidate();
    }

    private void resetHitRect(int centerX, int centerY, int pointX, int pointY, int xMargin, int yMargin,
                              int buttonWidth, int buttonHeight, RectF rectF) {
        // The content corner (pointX, pointY) is rotated about the content centre, then a button-sized
        // square is centred on it.
        float[] targetCoordinate = StickerUtil.getCoordinateByRotate(centerX, centerY, pointX, pointY, mRotateDegree);
        targetCoordinate[0] += xMargin;//新坐标 = 原坐标 + 差距
        targetCoordinate[1] += yMargin;
        // Integer division of the button size keeps the rect whole-pixel sized around the corner.
        rectF.left = targetCoordinate[0] - (buttonWidth / 2);//左上
        rectF.top = targetCoordinate[1] - (buttonHeight / 2);
        rectF.right = targetCoordinate[0] + (buttonWidth / 2);// 右下
        rectF.bottom = targetCoordinate[1] + (buttonHeight / 2);
    }

    @Override
    protected void onEditStateChange(boolean inEdit) {
        super.onEditStateChange(inEdit);
        postInvalidate();
    }

    @Override
    public Object saveData() {
        // Returns a clone, so later changes to the returned copy do not reach this sticker's data.
        return this.mStickerData.clone();//copy
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Non-editable stickers fall back to default view handling and never start a drag or
        // transform.
        if (!editable()) {//是否编辑
            return super.onTouchEvent(event);
        } else {
            int action = event.getAction();
            int tx = (int) event.getX();
            int ty = (int) event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = tx;
                    mDownY = ty;
                    // The transform rect is tested first; a down touch on neither button leaves
                    // mOperation as it was, which ACTION_UP and ACTION_CANCEL reset to null.
                    if (mTransformButtonHitRect.contains(mDownX, mDownY)) {//變形
                        mOperation = OPERATION.TRANSFORM;
                    } else if (mCloseButtonHitRect.contains(mDownX, mDownY)) {//關閉
                        mOperation = OPERATION.CLOSE;
                    }
                    changeEditState(true);
                    mInEditOld = mInEdit;//是否已編輯
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDownX = 0;
                    mDownY = 0;
                    mOperation = null;
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap with no gesture on a sticker already in edit counts as a click;
                    // otherwise releasing over the close rect while still attached detaches it
                    // from the stage.
                    if (mOperation == null && mInEditOld) {
                        performClick();
                    } else if (mCloseButtonHitRect.contains(tx, ty) && null != getParent()) {//关闭事件
                        mStage.detachSpiritFromStage(this);
                    }
                    mDownX = 0;
                    mDownY = 0;
                    mOperation = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    /************** 移动,变形，拖动等操作对该View的影响*********************/
                    int moveX = tx - mDownX;
                    int moveY = ty - mDownY;
                    // A drag starts once the move passes the touch slop on either axis.
                    if (mOperation == null && (Math.abs(moveX) >= TOUCH_SLOP || Math.abs(moveY) >= TOUCH_SLOP)) {
                        /** 只能在Content内部的拖动有效 */
                        if (checkIfInImageBoundary())//在区域内移动才有效
                            mOperation = OPERATION.DRAG;
                    }
                    if (mOperation == OPERATION.DRAG) {//平移
                        dragBy(moveX, moveY);
                    } else if (mOperation == OPERATION.TRANSFORM) {//变形
                        // Measured centre of the frame, which matches the content centre because
                        // the content is centred.
                        int centerX = getMeasuredWidth() / 2;//Sticker的中心点
                        int centerY = getMeasuredHeight() / 2;
                        float scale = StickerUtil.getScale(centerX, centerY, tx, ty, mInitialScaleLength);//放大缩小
                        scaleTo(scale);//放大缩小方法调用
                        float degree = StickerUtil.getRotateDegree(centerX, centerY,
                                tx, ty, mRotateDirectionOffset);
                        rotateTo(degree);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Uses the centres of the four corner rects as the rotated content corners and tests the down
     * point, not the current one.
     */
    private boolean checkIfInImageBoundary() {
        /** 计算Content的四个角的顶点坐标 */
        float[] topLeft = {mCloseButtonHitRect.left + (mButtonWidth / 2), mCloseButtonHitRect.top + (mButtonWidth / 2)};
        float[] topRight = {mImageTopRightRect.left + (mButtonWidth / 2), mImageTopRightRect.top + (mButtonWidth / 2)};
        float[] bottomRight = {mTransformButtonHitRect.left + (mButtonWidth / 2), mTransformButtonHitRect.top + (mButtonWidth / 2)};
        float[] bottomLeft = {mImageBottomLeftRect.left + (mButtonWidth / 2), mImageBottomLeftRect.top + (mButtonWidth / 2)};

        float degree1 = StickerUtil.getDegree(topLeft, topRight, mDownX, mDownY);
        float degree2 = StickerUtil.getDegree(topRight, bottomRight, mDownX, mDownY);
        float degree3 = StickerUtil.getDegree(bottomRight, bottomLeft, mDownX, mDownY);
        float degree4 = StickerUtil.getDegree(bottomLeft, topLeft, mDownX, mDownY);

        /** 按下点对四条边的张角之和约为360度时，该点在Content内部 */
        float sum = degree1 + degree2 + degree3 + degree4;
        // A one-degree tolerance absorbs float rounding; points outside give a clearly smaller
        // sum.
        return sum >= 359.0f && sum <= 361.0f;
    }

    protected StickerData getStickerData() {
        return mStickerData;
    }


    /**
     * Null is ignored, so the current drawable stays in place.
     */
    public void setTransformBackground(Drawable transformBackground) {
        if (null != transformBackground) {
            this.mTransformBackground = transformBackground;
            postInvalidate();
        }
    }

    /**
     * Resource id 0 is ignored, keeping the current drawable.
     */
    public void setTransformBackground(int resId) {
        if (0 != resId) {
            this.mTransformBackground = getResources().getDrawable(resId);
            postInvalidate();

        }
    }

    /**
     * Null is ignored, keeping the current close drawable.
     */
    public void setCloseBackground(Drawable closeBackground) {
        if (null != closeBackground) {
            this.mCloseBackground = closeBackground;
            postInvalidate();
        }
    }

    /**
     * Resource id 0 is ignored, keeping the current close drawable.
     */
    public void setCloseBackground(int resId) {
        if (0 != resId) {
            this.mCloseBackground = getResources().getDrawable(resId);
            postInvalidate();
        }
    }

    /**
     * Returns a bare sticker; attach must still be called before it is shown or touched.
     */
    public static Sticker identifySticker(StickerData data, Context context) {
        return new Sticker(context);
    }

    protected View getStickerInternal() {
        return this.mStickerInternal;
    }

    /**
     * Turning limiting off lets dragBy leave the stage and lets scaleTo exceed mScaleRatioMax.
     */
    protected void setLimitInBoundary(boolean limit) {
        this.mLimitInBoundary = limit;
    }

    /**
     * Gesture chosen for the current touch sequence; null means none yet.
     */
    enum OPERATION {
        DRAG, TRANSFORM, CLOSE
    }
}
