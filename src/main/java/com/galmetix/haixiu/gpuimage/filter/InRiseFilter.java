/*
 * Reads the first lookup at the pixel's own position. For each channel, that value and the pixel
 * value form a 2D index into the second lookup. The result then goes through the third lookup as a
 * per-channel curve.
 */
package com.galmetix.haixiu.gpuimage.filter;

/**
 * Rise：底板（blackboard）、叠加（overlay_map）、曲线（rise_map）
 */
public class InRiseFilter extends InFourInputFilter {

    public InRiseFilter() {
        super("  vec3 bb = texture2D(inputImageTexture2, textureCoordinate).rgb;\n"
                + "  texel = vec3(texture2D(inputImageTexture3, vec2(bb.r, texel.r)).r,\n"
                + "      texture2D(inputImageTexture3, vec2(bb.g, texel.g)).g,\n"
                + "      texture2D(inputImageTexture3, vec2(bb.b, texel.b)).b);\n"
                + "  texel = curve(inputImageTexture4, texel);\n");
    }
}
