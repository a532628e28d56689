/*
 * Reduces each pixel to one brightness value with weights 0.3, 0.59 and 0.11, then takes its color
 * from the lookup's middle row at that value.
 */
package com.galmetix.haixiu.gpuimage.filter;

/**
 * Inkwell：取亮度后按 inkwell_map 映射为黑白
 */
public class InInkwellFilter extends InMixTwoInputFilter {

    public InInkwellFilter() {
        super("  float luma = dot(origin, vec3(.3, .59, .11));\n"
                + "  vec3 texel = texture2D(inputImageTexture2, vec2(luma, .5)).rgb;\n");
    }
}
