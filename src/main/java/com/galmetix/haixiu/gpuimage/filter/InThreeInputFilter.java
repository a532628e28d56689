/*
 * Multi-input filter with two lookup slots; setBitmap's arguments fill inputImageTexture2 and 3 in
 * that order.
 */
package com.galmetix.haixiu.gpuimage.filter;

import android.graphics.Bitmap;

/**
 * 输入图加 2 张查找图的滤镜
 */
public class InThreeInputFilter extends InMultiInputFilter {

    public InThreeInputFilter(String body) {
        super(body, 2);
    }

    public void setBitmap(Bitmap b1, Bitmap b2) {
        setBitmaps(b1, b2);
    }
}
