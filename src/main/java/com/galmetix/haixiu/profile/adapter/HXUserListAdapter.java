/*
 * Backs a list of users shown by avatar and name. setData replaces the items and addData appends
 * more, and each redraws the list. Tapping a row builds a user uri from the item id and hands it
 * to the app's uri router.
 */
package com.galmetix.haixiu.profile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.profile.data.UserListData;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.util.HX2Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注、粉丝、黑名单的用户列表，点击打开该用户的主页
 */
public class HXUserListAdapter extends BaseAdapter {

	private final List<UserListData.UserListItem> mList = new ArrayList<>();

	public void setData(List<UserListData.UserListItem> list) {
		mList.clear();
		mList.addAll(list);
		notifyDataSetChanged();
	}

	public void addData(List<UserListData.UserListItem> list) {
		mList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_item_ly, null);
		}
		final UserListData.UserListItem item = mList.get(position);
		((HXWebImageView) convertView.findViewById(R.id.avatar)).setCircleImageUrl(item.avatar);
		((TextView) convertView.findViewById(R.id.name)).setText(item.name);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HX2Uri.toUriAct(parent.getContext(), "haixiu://user?uid=" + item.id);
			}
		});
		return convertView;
	}
}
