/*
 * Combines five mask images with a shader program loaded from the asset path handed to the
 * superclass, mixed by one alpha value. The constructor stores its inputs only. onInit fetches the
 * mt_mask_0 to mt_mask_4 and alpha locations and queues createTextures through runOnDraw. That
 * task uploads every mask still marked -1 in mMaskId at the current output size. addMaskToGL binds
 * mask k to unit k+1 and sets alpha before each draw, and onDestroy deletes the textures and
 * restores -1.
 */
package com.renvozo.realtime.selfiefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.filter.MeituFilter;
import com.renvozo.realtime.util.OpenGlUtils;

public class MTEffectBlendStyle_M_B_B extends MeituFilter {

    private Context mContext;
    private String mMapImagePath = null;
    private String mMapImagePath1 = null;
    private String mMapImagePath2 = null;
    private String mMapImagePath3 = null;
    private String mMapImagePath4 = null;
    /**
     * mScaleType applies to mask 1 and mScaleType1 to mask 3; the other masks load with scale type
     * 0.
     */
    private int mScaleType = 0;
    private int mScaleType1 = 0;
    private float mfalpha;
    private int mGLalpha;
    private int[] mUniformMaskHandle = new int[5];
    private int[] mMaskId = {-1, -1, -1, -1, -1};
    private static final String PSBlend_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_PSBlendStyle4.mtsl2";

    /**
     * A ScaleType array shorter than two entries makes this throw ArrayIndexOutOfBoundsException.
     */
    public MTEffectBlendStyle_M_B_B(Context context, String maskImage, String maskImage1, String maskImage2, String maskImage3, String maskImage4, int[] ScaleType, float alphaval) {
        super(PSBlend_FRAGSHADER_PATH);
        this.mContext = context;
        this.mMapImagePath = maskImage;
        this.mMapImagePath1 = maskImage1;
        this.mMapImagePath2 = maskImage2;
        this.mMapImagePath3 = maskImage3;
        this.mMapImagePath4 = maskImage4;
        this.mScaleType = ScaleType[0];
        this.mScaleType1 = ScaleType[1];
        this.mfalpha = alphaval;
    }

    @Override
    public void onInit(int renderType) {
        // getProgram() is read only after this call, for the uniform lookups below.
        super.onInit(renderType);
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_2");
        mUniformMaskHandle[3] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_3");
        mUniformMaskHandle[4] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_4");
        mGLalpha = GLES20.glGetUniformLocation(getProgram(), "alpha");
        // Queued so the masks are decoded at the output size in effect when the task runs.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    /**
     * Idempotent per slot: a mask is loaded only while its id is -1, then uploaded with unit k+1
     * active and its bitmap recycled; e.g. mask 4 reads mMapImagePath4 with scale type 0 onto
     * GL_TEXTURE0 + 5.
     */
    private void createTextures() {
        if (mMaskId[0] == -1) {
            Bitmap bitmap = NativeLibrary.loadMaterial(mMapImagePath, getOutputWidth(), getOutputHeight(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
        if (mMaskId[1] == -1) {
            Bitmap bitmap = NativeLibrary.loadMaterial(mMapImagePath1, getOutputWidth(), getOutputHeight(), mScaleType);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
            mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
        if (mMaskId[2] == -1) {
            Bitmap bitmap = NativeLibrary.loadMaterial(mMapImagePath2, getOutputWidth(), getOutputHeight(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
            mMaskId[2] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
        if (mMaskId[3] == -1) {
            Bitmap bitmap = NativeLibrary.loadMaterial(mMapImagePath3, getOutputWidth(), getOutputHeight(), mScaleType1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 4);
            mMaskId[3] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
        if (mMaskId[4] == -1) {
            Bitmap bitmap = NativeLibrary.loadMaterial(mMapImagePath4, getOutputWidth(), getOutputHeight(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 5);
            mMaskId[4] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
    }

    /**
     * If a mask moves to another unit, both glActiveTexture and the matching glUniform1i value
     * must change, or the sampler reads the wrong texture.
     */
    private void addMaskToGL() {
        GLES20.glUniform1f(mGLalpha, mfalpha);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
        GLES20.glUniform1i(mUniformMaskHandle[1], 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[2]);
        GLES20.glUniform1i(mUniformMaskHandle[2], 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[3]);
        GLES20.glUniform1i(mUniformMaskHandle[3], 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[4]);
        GLES20.glUniform1i(mUniformMaskHandle[4], 5);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One call frees all five slots; the -1 writes after it let a later createTextures reload
        // them.
        GLES20.glDeleteTextures(5, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
        mMaskId[3] = -1;
        mMaskId[4] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // This is the only caller of addMaskToGL, so masks are bound only when the superclass runs
        // this hook.
        addMaskToGL();
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }
}
