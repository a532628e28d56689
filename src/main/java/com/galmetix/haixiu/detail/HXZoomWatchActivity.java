/*
 * Shows a swipeable pager of images whose list and start position arrive as intent extras. A
 * "current/total" label follows each page change. A missing or empty list shows a toast and
 * finishes the activity. The adapter's cleanUp runs on destroy.
 */
package com.galmetix.haixiu.detail;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.view.HXToast;

import java.util.ArrayList;
import java.util.List;

public class HXZoomWatchActivity extends HXBaseAct {

    private ViewPager mViewPager;
    private ZoomWatchAdapter mAdapter;
    private TextView mNumber;
    private List<String> mImageList;

    public final static String ZOOM_WATCH_LIST = "zoom_watch_list";
    public final static String ZOOM_WATCH_INDEX = "zoom_watch_index";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.detail_zoom_watch_ly);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mNumber = (TextView) findViewById(R.id.indicator_text);
        // The adapter is created before the list is checked, so onDestroy has an adapter to clean
        // up even after an early finish.
        mAdapter = new ZoomWatchAdapter(this);
        mViewPager.setAdapter(mAdapter);

        // The extra must be a serializable ArrayList of strings; the cast is unchecked.
        mImageList = (ArrayList<String>) getIntent().getSerializableExtra(ZOOM_WATCH_LIST);
        // The index defaults to 0 and is not checked against the list size here.
        int index = getIntent().getIntExtra(ZOOM_WATCH_INDEX, 0);

        if (mImageList == null || mImageList.size() == 0) {
            HXToast.makeText(this, "数据出错！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mAdapter.setData(mImageList);
        // The page is selected before the listener is attached, so this first selection fires no
        // callback. The label is set by hand at the end instead.
        mViewPager.setCurrentItem(index);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions start at 0 but are shown from 1, so position 2 of 5 images reads
                // "3/5".
                mNumber.setText((position + 1) + "/" + mImageList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mNumber.setText((index + 1) + "/" + mImageList.size());
    }

    @Override
    public void onDestroy() {

        // The adapter is cleaned up after the framework's own destroy work.
        super.onDestroy();
        mAdapter.cleanUp();
    }
}
