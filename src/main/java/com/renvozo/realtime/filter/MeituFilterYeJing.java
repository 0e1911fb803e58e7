/*
 * Feeds the YeJing fragment shader two image textures decoded from assets and a separate
 * coordinate attribute. onInit resolves one attribute and two samplers and defers the image
 * uploads through runOnDraw. Each draw binds the first image to unit 1 and the second to unit 2,
 * then points the attribute at the coordinates from setRotation. Both ids start at -1 and return
 * to -1 on destroy.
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

public class MeituFilterYeJing extends MeituFilter {
    private final static String YeJing_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_YeJing.mtsl2";

    private int mGLAttribMaskCoordinateHandle;
    private int[] mUniformMaskHandle = new int[2];

    private ByteBuffer mGLMaskCoordinatesBuffer;

    /**
     * Index 0 holds the YeJing image texture and index 1 the PSScreen texture; each is -1 until
     * created.
     */
    private int[] mMaskId = { -1, -1 };

    private Context mContext;

    public MeituFilterYeJing(Context context) {
        super(YeJing_FRAGSHADER_PATH);
        this.mContext = context;

        // Runs here so the coordinate buffer exists before onDrawArraysPre uses it.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        // Each mask is checked on its own, so if one already exists, only the missing one is
        // loaded.
        if (mMaskId[0] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/YeJing.jpg");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(image, -1, false);
            // The bitmap is recycled as soon as loadTexture returns, so it must not be used
            // afterwards.
            image.recycle();
        }

        if (mMaskId[1] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/PSScreen.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mMaskId[1] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }
    }

    private void addMaskToGL() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // Sampler values are unit indices, 1 for mt_mask_0 and 2 for mt_mask_1, matching the units
        // bound just above.
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
        GLES20.glUniform1i(mUniformMaskHandle[1], 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The count of 2 covers both entries of mMaskId.
        GLES20.glDeleteTextures(2, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        addMaskToGL();

        // The buffer is rewound because glVertexAttribPointer reads from its current position.
        mGLMaskCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // Eight floats at four bytes each, one x,y pair per vertex.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(buffer);
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }

}
