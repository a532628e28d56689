/*
 * Backs a list of notices; each row shows the sender's avatar, a title, a message, a time and a
 * new badge. setData replaces the items and addData appends more, and both redraw the list.
 * Tapping a row opens its link through the app's uri router. Rows without a link do nothing.
 */
package com.galmetix.haixiu.index.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.index.data.NoticeData;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.util.HX2Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统通知列表，点击打开通知的链接
 */
public class NoticeAdapter extends BaseAdapter {

	private final List<NoticeData.NoticeItem> mList = new ArrayList<>();

	/**
	 * Copies the items into the adapter's own list, so later changes to the caller's list are not
	 * seen.
	 */
	public void setData(List<NoticeData.NoticeItem> list) {
		mList.clear();
		mList.addAll(list);
		notifyDataSetChanged();
	}

	public void addData(List<NoticeData.NoticeItem> list) {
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_item_ly, null);
		}
		final NoticeData.NoticeItem item = mList.get(position);
		((HXWebImageView) convertView.findViewById(R.id.avatar)).setCircleImageUrl(item.getUser().avatar);
		((TextView) convertView.findViewById(R.id.title)).setText(item.title);
		((TextView) convertView.findViewById(R.id.message)).setText(item.message);
		((TextView) convertView.findViewById(R.id.time)).setText(item.time);
		// The badge is set from isNew on every bind, so a recycled row does not keep another
		// item's badge.
		convertView.findViewById(R.id.indicator_unread).setVisibility(item.isNew ? View.VISIBLE : View.GONE);
		// A new listener is set on each bind, so a recycled row opens the link of the item it now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(item.link)) {
					HX2Uri.toUriAct(parent.getContext(), item.link);
				}
			}
		});
		return convertView;
	}
}
