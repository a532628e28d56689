/*
 * Shows sticker categories as expandable groups, with each child row holding up to three stickers
 * side by side. getChildrenCount gives the number of three-wide rows, and getChild cuts out the
 * window of the category's stickers that belongs to one row. getChildView hides all three cells,
 * then fills and shows as many as that window holds, and each tap sends the tapped StickerData to
 * OnClickStickerListener. Group rows show the category name and a toggle label with an arrow that
 * follows the expanded state.
 */
package com.galmetix.haixiu.publish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.publish.data.HXStickerListData;
import com.galmetix.haixiu.publish.data.StickerData;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.hximage.HXWebImageView;

import java.util.ArrayList;
import java.util.List;

public class StickerListAdapter extends BaseExpandableListAdapter {

    private List<HXStickerListData.Category> mList = new ArrayList<>();

    public void setData(List<HXStickerListData.Category> data){
        mList.clear();
        mList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int size = mList.get(groupPosition).getStickerList().size();
        // Rounds up to whole rows of three. Examples: 7 stickers give 7 / 3 + 1 = 3 rows, 6 give 2
        // and 0 give 0.
        return size%3 == 0 ? (size/3):(size/3 + 1);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Builds a new list on each call with up to three stickers starting at childPosition * 3.
        // Example: with 7 stickers, row 2 covers indices 6 to 8, of which only index 6 exists, so
        // the list has one element.
        ArrayList<StickerData> list = new ArrayList<>();
        HXStickerListData.Category category = mList.get(groupPosition);
        for(int i=0; i<3; i++){
            if(childPosition*3 + i < category.getStickerList().size()) {
                list.add(category.getStickerList().get(childPosition * 3 + i));
            }
        }
        return list;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are just positions, so they are not stable across data changes.
        return false;
    }

    class GroupViewHolder {
        TextView name;
        TextView btn;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_group_ly, null);
            GroupViewHolder holder = new GroupViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.category_name);
            holder.btn = (TextView) convertView.findViewById(R.id.category_btn);
            convertView.setTag(holder);
        }

        HXStickerListData.Category data = mList.get(groupPosition);
        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
        holder.name.setText(data.name);

        // The label and arrow direction follow isExpanded: one label with an up arrow when open,
        // another with a down arrow when closed.
        if(isExpanded){
            holder.btn.setText("收起");
            holder.btn.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.image_picker_up_arrow,0);
        }else {
            holder.btn.setText("展开");
            holder.btn.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.image_picker_down_arrow,0);
        }

        return convertView;
    }

    class ChildViewHolder {
        HXWebImageView img0;
        HXWebImageView img1;
        HXWebImageView img2;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_child_ly, null);
            ChildViewHolder holder = new ChildViewHolder();
            holder.img0 = (HXWebImageView) convertView.findViewById(R.id.img0);
            holder.img1 = (HXWebImageView) convertView.findViewById(R.id.img1);
            holder.img2 = (HXWebImageView) convertView.findViewById(R.id.img2);

            // Three columns after 50dp of total spacing, each image a square. Example: 1080px wide
            // at dip2px(50) = 150 gives (1080 - 150) / 3 = 310px. Sizes are set only when a row is
            // inflated.
            int itemWidth = (ScreenUtils.instance(parent.getContext()).getScreenWidth() - ScreenUtils.instance(parent.getContext()).dip2px(50)) / 3;
            holder.img0.getLayoutParams().width = itemWidth;
            holder.img0.getLayoutParams().height = itemWidth;
            holder.img1.getLayoutParams().width = itemWidth;
            holder.img1.getLayoutParams().height = itemWidth;
            holder.img2.getLayoutParams().width = itemWidth;
            holder.img2.getLayoutParams().height = itemWidth;

            convertView.setTag(holder);
        }

        final ArrayList<StickerData> list = (ArrayList<StickerData>) getChild(groupPosition,childPosition);
        ChildViewHolder holder = (ChildViewHolder) convertView.getTag();

        // All three cells are hidden first so that a recycled row shows no leftover stickers.
        // INVISIBLE, rather than GONE, keeps the empty slots' space, so a short last row stays
        // aligned to the three columns.
        holder.img0.setVisibility(View.INVISIBLE);
        holder.img1.setVisibility(View.INVISIBLE);
        holder.img2.setVisibility(View.INVISIBLE);
        if(list.size() > 0){
            holder.img0.setImageUrl(list.get(0).thumb);
            holder.img0.setVisibility(View.VISIBLE);

            holder.img0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Called without a null check, so setOnClickStickerListener must be called
                    // before any sticker can be tapped.
                    mOnClickStickerListener.onClick(list.get(0));
                }
            });
        }
        if(list.size() > 1){
            holder.img1.setImageUrl(list.get(1).thumb);
            holder.img1.setVisibility(View.VISIBLE);
            holder.img1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickStickerListener.onClick(list.get(1));
                }
            });
        }
        if(list.size() > 2){
            holder.img2.setImageUrl(list.get(2).thumb);
            holder.img2.setVisibility(View.VISIBLE);

            holder.img2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickStickerListener.onClick(list.get(2));
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; taps are handled by the click listener on each image instead.
        return false;
    }

    private OnClickStickerListener mOnClickStickerListener;
    public void setOnClickStickerListener(OnClickStickerListener listener){
        mOnClickStickerListener = listener;
    }
    public interface OnClickStickerListener{
        void onClick(StickerData data);
    }
}
