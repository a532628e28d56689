/*
 * GPUImage filter that builds its fragment shader from a shared header, a body and a footer, and
 * feeds the body lookup bitmaps. Bitmaps are stored at once and uploaded on the GL thread before
 * the next draw. onInit finds each sampler and queues the upload again, and every draw binds slot
 * i to texture unit 3 + i. onDestroy deletes the textures, so a later init uploads the stored
 * bitmaps again.
 */
package com.galmetix.haixiu.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * 输入图之外再取若干张查找图的滤镜。查找图依次绑定到 inputImageTexture2、inputImageTexture3 ……，
 * mixturePercent 为效果与原图的混合比例。
 */
abstract class InMultiInputFilter extends GPUImageFilter {

    /**
     * Declares all five lookup samplers, whatever the subclass uses. curve maps each channel
     * through the same channel of a lookup image's middle row.
     */
    static final String HEADER = "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform sampler2D inputImageTexture4;\n"
            + "uniform sampler2D inputImageTexture5;\n"
            + "uniform sampler2D inputImageTexture6;\n"
            + "uniform float mixturePercent;\n"
            + "vec3 curve(sampler2D map, vec3 c) {\n"
            + "  return vec3(texture2D(map, vec2(c.r, .5)).r, texture2D(map, vec2(c.g, .5)).g, texture2D(map, vec2(c.b, .5)).b);\n"
            + "}\n";

    static final String FOOTER = "  gl_FragColor = vec4(mix(origin, texel, mixturePercent), 1.0);\n}\n";

    private final Bitmap[] mBitmaps;
    private final int[] mTextures;
    private final int[] mUniforms;
    private int mMixLocation;
    private float mMix = 1.0f;

    InMultiInputFilter(String body, int inputCount) {
        // texel starts equal to origin, so a body only has to change it; the footer blends the two
        // by mixturePercent with alpha fixed at 1.
        super(NO_FILTER_VERTEX_SHADER, HEADER + "void main() {\n"
                + "  vec3 origin = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
                + "  vec3 texel = origin;\n" + body + FOOTER);
        mBitmaps = new Bitmap[inputCount];
        mTextures = new int[inputCount];
        mUniforms = new int[inputCount];
        for (int i = 0; i < inputCount; i++) {
            mTextures[i] = OpenGlUtils.NO_TEXTURE;
        }
    }

    void setBitmaps(Bitmap... bitmaps) {
        // The argument must hold at least as many bitmaps as there are slots, or the copy throws.
        // A null entry leaves that slot without a texture.
        System.arraycopy(bitmaps, 0, mBitmaps, 0, mBitmaps.length);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mBitmaps.length; i++) {
                    // A slot is uploaded only while it has no texture, so each slot gets a texture
                    // once until onDestroy resets it.
                    if (mBitmaps[i] != null && mTextures[i] == OpenGlUtils.NO_TEXTURE) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                        mTextures[i] = OpenGlUtils.loadTexture(mBitmaps[i], OpenGlUtils.NO_TEXTURE, false);
                    }
                }
            }
        });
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
        for (int i = 0; i < mUniforms.length; i++) {
            // Slot 0 maps to inputImageTexture2, slot 1 to inputImageTexture3, and so on.
            mUniforms[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
        }
        mMixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
        // Queues the upload again for bitmaps set before the program existed or after the textures
        // were deleted.
        setBitmaps(mBitmaps);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMix(mMix);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
        for (int i = 0; i < mTextures.length; i++) {
            mTextures[i] = OpenGlUtils.NO_TEXTURE;
        }
    }

    @Override
    protected void onDrawArraysPre() {
        for (int i = 0; i < mTextures.length; i++) {
            // Slot i uses texture unit 3 + i, the same unit it was uploaded on, and the sampler
            // uniform points at that unit; with three slots these are units 3, 4 and 5.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(mUniforms[i], 3 + i);
        }
    }
}
