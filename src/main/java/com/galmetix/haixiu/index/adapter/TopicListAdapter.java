/*
 * Backs a list view of topics. setData and addData pass incoming items through an id filter into
 * mList, and getView binds each item into a recycled row through a ViewHolder. Clicking a row
 * opens the detail screen through toDetailAct. mCache holds the ids already accepted and is shared
 * by both data methods, so its contents decide what addData lets through.
 */
package com.galmetix.haixiu.index.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.detail.HXDetailActivity;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.util.HXUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicListAdapter extends BaseAdapter {

	private List<TopicListData.TopicItem> mList = new ArrayList<>();
	/**
	 * Ids already accepted, stored as both key and value. Only setData clears it, so addData drops
	 * any id shown since the last setData.
	 */
	private HashMap<String, String> mCache = new HashMap<String, String>();

	public List<TopicListData.TopicItem> getData() {
		// Returns the adapter's own list rather than a copy, so a caller that changes it changes
		// what the adapter shows.
		return mList == null ? new ArrayList<TopicListData.TopicItem>() : mList;
	}

	/**
	 * Replaces the contents, while addData appends. Both pass through removeDuplicates and then
	 * refresh the list view; setData forgets the ids shown before.
	 */
	public void setData(List<TopicListData.TopicItem> list) {
		mList.clear();
		// mCache must be cleared before filtering, or ids from the old contents would block the
		// new ones; once it is cleared, the new list is checked only against itself.
		mCache.clear();
		mList.addAll(removeDuplicates(list));
		notifyDataSetChanged();
	}

	public void addData(List<TopicListData.TopicItem> list) {
		// For example, after setData with ids a and b, addData with b and c appends only c.
		mList.addAll(removeDuplicates(list));
		notifyDataSetChanged();
	}

	/**
	 * Keeps only items whose id has no entry in mCache, in their original order, and records the
	 * kept ids. A null list throws.
	 */
	private List<TopicListData.TopicItem> removeDuplicates(List<TopicListData.TopicItem> list) {
		List<TopicListData.TopicItem> newArray = new ArrayList<TopicListData.TopicItem>();
		for (int i = 0; i < list.size(); i++) {
			// The id is recorded right after the item is kept, so a repeat inside the same list is
			// also dropped; ids a, b, a keep only a and b.
			if (mCache.get(list.get(i).id) == null) {
				newArray.add(list.get(i));
				mCache.put(list.get(i).id, list.get(i).id);
			}
		}
		return newArray;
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
		// The row id is simply the position, not derived from the topic id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			ViewHolder viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_item_layout, null);
			viewHolder.image = (HXWebImageView) convertView.findViewById(R.id.image);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			viewHolder.avatar = (HXWebImageView) convertView.findViewById(R.id.avatar);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.likeNum = (TextView) convertView.findViewById(R.id.like_num);
			viewHolder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
			viewHolder.line = convertView.findViewById(R.id.line);
			viewHolder.shadow = convertView.findViewById(R.id.shadow);
			// The holder is stored as the view's tag, so a recycled row skips the findViewById
			// lookups.
			convertView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		final TopicListData.TopicItem item = mList.get(position);

		// The picture style is used only when a first photo exists with positive width and height.
		// Both branches set the colours and visibilities because a recycled convertView may still
		// carry the other style.
		if (item.getPhotos().size() != 0
			&& item.getPhotos().get(0).getSize().width > 0
			&& item.getPhotos().get(0).getSize().height > 0) {

			viewHolder.title.setTextColor(Color.WHITE);
			viewHolder.content.setTextColor(Color.WHITE);
			viewHolder.line.setVisibility(View.GONE);
			viewHolder.shadow.setVisibility(View.VISIBLE);
			viewHolder.image.setVisibility(View.VISIBLE);

			TopicListData.Photo photo = item.getPhotos().get(0);

			// The image spans the screen width less 10dp, and its height keeps a 620:470 ratio;
			// with integer division a 1070px width gives 1070*470/620 = 811px.
			viewHolder.image.getLayoutParams().width = ScreenUtils.instance(parent.getContext()).getScreenWidth() - ScreenUtils.instance(parent.getContext()).dip2px(10);
			viewHolder.image.getLayoutParams().height = viewHolder.image.getLayoutParams().width * 470 / 620;

			// The photo is loaded at the computed size, with its top corners rounded by 5dp.
			viewHolder.image.setTopRoundCornerImageUrl(
				photo.url,
				ScreenUtils.instance(parent.getContext()).dip2px(5),
				viewHolder.image.getLayoutParams().width,
				viewHolder.image.getLayoutParams().height
			);
		} else {

			viewHolder.title.setTextColor(Color.parseColor("#333333"));
			viewHolder.content.setTextColor(Color.parseColor("#999999"));
			viewHolder.line.setVisibility(View.VISIBLE);
			viewHolder.shadow.setVisibility(View.GONE);
			viewHolder.image.setVisibility(View.GONE);

		}

		viewHolder.title.setText(item.title);

		if (TextUtils.isEmpty(item.content)) {
			viewHolder.content.setVisibility(View.GONE);
		} else {
			// Only the text before the first '<' is shown: "Hi<p>x" shows "Hi", text with no '<'
			// shows in full, and text that starts with '<' hides the field.
			int length = item.content.indexOf("<");
			if (length < 0) {
				viewHolder.content.setText(item.content);
				viewHolder.content.setVisibility(View.VISIBLE);
			} else if (length == 0) {
				viewHolder.content.setVisibility(View.GONE);
			} else {
				viewHolder.content.setText(item.content.substring(0, length));
				viewHolder.content.setVisibility(View.VISIBLE);
			}
		}

		viewHolder.avatar.setCircleImageUrl(item.getAuthor().avatar);
		viewHolder.name.setText(item.getAuthor().name);

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// created is parsed as "yyyy-MM-dd HH:mm:ss" and passed to HXUtils together with the
			// current time, both in seconds. If anything throws, the raw created string is shown
			// instead.
			String time = HXUtils.getLongTime2DateDesc(sdf.parse(item.created).getTime() / 1000, System.currentTimeMillis() / 1000, true);
			viewHolder.time.setText(time);
		} catch (Exception e) {
			viewHolder.time.setText(item.created);
		}

		viewHolder.likeNum.setText("" + item.like_count);
		viewHolder.commentNum.setText("" + item.comments_count);

		// The listener is replaced on every bind, so a recycled row opens the item it currently
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toDetailAct(parent.getContext(), item);
			}
		});

		return convertView;
	}

	public static class ViewHolder {
		public HXWebImageView image;
		public TextView title;
		public TextView content;

		public HXWebImageView avatar;
		public TextView name;
		public TextView time;
		public TextView likeNum;
		public TextView commentNum;

		public View line;
		public View shadow;
	}

	public static void toDetailAct(Context ctx, TopicListData.TopicItem data) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("haixiu://detail"));
		intent.putExtra(HXDetailActivity.DETAIL_TOPIC_DATA_KEY, data);
		ctx.startActivity(intent);
	}
}
