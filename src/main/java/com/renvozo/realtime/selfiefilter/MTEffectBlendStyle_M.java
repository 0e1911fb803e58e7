/*
 * Blends one mask image into a shader program built from the asset path given to the superclass,
 * using a fixed alpha. onInit resolves mt_mask_0 and alpha and queues createTextures. That task
 * loads the mask at the current output size onto texture unit 1 unless mMaskId[0] already holds a
 * texture. addMaskToGL rebinds it before each draw, and onDestroy frees it.
 */
package com.renvozo.realtime.selfiefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.filter.MeituFilter;
import com.renvozo.realtime.util.OpenGlUtils;

public class MTEffectBlendStyle_M extends MeituFilter {

    private Context mContext;
    private String mMapImagePath = null;
    private int mScaleType = 0;
    private float mfalpha;
    private int mGLalpha;
    private int[] mUniformMaskHandle = new int[4];
    private int[] mMaskId = {-1, -1, -1, -1};
    private static final String PSBlend_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_PSBlendStyle1.mtsl2";

    /**
     * No scale type is taken; the mask always loads with scale type 0.
     */
    public MTEffectBlendStyle_M(Context context, String maskImage, float alphaval) {
        super(PSBlend_FRAGSHADER_PATH);
        this.mContext = context;
        this.mMapImagePath = maskImage;
        this.mfalpha = alphaval;
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mGLalpha = GLES20.glGetUniformLocation(getProgram(),"alpha");
        // Queued, not run inline, so the mask is decoded at the output size current when the task
        // executes.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            Bitmap bitmap = NativeLibrary.loadMaterial(mMapImagePath, getOutputWidth(), getOutputHeight(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
    }

    private void addMaskToGL() {
        GLES20.glUniform1f(mGLalpha,mfalpha);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // Sampler value 1 must match the GL_TEXTURE0 + 1 activated above.
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(4, mMaskId, 0);
        // Set back to -1 so the next queued createTextures uploads the mask again.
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
