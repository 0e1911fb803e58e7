/*
 * Applies a shader-based filter that samples five extra textures, all loaded from asset images, on
 * texture units 1 to 5. The constructor fills the coordinate buffer through setRotation. onInit
 * resolves the "aTextCoord" attribute and the five mt_mask uniforms, then queues createTextures
 * through runOnDraw. onDrawArraysPre rebinds every texture and feeds the coordinates. A -1 in
 * mMaskId marks an uncreated slot; onDestroy deletes all five textures and restores -1 so they are
 * rebuilt after the next onInit.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.realtime.util.BitmapTools;
import com.renvozo.realtime.util.OpenGlUtils;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilterLouGuang extends MeituFilter {

    /**
     * Kept so createTextures can load assets after construction.
     */
    private Context mContext;

    private int mGLAttribMaskCoordinateHandle;

    /**
     * Index i of these uniform locations is paired with mMaskId[i] and texture unit i+1.
     */
    private int[]          mUniformMaskHandle  = new int[5];
    private ByteBuffer     mGLMaskCoordinatesBuffer;

    private static final String LouGuang_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_LouGuang.mtsl2";

    /**
     * Five texture names matching the five uniforms; -1 marks a slot createTextures still has to
     * fill.
     */
    private int[] mMaskId = new int[]{-1, -1, -1, -1, -1};

    public MeituFilterLouGuang(Context context) {
        super(LouGuang_FRAGSHADER_PATH);
        mContext = context;
        // Sets up the coordinate buffer before any draw reads it.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");

        mUniformMaskHandle[0]            = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mUniformMaskHandle[1]            = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");
        mUniformMaskHandle[2]            = GLES20.glGetUniformLocation(getProgram(), "mt_mask_2");
        mUniformMaskHandle[3]            = GLES20.glGetUniformLocation(getProgram(), "mt_mask_3");
        mUniformMaskHandle[4]            = GLES20.glGetUniformLocation(getProgram(), "mt_mask_4");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Creation goes through runOnDraw; only slots still at -1 are loaded, so a repeat run adds
        // no textures.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/LouGuang1.jpg");
            // The unit is activated before loadTexture so each texture is created on the unit
            // addMaskToGL later binds it to.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(image, -1, false);
            // Each bitmap is recycled right after upload, as its pixels are no longer needed.
            image.recycle();
        }
        if (mMaskId[1] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/LouGuang2.jpg");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mMaskId[1] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }
        if (mMaskId[2] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/LouGuang3.jpg");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mMaskId[2] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }
        if (mMaskId[3] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/overlayMap.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            mMaskId[3] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }

        if (mMaskId[4] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/PSScreen.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            mMaskId[4] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }
    }

    /**
     * glBindTexture acts on the active unit, so each activate must come before its bind; the
     * sampler uniform then gets that unit's index, 1 to 5. glUniform1i targets the program in use,
     * so this filter's program must be current.
     */
    private void addMaskToGL() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
        GLES20.glUniform1i(mUniformMaskHandle[1], 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[2]);
        GLES20.glUniform1i(mUniformMaskHandle[2], 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[3]);
        GLES20.glUniform1i(mUniformMaskHandle[3], 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[4]);
        GLES20.glUniform1i(mUniformMaskHandle[4], 5);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The count 5 must match mMaskId's length; the resets below let createTextures rebuild
        // every slot later.
        GLES20.glDeleteTextures(5, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
        mMaskId[3] = -1;
        mMaskId[4] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Enabled on every draw so the attribute is on whatever state the previous draw left.
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();
        // The Java glVertexAttribPointer binding reads from the buffer's position, so it is
        // rewound to the first pair.
        mGLMaskCoordinatesBuffer.position(0);
        // Two floats per vertex with stride 0: four packed x,y pairs from 8 floats.
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }


    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        final float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

        // 8 floats: four 2D texture coordinates
        final ByteBuffer gLTextureBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder());
        // 32 direct, native-order bytes hold the 8 floats GL reads raw; the float view writes into
        // that memory, and its flip leaves the stored ByteBuffer's position at 0.
        final FloatBuffer gLTextureFlipBuffer = gLTextureBuffer.asFloatBuffer();
        gLTextureFlipBuffer.put(rotatedTex);
        gLTextureFlipBuffer.flip();
        mGLMaskCoordinatesBuffer = gLTextureBuffer;
    }
}
