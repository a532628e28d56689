package com.galmetix.haixiu.gpuimage.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * Inkwell：取亮度后按 inkwell_map 映射为黑白
 */
public class InInkwellFilter extends GPUImageTwoInputFilter {

    private static final String SHADER = "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float mixturePercent;\n"
            + "void main() {\n"
            + "  vec3 origin = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "  float luma = dot(origin, vec3(.3, .59, .11));\n"
            + "  vec3 texel = texture2D(inputImageTexture2, vec2(luma, .5)).rgb;\n"
            + "  gl_FragColor = vec4(mix(origin, texel, mixturePercent), 1.0);\n"
            + "}\n";

    private int mMixLocation;
    private float mMix = 1.0f;

    public InInkwellFilter() {
        super(SHADER);
    }

    public void setMix(float mix) {
        mMix = mix;
        if (isInitialized()) {
            setFloat(mMixLocation, mMix);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        mMixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMix(mMix);
    }
}
