/*
 * After curve 2, takes the distance from the centre, 0 at the middle and about 0.71 in a corner.
 * It blends 30% toward lookup 3 and darkens by lookup 4's red at 60% strength, so red 0.5 gives
 * factor 0.7. Curves 5 and 6 finish.
 */
package com.galmetix.haixiu.gpuimage.filter;

/**
 * Earlybird：curves、overlay、vignette、blowout、map 五张查找图
 */
public class InEarlybirdFilter extends InSixInputFilter {

    public InEarlybirdFilter() {
        super("  texel = curve(inputImageTexture2, texel);\n"
                + "  float d = distance(textureCoordinate, vec2(.5));\n"
                + "  texel = mix(texel, texture2D(inputImageTexture3, vec2(d, .5)).rgb, .3);\n"
                + "  texel *= mix(1.0, texture2D(inputImageTexture4, vec2(d, .5)).r, .6);\n"
                + "  texel = curve(inputImageTexture5, texel);\n"
                + "  texel = curve(inputImageTexture6, texel);\n");
    }
}
