/*
 * Applies a per-channel colour lookup through MeituFilter. Three 256-entry tables become a 256x1
 * RGBA texture, which the RiXi_Lomo shader samples via the mt_mask_0 uniform, with texture
 * coordinates supplied on a separate aTextCoord attribute. setRotation, called from the
 * constructor, produces those coordinates, and onInit resolves the shader locations and queues
 * createTextures through runOnDraw. onDrawArraysPre then binds the texture to unit 1 and attaches
 * the coordinates before each draw. mMaskId holds -1 for no texture, which onDestroy restores
 * after deleting it.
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

public class MeituFilterRiXi_Lomo extends MeituFilter {

    private static final String RiXi_Lomo_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_RiXi_Lomo.mtsl2";

    private Context mContext;
    /**
     * Location of aTextCoord in the linked program, fetched in onInit and used by every
     * onDrawArraysPre.
     */
    private int mGLAttribMaskCoordinateHandle;
    /**
     * Holds 4 (s, t) pairs as native-order floats; each setRotation call swaps in a new buffer.
     */
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int[] mUniformMaskHandle = new int[1];
    /**
     * Array form matches the glDeleteTextures(n, ids, offset) signature; -1 marks that no texture
     * has been loaded.
     */
    private int[] mMaskId = new int[]{-1};


    public MeituFilterRiXi_Lomo(Context context) {
        super(RiXi_Lomo_FRAGSHADER_PATH);
        mContext = context;
        // Gives the coordinate buffer a default before any draw touches it.
        setRotation(Rotation.NORMAL, false, false);

    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        // Sampler uniform that addMaskToGL points at texture unit 1.
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        // createTextures is not run inline; it goes through runOnDraw, and its -1 check keeps
        // repeated calls from creating duplicates.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        // Once loadTexture has returned an id, later calls skip all work.
        if (mMaskId[0] == -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            // 256x1 RGBA lookup texture built from per-channel curves
            byte[] maskArray = new byte[256 * 4];

            int[] rawArrayR = new int[]{14, 15, 16, 17, 19, 20, 20, 21, 22, 23, 26, 27, 28, 29, 30, 31, 32, 33, 35, 36, 36, 38,
                    39, 40, 41, 43, 44, 44, 46, 47, 48, 49, 51, 52, 53, 55, 56, 57, 58, 59, 60, 62, 62, 63, 64, 65, 66,
                    68, 69, 69, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 88, 89, 91, 92, 93, 94, 95, 95,
                    96, 97, 98, 99, 100, 101, 102, 103, 105, 106, 107, 108, 110, 111, 112, 113, 114, 115, 116, 117, 118,
                    119, 120, 122, 122, 124, 125, 126, 127, 128, 128, 130, 131, 132, 133, 134, 135, 136, 137, 138, 138,
                    140, 141, 142, 143, 144, 145, 146, 146, 148, 148, 149, 150, 150, 151, 152, 153, 154, 154, 155, 157,
                    158, 159, 159, 160, 162, 163, 163, 165, 166, 166, 167, 168, 169, 169, 170, 171, 171, 172, 173, 173,
                    175, 176, 176, 176, 177, 177, 179, 179, 180, 180, 181, 182, 182, 183, 183, 184, 184, 185, 186, 186,
                    188, 188, 189, 189, 190, 191, 193, 193, 194, 194, 195, 195, 196, 196, 197, 197, 198, 198, 199, 199,
                    199, 200, 200, 201, 202, 202, 202, 202, 203, 203, 203, 204, 204, 205, 205, 206, 206, 206, 207, 207,
                    208, 208, 211, 211, 212, 212, 213, 213, 213, 214, 214, 215, 215, 215, 216, 216, 217, 217, 217, 218,
                    219, 219, 219, 220, 220, 220, 221, 221, 222, 222, 222, 222, 222, 222, 222, 222, 222, 222, 222, 222,
                    222, 222, 222};

            int[] rawArrayG = new int[]{21, 22, 23, 24, 26, 27, 31, 32, 33, 34, 35, 37, 38, 39, 40, 41, 43, 44, 47, 49, 50, 51,
                    52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 66, 67, 68, 69, 70, 71, 72, 73, 74, 76, 77, 78, 79, 80,
                    84, 85, 86, 87, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 101, 102, 103, 105, 106, 107, 108, 109,
                    110, 111, 112, 113, 114, 115, 116, 118, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131,
                    133, 134, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 147, 148, 149, 150, 151, 154,
                    155, 156, 157, 157, 157, 158, 159, 160, 161, 162, 163, 164, 164, 165, 166, 167, 169, 170, 170, 171,
                    172, 173, 174, 174, 175, 176, 177, 178, 178, 180, 181, 181, 183, 184, 185, 185, 186, 187, 188, 188,
                    189, 190, 190, 191, 192, 192, 193, 194, 194, 195, 196, 196, 197, 198, 198, 199, 199, 200, 201, 201,
                    203, 204, 204, 205, 206, 206, 207, 207, 208, 208, 209, 209, 209, 210, 210, 211, 211, 212, 212, 213,
                    213, 214, 214, 215, 215, 216, 216, 216, 217, 217, 219, 220, 220, 221, 221, 222, 222, 222, 223, 223,
                    224, 224, 225, 225, 225, 226, 226, 227, 227, 228, 228, 228, 228, 228, 229, 229, 229, 231, 231, 232,
                    232, 232, 233, 234, 234, 234, 236, 236, 237, 237, 237, 238, 238, 238, 239, 239, 240, 240, 240, 240,
                    240, 240, 240, 240, 240, 240};

            int[] rawArrayB = new int[]{36, 38, 39, 40, 40, 42, 44, 45, 46, 49, 50, 50, 51, 54, 55, 55, 59, 59, 60, 61, 62, 63,
                    65, 68, 68, 69, 71, 72, 73, 74, 76, 76, 77, 78, 79, 82, 83, 83, 83, 84, 88, 89, 90, 91, 93, 93, 94,
                    96, 96, 97, 99, 100, 100, 101, 104, 105, 106, 107, 108, 108, 110, 110, 112, 113, 115, 116, 116, 117,
                    118, 119, 120, 122, 124, 124, 124, 126, 127, 128, 130, 131, 132, 132, 133, 134, 136, 136, 137, 139,
                    140, 140, 141, 142, 143, 144, 145, 146, 147, 147, 148, 148, 149, 150, 152, 153, 155, 156, 156, 158,
                    159, 160, 161, 162, 162, 163, 164, 164, 166, 167, 168, 169, 170, 171, 172, 172, 173, 173, 174, 176,
                    177, 178, 180, 181, 181, 182, 183, 183, 183, 184, 186, 187, 188, 189, 189, 190, 190, 191, 192, 192,
                    192, 196, 197, 197, 198, 198, 199, 200, 200, 201, 201, 202, 203, 203, 203, 204, 205, 207, 207, 208,
                    209, 210, 210, 212, 213, 214, 214, 215, 215, 215, 215, 216, 217, 217, 218, 219, 219, 220, 222, 222,
                    223, 224, 224, 225, 225, 226, 227, 227, 228, 228, 228, 228, 228, 230, 231, 231, 232, 232, 233, 233,
                    234, 234, 236, 237, 237, 238, 238, 238, 238, 239, 239, 240, 240, 241, 241, 241, 241, 241, 242, 242,
                    243, 243, 244, 244, 245, 245, 245, 247, 247, 247, 249, 249, 249, 249, 250, 250, 250, 252, 252, 253,
                    253, 254, 254, 254, 254, 254, 255, 255};

            // Writes R, G, B and then alpha 255 for each of the 256 texels at offset i*4, so texel
            // 0 is 14, 21, 36, 255. A table shorter than 256 entries throws
            // ArrayIndexOutOfBoundsException. Values over 127 wrap when cast, for example 255
            // becomes -1, yet GL still reads the stored bits as 255.
            for (int i = 0; i < 256; i++) {
                maskArray[i * 4 + 3] = (byte) 255;
                maskArray[i * 4 + 0] = (byte) rawArrayR[i];
                maskArray[i * 4 + 1] = (byte) rawArrayG[i];
                maskArray[i * 4 + 2] = (byte) rawArrayB[i];
            }

            ByteBuffer rgbBuffer = ByteBuffer.wrap(maskArray);
            // Dimensions 256 by 1 match the 256*4 bytes in maskArray.
            mMaskId[0] = OpenGlUtils.loadTexture(rgbBuffer, 256,
                    1, -1);
        }
    }

    private void addMaskToGL() {
        // The texture is bound on unit 1 and the sampler is told to use unit 1; the two numbers
        // have to agree.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the texture after the base cleanup, then restores the sentinel so onInit's
        // queued createTextures builds a new one if the filter is initialised again.
        GLES20.glDeleteTextures(1, mMaskId, 0);
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Enabled on each draw as well as in onInit, before the pointer is set.
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();

        // The rewind is needed because glVertexAttribPointer starts reading at the buffer's
        // position; there are 2 floats per vertex, and stride 0 means packed data.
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
        // 8 floats times 4 bytes gives 32, and GL client arrays need a direct buffer in native
        // byte order. getRotation must return no more than 8 floats or put throws
        // BufferOverflowException.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(mask);
        fBuffer.flip();
        // The ByteBuffer is kept, with its position still 0 because the writes went through the
        // float view; the new coordinates apply from the next onDrawArraysPre.
        mGLMaskCoordinatesBuffer = bBuffer;
    }

}
