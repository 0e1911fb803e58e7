/*
 * A shader filter that recolours with one extra 256×1 RGBA lookup texture built from three
 * per-channel tables in the code. The constructor fills the coordinate buffer through setRotation.
 * onInit looks up the aTextCoord attribute and the mt_tempData1 sampler, then queues
 * createTextures through runOnDraw. Before each draw, onDrawArraysPre binds the lookup texture to
 * unit 1 and points aTextCoord at the coordinate buffer. The texture id is shared state: -1 means
 * not built, createTextures builds only then, and onDestroy deletes it and sets it back to -1 so
 * it can be rebuilt.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.realtime.util.OpenGlUtils;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilterJiaoPian106 extends MeituFilter {
    /**
     * Location of the mt_tempData1 sampler, filled in onInit and read by addMaskToGL.
     */
    private int[] mUniformMaskHandle;
    /**
     * Single-element array so it can be passed straight to glDeleteTextures; -1 marks that no
     * lookup texture exists yet.
     */
    private int[] mMaskId;

    /**
     * Direct, native-order buffer of texture coordinates; each setRotation call replaces it with a
     * new buffer.
     */
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int mGLAttribMaskCoordinateHandle;
    private Context mContext;

    private final static String JiaoPian106_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_JiaoPian_106.mtsl2";

    public MeituFilterJiaoPian106(Context context) {
        super(JiaoPian106_FRAGSHADER_PATH);

        mUniformMaskHandle = new int[1];
        mMaskId = new int[] { -1 };
        mContext = context;
        // Builds the coordinate buffer at construction so it is non-null before onDrawArraysPre
        // first reads it.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        // If a name is not an active attribute or uniform in the program, GL returns -1 for that
        // location.
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(this.getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(this.getProgram(), "mt_tempData1");
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        // Texture creation goes through runOnDraw instead of running here; the -1 check in
        // createTextures makes a repeated run do nothing.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            // 256 texels × 4 bytes (RGBA) = 1024 bytes, one row of the lookup texture.
            byte[] buffer = new byte[256*4];
            // Three 256-entry tables, one per colour channel, each read at the texel's index.
            int[]rToneArr={19,19,19,19,19,19,19,19,19,19,20,20,20,20,22,22,22,23,23,24,24,24,24,24,25,25,26,26,27,28,28,29,30,30,31,33,33,34,35,36,36,36,37,38,39,40,40,41,42,43,44,45,47,48,49,49,50,51,52,53,54,55,56,58,59,60,62,63,64,65,66,67,68,69,70,72,73,74,75,77,78,78,81,82,83,85,86,87,89,90,91,92,93,95,96,97,99,100,102,103,104,106,107,108,109,112,113,115,116,117,119,119,121,122,124,125,127,128,130,131,132,133,135,136,138,139,141,142,144,145,147,147,149,150,152,153,155,156,158,158,159,160,162,163,165,166,168,169,170,171,172,174,175,177,178,180,181,182,184,185,186,186,187,189,190,192,193,194,196,196,197,199,200,201,203,203,204,206,207,207,208,210,211,212,213,214,216,216,217,218,219,220,221,222,223,224,225,226,227,228,228,229,230,231,232,233,233,234,235,236,236,237,237,238,239,240,240,241,242,243,243,244,244,244,245,246,246,246,247,247,248,248,249,249,250,250,250,251,251,252,252,252,253,253,253,253,254,254,254,254,254,254,254,254,254,255};
            int[]gToneArr={37,37,37,37,37,37,37,37,37,37,39,39,39,39,40,40,40,40,40,41,41,41,42,42,43,43,44,44,45,45,45,46,47,47,48,49,49,50,51,52,52,53,53,55,56,57,57,58,59,59,60,61,62,63,64,65,65,66,67,68,69,70,71,73,73,74,76,77,78,79,80,81,82,83,84,85,86,87,88,90,91,92,93,94,95,97,98,98,100,101,102,104,104,106,108,109,111,112,113,114,115,117,118,119,120,122,123,124,125,126,128,129,131,131,133,134,136,137,138,139,141,142,143,144,146,147,149,150,151,152,154,155,156,157,159,159,160,161,163,164,166,167,168,169,171,172,173,174,175,177,178,179,180,182,183,185,186,186,188,189,190,191,191,193,194,196,197,197,199,200,201,203,204,204,206,207,208,209,209,210,211,213,214,214,215,216,218,219,220,221,222,222,222,224,225,226,227,227,228,229,230,231,232,232,233,234,234,235,236,237,237,238,239,239,240,241,241,242,243,244,244,244,245,245,245,246,246,247,248,248,249,249,249,249,250,250,250,251,251,252,252,252,253,253,253,253,254,254,254,254,254,254,254,254,254,255};
            int[]bToneArr={51,51,51,51,51,51,51,51,51,51,52,52,52,52,52,52,52,53,53,54,54,54,55,55,56,56,56,56,57,58,58,59,60,60,60,61,61,61,62,62,62,63,64,65,66,66,66,67,68,69,69,70,71,72,73,73,74,75,76,77,77,78,79,80,81,82,83,83,84,85,87,88,88,89,90,91,92,93,94,94,95,96,98,98,99,101,101,102,104,104,105,107,108,109,110,111,112,113,115,115,116,118,119,120,121,123,123,125,126,126,128,129,130,131,133,134,135,136,137,138,140,141,142,143,144,145,147,148,149,151,153,153,155,156,157,158,159,160,162,163,164,165,167,167,169,170,171,172,173,175,175,177,178,179,180,181,182,183,186,187,188,189,190,191,192,193,194,195,197,198,198,200,201,201,203,204,204,206,208,209,209,211,212,213,213,214,216,216,217,218,219,220,220,222,223,223,224,226,227,228,228,229,230,231,232,232,233,234,235,235,235,236,237,238,238,239,239,240,242,243,243,244,244,244,245,246,246,247,247,247,248,248,249,249,250,250,250,250,250,251,251,251,252,252,252,252,253,253,253,253,253,253,253,253,253,255};

            // Packs texel i at bytes 4i..4i+3; for example, i = 0 gives 19, 37, 51, 255 at bytes
            // 0–3, and i = 255 gives 255, 255, 255, 255 at bytes 1020–1023.
            for (int i=0;i<256;i++) {
                // Alpha is 255 for every texel; the int-to-byte cast keeps the low 8 bits, so
                // values above 127 read as negative in Java but reach GL as the intended unsigned
                // byte.
                buffer[i*4+3] = (byte)255;
                buffer[i*4+0] = (byte)rToneArr[i];
                buffer[i*4+1] = (byte)gToneArr[i];
                buffer[i*4+2] = (byte)bToneArr[i];
            }

            ByteBuffer rgbBuffer = ByteBuffer.wrap(buffer);
            // Uploads the data as a texture 256 wide and 1 high; storing the returned id replaces
            // -1, so later createTextures calls skip the rebuild.
            mMaskId[0] = OpenGlUtils.loadTexture(rgbBuffer, 256, 1, -1);
        }
    }

    private void addMaskToGL() {
        // The unit given to glUniform1i must match the GL_TEXTURE1 unit bound here, or the sampler
        // reads a different texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting to -1 after deletion lets createTextures build a fresh texture if the filter
        // is initialised again.
        GLES20.glDeleteTextures(1, mMaskId, 0);
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Enable the 'aTextCoord' attribute (texture coordinates).
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();
        // Rewinds the buffer so GL reads from the first coordinate on every draw.
        mGLMaskCoordinatesBuffer.position(0);
        // Two floats per vertex with stride 0 (tightly packed); the 32-byte buffer holds four (s,
        // t) pairs.
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0,
                mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    /**
     * Copies TextureRotationUtil's coordinates for this rotation and flip into a new direct
     * buffer; the next onDrawArraysPre uses it.
     */
    public void setRotation(final Rotation rotation, final boolean flipHorizontal,
                            final boolean flipVertical) {
        final float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 32 bytes is eight 4-byte floats; GL reads this memory directly, so it is allocated
        // direct and in native byte order.
        final ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        final FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(rotatedTex);
        // flip only moves the float view's limit; the stored byte buffer keeps position 0, which
        // onDrawArraysPre sets again anyway.
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }
}
