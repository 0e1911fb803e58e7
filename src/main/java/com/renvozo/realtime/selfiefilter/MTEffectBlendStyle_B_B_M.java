/*
 * Blends five mask images into a shader program built from the asset path handed to the
 * superclass, weighted by a single alpha. The constructor only records the paths, two scale types
 * and the alpha. onInit resolves the mt_mask_0 to mt_mask_4 and alpha uniforms, then queues
 * createTextures through runOnDraw. createTextures decodes each unloaded mask at the current
 * output size and uploads it, addMaskToGL rebinds the masks before each draw, and onDestroy
 * deletes them. mMaskId ties these steps together, with -1 meaning a slot holds no texture.
 */
package com.renvozo.realtime.selfiefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.filter.MeituFilter;
import com.renvozo.realtime.util.OpenGlUtils;

public class MTEffectBlendStyle_B_B_M extends MeituFilter {

    private Context mContext;
    private String mMapImagePath = null;
    private String mMapImagePath1 = null;
    private String mMapImagePath2 = null;
    private String mMapImagePath3 = null;
    private String mMapImagePath4 = null;
    private int mScaleType = 0;
    private int mScaleType1 = 0;
    private float mfalpha;
    private int mGLalpha;
    /**
     * Index k holds the location of mt_mask_k; a name missing from the program gives -1, and GL
     * ignores uniform calls at -1.
     */
    private int[] mUniformMaskHandle = new int[5];
    private int[] mMaskId = {-1, -1, -1, -1, -1};
    private static final String PSBlend_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_PSBlendStyle5.mtsl2";

    /**
     * ScaleType needs at least two entries or this throws: index 0 goes to mask 1 and index 1 to
     * mask 3, while masks 0, 2 and 4 always load with scale type 0.
     */
    public MTEffectBlendStyle_B_B_M(Context context, String maskImage, String maskImage1, String maskImage2, String maskImage3, String maskImage4, int[] ScaleType, float alphaval) {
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
        super.onInit(renderType);
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_2");
        mUniformMaskHandle[3] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_3");
        mUniformMaskHandle[4] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_4");
        mGLalpha = GLES20.glGetUniformLocation(getProgram(),"alpha");
        // Loading is queued rather than run here, so masks are sized by getOutputWidth() and
        // getOutputHeight() as they stand when the task runs.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    /**
     * Mask k is loaded only while its slot is -1, so repeat runs upload nothing; it goes to
     * texture unit k+1, e.g. mask 3 uses mMapImagePath3, mScaleType1 and GL_TEXTURE0 + 4.
     */
    private void createTextures() {
        if (mMaskId[0] == -1) {
            Bitmap bitmap = NativeLibrary.loadMaterial(mMapImagePath, getOutputWidth(), getOutputHeight(), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
            // Recycled once uploaded, so this bitmap must not be touched again.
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
     * The value passed to each glUniform1i must equal the unit activated above it; unit 0 is never
     * used by the masks.
     */
    private void addMaskToGL() {
        GLES20.glUniform1f(mGLalpha,mfalpha);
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
        // Slots are reset to -1 so a later queued createTextures reloads every mask rather than
        // binding deleted names.
        GLES20.glDeleteTextures(5, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
        mMaskId[3] = -1;
        mMaskId[4] = -1;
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
