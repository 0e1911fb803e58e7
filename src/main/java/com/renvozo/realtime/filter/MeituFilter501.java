/*
 * Draws the camera texture with three fixed mask images bound to texture units 1 to 3 and an alpha
 * uniform fixed at 1.0. onInit looks up the three mask samplers and alpha on the built program,
 * then queues createTextures through runOnDraw, so the images are uploaded on the next draw.
 * createTextures fills only slots still marked -1, and onDestroy deletes all three and sets them
 * back to -1 so a later init loads them again. onDrawArraysPre binds the masks before each draw
 * call.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.util.OpenGlUtils;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilter501 extends MeituFilter {

    private static final String Filter501_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_501.mtsl2";

    /**
     * A private field with the same name as the inherited handle, so this class reads its own
     * copy, which onInit sets.
     */
    private int mGLAttribMaskCoordinateHandle;
    /**
     * Holds 8 floats (4 vertices times x,y) built by setRotation.
     */
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int[] mUniformMaskHandle = new int[3];
    /**
     * -1 marks a slot with no texture yet; createTextures loads only those slots.
     */
    private int[] mMaskId = {-1, -1, -1};
    private int mUniformAlphaHandle = 0;
    private Context mContext;

    public MeituFilter501(Context context) {
        super(Filter501_FRAGSHADER_PATH);
        mContext = context;
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public boolean needReloadWhenSizeChanged() {
        // Reload on resize because the second mask is built at the current output width and
        // height.
        return true;
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_2");
        mUniformAlphaHandle = GLES20.glGetUniformLocation(getProgram(), "alpha");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Texture upload is deferred to the draw queue, which is also when the output size used by
        // the second mask is read.
        runOnDraw(new Runnable() {
            public void run() {

                createTextures();
            }
        });
    }

    private void createTextures() {
        // Slots that already hold a texture are skipped, so repeated runs do not upload again.
        if (mMaskId[0] == -1) {
            Bitmap bitmap = NativeLibrary.loadCryptImage("assets/style/filter/501.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
            // The bitmap is recycled right after its upload and is not used again.
            bitmap.recycle();
        }

        if (mMaskId[1] == -1) {
            // Loaded at the output size, so its pixel size changes whenever the output does.
            Bitmap bitmap = NativeLibrary.loadMaterial("assets/style/filter/501sc.jpg", getOutputWidth(), getOutputHeight(), 2);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
            mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }

        if (mMaskId[2] == -1) {
            Bitmap bitmap = NativeLibrary.loadCryptImage("assets/style/PSScreen100.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
            mMaskId[2] = OpenGlUtils.loadTexture(bitmap, -1, false);
            bitmap.recycle();
        }
    }

    private void addMaskToGL() {

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // The sampler value 1 must match GL_TEXTURE1 selected above; the same pairing holds for
        // units 2 and 3 below.
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
        GLES20.glUniform1i(mUniformMaskHandle[1], 2);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[2]);
        GLES20.glUniform1i(mUniformMaskHandle[2], 3);

        // Alpha is sent as 1.0 on every draw and has no setter.
        float alpha = 1.0f;
        GLES20.glUniform1f(mUniformAlphaHandle, alpha);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three names are deleted in one call, including any slot still at -1.
        GLES20.glDeleteTextures(3, mMaskId, 0);
        // Reset so that a later createTextures uploads the images again.
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Runs just before the draw call, after the superclass has set up its own attributes.
        addMaskToGL();
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(Rotation rotation,
                            boolean flipHorizontal, boolean flipVertical) {
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 4 bytes per float times 8 floats gives 32 bytes; native byte order is required for GL to
        // read the floats directly.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(buffer);
        // Flip sets the limit to 8 and the position back to 0.
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }
}
