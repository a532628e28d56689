/*
 * Applies curve 2, then darkens by lookup 3's red at the distance from the centre, weighted 60%.
 */
package com.galmetix.haixiu.gpuimage.filter;

/**
 * X-Pro II：曲线（xpro_map）加暗角（vignette_map）
 */
public class InXproIIFilter extends InThreeInputFilter {

    public InXproIIFilter() {
        super("  texel = curve(inputImageTexture2, texel);\n"
                + "  float d = distance(textureCoordinate, vec2(.5));\n"
                + "  texel *= mix(1.0, texture2D(inputImageTexture3, vec2(d, .5)).r, .6);\n");
    }
}
