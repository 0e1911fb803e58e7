/*
 * Renders a shader pass from FenHongJiaRen_FRAGSHADER_PATH using three extra textures: two images
 * read from the app's assets and a 256×1 RGBA table built in code from three integer arrays. The
 * constructor builds the mask coordinate buffer. onInit looks up the aTextCoord attribute and the
 * mt_mask_0, mt_mask_1 and mt_mask_2 samplers, then queues createTextures through runOnDraw.
 * onDrawArraysPre binds the three textures to units 1, 2 and 3 and sets the coordinate attribute
 * before each draw. onDestroy deletes all three textures and resets their ids to -1, so they are
 * rebuilt on the next init.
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

public class MeituFilterFenHongJiaRen extends MeituFilter {

    private static final String FenHongJiaRen_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_FenHongJiaRen.mtsl2";

    private Context mContext;

    private int[] mUniformMaskHandle = new int[3];
    /**
     * Holds one id per sampler, in the same order as mUniformMaskHandle. A value of -1 means not
     * yet created, and createTextures fills only those slots.
     */
    private int[] mMaskId = new int[]{-1, -1, -1};
    private int mGLAttribMaskCoordinateHandle;
    private ByteBuffer mGLMaskCoordinatesBuffer;

    public MeituFilterFenHongJiaRen(Context context) {
        super(FenHongJiaRen_FRAGSHADER_PATH);

        mContext = context;
        // Doing this in the constructor means the coordinate buffer exists before the first
        // onDrawArraysPre rewinds and uses it.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(this.getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(this.getProgram(), "mt_mask_0");
        mUniformMaskHandle[1] = GLES20.glGetUniformLocation(this.getProgram(), "mt_mask_1");
        mUniformMaskHandle[2] = GLES20.glGetUniformLocation(this.getProgram(), "mt_mask_2");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures() {
        if (mMaskId[0] == -1) {
            // The asset style/sucai1.jpg becomes unit 1 / mt_mask_0; the bitmap is recycled once
            // loadTexture has returned its id.
            Bitmap bmp = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai1.jpg");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mMaskId[0] = OpenGlUtils.loadTexture(bmp, -1, false);
            bmp.recycle();
        }

        if (mMaskId[1] == -1) {
            // The asset style/PSOverlay60.png becomes unit 2 / mt_mask_1, with the same
            // upload-then-recycle order as above.
            Bitmap bmp = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/PSOverlay60.png");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mMaskId[1] = OpenGlUtils.loadTexture(bmp, -1, false);
            bmp.recycle();
        }

        if (mMaskId[2] == -1) {
            ByteBuffer rgbBuffer = null;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            // 256x1 RGBA lookup table built from the per-channel curves below
            byte[] data = new byte[256 * 4];

            // m1, m2 and m3 feed the red, green and blue bytes of column i respectively. Each
            // array must hold at least 256 values, or the fill loop below throws
            // ArrayIndexOutOfBoundsException.
            int[] m1 = {27, 28, 31, 32, 34, 35, 39, 40, 41, 43, 45, 46, 47, 49, 51, 52, 53, 57, 58, 60, 62, 64, 65, 66,
                    67, 69, 70, 72, 72, 74, 75, 76, 77, 79, 80, 83, 84, 87, 88, 89, 90, 92, 93, 94, 95, 96, 98, 99, 100,
                    101, 103, 104, 105, 106, 107, 110, 111, 112, 113, 115, 116, 117, 118, 119, 120, 120, 121, 122, 123,
                    124, 126, 127, 128, 129, 130, 131, 134, 135, 136, 137, 137, 138, 139, 141, 142, 143, 144, 145, 145,
                    146, 147, 148, 149, 150, 151, 152, 153, 154, 156, 157, 157, 158, 159, 160, 161, 162, 163, 164, 164,
                    165, 166, 166, 167, 168, 168, 169, 169, 170, 171, 172, 173, 173, 174, 174, 175, 176, 178, 179, 179,
                    179, 180, 181, 182, 183, 183, 183, 184, 185, 186, 186, 186, 187, 188, 189, 189, 190, 190, 191, 192,
                    192, 192, 193, 193, 194, 195, 195, 196, 197, 197, 198, 199, 199, 200, 201, 201, 202, 202, 203, 203,
                    203, 203, 204, 205, 206, 206, 206, 207, 208, 208, 208, 208, 209, 209, 210, 210, 211, 211, 212, 213,
                    213, 213, 213, 214, 214, 214, 215, 216, 216, 216, 216, 217, 217, 217, 217, 218, 218, 220, 220, 220,
                    221, 222, 222, 222, 222, 223, 223, 224, 224, 224, 225, 226, 226, 226, 227, 227, 227, 227, 227, 228,
                    229, 229, 229, 230, 230, 231, 231, 231, 231, 232, 232, 233, 233, 233, 234, 235, 235, 235, 235, 235,
                    236, 236, 236, 237, 238, 238, 238};

            int[] m2 = {0, 0, 0, 0, 0, 0, 1, 3, 6, 7, 8, 9, 11, 12, 13, 14, 16, 17, 18, 19, 20, 22, 23, 24, 26, 27, 28,
                    29, 30, 31, 33, 34, 35, 36, 37, 39, 40, 42, 43, 44, 45, 46, 47, 48, 51, 52, 53, 54, 55, 56, 57, 59,
                    60, 61, 62, 63, 64, 65, 66, 68, 69, 70, 71, 72, 72, 73, 75, 76, 78, 79, 80, 81, 82, 83, 85, 86, 87,
                    88, 89, 90, 91, 93, 94, 95, 96, 97, 98, 99, 100, 102, 103, 104, 105, 106, 107, 108, 110, 111, 112,
                    112, 113, 114, 115, 116, 118, 119, 120, 120, 120, 121, 122, 123, 125, 126, 127, 128, 129, 130, 131,
                    132, 132, 134, 135, 136, 137, 138, 139, 140, 142, 142, 143, 144, 145, 146, 147, 148, 149, 149, 151,
                    152, 153, 154, 155, 156, 156, 157, 159, 160, 161, 162, 162, 163, 164, 164, 165, 165, 167, 168, 168,
                    169, 169, 170, 171, 172, 174, 174, 175, 176, 177, 177, 178, 179, 180, 180, 181, 183, 184, 185, 185,
                    186, 187, 188, 188, 189, 191, 191, 192, 193, 194, 194, 194, 195, 196, 196, 197, 199, 199, 200, 201,
                    202, 202, 203, 204, 204, 205, 207, 208, 208, 209, 210, 210, 211, 212, 212, 213, 214, 216, 216, 216,
                    217, 217, 218, 218, 218, 219, 220, 220, 222, 223, 223, 224, 225, 226, 226, 227, 228, 228, 229, 231,
                    231, 232, 233, 233, 234, 235, 235, 236, 237, 237, 239, 240, 240, 240, 240, 240, 240};

            int[] m3 = {25, 26, 27, 29, 30, 31, 32, 33, 34, 36, 37, 38, 40, 41, 42, 44, 45, 46, 47, 48, 50, 51, 52, 53,
                    54, 55, 57, 58, 59, 61, 62, 63, 65, 66, 67, 68, 69, 70, 72, 72, 73, 74, 75, 76, 77, 79, 80, 81, 82,
                    83, 84, 85, 87, 88, 89, 90, 91, 92, 93, 94, 96, 97, 98, 99, 100, 101, 102, 103, 104, 106, 107, 108,
                    109, 110, 111, 112, 113, 114, 115, 116, 117, 119, 120, 120, 121, 121, 122, 123, 124, 125, 126, 127,
                    128, 129, 130, 131, 132, 133, 133, 134, 135, 136, 137, 138, 139, 140, 141, 141, 142, 143, 144, 145,
                    146, 147, 148, 148, 149, 150, 151, 152, 153, 154, 154, 154, 155, 156, 157, 158, 159, 159, 160, 161,
                    162, 163, 163, 163, 164, 165, 166, 167, 167, 167, 168, 168, 169, 170, 170, 171, 171, 172, 173, 173,
                    174, 175, 175, 176, 176, 177, 178, 179, 179, 180, 180, 181, 182, 182, 183, 183, 184, 184, 185, 185,
                    186, 187, 187, 188, 188, 189, 189, 190, 191, 191, 191, 192, 193, 193, 193, 194, 195, 196, 196, 196,
                    197, 198, 198, 198, 199, 200, 200, 201, 201, 201, 202, 203, 203, 203, 204, 205, 205, 205, 206, 207,
                    207, 208, 208, 208, 209, 210, 210, 210, 211, 212, 212, 212, 213, 213, 214, 214, 215, 215, 216, 216,
                    216, 216, 217, 217, 218, 218, 218, 219, 220, 220, 220, 221, 222, 222, 222, 223, 223, 224, 224, 224,
                    225, 226, 226, 226};


            // Example for i = 0: data[0] = m1[0] = 27, data[1] = m2[0] = 0, data[2] = m3[0] = 25,
            // data[3] = 255.
            for (int i = 0; i < 256; i++) {
                // Alpha is fixed at 255, so every entry is opaque. Casting values above 127 to
                // byte gives a negative Java value with the same bit pattern; for example, 238 is
                // stored as -18 and still arrives as the unsigned byte 238.
                data[i * 4 + 3] = (byte) 255;
                data[i * 4 + 0] = (byte) m1[i];
                data[i * 4 + 1] = (byte) m2[i];
                data[i * 4 + 2] = (byte) m3[i];
            }
            // ByteBuffer.wrap uses the data array as its backing storage with position 0, so
            // loadTexture reads the table from its first byte.
            rgbBuffer = ByteBuffer.wrap(data);

            // The table is uploaded as 256 pixels wide by 1 high, matching the 256 entries filled
            // above; unit 3 was made active just before, as with the other two loads.
            mMaskId[2] = OpenGlUtils.loadTexture(rgbBuffer, 256, 1,
                    -1);
        }
    }

    private void addMaskToGL() {
        // Each glUniform1i value (1, 2, 3) is a texture unit number and must match the
        // glActiveTexture call that precedes the bind.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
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
        // All three ids are deleted. Setting them back to -1 makes the next createTextures reload
        // both images and rebuild the table.
        GLES20.glDeleteTextures(3, mMaskId, 0);
        mMaskId[0] = -1;
        mMaskId[1] = -1;
        mMaskId[2] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        addMaskToGL();
        // The buffer is rewound because glVertexAttribPointer reads from its current position; the
        // attribute takes two floats per vertex.
        mGLMaskCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    /**
     * TextureRotationUtil returns 8 floats (four vertices of two coordinates each) for the given
     * rotation and flips. They are copied into a direct, native-order buffer of 4 × 8 = 32 bytes
     * so GL can read them. Only the ByteBuffer is kept; the FloatBuffer view is used just to write
     * the floats into that same storage. Calling this replaces the buffer used on the next draw.
     */
    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] rotatedBuffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 8);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(rotatedBuffer);
        fb.flip();
        mGLMaskCoordinatesBuffer = bb;
    }

}
