/*
 * Fills a horizontal RecyclerView with ten filter cells built from one image and lets the user
 * pick one. show resets the list and asks ThumbnailImageManager for a small square copy of the
 * bitmap. ThumbnailListener then puts that copy in every cell and, on a new thread, runs the
 * filter list over it, writing each result into the next cell in arrival order. mSlideShowArray
 * and mThumbnailImage are written from those callbacks and read by the adapter, so each list
 * refresh is posted to the RecyclerView. Clicking a cell makes it the only selected one and passes
 * its position minus one to the Stage's setFilter.
 */
package com.galmetix.haixiu.publish.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.publish.util.GPUImageFilterUtil;
import com.galmetix.haixiu.publish.util.ThumbnailImageManager;
import com.galmetix.haixiu.utils.ScreenUtils;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 选择滤镜的View 底部滤镜选择
 */
public class FilterSelectView
{
    protected final RecyclerView mSlideShow;
    private IStageDelegator mStageDelegator;
    private ThumbnailListener mListener;
    private Context mCtx;
    protected View mDisplayOriginImageButton;
    /**
     * Set to 70 whenever a cell is picked whose stage reports it can adjust.
     */
    protected int mPercentage;
    // 滤镜缩略图构造时需要用到
    private int mThumbnailWidth = 0;
    /**
     * Both sides are 40dp, set in the constructor and passed as the requested thumbnail size.
     */
    private int mThumbnailHeight = 0;
    // 首先必须有一张缩略图
    protected BitmapDrawable mThumbnailImage = null;
    /**
     * Keys run 0..9 in display order; the adapter reads it by position, so keys must stay
     * contiguous from 0.
     */
    protected SparseArray<FilterSlideShowData> mSlideShowArray;
    // 正在处理哪一张缩略图的索引，用于结果返回时不断刷新缩略图
    
    public FilterSelectView(Context context, IStageDelegator stageDelegator, RecyclerView recyclerView)
    {
        mListener = new ThumbnailListener();
        this.mCtx = context;
        this.mSlideShow = recyclerView;
        this.mStageDelegator = stageDelegator;
        // Must run before the adapter is created, because getItemCount reads the array;
        // mThumbnailImage is still null here, so every cell starts without an image.
        initSlideShowArray();
        
        HorizentalLayoutManager mgr = new HorizentalLayoutManager(context);
        mSlideShow.setLayoutManager(mgr);
        mAdapter = new FilterSlideShowAdapter(context);
        mSlideShow.setAdapter(mAdapter);
        // The list is 80dp tall, while each thumbnail is requested at 40 x 40dp.
        mSlideShow.getLayoutParams().height = ScreenUtils.instance(context).dip2px(80);
        mThumbnailWidth = ScreenUtils.instance(context).dip2px(40);
        mThumbnailHeight = mThumbnailWidth;
    }
    
    protected List<GPUImageFilter> getCurrentGPUImageFilterList(Context context)
    {
        // The order of this list decides which cell each filtered result lands in.
        return GPUImageFilterUtil.getNormalGPUImageFilterList(context);
    }
    
    /**
     * 用生成的滤镜缩略图替换指定位置的缩略图
     */
    protected void resetFilteredThumbnail(Bitmap thumbnail, int index)
    {
        // Null or recycled bitmaps and indexes past the last cell are ignored; with ten cells,
        // index 10 would be dropped.
        if (thumbnail != null && !thumbnail.isRecycled() && mSlideShowArray.size() > index)
        {
            BitmapDrawable tempDrawable = new BitmapDrawable(thumbnail);
            mSlideShowArray.get(index).draw = tempDrawable;
        }
    }
    
    public void show(Bitmap bitmap)
    {
        this.mSlideShow.setVisibility(View.VISIBLE);
        // Reselects the first cell and drops the filtered previews before a new thumbnail is made.
        initSlideShowArray();
        
        changeThumbnailImage(bitmap);
        
        this.mSlideShow.scrollToPosition(0);
        
    }
    
    public void hide()
    {
        this.mSlideShow.setVisibility(View.GONE);
    }
    
    /**
     * 清空当前缩略图并生成新的缩略图
     */
    public void changeThumbnailImage(Bitmap bitmap)
    {
        // Swapping in a fresh empty drawable also makes any filter thread still working on the old
        // thumbnail fail its identity check, so it stops writing.
        this.mThumbnailImage = new BitmapDrawable();
        for (int i = 0; i < this.mSlideShowArray.size(); i++)
        {
            // Cells get drawables with no bitmap, so bound cells show no image until results
            // arrive.
            this.mSlideShowArray.get(i).draw = new BitmapDrawable();
        }
        
        // Posted so the adapter is notified on the RecyclerView's UI thread even if this is called
        // from elsewhere.
        mSlideShow.post(new Runnable()
        {
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        });
        // 生成缩略图，结果通过mListener回调
        ThumbnailImageManager.getInstance().getThumbnailBitmap(mCtx, bitmap, mThumbnailWidth, mThumbnailHeight, mListener);
    }
    
    /**
     * 用于构造底部滤镜选择
     */
    protected static class FilterSlideShowData
    {
        /**
         * Label shown under the cell; draw is its preview image and select decides whether it gets
         * the highlight background.
         */
        public String name = "";
        public BitmapDrawable draw;
        public boolean select;
        
        public FilterSlideShowData(String name, BitmapDrawable draw, boolean select)
        {
            this.name = name;
            this.draw = draw;
            this.select = select;
        }
    }
    
    /**
     * 用当前缩略图初始化底部滤镜选择的数据，默认选中第一项
     */
    protected void initSlideShowArray()
    {
        // Reused on later calls, so the adapter keeps reading the same array object.
        if (mSlideShowArray != null)
        {
            mSlideShowArray.clear();
        }
        else
        {
            mSlideShowArray = new SparseArray<FilterSlideShowData>(9);
        }
        
        // Every cell starts with the current plain thumbnail, and only the first is selected.
        mSlideShowArray.put(0, new FilterSlideShowData("Normal", this.mThumbnailImage, true));
        mSlideShowArray.put(1, new FilterSlideShowData("Amaro", this.mThumbnailImage, false));
        mSlideShowArray.put(2, new FilterSlideShowData("Rise", this.mThumbnailImage, false));
        mSlideShowArray.put(3, new FilterSlideShowData("Sierra", this.mThumbnailImage, false));
        mSlideShowArray.put(4, new FilterSlideShowData("Earlybird", this.mThumbnailImage, false));
        mSlideShowArray.put(5, new FilterSlideShowData("Toaster", this.mThumbnailImage, false));
        mSlideShowArray.put(6, new FilterSlideShowData("Brannan", this.mThumbnailImage, false));
        mSlideShowArray.put(7, new FilterSlideShowData("Inkwell", this.mThumbnailImage, false));
        mSlideShowArray.put(8, new FilterSlideShowData("1997", this.mThumbnailImage, false));
        mSlideShowArray.put(9, new FilterSlideShowData("Xproll", this.mThumbnailImage, false));
    }
    
    public class Holder extends RecyclerView.ViewHolder
    {
        /**
         * Adapter position, refreshed on each bind.
         */
        public int position;
        public ImageView image;
        public TextView name;
        
        public Holder(View itemView)
        {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.filter_popup_cell_image);
            name = (TextView) itemView.findViewById(R.id.filter_popup_cell_text);
        }
    }
    
    public class FilterSlideShowAdapter extends RecyclerView.Adapter<Holder>
    {
        
        LayoutInflater mInflater;
        int mPadding;
        
        public FilterSlideShowAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            mPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        }
        
        @Override
        public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            View itemView = mInflater.inflate(R.layout.filter_thumbnail_item_ly, viewGroup, false);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // NO_POSITION comes back for a view not currently bound to an item, and
                        // that skips the whole update.
                        int position = mSlideShow.getChildPosition(view);
                        if (position != RecyclerView.NO_POSITION)
                        {
                            // Exactly one cell ends up selected: the clicked one.
                            for (int i = 0; i < mSlideShowArray.size(); i++)
                            {
                                if (i == position)
                                {
                                    mSlideShowArray.get(i).select = true;
                                }
                                else
                                {
                                    mSlideShowArray.get(i).select = false;
                                }
                            }
                            notifyDataSetChanged();
                            
                            // Cell index minus one, so the first cell passes -1 and the fourth
                            // cell passes 2.
                            mStageDelegator.getStage().setFilter(position - 1);
                            // Whether this filter can be adjusted decides if the button is shown
                            // and the strength reset to 70.
                            boolean isAdjust = mStageDelegator.getStage().canAdjust();
                            
                            if (!isAdjust)
                            {
                                mDisplayOriginImageButton.setVisibility(View.GONE);
                            }
                            else
                            {
                                mPercentage = 70;
                                mDisplayOriginImageButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                }
            });
            return new Holder(itemView);
        }
        
        @Override
        public void onBindViewHolder(Holder holder, int position)
        {
            holder.position = position;
            // Only the last cell gets 15dp of right padding; the others reset it because recycled
            // views may carry it over.
            if (position == getItemCount() - 1)
            {
                holder.itemView.setPadding(0, 0, mPadding, 0);
            }
            else
            {
                holder.itemView.setPadding(0, 0, 0, 0);
            }
            
            // The background is set or cleared on every bind, for the same reason.
            if (mSlideShowArray.get(position).select)
            {
                holder.image.setBackgroundResource(R.drawable.filter_selected_bg);
            }
            else
            {
                holder.image.setBackgroundResource(0);
            }
            // Keys run 0..9 in order, so valueAt(position) matches get(position) above.
            FilterSlideShowData data = mSlideShowArray.valueAt(position);
            // A null drawable leaves the image view as it is.
            if (data.draw != null)
            {
                
                holder.image.setImageBitmap(data.draw.getBitmap());
                
            }
            holder.name.setText(data.name);
        }
        
        @Override
        public int getItemCount()
        {
            return mSlideShowArray.size();
        }
    }
    
    FilterSlideShowAdapter mAdapter;
    
    private class ThumbnailListener implements ThumbnailImageManager.GenerateThumnailListener
    {
        @Override
        public void onSuccess(Drawable drawable)
        {
            // Setting the field first marks this drawable as current for the identity check in the
            // filter thread below.
            FilterSelectView.this.mThumbnailImage = (BitmapDrawable) drawable;
            // Rebuilding resets the selection to the first cell and puts the new thumbnail in
            // every cell until filtered versions replace it.
            FilterSelectView.this.initSlideShowArray();
            mSlideShow.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.notifyDataSetChanged();
                }
            });
            
            // 可能有多张缩略图，因此要用数组保存，给定索引即可获取，即以下的index
            final BitmapDrawable tempDrawable = (BitmapDrawable) drawable;
            // Filtering runs on its own thread, and responses may arrive off the UI thread, so
            // each refresh is posted.
            new Thread(new Runnable()
            {
                public void run()
                {
                    // Results map to entries purely by arrival order, so they must come back in
                    // filter-list order, starting at entry 0. Each thread counts its own.
                    final int[] index = {0};
                    
                    Stage.getBitmapForMultipleFilters(tempDrawable.getBitmap(), getCurrentGPUImageFilterList(mSlideShow.getContext()), new GPUImage.ResponseListener<Bitmap>()
                    {
                        @Override
                        public void response(Bitmap item)
                        {
                            // A thread of an image that has since been replaced stops writing.
                            if (tempDrawable != FilterSelectView.this.mThumbnailImage) {
                                return;
                            }
                            // The first response goes to cell 0, so filter k of the list lands in
                            // cell k.
                            FilterSelectView.this.resetFilteredThumbnail(item, index[0]);
                            index[0]++;
                            mSlideShow.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            }).start();
        }
    }
    
    /**
     * Gives the view the Stage that applies the chosen filter.
     */
    public interface IStageDelegator
    {
        public Stage getStage();
        
        public String getImagePathToFilter();
    }
}
