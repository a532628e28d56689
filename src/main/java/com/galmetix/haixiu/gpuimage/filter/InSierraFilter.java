/*
 * Darkens each pixel by lookup 2's red at its distance from the centre. It then maps each channel
 * through lookup 3's middle row and through curve 4, before the usual blend with the original.
 */
package com.galmetix.haixiu.gpuimage.filter;

/**
 * Sierra：暗角（sierra_vignette）、叠加（overlay_map）、曲线（sierra_map）
 */
public class InSierraFilter extends InFourInputFilter {

    public InSierraFilter() {
        super("  float d = distance(textureCoordinate, vec2(.5));\n"
                + "  texel *= texture2D(inputImageTexture2, vec2(d, .5)).r;\n"
                + "  texel = vec3(texture2D(inputImageTexture3, vec2(texel.r, .5)).r,\n"
                + "      texture2D(inputImageTexture3, vec2(texel.g, .5)).g,\n"
                + "      texture2D(inputImageTexture3, vec2(texel.b, .5)).b);\n"
                + "  texel = curve(inputImageTexture4, texel);\n");
    }
}
