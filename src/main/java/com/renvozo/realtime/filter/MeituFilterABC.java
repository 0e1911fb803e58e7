/*
 * Filters the camera image with one 256 by 1 texture decoded from a data file, whose path points
 * either into the app assets or to the file system. onInit looks up the mask sampler, then queues
 * createTextures through runOnDraw so decoding and upload happen on the next draw. Before each
 * draw, onDrawArraysPre enables the mask-coordinate attribute, binds the texture on unit 1 and
 * points the attribute at the rotation buffer. onDestroy deletes the texture and resets its id to
 * -1 so it is rebuilt after a new init.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.realtime.util.MtDataTool;
import com.renvozo.realtime.util.OpenGlUtils;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilterABC extends MeituFilter {

    private static final String ABC_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_ZiRan.mtsl2";

    /**
     * Read as an asset path when mIsAsset is true and as a file-system path otherwise.
     */
    private String mABCMTDataPath = null;
    private boolean mIsAsset = false;

    /**
     * Hides the inherited field of the same name; onInit sets this copy.
     */
    private int mGLAttribMaskCoordinateHandle;
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int[] mUniformMaskHandle = new int[1];
    /**
     * -1 means no texture yet, which is the test createTextures uses.
     */
    private int[] mMaskId = {-1};
    private Context mContext;

    public MeituFilterABC(Context context, String MTDataPath, boolean isFromAsset) {
        super(ABC_FRAGSHADER_PATH);
        this.mContext = context;
        this.mABCMTDataPath = MTDataPath;
        this.mIsAsset = isFromAsset;
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);

        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
        mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        runOnDraw(new Runnable() {
            public void run() {

                createTextures();
            }
        });
    }

    /**
     * If opening the stream fails, the exception is only printed and a null stream is passed on to
     * the decoder; with no data, the lookup texture is left empty.
     */
    private void createTextures() {
        ByteBuffer rgbBuffer;
        // The stream is opened before the slot check, so each call opens it even if the texture
        // already exists.
        InputStream in = null;

        try {
            // False opens the path through FileInputStream, true through the AssetManager of
            // mContext.
            if(!mIsAsset) {
                in = new FileInputStream(mABCMTDataPath);
            }else{
                try {
                    in = mContext.getAssets().open(mABCMTDataPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Decoding and upload happen only while the slot is still -1.
        if (mMaskId[0] == -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
                byte[] textureData = MtDataTool.decodeMTDataFromFile(in);
                // A failed decode gives null, and the null buffer is passed on to loadTexture as
                // is.
                rgbBuffer = textureData == null ? null : ByteBuffer.wrap(textureData);
                // The data is uploaded as a texture 256 texels wide and 1 texel high.
                mMaskId[0] = OpenGlUtils.loadTexture(rgbBuffer, 256, 1, -1);
        }
    }

    private void addMaskToGL() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
        // Sampler value 1 matches the GL_TEXTURE1 unit selected just above.
        GLES20.glUniform1i(mUniformMaskHandle[0], 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, mMaskId, 0);
        // Reset so the next createTextures decodes and uploads again.
        mMaskId[0] = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // The attribute array is enabled again before every draw, not just once in onInit.
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        addMaskToGL();

        // Rewound because glVertexAttribPointer reads from the buffer's current position.
        mGLMaskCoordinatesBuffer.position(0);
        // 2 floats per vertex, tightly packed (stride 0), not normalized.
        GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setRotation(Rotation rotation,
                            boolean flipHorizontal, boolean flipVertical) {
        float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // 32 bytes hold 8 floats, x and y for four vertices.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(buffer);
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }
}
