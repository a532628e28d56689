/*
 * Shows banner images in a ViewPager; each image opens its link when tapped, and the pager can
 * advance one page every three seconds. startScroll and stopScroll set mScrolling and post or
 * remove the runnable, which reposts itself while the flag is set and wraps from the last page
 * back to the first. setData replaces the items, rebuilds every page and jumps back to the first
 * page without animation.
 */
package com.galmetix.haixiu.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galmetix.haixiu.index.data.DiscoverData;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.util.HX2Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的横幅，点击打开对应链接
 */
public class AutoScrollBanner extends ViewPager {

    /**
     * Milliseconds between page changes.
     */
    private static final long SCROLL_INTERVAL = 3000;

    private final List<DiscoverData.DiscoverItem> mItems = new ArrayList<DiscoverData.DiscoverItem>();
    private boolean mScrolling;

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves only when there are two or more items: with 3 items, page 2 goes to (2 + 1) %
            // 3 = 0.
            if (mScrolling && mItems.size() > 1) {
                setCurrentItem((getCurrentItem() + 1) % mItems.size(), true);
            }
            // Keeps rescheduling even with one item, so paging begins on its own if setData later
            // brings more.
            if (mScrolling) {
                postDelayed(this, SCROLL_INTERVAL);
            }
        }
    };

    public AutoScrollBanner(Context context) {
        super(context);
        setAdapter(new BannerAdapter());
    }

    public void setData(List<DiscoverData.DiscoverItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        getAdapter().notifyDataSetChanged();
        setCurrentItem(0, false);
    }

    public void startScroll() {
        // Removes any pending post first, so repeated starts keep a single runnable queued.
        stopScroll();
        mScrolling = true;
        postDelayed(mScrollRunnable, SCROLL_INTERVAL);
    }

    public void stopScroll() {
        mScrolling = false;
        removeCallbacks(mScrollRunnable);
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate every page on
            // notifyDataSetChanged, so replaced items do not keep old images.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            final DiscoverData.DiscoverItem item = mItems.get(position);
            // Each page gets a new image view; none are reused.
            HXWebImageView imageView = new HXWebImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageUrl(item.image);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HX2Uri.toUriAct(container.getContext(), item.link);
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
