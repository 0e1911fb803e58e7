package com.renvozo.realtime.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.realtime.param.FilterParamater;

/**
 * The photo beauty pass. It runs after the two Gaussian passes, so its input is the blurred
 * frame; it blends that with the chain's unfiltered frame, bound on texture unit 1, by
 * alphaMenu.Beauty_Alpha.
 */
public class MeituFilterMeiYan extends MeituFilter {

    private static final String MeiYan_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_MeiYan.mtsl2";
    /**
     * This stands in when setVideoParamater was never called or was given null, so the alpha is
     * FilterParamater's default.
     */
    private static final FilterParamater DEFAULT_PARAMATER = new FilterParamater();

    private int mUniformSrcHandle;
    private int mUniformAlphaHandle;

    public MeituFilterMeiYan(Context context) {
        this(MeiYan_FRAGSHADER_PATH);
    }

    protected MeituFilterMeiYan(String fragShaderPath) {
        super(fragShaderPath);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mUniformSrcHandle = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mUniformAlphaHandle = GLES20.glGetUniformLocation(getProgram(), "alpha");
    }

    @Override
    protected void onDrawArraysPre(FilterParamater paramater) {
        // Unit 1 is used because unit 0 holds the input. mSrcTextID must be set through
        // setmSrcTextID before the draw.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSrcTextID);
        GLES20.glUniform1i(mUniformSrcHandle, 1);
        GLES20.glUniform1f(mUniformAlphaHandle,
                getBlendAlpha(paramater != null ? paramater : DEFAULT_PARAMATER));
    }

    /**
     * Subclasses choose which alphaMenu value drives the blend; only the shader path differs
     * otherwise.
     */
    protected float getBlendAlpha(FilterParamater paramater) {
        return paramater.alphaMenu.Beauty_Alpha;
    }
}
