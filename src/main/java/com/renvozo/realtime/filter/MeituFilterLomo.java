/*
 * Applies a shader-based filter that samples four extra textures alongside the base filter's
 * input: two asset images, a 256x1 lookup texture built in code, and an overlay image. setRotation
 * fills a texture-coordinate buffer at construction. onInit looks up the shader's attribute and
 * four sampler uniforms, then queues createTextures through runOnDraw. onDrawArraysPre binds the
 * textures to units 1 to 4 and feeds the coordinate buffer. In mMaskId, -1 marks an uncreated
 * texture; onDestroy deletes all four and resets them to -1 so a later onInit rebuilds them.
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

public class MeituFilterLomo extends MeituFilter {

    /**
     * Kept so createTextures can read assets after construction.
     */
    private Context mContext;

    /**
     * Location of the shader's "aTextCoord" attribute, fed from mGLMaskCoordinatesBuffer in
     * onDrawArraysPre.
     */
    private int mGLAttribMaskCoordinateHandle;

    /**
     * Sampler uniform locations for mt_mask_0 to mt_mask_3; index i is given texture unit i+1 in
     * addMaskToGL.
     */
    private int[]          mUniformMaskHandle  = new int[4];
    private ByteBuffer     mGLMaskCoordinatesBuffer;

    private static final String LOMO_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_JingDianLomo.mtsl2";

    /**
     * GL texture names, one per mask slot; -1 means not created yet, which is what createTextures
     * tests before loading.
     */
    private int[] mMaskId = new int[]{-1, -1, -1, -1};

    public MeituFilterLomo(Context context) {
        super(LOMO_FRAGSHADER_PATH);
        mContext = context;
        // Gives mGLMaskCoordinatesBuffer its initial unrotated, unflipped contents so
        // onDrawArraysPre has a buffer to read.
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

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Creation goes through runOnDraw rather than running inline; createTextures skips slots
        // already filled, so running it again uploads nothing twice.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai1.jpg");
            // Unit 1 is made active before loadTexture, the same unit addMaskToGL binds this
            // texture to later.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(image, -1, false);
            // The bitmap's pixels are not needed after the upload, so it is recycled at once.
            image.recycle();
        }
        if (mMaskId[1] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai2.jpg");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mMaskId[1] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }
        if (mMaskId[2] == -1) {

            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            // 256x1 RGBA lookup texture built from the tone curve
            byte []textureData = new byte[256 * 4];
            int[] arrayCurve = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,2,2,2,3,3,4,4,4,5,6,6,6,7,7,8,8,9,9,10,11,11,12,12,
                    13,13,14,14,15,16,17,18,19,19,19,20,21,22,23,24,25,26,27,28,29,29,30,32,33,34,35,36,38,39,
                    40,41,44,45,46,47,49,50,51,51,53,55,57,58,59,61,62,64,65,66,68,71,72,74,75,76,78,79,81,
                    82,85,87,88,90,91,93,94,95,97,100,101,103,104,106,107,108,110,111,114,116,117,118,120,
                    121,122,124,127,129,131,132,133,135,136,137,139,140,141,144,145,147,148,149,151,152,
                    153,154,157,158,160,162,163,164,166,167,168,171,172,173,174,175,176,178,179,180,182,
                    184,185,187,188,189,190,191,192,194,195,196,197,198,199,201,202,203,204,206,207,208,
                    209,210,211,212,213,214,216,217,218,219,219,220,221,222,223,225,226,226,227,228,229,
                    229,230,231,232,233,234,235,235,236,237,237,238,239,240,241,242,242,243,243,244,244,
                    245,246,247,248,248,249,250,250,251,251,253,253,254,254,255,255,255,255,255,255,255,255,255,255,255,255};
            // Each entry i becomes one RGBA texel at bytes i*4 to i*4+3, with the same value in R,
            // G and B and alpha 255; for i = 1 that is bytes 4, 5, 6 and 7. The byte cast keeps
            // the low eight bits, so 200 is stored as -56 and GL still reads 200.
            for (int i = 0; i < 256; i++) {
                textureData[i * 4 + 3] = (byte) 0xff;
                textureData[i * 4 + 0] = (byte) arrayCurve[i];
                textureData[i * 4 + 1] = (byte) arrayCurve[i];
                textureData[i * 4 + 2] = (byte) arrayCurve[i];
            }
            ByteBuffer rgbBuffer = ByteBuffer.wrap(textureData);
            // A 256 by 1 texture at 4 bytes per texel uses exactly the 1024 bytes of textureData.
            mMaskId[2] = OpenGlUtils.loadTexture(rgbBuffer, 256, 1, -1);
        }
        if (mMaskId[3] == -1) {
            Bitmap image = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/overlayMap.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            mMaskId[3] = OpenGlUtils.loadTexture(image, -1, false);
            image.recycle();
        }
    }

    /**
     * Each unit is activated before its bind because glBindTexture acts on the active unit, and
     * each sampler uniform is then set to that unit's index, 1 to 4. glUniform1i writes to the
     * program in use, so this must run while this filter's program is current.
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The count 4 matches mMaskId's length; the resets below let createTextures rebuild every
        // texture after a later onInit.
        GLES20.glDeleteTextures(4, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
        mMaskId[3] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Enabled again on every draw, so the attribute is on even if something else turned it off
        // between frames.
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();
        // The Java glVertexAttribPointer binding reads from the buffer's current position, so it
        // is rewound to the first coordinate pair.
        mGLMaskCoordinatesBuffer.position(0);
        // Size 2 with stride 0 reads tightly packed x,y pairs: four vertices from the 8 floats.
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        // Sets the mix uniform to full strength each time initialization is checked; while the
        // handle is -1 (no mix uniform), GL skips the upload.
        setFloat(mUniformMixHandle, 1.0f);
        return super.isInitialized();
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        // The array must hold at most 8 floats, or put overflows the 32-byte buffer.
        final float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

        // 8 floats: four 2D texture coordinates
        final ByteBuffer gLTextureBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder());
        // Direct, native-order memory is used because GL reads the raw bytes; the float view
        // writes into that same memory.
        final FloatBuffer gLTextureFlipBuffer = gLTextureBuffer.asFloatBuffer();
        gLTextureFlipBuffer.put(rotatedTex);
        // flip moves only the float view's position; the stored ByteBuffer stays at position 0,
        // and onDrawArraysPre rewinds it anyway.
        gLTextureFlipBuffer.flip();
        mGLMaskCoordinatesBuffer = gLTextureBuffer;
    }


}
