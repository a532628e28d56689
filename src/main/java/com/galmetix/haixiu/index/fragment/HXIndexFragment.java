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
import com.galmetix.haixiu.index.adapter.HomePagerAdapter;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HX2Uri;

public class HXIndexFragment extends HXBaseFragment implements View.OnClickListener {

    private View mContentView;
    private TextView mHotTab;
    private TextView mFollowsTab;
    private ViewPager mViewPager;
    private FragmentPagerAdapter mFragmentPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view, keeping the pager position and the adapter's page
        // fragments.
        if(mContentView == null){
            mContentView = inflater.inflate(R.layout.home_layout,null,false);
            mHotTab = (TextView)mContentView.findViewById(R.id.hot_tab);
            mHotTab.setOnClickListener(this);
            mFollowsTab = (TextView)mContentView.findViewById(R.id.follows_tab);
            mFollowsTab.setOnClickListener(this);
            mViewPager = (ViewPager)mContentView.findViewById(R.id.home_viewpager);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    selectTab(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            mFragmentPagerAdapter = new HomePagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(mFragmentPagerAdapter);
        }
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Asks the adapter for the fragment at the current index and casts it, so every page must be a
     * HomeContentFragment or a ClassCastException follows.
     */
    public void toTopOrRefresh(){
        ((HomeContentFragment)mFragmentPagerAdapter.getItem(mViewPager.getCurrentItem())).toTopOrRefresh();
    }

    /**
     * Positions other than 0 and 1 change nothing.
     */
    private void selectTab(int pos){
        if(pos == 0){
            mHotTab.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.home_tab_line);
            mFollowsTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }else if(pos ==1){
            mHotTab.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            mFollowsTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.home_tab_line);
            // Checked on every selection of page 1, from a swipe or a tap, so each visit while
            // logged out opens login again; the pager itself stays on page 1.
            if(!HXUserManager.getInstance(getActivity()).isLogin()){
                HX2Uri.toUriAct(getActivity(),"haixiu://login");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.hot_tab:
                // Unlike the contact screen, this uses the one-argument form with the pager's
                // default scrolling. onPageSelected then handles the marker and the login check.
                mViewPager.setCurrentItem(0);
                break;
            case R.id.follows_tab:
                mViewPager.setCurrentItem(1);
                break;
        }
    }
}
