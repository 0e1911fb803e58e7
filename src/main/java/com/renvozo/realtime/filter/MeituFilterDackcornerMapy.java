/*
 * Draws the camera image with three textures on units 1 to 3: one image whose path is given by the
 * caller and loaded through NativeLibrary.loadCryptImage, plus two fixed images from app assets.
 * onInit looks up the three samplers and the alpha uniform, then queues createTextures through
 * runOnDraw. Before each draw, onDrawArraysPre enables the mask-coordinate attribute, sends alpha
 * as 1.0, binds the textures and sets the coordinate pointer. onDestroy deletes the textures and
 * resets them to -1 so a new init uploads them again.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.util.BitmapTools;
import com.renvozo.realtime.util.OpenGlUtils;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilterDackcornerMapy extends MeituFilter {
    private static final String Dackcorner_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_DackcornerMapy.mtsl2";

    /**
     * The only image path the caller chooses; loaded on unit 1.
     */
    private String mMapImagePath = null;

    /**
     * Hides the inherited field of the same name; onInit sets this copy.
     */
    private int mGLAttribMaskCoordinateHandle;
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int[] mUniformMaskHandle = new int[3];
    /**
     * -1 marks a slot that still needs loading.
     */
    private int[] mMaskId = {-1,-1,-1};
    private Context mContext;
    private int mGLalpha;
    /**
     * Not set by the constructor; addMaskToGL writes 1.0 here before each upload.
     */
    private float mfalpha;

    public MeituFilterDackcornerMapy(Context context,String mapImage) {
        super(Dackcorner_FRAGSHADER_PATH);
        this.mContext = context;
        this.mMapImagePath = mapImage;
        setRotation(Rotation.NORMAL, false, false);
    }

    public void onInit(int renderType) {
        super.onInit(renderType);

        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        // mt_tempData1 to mt_tempData3 pair with units 1 to 3 in addMaskToGL.
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData2");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData3");
        mGLalpha = GLES20.glGetUniformLocation(getProgram(), "alpha");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Upload waits for the draw queue, where the GL calls in createTextures run.
        runOnDraw(new Runnable() {
            public void run() {

                createTextures();
            }
        });
    }

    private void createTextures() {
        // Each slot is filled only while it is -1, so repeated runs do not upload again.
        if (mMaskId[0] == -1) {
            Bitmap bitmap = NativeLibrary.loadCryptImage(mMapImagePath);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1,false);
            // Recycled right after upload; the bitmap is not used again.
            bitmap.recycle();
        }

        if (mMaskId[1] == -1) {
            // Fixed asset paths are used for units 2 and 3, whatever image the caller passed.
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/PSMultiple.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
            mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1,false);
            bitmap.recycle();
        }

        if (mMaskId[2] == -1) {
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/BeautyDarkCorner.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
            mMaskId[2] = OpenGlUtils.loadTexture(bitmap, -1,false);
            bitmap.recycle();
        }
    }

    private void addMaskToGL() {
        // Forced to 1.0 on every draw, so the uniform never carries any other value.
        mfalpha = 1.0f;
        GLES20.glUniform1f(mGLalpha, mfalpha);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // Sampler value 1 matches GL_TEXTURE1; units 2 and 3 follow the same pattern.
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
        GLES20.glUniform1i(mUniformMaskHandle[1], 2);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[2]);
        GLES20.glUniform1i(mUniformMaskHandle[2], 3);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three names are deleted together.
        GLES20.glDeleteTextures(3, mMaskId, 0);
        // Reset so that createTextures loads all three again after a new init.
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Enabled before each draw as well as once in onInit.
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        addMaskToGL();

        // Rewound so GL reads the coordinates from the first float.
        mGLMaskCoordinatesBuffer.position(0);
        // 2 floats per vertex, packed with stride 0, not normalized.
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(Rotation rotation,
                            boolean flipHorizontal, boolean flipVertical) {
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 32 bytes for 8 floats, x and y of four vertices, in native order.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(buffer);
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }
}
