/*
 * Lists album directories by their last path segment and reports the full path of a tapped album
 * to the one registered listener. setData replaces the whole list and redraws it.
 */
package com.galmetix.haixiu.publish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmetix.haixiu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册列表，显示相册目录名，点击选中该相册
 */
public class AlbumListViewAdapter extends BaseAdapter {

    /**
     * Receives the full directory path, not the name shown in the row.
     */
    public interface OnAlbumSelectedListener {
        void onAlbumSelected(String albumPath);
    }

    private final List<String> mAlbums = new ArrayList<>();
    /**
     * Optional: taps are ignored while it is null, and a later set replaces it.
     */
    private OnAlbumSelectedListener mListener;

    public void setData(List<String> albumPaths) {
        mAlbums.clear();
        mAlbums.addAll(albumPaths);
        notifyDataSetChanged();
    }

    public void setOnAlbumSelectedListener(OnAlbumSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mAlbums.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlbums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item_ly, null);
        }
        final String path = mAlbums.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(new File(path).getName());
        // Captures this row's path; rebinding a recycled row replaces the listener.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAlbumSelected(path);
                }
            }
        });
        return convertView;
    }
}
