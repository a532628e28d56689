/*
 * Supplies a pager with two pages, both HomeContentFragment. They differ only in the list type set
 * when each is created: index 0 uses the hot type and index 1 the follows type. Each fragment is
 * kept in a field and reused on later requests.
 */
package com.galmetix.haixiu.index.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.galmetix.haixiu.index.fragment.HomeContentFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {

	private HomeContentFragment mHotFragment;
	private HomeContentFragment mFollowsFragment;

	public HomePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		Fragment f = null;
		if (index == 0) {
			if (mHotFragment == null) {
				mHotFragment = new HomeContentFragment();
				// The list type is set only inside the null check, so a reused fragment keeps the
				// type it was given at creation.
				mHotFragment.setListType(HomeContentFragment.HOME_LIST_TYPE_HOT);
			}
			f = mHotFragment;
		} else if (index == 1) {
			if (mFollowsFragment == null) {
				mFollowsFragment = new HomeContentFragment();
				mFollowsFragment.setListType(HomeContentFragment.HOME_LIST_TYPE_FOLLOWS);
			}
			f = mFollowsFragment;
		}
		// Any index other than 0 or 1 returns null.
		return f;
	}

	@Override
	public int getCount() {
		return 2;
	}
}
