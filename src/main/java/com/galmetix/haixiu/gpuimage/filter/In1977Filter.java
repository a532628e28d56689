package com.galmetix.haixiu.gpuimage.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * 1977：每个颜色通道按 in1977_map 的曲线映射
 */
public class In1977Filter extends GPUImageTwoInputFilter {

    private static final String SHADER = "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float mixturePercent;\n"
            + "void main() {\n"
            + "  vec3 origin = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "  vec3 texel = vec3(texture2D(inputImageTexture2, vec2(origin.r, .5)).r,\n"
            + "      texture2D(inputImageTexture2, vec2(origin.g, .5)).g,\n"
            + "      texture2D(inputImageTexture2, vec2(origin.b, .5)).b);\n"
            + "  gl_FragColor = vec4(mix(origin, texel, mixturePercent), 1.0);\n"
            + "}\n";

    private int mMixLocation;
    private float mMix = 1.0f;

    public In1977Filter() {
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
