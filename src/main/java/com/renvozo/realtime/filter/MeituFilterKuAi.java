/*
 * A shader filter that samples five mask images loaded from assets, each on its own texture unit
 * from 1 to 5. setRotation, called by the constructor, fills a coordinate buffer. onInit finds the
 * aTextCoord attribute and the mt_mask_0 to mt_mask_4 samplers, then queues createTextures through
 * runOnDraw. Before each draw, onDrawArraysPre binds all five textures and points aTextCoord at
 * the coordinate buffer. mMaskId is shared state: -1 in a slot means that texture has not been
 * created, and onDestroy deletes all five and resets every slot to -1.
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

public class MeituFilterKuAi extends MeituFilter {
    /**
     * Five sampler locations; index k holds mt_mask_k and feeds texture unit k+1.
     */
    private int[] mUniformMaskHandle;
    /**
     * -1 per slot means not loaded; createTextures fills only those slots.
     */
    private int[] mMaskId;
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int mGLAttribMaskCoordinateHandle;
    private Context mContext;
    private final static String KuAi_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_KuAi.mtsl2";

    public MeituFilterKuAi(Context context) {
        super(KuAi_FRAGSHADER_PATH);
        mUniformMaskHandle = new int[5];
        mMaskId = new int[] { -1, -1, -1, -1, -1 };
        mContext = context;
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(this.getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(this.getProgram(), "mt_mask_0");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(this.getProgram(), "mt_mask_1");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(this.getProgram(), "mt_mask_2");
        mUniformMaskHandle[3] = GLES20.glGetUniformLocation(this.getProgram(), "mt_mask_3");
        mUniformMaskHandle[4] = GLES20.glGetUniformLocation(this.getProgram(), "mt_mask_4");
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Handed to runOnDraw instead of run here; the per-slot -1 checks make a repeated run skip
        // textures that already exist.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        // Each slot is checked on its own, so a slot left at -1 is retried on a later call while
        // loaded slots are kept.
        if (mMaskId[0] == -1) {
            final Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/kujiu1.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
            // The bitmap is recycled right after upload; from then on only the GL texture holds
            // the image.
            bitmap.recycle();
        }
        if (mMaskId[1] == -1) {
            final Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/kujiu2.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
        if (mMaskId[2] == -1) {
            final Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/kujiu3.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mMaskId[2] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
        if (mMaskId[3] == -1) {
            final Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/kujiu4.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            mMaskId[3] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
        if (mMaskId[4] == -1) {
            final Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/kujiu5.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            mMaskId[4] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
    }

    private void addMaskToGL() {
        // Slot k goes to unit GL_TEXTURE(k+1), and its sampler gets k+1; for example, mMaskId[2]
        // on GL_TEXTURE3 pairs with mt_mask_2 set to 3.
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
        // One call deletes all five ids; the resets below let createTextures reload every mask if
        // the filter is initialised again.
        GLES20.glDeleteTextures(5, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
        mMaskId[3] = -1;
        mMaskId[4] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Enable the 'aTextCoord' attribute (texture coordinates).
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();
        // Rewinds so GL reads from the first coordinate on each draw.
        mGLMaskCoordinatesBuffer.position(0);
        // Two floats per vertex, tightly packed; the 32-byte buffer gives four (s, t) pairs.
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT,
                false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    /**
     * Rebuilds the coordinate buffer from TextureRotationUtil for the given rotation and flips;
     * the next draw uses the new buffer.
     */
    public void setRotation(final Rotation rotation, final boolean flipHorizontal,
            final boolean flipVertical) {
        final float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // Direct and native-ordered because GL reads this memory directly; 32 bytes hold eight
        // floats.
        final ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        final FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(rotatedTex);
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }
}
