/*
 * Lays out RecyclerView items in one horizontal row, in normal rather than reversed order.
 */
package com.galmetix.haixiu.publish.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 横向排列的 RecyclerView 布局
 */
public class HorizentalLayoutManager extends LinearLayoutManager {

    public HorizentalLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }
}
