/*
 * Backs a four-column photo grid whose first cell is a camera tile and whose other cells are
 * photos that toggle a selection mark when tapped. setData puts an empty PhotoData at index 0 for
 * the camera cell and then sizes mSelectData to match, so each selection flag shares its index
 * with the item in mData. getView binds each cell and installs a click handler that either calls
 * the camera listener or flips the flag, swaps the icon and calls the image listener.
 * getSelectedImages turns the non-null flags back into paths, and it returns an empty list until
 * setData has run.
 */
package com.galmetix.haixiu.publish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.photo.PhotoData;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.hximage.HXFileImageView;

import java.util.ArrayList;
import java.util.List;

public class HXImagePickerAdapter extends BaseAdapter {

    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_NORMAL = 1;

    /**
     * Read only when a photo cell is inflated, so noSelected must be called before the grid first
     * builds its views; recycled cells keep whatever visibility they were inflated with.
     */
    private boolean mNoSelected;

    private List<PhotoData> mData = new ArrayList<>();
    private String mPath;

    private int mItemWidth;
    /**
     * One slot per entry in mData: non-null marks the item as selected and null marks it as not
     * selected. It stays null until setData is called.
     */
    private String[] mSelectData;

    public void noSelected(){
        mNoSelected = true;
    }

    /**
     * Paths come back in grid order. Slot 0 belongs to the camera cell, and its click never sets a
     * flag, so its placeholder path is never added.
     */
    public ArrayList<String> getSelectedImages() {
        ArrayList<String> selected = new ArrayList<>();
        if(mSelectData != null) {
            for (int i = 0; i < mSelectData.length; i++) {
                if (mSelectData[i] != null) {
                    selected.add(mData.get(i).path);
                }
            }
        }
        return selected;
    }

    /**
     * Clearing mData and reallocating mSelectData together drops every previous selection, so
     * indices from an earlier data set never point at new photos.
     */
    public void setData(String path, List<PhotoData> data) {
        mData.clear();
        mPath = path;
        mData.add(new PhotoData());
        mData.addAll(data);
        mSelectData = new String[mData.size()];
        notifyDataSetChanged();
    }

    public HXImagePickerAdapter(Context ctx) {
        // Square cell side with five 5dp gaps spread across four columns, using integer division.
        // Example: at 1080px wide with dip2px(5) = 15, this gives (1080 - 75) / 4 = 251px.
        mItemWidth = (ScreenUtils.instance(ctx).getScreenWidth() - ScreenUtils.instance(ctx).dip2px(5) * 5) / 4;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (getItemViewType(position) == TYPE_CAMERA) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_picker_item_camera, null);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_picker_item_normal, null);
                NormalViewHolder holder = new NormalViewHolder();
                holder.image = (HXFileImageView) convertView.findViewById(R.id.image);
                holder.select = (ImageView) convertView.findViewById(R.id.select_icon);
                if(mNoSelected){
                    holder.select.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            }
            // Set only when a view is first inflated; recycled views already carry these square
            // params.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(mItemWidth, mItemWidth);
            convertView.setLayoutParams(lp);
        }

        if (getItemViewType(position) == TYPE_CAMERA) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickTakeCameraListener != null) {
                        mOnClickTakeCameraListener.onClickTakeCamera();
                    }
                }
            });
        } else {
            ((NormalViewHolder) convertView.getTag()).image.setImagePathResizeCorner(mData.get(position).path, mItemWidth, mItemWidth, 0);
            if(null != mSelectData && position < mSelectData.length) {
                if (mSelectData[position] == null) {
                    ((NormalViewHolder) convertView.getTag()).select.setImageResource(R.drawable.image_unselected);
                } else {
                    ((NormalViewHolder) convertView.getTag()).select.setImageResource(R.drawable.image_selected);
                }
            }

            // The handler is set again on every bind, so a recycled cell acts on its current
            // position and not on the one it was created for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != mSelectData && position < mSelectData.length) {

                        if (mSelectData[position] == null) {
                            // Only null versus non-null matters; the stored text is never read.
                            mSelectData[position] = "selected";
                            ((NormalViewHolder) v.getTag()).select.setImageResource(R.drawable.image_selected);
                        } else {
                            mSelectData[position] = null;
                            ((NormalViewHolder) v.getTag()).select.setImageResource(R.drawable.image_unselected);
                        }
                        if (mOnClickImageListener != null) {
                            mOnClickImageListener.onClickImage();
                        }
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Index 0 is always the camera placeholder because setData always inserts it first.
        return position == 0 ? TYPE_CAMERA : TYPE_NORMAL;
    }

    class NormalViewHolder {
        HXFileImageView image;
        ImageView select;
    }

    private OnClickTakeCameraListener mOnClickTakeCameraListener;
    public void setOnClickTakeCameraListener(OnClickTakeCameraListener listener) {
        mOnClickTakeCameraListener = listener;
    }
    public interface OnClickTakeCameraListener{
        void onClickTakeCamera();
    }

    private OnClickImageListener mOnClickImageListener;

    public void setOnClickImageListener(OnClickImageListener onClickImageListener) {
        mOnClickImageListener = onClickImageListener;
    }

    public interface OnClickImageListener{
        void onClickImage();
    }
}
