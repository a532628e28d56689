/*
 * Passes the image through unchanged using the library's default pass-through shaders.
 */
package com.galmetix.haixiu.gpuimage.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 原图，不加效果
 */
public class NoneFilter extends GPUImageFilter {

    public NoneFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }
}
