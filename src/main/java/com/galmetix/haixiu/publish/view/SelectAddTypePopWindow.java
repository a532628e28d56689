/*
 * A full-screen popup offering album, camera and text choices. Clicking a choice passes its type
 * code to the listener, if one is set, and any click, including on the backdrop, then dismisses
 * the popup.
 */
package com.galmetix.haixiu.publish.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galmetix.haixiu.R;

public class SelectAddTypePopWindow extends PopupWindow implements View.OnClickListener{
    private Context mCtx;
    private ViewGroup mContentView;
    private OnClickItemListener mOnClickItemListener;

    public SelectAddTypePopWindow(Context context) {
        super(context);
        init(context);
    }

    private void init(Context ctx) {
        mCtx = ctx;
        // Inflated with no parent, so the popup's own FILL_PARENT width and height decide its
        // size.
        mContentView = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.publish_select_add_type_ly, null);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#dd000000")));
        // With outside touches enabled, touches beyond the window can also close it.
        setOutsideTouchable(true);
        setContentView(mContentView);
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        mContentView.findViewById(R.id.album).setOnClickListener(this);
        mContentView.findViewById(R.id.camera).setOnClickListener(this);
        mContentView.findViewById(R.id.text).setOnClickListener(this);
        // A click on the content view itself falls to the default branch, so tapping the backdrop
        // only dismisses.
        mContentView.setOnClickListener(this);
    }
    public void setOnClickItemListener(OnClickItemListener listener) {
        this.mOnClickItemListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text:
                if (mOnClickItemListener != null) {
                    mOnClickItemListener.onClick(2);
                }
                break;
            case R.id.album:
                if (mOnClickItemListener != null) {
                    mOnClickItemListener.onClick(0);
                }
                break;
            case R.id.camera:
                if (mOnClickItemListener != null) {
                    mOnClickItemListener.onClick(1);
                }
                break;
            default:
                break;
        }
        // Runs after every branch, so the popup closes even when no listener is registered.
        dismiss();
    }

    public interface OnClickItemListener {
        /**
         * @param type 0为相册，1为拍照，2为文字标签
         */
        void onClick(int type);
    }
}
