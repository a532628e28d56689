/*
 * Backs the topic detail list with one flat list of items. Each item's type chooses one of four
 * view classes, and a recycled view is filled through DetailModelView.setData. setData replaces
 * the list and addData appends to it. clearComment cuts the list at the first comment. Every
 * change calls notifyDataSetChanged.
 */
package com.galmetix.haixiu.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galmetix.haixiu.detail.data.DetailCommonData;
import com.galmetix.haixiu.detail.model.DetailCommentView;
import com.galmetix.haixiu.detail.model.DetailImageView;
import com.galmetix.haixiu.detail.model.DetailModelView;
import com.galmetix.haixiu.detail.model.DetailTextView;
import com.galmetix.haixiu.detail.model.DetailUtilView;

import java.util.ArrayList;
import java.util.List;

public class DetailAdapter extends BaseAdapter {

    /**
     * The adapter owns this list. setData and addData copy the caller's elements into it rather
     * than keeping the caller's list.
     */
    private List<DetailCommonData> mData = new ArrayList<DetailCommonData>();

    public void setData(List<DetailCommonData> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }
    
    public void addData(List<DetailCommonData> data) {
    	mData.addAll(data);
        notifyDataSetChanged(); 
    }

    /**
     * Keeps only the items before the first TYPE_COMMENT item and drops everything from it onward,
     * including later non-comment items. For example, [IMAGE, TEXT, COMMENT, UTIL] becomes [IMAGE,
     * TEXT].
     */
    public void clearComment() {
        // clear comment data
        ArrayList<DetailCommonData> items = new ArrayList<DetailCommonData>();
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).type != DetailCommonData.TYPE_COMMENT) {
                items.add(mData.get(i));
            } else {
                break;
            }
        }
        mData.clear();
        mData.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null past the end instead of throwing. getItemViewType and getView have no such
        // guard.
        return position >= mData.size() ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type. The adapter contract therefore needs
        // it to lie between 0 and 3 to match getViewTypeCount.
        return mData.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // The list only passes back a recycled view made for the same view type, so such a view is
        // reused as is. An unknown type falls back to a text view.
        if (contentView == null) {
            if (mData.get(position).type == DetailCommonData.TYPE_IMAGE) {
                contentView = new DetailImageView(parent.getContext());
            } else if (mData.get(position).type == DetailCommonData.TYPE_TEXT) {
                contentView = new DetailTextView(parent.getContext());
            } else if (mData.get(position).type == DetailCommonData.TYPE_UTIL) {
                contentView = new DetailUtilView(parent.getContext());
            } else if (mData.get(position).type == DetailCommonData.TYPE_COMMENT) {
                contentView = new DetailCommentView(parent.getContext());
            } else {
                contentView = new DetailTextView(parent.getContext());
            }
        }

        ((DetailModelView) contentView).setData(mData.get(position));
        return contentView;
    }
}
