/*
 * Runs a fragment shader loaded from a fixed asset path together with a 256-by-1 RGBA lookup
 * texture whose red, green and blue channels come from three fixed 256-entry tables. onInit finds
 * the aTextCoord attribute and the mt_mask_0 sampler, then passes texture creation to runOnDraw
 * instead of doing it inline. Before each draw, onDrawArraysPre binds that texture to unit 1 and
 * points aTextCoord at the eight-float coordinate buffer built by setRotation. The texture id is
 * shared state: -1 means not built, and onDestroy deletes the texture and puts -1 back so a later
 * init builds it again.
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

public class MeituFilterFuGu extends MeituFilter {
    private static final String FuGu_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_FuGu_Phone.mtsl2";
    private Context mContext;
    /**
     * Location of the mt_mask_0 sampler uniform, filled in onInit and read by addMaskToGL.
     */
    private int[] mUniformMaskHandle = new int[1];
    /**
     * Direct, native-order buffer of eight floats (four two-component coordinates) that feeds
     * aTextCoord; it is replaced each time setRotation runs.
     */
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int mGLAttribMaskCoordinateHandle;
    /**
     * Lookup texture id; -1 is the "not created" mark that createTextures checks and onDestroy
     * restores.
     */
    private int[] mMaskId = {-1};

    public MeituFilterFuGu(Context context) {
        super(FuGu_FRAGSHADER_PATH);
        mContext = context;
        // Builds the coordinate buffer during construction, so onDrawArraysPre never finds it
        // null; this uses unrotated, unflipped coordinates.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(
                getProgram(),
                "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        // Texture creation goes through runOnDraw rather than running here; the -1 check in
        // createTextures stops a repeated init from making a second texture while one already
        // exists.
        runOnDraw(new Runnable() {
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures(){
        // Builds only when no texture exists; once onDestroy has reset the id to -1, the next
        // queued call builds a new one.
        if (mMaskId[0] == -1) {
            // Load textures
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            // Holds one RGBA group per table index, so entry i fills bytes 4i to 4i+3; for
            // example, entry 10 fills bytes 40 to 43.
            byte[] tex_RGBA = new byte[256*4];
            int[] arrayRed = {
                0,1,1,2,4,4,5,6,6,7,9,9,10,11,12,12,
                13,15,15,15,16,17,19,19,20,21,22,23,23,25,26,27,
                28,29,29,31,32,33,34,36,37,38,38,39,40,42,43,44,
                45,46,47,48,49,50,51,53,54,55,56,57,59,60,61,62,
                63,64,66,67,68,69,72,73,74,75,76,77,78,79,81,82,
                83,85,86,87,89,90,91,93,94,96,97,98,99,102,103,104,
                105,107,108,109,110,112,113,114,116,117,119,121,122,123,125,126,
                127,129,130,133,134,135,137,138,139,140,141,143,144,146,147,149,
                150,151,153,154,156,157,158,160,161,163,164,165,167,168,169,170,
                171,171,173,174,175,177,178,179,180,181,182,183,185,186,187,188,
                188,190,191,192,193,194,195,196,197,198,199,199,201,201,202,202,
                203,204,205,206,207,207,208,209,210,210,212,213,213,214,214,215,
                216,217,217,218,219,220,221,221,222,223,223,224,224,225,226,227,
                227,227,228,229,230,230,230,231,232,232,232,232,233,233,234,234,
                234,235,236,236,237,237,237,238,238,239,240,240,240,240,241,241,
                242,242,243,243,243,243,244,244,245,245,246,246,246,246,247,247};
            int[] arrayGreen = {
                17,18,19,20,20,20,20,22,23,24,25,25,26,27,28,29,
                31,32,32,33,34,35,37,37,38,38,39,40,42,43,43,44,
                44,45,47,48,49,49,49,53,54,54,55,56,58,58,59,60,
                61,63,64,65,65,66,66,69,70,71,72,72,73,76,77,77,
                78,80,80,82,83,83,85,86,87,87,89,91,92,93,94,96,
                96,97,99,100,100,102,103,103,105,106,107,110,111,111,111,113,
                114,117,117,118,118,120,121,123,123,126,127,127,128,129,130,132,
                133,134,134,135,136,138,139,140,141,141,143,144,146,146,147,149,
                149,150,151,151,152,153,154,154,156,157,157,159,160,161,161,162,
                163,164,165,165,166,166,168,168,169,170,170,171,171,173,174,174,
                175,176,176,177,178,178,179,180,180,180,181,182,182,183,185,185,
                185,185,186,187,188,188,189,189,190,191,191,191,192,193,193,194,
                194,194,195,196,197,197,197,197,197,198,199,200,200,201,201,202,
                202,203,203,203,203,204,204,204,205,206,206,206,206,207,207,208,
                208,208,208,208,208,209,210,210,210,211,211,212,212,213,213,213,
                214,214,214,214,214,214,214,215,215,216,216,216,216,216,217,217};
            int[] arrayBlue = {
                66,66,68,68,71,71,72,72,74,74,75,75,77,77,79,79,
                79,79,81,81,83,83,84,84,84,85,85,88,88,88,88,90,
                90,92,92,94,94,94,94,96,96,98,98,98,98,100,100,100,
                102,102,102,102,104,104,104,104,106,106,108,108,109,109,110,110,
                111,111,113,113,114,114,114,115,115,116,116,117,117,118,118,119,
                119,121,121,121,121,123,123,123,123,125,125,126,126,126,127,127,
                127,127,128,128,130,130,130,130,132,132,132,132,133,133,135,135,
                136,136,136,136,136,136,136,137,137,138,138,139,139,140,140,140,
                140,142,142,142,142,143,143,145,145,145,145,146,146,146,147,147,
                147,147,147,147,148,148,149,149,150,150,151,151,151,151,151,151,
                152,152,153,153,153,154,154,154,154,155,155,155,155,156,156,156,
                156,157,157,157,157,159,159,159,159,159,159,159,160,160,160,160,
                161,161,161,161,161,161,163,163,163,163,163,163,164,164,164,164,
                164,164,164,166,166,166,166,166,166,166,166,167,167,167,167,168,
                168,168,168,168,168,168,168,169,169,169,169,169,170,170,170,170,
                170,170,170,170,172,172,172,172,172,172,172,172,173,173,173,173};
            for (int i=0; i < 256; ++i) {
                // Alpha is always fully opaque. The (byte) casts keep the bit pattern, so a table
                // value of 200 is stored as -56 and GL reads it back as unsigned 200.
                tex_RGBA[i * 4 + 3] = (byte) 255;
                tex_RGBA[i * 4 + 0] = (byte) arrayRed[i];
                tex_RGBA[i * 4 + 1] = (byte) arrayGreen[i];
                tex_RGBA[i * 4 + 2] = (byte) arrayBlue[i];
            }
            ByteBuffer rgbBuffer = ByteBuffer.wrap(tex_RGBA);
            // Uploads the bytes as a texture 256 wide and 1 high, and keeps the returned id for
            // addMaskToGL and onDestroy.
            mMaskId[0] = OpenGlUtils.loadTexture(rgbBuffer, 256, 1, -1);
        }
    }

    private void addMaskToGL(){
        // Unit 1 here must match the value 1 passed to glUniform1i below, because the sampler
        // reads whatever texture is bound on that unit.
        GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the lookup texture after the base teardown; resetting the id to -1 lets
        // createTextures build it again on a later init.
        GLES20.glDeleteTextures(1, mMaskId, 0);
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        addMaskToGL();
        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // to the first coordinate before it is passed in.
        mGLMaskCoordinatesBuffer.position(0);

        // Two floats per vertex with stride 0 means tightly packed pairs, which matches the eight
        // floats written by setRotation.
        GLES20.glVertexAttribPointer(
                mGLAttribMaskCoordinateHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(final Rotation rotation,
                            final boolean flipHorizontal, final boolean flipVertical) {
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

        // 32 bytes hold eight 4-byte floats. A direct buffer in native byte order is what GL can
        // read from, and put throws BufferOverflowException if getRotation returns more than eight
        // values.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(buffer);
        // flip limits the float view to the values just written; the byte buffer stored below
        // keeps its own position, which onDrawArraysPre rewinds before each use.
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }
}
