/*
 * Draws with a vertex and a fragment shader loaded from two asset paths. Before each draw it sets
 * fixed values on texelWidthOffset and texelHeightOffset, then continues with the base class's
 * pre-draw step.
 */
package com.renvozo.realtime.filter;

import android.opengl.GLES20;

public class MeituFilterGaussianBlur extends MeituFilter {
    private static final String GAUSSIAN_VERTEX_PATH = "assets/real_filter/shader/Shader_GaussianBlur_Vertex.mtsl2";
    private static final String GAUSSIAN_FRAGMENT_PATH = "assets/real_filter/shader/Shader_GaussianBlur_Fragment.mtsl2";

    private int mUniformWidthOffsetHandle;
    private int mUniformHeightOffsetHandle;

    public MeituFilterGaussianBlur() {
        super(GAUSSIAN_VERTEX_PATH, GAUSSIAN_FRAGMENT_PATH);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        // Looked up after super.onInit so that getProgram refers to the program set up there.
        mUniformWidthOffsetHandle = GLES20.glGetUniformLocation(
                        getProgram(), "texelWidthOffset");
        mUniformHeightOffsetHandle = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDrawArraysPre() {
        // The (float) cast applies to 1 before the division, so this is float division: about
        // 0.005556 here and about 0.004167 for 1/240. Plain integer 1/180 would give 0.
        setFloat(mUniformWidthOffsetHandle, (float) 1 / 180);
        setFloat(mUniformHeightOffsetHandle, (float) 1 / 240);
        super.onDrawArraysPre();
    }

    public boolean isInitialized() {
        return super.isInitialized();
    }
}
