/*
 * Renders a shader pass loaded from Dackcorner_FRAGSHADER_PATH, feeding it two image textures
 * decoded by NativeLibrary.loadCryptImage and a float alpha uniform. The constructor stores the
 * two image paths and the alpha, then builds the mask texture-coordinate buffer. onInit looks up
 * the shader locations and queues createTextures through runOnDraw. onDrawArraysPre binds both
 * textures to units 1 and 2 and sets the coordinate attribute before each draw. onDestroy deletes
 * the textures and resets their ids to -1, so a later createTextures loads them again.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.param.FilterParamater;
import com.renvozo.realtime.util.OpenGlUtils;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilterDarkCorner extends MeituFilter {

    private static final String Dackcorner_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_Dackcorner.mtsl2";

    private Context mContext;

    private int[] mUniformMaskHandle = new int[2];
    private String mMapImagePath = null;
    private String mMapImagePath1 = null;
    /**
     * A value of -1 marks a slot with no texture yet; createTextures fills only slots still at -1,
     * so running it again after a load does nothing.
     */
    private int[] mMaskId = new int[]{-1, -1, -1};
    private int mGLAttribMaskCoordinateHandle;
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int mGLalpha;
    private float mfalpha;
    /**
     * The paths are crossed: mapImage1 ends up on unit 1 (mt_tempData1) and mapImage on unit 2
     * (mt_tempData2). alpha is sent unchanged as the alpha uniform on every draw.
     */
    public MeituFilterDarkCorner(Context context ,String mapImage, String mapImage1, float alpha) {
        super(Dackcorner_FRAGSHADER_PATH);

        mContext = context;
        mMapImagePath = mapImage;
        mMapImagePath1 = mapImage1;
        mfalpha = alpha;
        // Building the buffer here means mGLMaskCoordinatesBuffer is non-null before
        // onDrawArraysPre dereferences it.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(this.getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(this.getProgram(), "mt_tempData1");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(this.getProgram(), "mt_tempData2");
        mGLalpha = GLES20.glGetUniformLocation(this.getProgram(), "alpha");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {

        if (mMaskId[0] == -1) {
            // Each bitmap is recycled as soon as loadTexture returns and its id is stored.
            Bitmap bmp  = NativeLibrary.loadCryptImage(mMapImagePath1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(bmp, -1, false);
            bmp.recycle();
        }

        if (mMaskId[1] == -1) {
            Bitmap bmp  = NativeLibrary.loadCryptImage(mMapImagePath);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mMaskId[1] = OpenGlUtils.loadTexture(bmp, -1, false);
            bmp.recycle();
        }

    }

    private void addMaskToGL() {
        GLES20.glUniform1f(mGLalpha, mfalpha);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // A sampler uniform takes the texture unit number (1 here), not the texture id, so it must
        // match the unit chosen by glActiveTexture just above.
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
        GLES20.glUniform1i(mUniformMaskHandle[1], 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the ids to -1 lets a later onInit run createTextures again and reload both
        // images.
        GLES20.glDeleteTextures(2, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
    }

    @Override
    protected void onDrawArraysPre(FilterParamater p) {
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound first;
        // each vertex takes two floats.
        mGLMaskCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    /**
     * TextureRotationUtil supplies 8 floats (four vertices of two coordinates each), copied into a
     * direct, native-order buffer of 4 × 8 = 32 bytes; only the ByteBuffer is kept, and its
     * FloatBuffer view writes into the same storage.
     */
    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] rotatedBuffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 8);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(rotatedBuffer);
        fb.flip();
        mGLMaskCoordinatesBuffer = bb;
    }

}
