/*
 * Applies a shader-based filter that samples two asset images on texture units 1 and 2 alongside
 * the base filter's input. setRotation fills the coordinate buffer at construction. onInit
 * resolves "aTextCoord" and the mt_mask_0 and mt_mask_1 uniforms, then queues createTextures
 * through runOnDraw. onDrawArraysPre rebinds both textures before each draw. A -1 in mMaskId means
 * not created; onDestroy deletes both textures and resets the slots to -1.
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

public class MeituFilterManHua2 extends MeituFilter {

    private Context mContext;

    private int mGLAttribMaskCoordinateHandle;

    /**
     * Index i pairs with mMaskId[i] and texture unit i+1.
     */
    private int[]          mUniformMaskHandle  = new int[2];
    private ByteBuffer mGLMaskCoordinatesBuffer;

    private static final String ManHua_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_ManHua2.mtsl2";

    /**
     * -1 marks a slot createTextures must load.
     */
    private int[] mMaskId = new int[]{-1, -1};

    public MeituFilterManHua2(Context context) {
        super(ManHua_FRAGSHADER_PATH);
        mContext = context;
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");

        mUniformMaskHandle[0]            = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        mUniformMaskHandle[1]            = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Queued through runOnDraw; slots already loaded are skipped when it runs.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai19.png");
            // Unit 2 is selected before loadTexture below for the same reason, matching the unit
            // bound in addMaskToGL; each bitmap is recycled once uploaded.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }
        if (mMaskId[1] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/manhua2.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mMaskId[1] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }
    }

    /**
     * Activate comes before bind since binding acts on the active unit; samplers get unit indexes
     * 1 and 2, and the program must be current for glUniform1i.
     */
    private void addMaskToGL() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
        GLES20.glUniform1i(mUniformMaskHandle[1], 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The count 2 matches mMaskId; resetting to -1 lets the textures be rebuilt after the next
        // onInit.
        GLES20.glDeleteTextures(2, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();
        // Rewound because the Java glVertexAttribPointer binding reads from the current position.
        mGLMaskCoordinatesBuffer.position(0);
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
        // 32 direct native-order bytes hold 8 floats, four x,y pairs; flip moves only the float
        // view, so the stored ByteBuffer stays at position 0.
        final FloatBuffer gLTextureFlipBuffer = gLTextureBuffer.asFloatBuffer();
        gLTextureFlipBuffer.put(rotatedTex);
        gLTextureFlipBuffer.flip();
        mGLMaskCoordinatesBuffer = gLTextureBuffer;
    }
}
