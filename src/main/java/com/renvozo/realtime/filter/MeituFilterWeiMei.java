/*
 * Builds a one-row, 256-texel RGBA texture from three fixed integer tables, one per colour
 * channel, and supplies it to the fragment shader at the WeiMei asset path, together with a
 * separate coordinate attribute. setRotation, run from the constructor, prepares the coordinates.
 * onInit resolves the aTextCoord and mt_mask_0 locations and defers the upload through runOnDraw.
 * Each draw then binds the texture to unit 1 and attaches the coordinate buffer. mMaskId holds the
 * texture id, or -1 when none exists; onDestroy frees the texture and returns it to -1.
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

public class MeituFilterWeiMei extends MeituFilter {
    private final static String WeiMei_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_WeiMei.mtsl2";

    private int mGLAttribMaskCoordinateHandle;
    /**
     * Slot 0 stores the location of the mt_mask_0 sampler, filled in onInit and read by
     * addMaskToGL.
     */
    private int[] mUniformMaskHandle = new int[1];

    /**
     * Holds the eight coordinate floats from setRotation; it is replaced, not rewritten, when the
     * rotation changes.
     */
    private ByteBuffer mGLMaskCoordinatesBuffer;

    private int[] mMaskId = { -1 };

    private Context mContext;

    public MeituFilterWeiMei(Context context) {
        super(WeiMei_FRAGSHADER_PATH);
        this.mContext = context;

        // Called here because onDrawArraysPre reads mGLMaskCoordinatesBuffer without checking it
        // for null.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        // Must run after super.onInit, since it queries the program the superclass prepared.
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // The -1 check inside createTextures means running this task more than once uploads the
        // texture only the first time.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            // Unit 1 is the same unit addMaskToGL uses at draw time.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            int maskW = 256;
            int maskH = 1;

            // Four bytes per texel: 256 x 1 x 4 = 1024 bytes, laid out R, G, B, A.
            byte[] maskBuffer = new byte[maskW * maskH * 4];

            int[] rTinyArray = new int[] { 43,44,46,47,48,49,51,52,52,54,55,56,57,58,59,60,61,62,64,65,66,67,67,68,68,69,71,72,75,76,77,77,78,79,80,81,82,83,83,86,87,88,89,90,91,92,93,95,96,97,99,100,101,102,102,103,104,106,107,108,108,109,110,111,112,113,113,115,116,117,118,119,119,120,120,121,121,122,125,126,127,128,129,129,130,131,132,132,134,135,136,137,138,139,140,140,141,141,143,144,145,146,147,149,150,150,151,152,154,155,155,155,156,156,157,158,159,159,160,162,163,164,165,165,166,167,168,169,169,170,172,172,174,174,174,175,176,176,177,178,179,179,181,182,183,183,184,185,186,186,187,188,188,190,190,191,191,192,193,193,194,195,195,195,197,197,199,200,200,201,202,202,202,203,203,204,204,205,205,207,208,208,209,209,210,211,211,212,212,213,214,214,215,215,217,217,218,218,219,219,221,221,222,223,223,224,224,225,225,226,226,228,228,228,228,229,229,230,230,231,231,232,232,234,235,235,235,236,236,237,237,238,238,239,239,239,239,240,242,242,244,244,245,245,246,246,246,246,247,248,248,249,249,250,250,251 };
            int[] gTinyArray = new int[] { 43,44,46,47,48,49,51,52,53,54,55,56,57,58,59,60,61,62,63,65,66,67,68,69,71,72,74,75,76,76,77,78,79,80,81,82,83,84,86,87,88,89,90,92,93,94,95,96,97,99,100,101,102,103,104,104,105,106,107,108,109,110,111,112,113,114,115,116,117,119,119,120,121,122,123,125,126,127,128,129,129,129,130,131,131,132,133,134,135,136,137,137,138,139,140,141,142,144,145,145,146,147,149,150,151,151,152,153,154,155,156,156,156,157,158,159,160,160,161,162,163,163,164,164,165,166,167,168,168,170,171,172,172,174,174,175,175,176,177,178,178,178,179,180,181,181,182,183,183,184,185,186,186,187,188,188,188,189,190,190,190,191,191,192,194,194,195,195,197,197,198,199,199,200,200,201,202,202,202,203,204,204,204,204,205,206,206,207,207,207,208,209,209,210,210,211,211,212,212,213,213,214,214,215,215,216,217,217,217,217,217,219,219,221,221,222,223,223,223,224,224,225,225,226,226,227,227,227,228,228,228,229,229,230,230,230,231,231,232,232,233,233,234,234,234,235,235,236,236,237,237,237,238,238,239,239 };
            int[] bTinyArray = new int[] { 71,72,72,74,75,75,77,78,78,79,80,80,80,81,81,82,83,83,84,85,85,86,86,87,87,88,89,89,91,92,92,93,94,94,95,96,96,97,99,99,100,101,101,101,102,102,103,104,105,105,106,107,107,108,109,109,110,111,111,112,113,113,113,114,115,115,116,117,117,118,119,120,120,121,121,121,122,123,125,125,126,127,127,127,128,129,129,129,130,130,131,132,133,133,133,134,135,135,135,136,136,137,138,140,140,141,142,142,142,143,143,144,144,145,146,147,147,149,150,151,151,151,152,153,154,154,155,156,156,156,156,157,158,159,159,159,159,160,161,161,162,162,163,163,163,164,165,166,167,167,167,168,169,170,171,171,171,172,174,174,174,174,175,176,176,176,177,177,178,179,179,180,181,182,182,182,182,183,183,184,186,187,187,187,188,189,189,190,190,190,190,190,191,191,192,193,193,194,195,195,195,197,198,198,199,199,200,201,201,202,202,202,202,203,203,204,204,204,204,204,205,205,206,206,207,207,208,208,209,210,210,211,211,212,212,212,213,214,214,215,215,216,216,216,216,217,217,217,217,218,218,219,219,221,221,222 };

            // Indices 0 to 255 are read from every table, so a shorter table throws
            // ArrayIndexOutOfBoundsException here.
            for (int i = 0; i < maskW * maskH; i++) {
                maskBuffer[i * 4 + 3] = (byte)0x0FF;
                // Only the low eight bits survive the cast: 251 becomes the byte -5, which GL
                // still reads as 251, so table values must lie in 0 to 255.
                maskBuffer[i * 4 + 0] = (byte)rTinyArray[i];
                maskBuffer[i * 4 + 1] = (byte)gTinyArray[i];
                maskBuffer[i * 4 + 2] = (byte)bTinyArray[i];
            }

            ByteBuffer rgbBuffer = ByteBuffer.wrap(maskBuffer);
            // Storing the id ends the -1 state, so createTextures does nothing on later runs.
            mMaskId[0] = OpenGlUtils.loadTexture(rgbBuffer, maskW, maskH, -1);
        }
    }

    private void addMaskToGL() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // The uniform receives the unit number 1, matching GL_TEXTURE1, not the texture id.
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, mMaskId, 0);
        // Back to -1 so a fresh init recreates the texture rather than binding the deleted id.
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        addMaskToGL();

        // The pointer call uses the buffer's current position as the start of the data, so it is
        // reset to 0 first.
        mGLMaskCoordinatesBuffer.position(0);
        // Two floats per vertex, stride 0 for tightly packed pairs.
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 32 bytes fit eight floats, one x,y pair for each of four vertices; put throws
        // BufferOverflowException if getRotation returns more.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(buffer);
        // Only the float view's position changes; the stored byte buffer remains at position 0.
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }

}
