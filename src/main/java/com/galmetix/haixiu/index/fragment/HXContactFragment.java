/*
 * Shows a two-tab screen where a message tab and a notice tab sit above a ViewPager whose pages
 * come from ContactPagerAdapter. Tapping a tab jumps the pager to page 0 or 1 with no animation.
 * Any page change, from a tap or a swipe, goes through onPageSelected, which moves the tab marker
 * in selectTab. When page 1 is selected, onPageSelected also calls select() on the fragment the
 * adapter returns for that position. The inflated view is kept in mContentView, so the set-up runs
 * once per fragment instance.
 */
package com.galmetix.haixiu.index.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseFragment;
import com.galmetix.haixiu.index.adapter.ContactPagerAdapter;

public class HXContactFragment extends HXBaseFragment implements View.OnClickListener{

    private View mContentView;
    private TextView mMessageTab;
    private TextView mNoticeTab;
    private ViewPager mViewPager;
    private FragmentPagerAdapter mFragmentPagerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls, such as after the view hierarchy is rebuilt, return the cached view with
        // its pager, adapter and listeners unchanged.
        if(mContentView == null){
            mContentView = inflater.inflate(R.layout.contact_ly,null,false);
            mMessageTab = (TextView)mContentView.findViewById(R.id.message);
            mMessageTab.setOnClickListener(this);
            mNoticeTab = (TextView)mContentView.findViewById(R.id.notice);
            mNoticeTab.setOnClickListener(this);

            mViewPager = (ViewPager)mContentView.findViewById(R.id.contact_viewpager);
            mViewPager.setHorizontalScrollBarEnabled(false);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The cast requires getItem(1) to return an InternalNoticeFragment; any other
                    // type throws ClassCastException here.
                    if(position == 1){
                        ((InternalNoticeFragment)mFragmentPagerAdapter.getItem(position)).select();
                    }
                    selectTab(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The child fragment manager nests the page fragments inside this fragment.
            mFragmentPagerAdapter = new ContactPagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(mFragmentPagerAdapter);
        }

        return mContentView;
    }

    /**
     * Positions other than 0 and 1 leave both tabs as they are. The marker drawable goes in the
     * bottom slot, so it is drawn below the tab text.
     */
    private void selectTab(int pos){
        if(pos == 0){
            mMessageTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.home_tab_line);
            mNoticeTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }else if(pos == 1){
            mMessageTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mNoticeTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.home_tab_line);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.message:
                // Passing false skips the scroll animation; when the page actually changes,
                // onPageSelected still fires and updates the tab marker.
                mViewPager.setCurrentItem(0,false);
                break;
            case R.id.notice:
                mViewPager.setCurrentItem(1,false);
                break;
        }
    }
}
