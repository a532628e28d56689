/*
 * Multi-input filter with five lookup slots; setBitmap's arguments fill inputImageTexture2 through
 * inputImageTexture6 in that order.
 */
package com.galmetix.haixiu.gpuimage.filter;

import android.graphics.Bitmap;

/**
 * 输入图加 5 张查找图的滤镜
 */
public class InSixInputFilter extends InMultiInputFilter {

    public InSixInputFilter(String body) {
        super(body, 5);
    }

    public void setBitmap(Bitmap b1, Bitmap b2, Bitmap b3, Bitmap b4, Bitmap b5) {
        setBitmaps(b1, b2, b3, b4, b5);
    }
}
