/*
 * Applies a shader-based filter that samples one image texture on unit 1. It also passes the
 * integer given as MapType, which the constants define as 1 or 2, to the shader's maptype uniform.
 * The image path and type are fixed at construction. onInit resolves the attribute and the
 * mt_tempData1 and maptype uniforms, then queues createTextures, which loads the image through
 * NativeLibrary.loadCryptImage. onDrawArraysPre binds the texture and uploads the type before each
 * draw; onDestroy deletes the texture and resets its slot to -1.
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

public class MeituFilterMapy extends MeituFilter {

    private Context mContext;

    private int mGLAttribMaskCoordinateHandle;

    private int[]          mUniformMaskHandle  = new int[1];
    private ByteBuffer     mGLMaskCoordinatesBuffer;

    private static final String Mapy_FRAGSHADER_Path = "assets/real_filter/shader/Shader_Mapy.mtsl2";

    /**
     * Single texture name; -1 means createTextures has not loaded it yet.
     */
    private int[] mMaskId = new int[]{-1};

    public static final int MAP_TYPE_4x4 = 1;
    public static final int MAP_TYPE_8x8 = 2;


    /**
     * Overwritten by the constructor argument, which is uploaded as-is without range checking.
     */
    private int mMapyType = MAP_TYPE_4x4;
    private int mUniformMapTypeHandle;
    /**
     * Path handed to NativeLibrary.loadCryptImage when the texture is created.
     */
    private String mMapImagePath = null;


    public MeituFilterMapy(Context context, int MapType ,String mapImage) {
        super(Mapy_FRAGSHADER_Path);
        mContext = context;
        mMapyType = MapType;
        mMapImagePath = mapImage;
        // Fills the coordinate buffer before any draw reads it.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");

        mUniformMaskHandle[0]            = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");
        mUniformMapTypeHandle          = GLES20.glGetUniformLocation(getProgram(), "maptype");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Queued through runOnDraw; the load is skipped once mMaskId[0] is set.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            Bitmap image = NativeLibrary.loadCryptImage(mMapImagePath);
            int width = 0;
            int height = 0;
            if(image !=null){
                width = image.getWidth();
                height = image.getHeight();
            }
            // Unit 1 is active when the texture is created, the unit addMaskToGL binds it to.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(image, -1, false);
            // The image can be null, so recycle is guarded; the upload call above still runs in
            // that case.
            if (image != null) {
                image.recycle();
            }
        }

    }

    /**
     * Binds on unit 1 after activating it, points the sampler at unit 1, then sends the map type;
     * both uniforms need this filter's program to be current.
     */
    private void addMaskToGL() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
        GLES20.glUniform1i(mUniformMapTypeHandle, mMapyType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the one texture; the -1 reset makes createTextures load it again after a later
        // onInit.
        GLES20.glDeleteTextures(1, mMaskId, 0);
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();
        // Rewound because the Java glVertexAttribPointer binding reads from the buffer's current
        // position.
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
        // 32 direct native-order bytes hold 8 floats, four x,y pairs GL reads raw; the float
        // view's flip leaves the stored ByteBuffer at position 0.
        final FloatBuffer gLTextureFlipBuffer = gLTextureBuffer.asFloatBuffer();
        gLTextureFlipBuffer.put(rotatedTex);
        gLTextureFlipBuffer.flip();
        mGLMaskCoordinatesBuffer = gLTextureBuffer;
    }

}
