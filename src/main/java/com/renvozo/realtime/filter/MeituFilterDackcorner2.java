/*
 * Draws the camera image with three caller-chosen images on texture units 1 to 3 and a constant
 * alpha given to the constructor. The first image is loaded through NativeLibrary.loadCryptImage
 * and the other two from app assets through BitmapTools. onInit looks up the three samplers and
 * alpha, then queues createTextures on the draw queue. Before each draw, onDrawArraysPre enables
 * the mask-coordinate attribute, sends alpha, binds the three textures and sets the coordinate
 * pointer. onDestroy deletes the textures and marks them -1 so a later init reloads them.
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

public class MeituFilterDackcorner2 extends MeituFilter {
    private static final String Dackcorner_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_DackcornerAlpha.mtsl2";

    /**
     * Path given to loadCryptImage for unit 1.
     */
    private String mMapImagePath = null;
    /**
     * Asset path for unit 2, loaded with BitmapTools.
     */
    private String mMapImagePath1 = null;
    /**
     * Asset path for unit 3, loaded with BitmapTools.
     */
    private String mMapImagePath2 = null;

    /**
     * Hides the inherited field of the same name; onInit sets this copy.
     */
    private int mGLAttribMaskCoordinateHandle;
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int[] mUniformMaskHandle = new int[3];
    /**
     * -1 marks a slot that createTextures still has to load.
     */
    private int[] mMaskId = {-1,-1,-1};
    private Context mContext;
    /**
     * Location of the alpha uniform, looked up in onInit.
     */
    private int mGLalpha;
    /**
     * Set once in the constructor and sent unchanged on every draw.
     */
    private float mfalpha;

    public MeituFilterDackcorner2(Context context, String mapImage,String mapImage1, String mapImage2,float alpha) {
        super(Dackcorner_FRAGSHADER_PATH);
        this.mContext = context;
        this.mMapImagePath = mapImage;
        this.mMapImagePath1 = mapImage1;
        this.mMapImagePath2 = mapImage2;
        this.mfalpha = alpha;
        setRotation(Rotation.NORMAL, false, false);
    }

    public void onInit(int renderType) {
        super.onInit(renderType);

        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        // The three samplers are named mt_tempData1 to mt_tempData3 and map to units 1 to 3 in
        // addMaskToGL.
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData2");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData3");
        mGLalpha = GLES20.glGetUniformLocation(getProgram(), "alpha");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Upload is deferred to the draw queue, where the GL calls in createTextures run.
        runOnDraw(new Runnable() {
            public void run() {

                createTextures();
            }
        });
    }

    private void createTextures() {
        // Each slot loads only while it is -1, so repeated runs do not upload again.
        if (mMaskId[0] == -1) {
            Bitmap bitmap = NativeLibrary.loadCryptImage(mMapImagePath);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
            mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1,false);
            // The bitmap is recycled right after upload; the same is done for the other two
            // images.
            bitmap.recycle();
        }

        if (mMaskId[1] == -1) {
            // The second and third images come from assets through mContext rather than through
            // NativeLibrary.
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, mMapImagePath1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
            mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1,false);
            bitmap.recycle();
        }

        if (mMaskId[2] == -1) {
            Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, mMapImagePath2);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
            mMaskId[2] = OpenGlUtils.loadTexture(bitmap, -1,false);
            bitmap.recycle();
        }
    }

    private void addMaskToGL() {

        // Alpha is uploaded before the textures are bound; both must be set before the draw call.
        GLES20.glUniform1f(mGLalpha, mfalpha);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // Sampler value 1 pairs with GL_TEXTURE1; units 2 and 3 follow the same pattern.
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
        // All three names are deleted in one call.
        GLES20.glDeleteTextures(3, mMaskId, 0);
        // Reset so the next createTextures loads all three images again.
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Enabled before each draw as well as once in onInit.
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        addMaskToGL();

        // Rewound because glVertexAttribPointer starts reading at the current position.
        mGLMaskCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(Rotation rotation,
                            boolean flipHorizontal, boolean flipVertical) {
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 4 bytes times 8 floats, native order for direct GL reads.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(buffer);
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }
}
