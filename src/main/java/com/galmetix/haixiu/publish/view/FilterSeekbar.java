/*
 * Draws a horizontal slider with a rounded track, a filled part up to the cursor, and a drawable
 * cursor that the user drags with one finger. onMeasure lays out the track and places the cursor
 * from mPercentage. onDraw takes the filled part from the cursor's current rectangle. onTouchEvent
 * moves that rectangle directly and converts it back to a percentage. setPercentage places the
 * cursor from code, and two listeners report each move and the end of each touch. The track
 * rectangle only exists after the first measure, so cursor placement depends on onMeasure having
 * run.
 */
package com.galmetix.haixiu.publish.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.utils.ScreenUtils;

/**
 * 自定义的滤镜滑动条
 */
public class FilterSeekbar extends View
{
    private Drawable mCursor; // 滑动游标
    private Rect mCursorLocation; // 滑动游标位置大小
    private RectF mRailwayRect; // 滑动轨道位置大小
    private int mRailwayHeight; // 滑动轨道的高度
    private RectF mRailwayRectSelected; // 滑动轨道已滑动区的位置大小
    private int mRailwayColorSelected = Color.parseColor("#f7697c"); // 滑动轨道已滑动区的颜色
    private int mRailwayColorNormal = Color.WHITE; // 滑动轨道默认颜色
    /**
     * Kept in 0..100 by setPercentage; onMeasure reads it to rebuild the cursor rectangle, so a
     * value set before layout still takes effect.
     */
    private int mPercentage; // 滑动游标所在位置的百分比
    // 用来绘制滑动轨道及游标的画笔
    private Paint mPainter;
    /**
     * X of the previous touch event; each move applies only the change since this value.
     */
    private int mLastX;
    private boolean mInDrag; // 标识是否正在拖动游标进行移动
    /**
     * Static, so all instances share it and each new instance's init overwrites it.
     */
    private static int TOUCH_SLOP; // 用于设置多大位移后即判断为拖动了（系统有默认值）
    private boolean mTouchOnCursor; // 标识是否触摸在了游标上
    /**
     * X where the current touch began; a drag starts only once the finger is more than TOUCH_SLOP
     * away from it.
     */
    private int mDownX;
    private OnCursorMoveListener mCursorMoveListener; // 游标移动监听器
    /**
     * Called on every ACTION_UP or ACTION_CANCEL, whether or not the cursor moved.
     */
    private OnCursorMoveDoneListener mCursorMoveDoneListener;
    
    public FilterSeekbar(Context context)
    {
        this(context, null);
    }
    
    public FilterSeekbar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public FilterSeekbar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mRailwayHeight = ScreenUtils.instance(context).dip2px(2); //滑动条高度为2dp
    	mCursor = context.getResources().getDrawable(R.drawable.filter_shape);
        init();
    }
    
    /**
     * 初始化相关数据
     */
    private void init()
    {
        setWillNotDraw(false); // 本View要显示内容，所以要去掉不绘制的标志
        setClickable(true); // 设置是可点击的（源码分析得知默认不可点击，若要监听Touch事件，就必须设置可点击）
        TOUCH_SLOP = ViewConfiguration.get(getContext()).getScaledTouchSlop(); // 获取系统设定的TOUCH_SLOP
        mPainter = new Paint(); // 准备画笔
        mPainter.setAntiAlias(true); // 设置抗锯齿
        // 准备各个区域位置、大小的对象
        mCursorLocation = new Rect();
        mRailwayRect = new RectF();
        mRailwayRectSelected = new RectF();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec); // 测量得到的宽度
        int height = MeasureSpec.getSize(heightMeasureSpec); // 测量得到的高度
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        // Height is the taller of cursor and track plus vertical padding, and it is forced as
        // EXACTLY below, ignoring the height the parent offers.
        int expectHeight = paddingTop + paddingBottom + Math.max(mCursor.getIntrinsicHeight(), mRailwayHeight); // 期望高度
        int minWidth = paddingLeft + paddingRight // 自身内边距
                + mCursor.getIntrinsicWidth() //游标宽度
                ;// 期望（最小）宽度
        int usedHeight, usedWidth; // 最终使用的高度和宽度
        usedHeight = MeasureSpec.makeMeasureSpec(expectHeight, MeasureSpec.EXACTLY);// 将期望高度转换成相应的MeasureSpec
        // A narrower offer is widened to fit at least one cursor plus padding; otherwise the
        // parent's spec is passed through unchanged.
        if (width < minWidth)
        {
            usedWidth = MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY);// 将期望宽度转换成相应的MeasureSpec
        }
        else
        {
            usedWidth = widthMeasureSpec;
        }
        // The track is inset by half a cursor on each side so the cursor's centre can reach both
        // ends without the cursor leaving the view; for example, width 300, no padding and a 20px
        // cursor give a track from 10 to 290.
        int railwayWidth = width - mCursor.getIntrinsicWidth() - paddingLeft - paddingRight;
        mRailwayRect.left = paddingLeft + mCursor.getIntrinsicWidth() / 2;
        // With zero padding, a 20px cursor and a 4px track, top is (20 - 4) / 2 = 8 and bottom is
        // 12, the cursor's middle.
        mRailwayRect.top = (paddingTop + paddingBottom + mCursor.getIntrinsicHeight() - mRailwayHeight) / 2;
        mRailwayRect.right = mRailwayRect.left + railwayWidth;
        mRailwayRect.bottom = mRailwayRect.top + mRailwayHeight;
        // Continuing the example, 50 percent gives a centre of 0.5 * 280 + 10 = 150, so the cursor
        // spans 140..160.
        int cursorCenter = (int) (mPercentage / 100f * mRailwayRect.width() + mRailwayRect.left); // 滑动游标所处位置的中心点
        mCursorLocation.right = cursorCenter + mCursor.getIntrinsicWidth() / 2;
        mCursorLocation.left = mCursorLocation.right - mCursor.getIntrinsicWidth();
        // A cursor shorter than the track is pushed down by half the difference so both share a
        // middle.
        mCursorLocation.top = paddingTop + ((mCursor.getIntrinsicHeight() < mRailwayHeight) ? (mRailwayHeight - mCursor.getIntrinsicHeight()) / 2 : 0);
        mCursorLocation.bottom = mCursorLocation.top + mCursor.getIntrinsicHeight();
        // Only right is left open here; onDraw sets it from the cursor on every frame.
        mRailwayRectSelected.left = mRailwayRect.left;
        mRailwayRectSelected.top = mRailwayRect.top;
        mRailwayRectSelected.bottom = mRailwayRect.bottom;
        super.onMeasure(usedWidth, usedHeight);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Integer division, so an odd track height rounds the corner radius down.
        float radius = mRailwayHeight / 2;
        
        mPainter.setColor(mRailwayColorNormal);
        canvas.drawRoundRect(mRailwayRect, radius, radius, mPainter);
        
        // 绘制滑动轨道的已滑动区
        mRailwayRectSelected.right = mCursorLocation.right - (mCursor.getIntrinsicWidth() / 2);
        mPainter.setColor(mRailwayColorSelected);
        canvas.drawRoundRect(mRailwayRectSelected, radius, radius, mPainter);
        
        // 绘制滑动游标
        mCursor.setBounds(mCursorLocation);
        mCursor.draw(canvas);
        
        super.onDraw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction()) //单点触摸
        {
        case MotionEvent.ACTION_DOWN:
            int eventX = (int) ev.getX();
            int eventY = (int) ev.getY();
            mLastX = eventX;
            mDownX = eventX;
            int maxHeight = getMeasuredHeight();
            // The hit zone is widened on both sides by the cursor's top offset and spans the whole
            // view height; a cursor at 140..160 with top 5 accepts x from 135 to 165.
            int minX = mCursorLocation.left - mCursorLocation.top;
            int maxX = mCursorLocation.right + mCursorLocation.top;
            // 判断是否触屏在了游标上
            if (eventX >= minX && eventX <= maxX && eventY >= 0 && eventY <= maxHeight)
            {
                mTouchOnCursor = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            int eventCurrentX = (int) ev.getX();
            // Change since the previous event, not since the down point, so movement made before
            // the slop is crossed is never applied to the cursor.
            int addition = eventCurrentX - mLastX;
            mLastX = eventCurrentX;
            if (!mInDrag)
            {
                if (Math.abs(eventCurrentX - mDownX) > TOUCH_SLOP)
                {
                    mInDrag = true;
                }
            }
            // A drag that began off the cursor still passes the slop test but never moves it.
            if (mInDrag && mTouchOnCursor)
            {
                // Limits for the cursor's own edges: the track ends widened by half a cursor,
                // matching the layout in onMeasure.
                int railwayStart = (int) (mRailwayRect.left - mCursor.getIntrinsicWidth() / 2);
                int railwayEnd = (int) (mRailwayRect.right + mCursor.getIntrinsicWidth() / 2);
                // 已经拖动到最左边了
                if (addition < 0 && mCursorLocation.left == railwayStart)
                {
                    return super.onTouchEvent(ev);
                }
                // 已经拖动到最右边了
                if (addition >= 0 && mCursorLocation.right == railwayEnd)
                {
                    return super.onTouchEvent(ev);
                }
                // 要拖动到最左边了
                if (mCursorLocation.left + addition < railwayStart)
                {
                    addition = railwayStart - mCursorLocation.left;
                }
                // 要拖动到最右边了
                else if (mCursorLocation.right + addition > railwayEnd)
                {
                    addition = railwayEnd - mCursorLocation.right;
                }
                // 游标的left和right随位移方向移动
                mCursorLocation.left += addition;
                mCursorLocation.right += addition;
                postInvalidate(); // 重新绘制本VIEW
                if (mCursorMoveListener != null)
                {
                    // 游标中心点所处的百分比
                    mPercentage = (int) ((mCursorLocation.left + mCursorLocation.width() / 2 - mRailwayRect.left) / mRailwayRect.width() * 100);
                    // 向外回调游标移动事件
                    mCursorMoveListener.onCursorMove(mPercentage);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (mInDrag)
            {
                mInDrag = false;
            }
            mTouchOnCursor = false;
            if (mCursorMoveDoneListener != null)
            {
                mCursorMoveDoneListener.onCursorMoveDone();
            }
            break;
        }
        // Handled moves also end here; because init made the view clickable, super consumes the
        // stream, so later move and up events keep arriving.
        return super.onTouchEvent(ev); // 其他操作交由super进行
    }
    
    public void setOnCursorMoveListener(OnCursorMoveListener listener)
    {
        this.mCursorMoveListener = listener;
    }
    
    // 响应游标移动事件的接口
    public interface OnCursorMoveListener
    {
        /**
         * 游标移动事件
         * <p>
         * 必须重写的函数，向外提供游标移动百分比这一信息
         * 
         * @param percentage 游标现在所处位置的百分比
         */
        void onCursorMove(int percentage);
    }
    
    public void setOnCursorMoveDoneListener(OnCursorMoveDoneListener listener)
    {
        this.mCursorMoveDoneListener = listener;
    }
    
    // 响应游标移动结束事件的接口
    public interface OnCursorMoveDoneListener
    {
        /**
         * 游标移动事件结束
         * <p>
         * 必须重写的函数
         */
        void onCursorMoveDone();
    }
    
    /**
     * Clamps to 0..100 and moves the cursor at once; before the first measure the track rectangle
     * is empty, so the position is only right after onMeasure recomputes it from mPercentage.
     */
    public void setPercentage(int percentage)
    {
        if (percentage < 0)
        {
            percentage = 0;
        }
        else if (percentage > 100)
        {
            percentage = 100;
        }
        mPercentage = percentage;
        int cursorCenter = (int) (mPercentage / 100f * mRailwayRect.width() + mRailwayRect.left); // 滑动游标所处位置的中心点
        mCursorLocation.right = cursorCenter + mCursor.getIntrinsicWidth() / 2;
        mCursorLocation.left = mCursorLocation.right - mCursor.getIntrinsicWidth();
        
        // postInvalidate lets this also be called from a thread other than the UI thread.
        postInvalidate();
    }
}
