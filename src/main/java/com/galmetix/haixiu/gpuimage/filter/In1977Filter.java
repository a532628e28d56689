/*
 * Maps the red, green and blue of each pixel through the matching channel of the lookup image's
 * middle row, then blends with the original by the mix value.
 */
package com.galmetix.haixiu.gpuimage.filter;

/**
 * 1977：每个颜色通道按 in1977_map 的曲线映射
 */
public class In1977Filter extends InMixTwoInputFilter {

    public In1977Filter() {
        super("  vec3 texel = vec3(texture2D(inputImageTexture2, vec2(origin.r, .5)).r,\n"
                + "      texture2D(inputImageTexture2, vec2(origin.g, .5)).g,\n"
                + "      texture2D(inputImageTexture2, vec2(origin.b, .5)).b);\n");
    }
}
