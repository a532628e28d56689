/*
 * Base class for the detail list's row views: each subclass inflates its own layout and fills it
 * from a DetailCommonData through setData.
 */
package com.galmetix.haixiu.detail.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galmetix.haixiu.detail.data.DetailCommonData;

public abstract class DetailModelView extends RelativeLayout {
    public DetailModelView(Context context) {
        super(context);
    }

    public DetailModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailModelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called to fill the row; implementations should fully reset any state an earlier call could
     * have set.
     */
    public abstract void setData(DetailCommonData data);
}
