/*
 * A shader filter whose only extra inputs are two integer uniforms, width and height. onInit looks
 * them up, and every draw sets them from mOutputWidth and mOutputHeight.
 */
package com.renvozo.realtime.filter;

import android.opengl.GLES20;

public class MeituFilterLaBi extends MeituFilter {
    private int mUniformWidthHandle;
    private int mUniformHeightHandle;

    private final static String LaBi_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_LaBi.mtsl2";

    public MeituFilterLaBi() {
        super(LaBi_FRAGSHADER_PATH);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mUniformWidthHandle = GLES20.glGetUniformLocation(this.getProgram(), "width");
        mUniformHeightHandle = GLES20.glGetUniformLocation(this.getProgram(), "height");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDrawArraysPre() {
        // Sent again on each draw, so the shader always sees the current output size; the
        // superclass's pre-draw step runs after that.
        setInteger(mUniformWidthHandle, mOutputWidth);
        setInteger(mUniformHeightHandle, mOutputHeight);
        super.onDrawArraysPre();
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }
}
