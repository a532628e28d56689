/*
 * Multi-input filter with three lookup slots; setBitmap's arguments fill inputImageTexture2, 3 and
 * 4 in that order.
 */
package com.galmetix.haixiu.gpuimage.filter;

import android.graphics.Bitmap;

/**
 * 输入图加 3 张查找图的滤镜
 */
public class InFourInputFilter extends InMultiInputFilter {

    public InFourInputFilter(String body) {
        super(body, 3);
    }

    public void setBitmap(Bitmap b1, Bitmap b2, Bitmap b3) {
        setBitmaps(b1, b2, b3);
    }
}
