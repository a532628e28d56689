/*
 * Supplies a pager with exactly two pages: index 0 is a ConversationRecentFragmentIM and index 1
 * is an InternalNoticeFragment. Each fragment is created on its first request, kept in a field and
 * handed back on every later request.
 */
package com.galmetix.haixiu.index.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.galmetix.haixiu.imclient.fragment.ConversationRecentFragmentIM;
import com.galmetix.haixiu.index.fragment.InternalNoticeFragment;

public class ContactPagerAdapter extends FragmentPagerAdapter {

	private ConversationRecentFragmentIM mConversationRecentFragment;
	private InternalNoticeFragment mNoticeFragment;

	public ContactPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// Any index other than 0 or 1 returns null, so getCount must stay at 2.
		Fragment f = null;
		if (index == 0) {
			if (mConversationRecentFragment == null) {
				mConversationRecentFragment = new ConversationRecentFragmentIM();
			}
			f = mConversationRecentFragment;
		} else if (index == 1) {
			if (mNoticeFragment == null) {
				mNoticeFragment = new InternalNoticeFragment();
			}
			f = mNoticeFragment;
		}
		return f;
	}

	@Override
	public int getCount() {
		return 2;
	}
}
