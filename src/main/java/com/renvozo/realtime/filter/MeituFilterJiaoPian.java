/*
 * Applies a shader filter whose extra input is a 256x1 RGBA lookup texture built in code from
 * three per-channel tables, not loaded from a file. onInit finds the aTextCoord attribute and one
 * sampler uniform, then queues createTextures with runOnDraw. On each draw, onDrawArraysPre binds
 * the lookup texture to unit 1 and feeds the coordinate buffer made by setRotation. mMaskId[0]
 * holds -1 until the texture exists, and onDestroy resets it to -1, so the table is rebuilt after
 * a destroy and a new init.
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

public class MeituFilterJiaoPian extends MeituFilter {
    private static final String JiaoPian_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_JiaoPian.mtsl2";

    /**
     * Single sampler uniform location, paired with mMaskId[0] on texture unit 1.
     */
    private int[] mUniformMaskHandle = new int[1];
    /**
     * GL name of the lookup texture, where -1 means it has not been created yet.
     */
    private int[] mMaskId = {-1};
    private int mGLAttribMaskCoordinateHandle;
    /**
     * Direct buffer of eight native-order floats for aTextCoord; setRotation replaces it whole.
     */
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private Context mContext;

    public MeituFilterJiaoPian(Context context) {
        super(JiaoPian_FRAGSHADER_PATH);
        mContext = context;
        // The constructor calls setRotation so the coordinate buffer is non-null before
        // onDrawArraysPre first reads it.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        // Creation is deferred to the base class's draw queue instead of running inside onInit.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        // The guard means a repeated queued run, or a run while the texture still exists, creates
        // no second texture.
        if (mMaskId[0] == -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            // 256x1 RGBA lookup texture built from the per-channel tone curves
            byte[] maskData = new byte[256 * 4];
            // Entry i of CurveR, CurveG and CurveB becomes the red, green and blue bytes of texel
            // i; the loop below reads indices 0 through 255 of each table.
            int[] CurveR = new int[]{19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 20, 20, 20, 20, 22, 22, 22, 23, 23, 24, 24, 24, 24, 24, 25, 25,
                    26, 26, 27, 28, 28, 29, 30, 30, 31, 33, 33, 34, 35, 36, 36, 36, 37, 38, 39, 40, 40, 41, 42, 43,
                    44, 45, 47, 48, 49, 49, 50, 51, 52, 53, 54, 55, 56, 58, 59, 60, 62, 63, 64, 65, 66, 67, 68, 69,
                    70, 72, 73, 74, 75, 77, 78, 78, 81, 82, 83, 85, 86, 87, 89, 90, 91, 92, 93, 95, 96, 97,
                    99, 100, 102, 103, 104, 106, 107, 108, 109, 112, 113, 115, 116, 117, 119, 119, 121, 122, 124, 125,
                    127, 128, 130, 131, 132, 133, 135, 136, 138, 139, 141, 142, 144, 145, 147, 147, 149, 150, 152, 153,
                    155, 156, 158, 158, 159, 160, 162, 163, 165, 166, 168, 169, 170, 171, 172, 174, 175, 177, 178, 180,
                    181, 182, 184, 185, 186, 186, 187, 189, 190, 192, 193, 194, 196, 196, 197, 199, 200, 201, 203, 203,
                    204, 206, 207, 207, 208, 210, 211, 212, 213, 214, 216, 216, 217, 218, 219, 220, 221, 222, 223, 224,
                    225, 226, 227, 228, 228, 229, 230, 231, 232, 233, 233, 234, 235, 236, 236, 237, 237, 238, 239, 240,
                    240, 241, 242, 243, 243, 244, 244, 244, 245, 246, 246, 246, 247, 247, 248, 248, 249, 249, 250, 250,
                    250, 251, 251, 252, 252, 252, 253, 253, 253, 253, 254, 254, 254, 254, 254, 254, 254, 254, 254, 255};
            int[] CurveG = new int[]{37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 39, 39, 39, 39, 40, 40, 40, 40, 40, 41,
                    41, 41, 42, 42, 43, 43, 44, 44, 45, 45, 45, 46, 47, 47, 48, 49, 49, 50, 51, 52,
                    52, 53, 53, 55, 56, 57, 57, 58, 59, 59, 60, 61, 62, 63, 64, 65, 65, 66, 67, 68,
                    69, 70, 71, 73, 73, 74, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 90,
                    91, 92, 93, 94, 95, 97, 98, 98, 100, 101, 102, 104, 104, 106, 108, 109, 111, 112, 113, 114,
                    115, 117, 118, 119, 120, 122, 123, 124, 125, 126, 128, 129, 131, 131, 133, 134, 136, 137, 138, 139,
                    141, 142, 143, 144, 146, 147, 149, 150, 151, 152, 154, 155, 156, 157, 159, 159, 160, 161, 163, 164,
                    166, 167, 168, 169, 171, 172, 173, 174, 175, 177, 178, 179, 180, 182, 183, 185, 186, 186, 188, 189,
                    190, 191, 191, 193, 194, 196, 197, 197, 199, 200, 201, 203, 204, 204, 206, 207, 208, 209, 209, 210,
                    211, 213, 214, 214, 215, 216, 218, 219, 220, 221, 222, 222, 222, 224, 225, 226, 227, 227, 228, 229,
                    230, 231, 232, 232, 233, 234, 234, 235, 236, 237, 237, 238, 239, 239, 240, 241, 241, 242, 243, 244,
                    244, 244, 245, 245, 245, 246, 246, 247, 248, 248, 249, 249, 249, 249, 250, 250, 250, 251, 251, 252,
                    252, 252, 253, 253, 253, 253, 254, 254, 254, 254, 254, 254, 254, 254, 254, 255
            };
            int[] CurveB = new int[]{51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 52, 52, 52, 52, 52, 52, 52, 53, 53, 54, 54, 54,
                    55, 55, 56, 56, 56, 56, 57, 58, 58, 59, 60, 60, 60, 61, 61, 61, 62, 62,
                    62, 63, 64, 65, 66, 66, 66, 67, 68, 69, 69, 70, 71, 72, 73, 73, 74, 75,
                    76, 77, 77, 78, 79, 80, 81, 82, 83, 83, 84, 85, 87, 88, 88, 89, 90,
                    91, 92, 93, 94, 94, 95, 96, 98, 98, 99, 101, 101, 102, 104, 104, 105,
                    107, 108, 109, 110, 111, 112, 113, 115, 115, 116, 118, 119, 120, 121, 123, 123,
                    125, 126, 126, 128, 129, 130, 131, 133, 134, 135, 136, 137, 138, 140, 141, 142,
                    143, 144, 145, 147, 148, 149, 151, 153, 153, 155, 156, 157, 158, 159, 160, 162,
                    163, 164, 165, 167, 167, 169, 170, 171, 172, 173, 175, 175, 177, 178, 179, 180,
                    181, 182, 183, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 197, 198,
                    198, 200, 201, 201, 203, 204, 204, 206, 208, 209, 209, 211, 212, 213, 213, 214, 216, 216, 217, 218, 219, 220,
                    220, 222, 223, 223, 224, 226, 227, 228, 228, 229, 230, 231, 232, 232, 233, 234, 235, 235,
                    235, 236, 237, 238, 238, 239, 239, 240, 242, 243, 243, 244, 244, 244, 245, 246, 246, 247,
                    247, 247, 248, 248, 249, 249, 250, 250, 250, 250, 250, 251, 251, 251, 252, 252, 252, 252,
                    253, 253, 253, 253, 253, 253, 253, 253, 253, 255
            };


            // Texel i takes bytes i*4 to i*4+3 in R, G, B, A order, with alpha fixed at 255. For
            // example, i=0 gives 19, 37, 51, 255 at bytes 0 to 3, and i=10 gives 20, 39, 52, 255
            // at bytes 40 to 43.
            for (int i = 0; i < 256; i++) {
                maskData[i * 4 + 3] = (byte) 255;
                // The (byte) cast keeps the low 8 bits, so values above 127 are negative as Java
                // bytes but keep their unsigned bit pattern; 255 becomes -1, stored as 0xFF.
                maskData[i * 4 + 0] = (byte) CurveR[i];
                maskData[i * 4 + 1] = (byte) CurveG[i];
                maskData[i * 4 + 2] = (byte) CurveB[i];
            }
            ByteBuffer m_GLRgbBuffer;
            // wrap uses maskData itself as the backing array, and the width of 256 and height of 1
            // passed next tell loadTexture how the 1024 bytes are laid out.
            m_GLRgbBuffer = ByteBuffer.wrap(maskData);
            mMaskId[0] = OpenGlUtils.loadTexture(m_GLRgbBuffer, 256, 1, -1);
        }
    }

    /**
     * The sampler gets the value 1 because the texture is bound on GL_TEXTURE1; changing one
     * without the other would make the shader sample the wrong unit.
     */
    private void addMaskToGL() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the texture, then resets the slot to -1 so the next init rebuilds the table.
        GLES20.glDeleteTextures(1, mMaskId, 0);
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();

        // Rewinds the byte buffer, because the FloatBuffer view used in setRotation has its own
        // position; this way GL reads from the first coordinate on each draw.
        mGLMaskCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 4 * 8 bytes hold eight 4-byte floats: four vertices of two coordinates each, matching
        // the size 2 passed to glVertexAttribPointer.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 8);
        buffer.order(ByteOrder.nativeOrder());
        final FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(textureCords);
        floatBuffer.flip();
        mGLMaskCoordinatesBuffer = buffer;
    }


}
