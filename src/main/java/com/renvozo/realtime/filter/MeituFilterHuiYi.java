/*
 * Applies a shader filter that samples five extra image textures loaded from app assets, along
 * with its own texture-coordinate attribute. onInit looks up the aTextCoord attribute and five
 * sampler uniforms, then queues createTextures through runOnDraw. On each draw, onDrawArraysPre
 * binds the five textures to units 1 to 5 and points the attribute at the buffer that setRotation
 * built. mMaskId uses -1 to mean not loaded: createTextures checks for it and onDestroy restores
 * it, so a destroy followed by another init loads the textures again.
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

public class MeituFilterHuiYi extends MeituFilter {
    private static final String HuiYi_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_HuiYi.mtsl2";

    /**
     * Sampler uniform locations; index k is paired with mMaskId[k] and with texture unit k+1.
     */
    private int[] mUniformMaskHandle = new int[5];
    /**
     * GL texture names for the five masks, where -1 marks a slot that is not yet loaded.
     */
    private int[] mMaskId = {-1, -1, -1, -1, -1};
    private int mGLAttribMaskCoordinateHandle;
    /**
     * Direct buffer of eight native-order floats (four 2D coordinates) fed to the aTextCoord
     * attribute; each setRotation call replaces it whole.
     */
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private Context mContext;

    public MeituFilterHuiYi(Context context) {
        super(HuiYi_FRAGSHADER_PATH);
        mContext = context;
        // The constructor calls setRotation so the coordinate buffer exists before the first draw;
        // without it onDrawArraysPre would dereference null.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData2");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData3");
        mUniformMaskHandle[3] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData4");
        mUniformMaskHandle[4] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData5");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Texture creation is queued through the base class's draw queue instead of running here,
        // and the -1 guards keep a repeated run from loading a slot twice.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        // The unit made active before each loadTexture is the same unit addMaskToGL later binds
        // that slot to. Each bitmap is recycled right after loadTexture returns, so it must not be
        // used afterwards.
        if (mMaskId[0] == -1) {
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/huiyi1.jpg");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }

        if (mMaskId[1] == -1) {
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/huiyi2.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }

        if (mMaskId[2] == -1) {
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/huiyi3.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mMaskId[2] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }

        if(mMaskId[3] == -1)
        {
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/VignetteMap.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            mMaskId[3] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }

        if(mMaskId[4] == -1)
        {
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/huiyi4.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            mMaskId[4] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
    }

    /**
     * Each sampler uniform receives a unit number, not a texture name, so the value given to
     * glUniform1i must match the GL_TEXTUREn activated just above it; for example, unit
     * GL_TEXTURE3 with value 3 for mMaskId[2].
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
        // Deletes all five names in one call, then resets every slot to -1 so createTextures
        // reloads them after the next init.
        GLES20.glDeleteTextures(5, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
        mMaskId[3] = -1;
        mMaskId[4] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();

        // The FloatBuffer view written in setRotation keeps its own position, so this byte buffer
        // is rewound here to make GL start reading at the first coordinate on every draw.
        mGLMaskCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 4 * 8 bytes hold eight 4-byte floats, which is four vertices of two coordinates each and
        // matches the size 2 passed to glVertexAttribPointer.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 8);
        buffer.order(ByteOrder.nativeOrder());
        final FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(textureCords);
        floatBuffer.flip();
        mGLMaskCoordinatesBuffer = buffer;
    }


}
