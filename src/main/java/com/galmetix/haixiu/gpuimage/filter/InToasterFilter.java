/*
 * Blends 30% toward the pixel multiplied by lookup 2 at its position, then applies curves 3 and 4.
 * It then blends 30% toward lookup 5, read at the distance from the centre, and applies curve 6.
 */
package com.galmetix.haixiu.gpuimage.filter;

/**
 * Toaster：metal、soft light、curves、暖色叠加、color shift 五张查找图
 */
public class InToasterFilter extends InSixInputFilter {

    public InToasterFilter() {
        super("  texel = mix(texel, texel * texture2D(inputImageTexture2, textureCoordinate).rgb, .3);\n"
                + "  texel = curve(inputImageTexture3, texel);\n"
                + "  texel = curve(inputImageTexture4, texel);\n"
                + "  float d = distance(textureCoordinate, vec2(.5));\n"
                + "  texel = mix(texel, texture2D(inputImageTexture5, vec2(d, .5)).rgb, .3);\n"
                + "  texel = curve(inputImageTexture6, texel);\n");
    }
}
