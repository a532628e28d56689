/*
 * Runs the pixel through curve 2, then mixes it half and half with curve 3, then applies curve 4.
 * It then blends 30% toward lookup 5, read at the brightness 0.3 R + 0.59 G + 0.11 B, and ends
 * with curve 6.
 */
package com.galmetix.haixiu.gpuimage.filter;

/**
 * Brannan：process、blowout、contrast、luma、screen 五张查找图
 */
public class InBrannanFilter extends InSixInputFilter {

    public InBrannanFilter() {
        super("  texel = curve(inputImageTexture2, texel);\n"
                + "  texel = mix(texel, curve(inputImageTexture3, texel), .5);\n"
                + "  texel = curve(inputImageTexture4, texel);\n"
                + "  float luma = dot(texel, vec3(.3, .59, .11));\n"
                + "  texel = mix(texel, texture2D(inputImageTexture5, vec2(luma, .5)).rgb, .3);\n"
                + "  texel = curve(inputImageTexture6, texel);\n");
    }
}
