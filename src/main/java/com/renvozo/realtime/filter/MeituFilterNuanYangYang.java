/*
 * Builds a colour-lookup filter on top of MeituFilter. Three channel tables become a fixed 256x1
 * RGBA texture, which the shader from the asset path samples through an extra texture-coordinate
 * attribute. The constructor fills the coordinate buffer via setRotation. onInit looks up the
 * attribute and the mt_mask_0 sampler and hands texture creation to runOnDraw, and each draw's
 * onDrawArraysPre binds the texture to unit 1 and points the attribute at that buffer. mMaskId is
 * the shared state: -1 means no texture, and onDestroy deletes the texture and restores -1 so it
 * can be built again.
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

public class MeituFilterNuanYangYang extends MeituFilter {
    private static final String NuanYangYang_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_NuanYangYang_Phone.mtsl2";

    private Context mContext;
    /**
     * Attribute location of aTextCoord; glGetAttribLocation yields -1 if the linked program has no
     * active attribute by that name.
     */
    private int mGLAttribMaskCoordinateHandle;
    /**
     * Direct, native-order buffer of 8 floats (4 vertices, 2 coordinates each), written by
     * setRotation and read on every draw; a rotation change replaces it rather than modifying it.
     */
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int[] mUniformMaskHandle = new int[1];
    /**
     * One-element array so it can be passed straight to glDeleteTextures; -1 is the sentinel
     * createTextures tests before building the texture.
     */
    private int[] mMaskId = new int[]{-1};


    public MeituFilterNuanYangYang(Context context) {
        super(NuanYangYang_FRAGSHADER_PATH);
        mContext = context;
        // Runs in the constructor so mGLMaskCoordinatesBuffer is non-null before the first
        // onDrawArraysPre rewinds it.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        // Queried after super.onInit so getProgram() is read only once the base initialisation has
        // run.
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        // Texture creation is passed to runOnDraw instead of being called here; the -1 guard in
        // createTextures means a repeated request does not build a second texture.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        // Builds only while no texture id is held, so calls after a successful load do nothing
        // until onDestroy resets the id.
        if (mMaskId[0] == -1) {

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            // 256x1 RGBA lookup texture built from per-channel curves
            byte[] maskArray = new byte[256 * 4];

            int[] rawArrayR = new int[]{15,15,15,15,15,15,15,15,15,15,19,21,24,28,32,36,37,39,40,42,47,50,51,52,54,55,58,59,62,64,65,66,69,70,72,74,75,
                75,77,80,82,84,84,85,86,89,90,92,93,93,94,96,98,100,102,102,103,104,105,106,109,110,112,112,113,114,115,115,116,118,120,121,121,122,123,
                125,127,128,129,130,130,131,132,133,133,134,135,136,137,138,139,141,142,143,144,145,146,146,148,148,148,149,150,150,151,152,152,153,154,
                156,157,158,158,158,159,160,161,162,163,163,163,164,165,165,166,167,167,168,168,170,171,172,173,173,173,173,174,175,176,176,177,177,177,
                177,178,180,180,181,182,182,182,182,183,184,185,185,185,186,186,186,187,188,189,189,190,190,190,190,191,193,193,193,194,194,194,194,194,
                194,195,196,198,198,199,199,199,200,201,201,201,201,201,201,202,202,203,204,204,204,204,204,205,206,206,207,208,208,208,208,208,208,208,210,
                212,212,212,212,212,213,213,213,214,214,214,214,214,216,216,216,217,217,217,217,217,218,218,219,220,220,220,220,220,222,222,222,222,222,222,
                222,222,222,223,225,225,226,226,226};

            int[] rawArrayG = new int[]{15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 19, 22,
                    28, 29, 30, 33, 37, 38, 40, 42, 43, 47, 47, 50, 52, 54, 56, 56, 59, 60, 64, 65, 67, 68, 70, 71, 72,
                    74, 75, 76, 78, 82, 83, 84, 85, 86, 88, 89, 90, 91, 94, 94, 96, 97, 98, 101, 102, 102, 103, 104,
                    106, 108, 108, 109, 110, 112, 113, 115, 116, 118, 118, 119, 120, 121, 123, 124, 125, 125, 127, 129,
                    130, 130, 131, 132, 132, 134, 135, 136, 137, 138, 139, 141, 141, 141, 142, 144, 145, 146, 147, 148,
                    148, 150, 150, 151, 151, 152, 154, 156, 157, 158, 158, 159, 160, 160, 161, 162, 163, 163, 164, 165,
                    165, 166, 166, 167, 168, 170, 171, 172, 173, 173, 173, 174, 175, 176, 176, 177, 177, 178, 178, 179,
                    180, 181, 182, 182, 184, 184, 185, 185, 185, 185, 186, 188, 188, 188, 189, 190, 190, 191, 193, 193,
                    193, 193, 194, 194, 194, 196, 198, 198, 198, 198, 199, 200, 201, 202, 202, 202, 202, 203, 204, 204,
                    205, 205, 205, 205, 206, 207, 208, 208, 208, 208, 209, 210, 212, 212, 212, 213, 213, 214, 214, 215,
                    215, 216, 216, 217, 217, 217, 218, 219, 220, 221, 221, 221, 222, 222, 222, 222, 223, 223, 225, 225,
                    225, 226, 226, 227, 228, 228, 229, 229, 229, 229, 230, 231, 231, 231, 231, 231, 232, 233, 234, 234,
                    234, 235, 236, 236, 236, 236, 236, 236};

            int[] rawArrayB = new int[]{37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 38, 40, 40, 42,
                    43, 47, 47, 47, 48, 50, 51, 53, 53, 54, 55, 56, 56, 56, 59, 60, 61, 62, 62, 64, 65, 66, 68, 68, 69,
                    70, 70, 71, 73, 73, 74, 75, 75, 76, 76, 77, 78, 80, 82, 82, 83, 84, 85, 85, 86, 86, 87, 88, 89, 90,
                    90, 91, 92, 93, 93, 94, 94, 96, 97, 98, 99, 100, 100, 100, 101, 102, 102, 103, 103, 104, 106, 107,
                    107, 108, 108, 109, 110, 112, 112, 113, 113, 114, 114, 115, 116, 117, 118, 118, 119, 120, 121, 121,
                    121, 122, 122, 123, 124, 125, 125, 127, 128, 129, 129, 129, 130, 130, 131, 132, 132, 133, 134, 134,
                    135, 135, 135, 136, 137, 138, 139, 139, 139, 141, 141, 142, 142, 143, 144, 145, 146, 147, 148, 148,
                    148, 149, 149, 149, 150, 150, 150, 151, 152, 153, 154, 156, 156, 157, 158, 158, 158, 158, 158, 159,
                    160, 161, 162, 163, 163, 163, 164, 164, 165, 165, 166, 167, 167, 168, 168, 170, 170, 171, 172, 172,
                    173, 174, 174, 174, 175, 176, 176, 176, 177, 177, 177, 178, 179, 180, 181, 182, 182, 182, 182, 183,
                    184, 185, 185, 185, 186, 187, 188, 188, 188, 189, 189, 190, 191, 192, 192, 193, 193, 193, 194, 194,
                    194, 194, 195, 196, 196, 196, 198, 199, 201, 201, 201, 201, 202, 202, 202, 203, 204, 204, 204, 204,
                    205, 206, 207, 207, 208};
            // Interleaves the tables into RGBA order: texel i occupies bytes i*4 to i*4+3, so
            // texel 0 becomes 15, 15, 37 with alpha 255. Each table needs at least 256 entries or
            // the loop throws ArrayIndexOutOfBoundsException. The (byte) cast keeps the low 8
            // bits, so 200 is stored as -56 but uploaded as the unsigned value 200.
            for (int i = 0; i < 256; i++) {
                maskArray[i * 4 + 3] = (byte) 255;
                maskArray[i * 4 + 0] = (byte) rawArrayR[i];
                maskArray[i * 4 + 1] = (byte) rawArrayG[i];
                maskArray[i * 4 + 2] = (byte) rawArrayB[i];
            }

            ByteBuffer rgbBuffer = ByteBuffer.wrap(maskArray);
            // Width 256 and height 1 match the 1024 bytes filled above; the returned id replaces
            // the -1 sentinel that the guard checks.
            mMaskId[0] = OpenGlUtils.loadTexture(rgbBuffer, 256,
                    1, -1);
        }
    }

    private void addMaskToGL() {
        // Unit 1 here must match the 1 given to glUniform1i below; changing one without the other
        // makes the sampler read a different unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting to -1 after deletion lets a later createTextures build a fresh texture instead
        // of binding a deleted id.
        GLES20.glDeleteTextures(1, mMaskId, 0);
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // The attribute is enabled again on every draw, not only in onInit.
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();

        // glVertexAttribPointer reads from the buffer's current position, so it is rewound to 0
        // before each call; stride 0 means tightly packed (s, t) pairs.
        mGLMaskCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0,
                mGLMaskCoordinatesBuffer);

    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();

    }


    public void setRotation(final Rotation rotation,
                            final boolean flipHorizontal, final boolean flipVertical) {
        final float[] mask = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 32 bytes hold the 8 floats, and GLES20 client-side attribute arrays need a direct buffer
        // in native byte order. A coordinate array longer than 8 floats makes put throw
        // BufferOverflowException.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(mask);
        fBuffer.flip();
        // The byte view is stored, and its position stays at 0 because only the float view was
        // written and flipped; the next draw picks up the new coordinates.
        mGLMaskCoordinatesBuffer = bBuffer;
    }

}
