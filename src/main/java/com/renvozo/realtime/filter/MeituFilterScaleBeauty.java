/*
 * Changes the MeiYan pass through two hooks only: getBlendAlpha swaps the weight the parent
 * uploads, and onDrawArraysPre adds one uniform after the parent's texture and alpha setup.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.realtime.param.FilterParamater;

/**
 * The focus blur: blends the blurred frame with the unfiltered one by alphaMenu.Focus_Alpha, and
 * tells its shader whether beauty is on as well.
 */
public class MeituFilterScaleBeauty extends MeituFilterMeiYan {

    private static final String ScaleBeauty_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_ScaleBeauty.mtsl2";

    private int mUniformNeedBeautyHandle;
    /**
     * Read on every draw, so a change applies from the next frame. It is false until setNeedBeauty
     * is called.
     */
    private boolean mNeedBeauty;

    public MeituFilterScaleBeauty(Context context) {
        super(ScaleBeauty_FRAGSHADER_PATH);
    }

    public void setNeedBeauty(boolean needBeauty) {
        mNeedBeauty = needBeauty;
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        // Looked up after super.onInit so that getProgram returns the program just built.
        mUniformNeedBeautyHandle = GLES20.glGetUniformLocation(getProgram(), "needBeauty");
    }

    @Override
    protected void onDrawArraysPre(FilterParamater paramater) {
        super.onDrawArraysPre(paramater);
        GLES20.glUniform1i(mUniformNeedBeautyHandle, mNeedBeauty ? 1 : 0);
    }

    @Override
    protected float getBlendAlpha(FilterParamater paramater) {
        // When called from the parent's onDrawArraysPre, paramater is never null, because that
        // method substitutes its default.
        return paramater.alphaMenu.Focus_Alpha;
    }
}
