/*
 * Renders through a blend shader with one mask texture mixed in at a fixed strength. The
 * constructor keeps the material path and the strength. onInit looks up the mt_mask_0 and alpha
 * uniforms and queues the mask upload through runOnDraw. Before each draw call the strength is
 * uploaded and the mask is bound to texture unit 1, and onDestroy deletes the textures and marks
 * slot 0 as not built.
 */
package com.renvozo.realtime.selfiefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.filter.MeituFilter;
import com.renvozo.realtime.util.OpenGlUtils;

// PSBlend 贴图混合滤镜

public class MTEffectBlendStyle_M_R extends MeituFilter {

    private static final String PSBlend_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_PSBlendStyle1R.mtsl2";

    private Context mContext = null;
    private String mMapImagePath = null; // 滤镜贴图路径

    private int[] mUniformMaskHandle = new int[4]; // 4保证足够
    private int mScaleType = 0;

    /**
     * Only slot 0 is ever filled; createTextures checks it for -1 so the mask is loaded once per
     * init.
     */
    private int[] mMaskId = { // -1 表示纹理尚未创建
            -1, -1, -1, -1
    };

    private float mfalpha; // 混合强度
    private int mGLalpha;

    // 最多4个mask，现在仅用一个

    public MTEffectBlendStyle_M_R(Context context, String mapImagePath, float alpha) {
        super(PSBlend_FRAGSHADER_PATH);
        this.mContext = context;
        this.mMapImagePath = mapImagePath;
        this.mfalpha = alpha;
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mGLalpha = GLES20.glGetUniformLocation(getProgram(), "alpha");

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            // The mask is sized to getOutputWidth() by getOutputHeight() as they stand when the
            // queued task runs.
            Bitmap mask = NativeLibrary.loadMaterial(mMapImagePath, getOutputWidth(), getOutputHeight(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1); // mt_mask_0
            mMaskId[0] = OpenGlUtils.loadTexture(mask, -1, false);

            mask.recycle();
        }
    }

    private void addMaskToGL() {
        GLES20.glUniform1f(mGLalpha, mfalpha);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // The sampler value 1 must match the GL_TEXTURE1 unit made active just above, or the
        // shader samples a different texture.
        GLES20.glUniform1i(mUniformMaskHandle[0], 1); // mt_mask_0
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(4, mMaskId, 0); // 4保证足够
        // Resetting slot 0 to -1 lets createTextures load the mask again after a later onInit.
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        addMaskToGL();
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }
}
