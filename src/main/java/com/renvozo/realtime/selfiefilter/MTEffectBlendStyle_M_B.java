/*
 * Blends three mask images into the shader program loaded from the asset path passed to the
 * superclass, weighted by alpha. Setup runs in two steps: onInit fetches the mt_mask_0 to
 * mt_mask_2 and alpha uniform locations, then queues createTextures, which uploads the masks at
 * the present output size. On each draw, onDrawArraysPre calls addMaskToGL to rebind them and
 * re-send alpha. onDestroy deletes them and marks their slots -1 in mMaskId.
 */
package com.renvozo.realtime.selfiefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.filter.MeituFilter;
import com.renvozo.realtime.util.OpenGlUtils;

public class MTEffectBlendStyle_M_B extends MeituFilter {

    private Context mContext;
    private String mMapImagePath = null;
    private String mMapImagePath1 = null;
    private String mMapImagePath2 = null;
    private int mScaleType = 0;
    /**
     * Sent unchanged to the shader's alpha uniform on every draw.
     */
    private float mfalpha;
    private int mGLalpha;
    private int[] mUniformMaskHandle = new int[4];
    private int[] mMaskId = {-1, -1, -1, -1};
    private static final String PSBlend_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_PSBlendStyle2.mtsl2";

    /**
     * Reads ScaleType[0] only, so an empty array throws here; that value scales mask 1 alone.
     */
    public MTEffectBlendStyle_M_B(Context context, String maskImage, String maskImage1, String maskImage2, int[] ScaleType, float alphaval) {
        super(PSBlend_FRAGSHADER_PATH);
        this.mContext = context;
        this.mMapImagePath = maskImage;
        this.mMapImagePath1 = maskImage1;
        this.mMapImagePath2 = maskImage2;
        this.mScaleType = ScaleType[0];
        this.mfalpha = alphaval;
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_2");
        mGLalpha = GLES20.glGetUniformLocation(getProgram(), "alpha");
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    /**
     * Skips any mask whose slot is not -1, so running twice loads nothing new; mask k is uploaded
     * with GL_TEXTURE0 + k + 1 active, e.g. mask 1 reads mMapImagePath1 with mScaleType onto unit
     * 2.
     */
    private void createTextures() {
        if (mMaskId[0] == -1) {
            Bitmap bitmap = NativeLibrary.loadMaterial(mMapImagePath, getOutputWidth(), getOutputHeight(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
            // The bitmap is recycled right after upload and must not be used again.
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
    }

    /**
     * Each glUniform1i value equals the unit just activated; unit 0 is left alone.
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(4, mMaskId, 0);
        // Resetting to -1 makes the next queued load start over instead of binding deleted names.
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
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
