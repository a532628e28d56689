/*
 * Wraps a shader body in a fragment shader that samples the original pixel as origin and outputs
 * it mixed with the body's texel by mixturePercent. The body must declare vec3 texel itself. The
 * mix value is kept in Java and sent to the GPU once the program exists.
 */
package com.galmetix.haixiu.gpuimage.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * 输入图加一张查找图（inputImageTexture2）的滤镜，mixturePercent 为效果与原图的混合比例
 */
abstract class InMixTwoInputFilter extends GPUImageTwoInputFilter {

    private int mMixLocation;
    /**
     * 1.0 gives the full effect, 0.0 the original image and 0.5 halfway.
     */
    private float mMix = 1.0f;

    InMixTwoInputFilter(String body) {
        super("precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "uniform float mixturePercent;\n"
                + "void main() {\n"
                + "  vec3 origin = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
                + body
                + "  gl_FragColor = vec4(mix(origin, texel, mixturePercent), 1.0);\n"
                + "}\n");
    }

    public void setMix(float mix) {
        mMix = mix;
        // Before initialization the value is only stored, and onInitialized sends it.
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
