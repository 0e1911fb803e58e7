/*
 * Sets up a shader from a fixed asset path and, before each draw, sends it a blur size picked from
 * a FilterParamater along with the aTextCoord coordinates built by setRotation. onInit finds
 * aTextCoord and the fsize uniform. onDrawArraysPre takes an entry from a seven-value table,
 * divides it by 480 and uploads the result. createTextures and addMaskToGL have empty bodies, so
 * no extra texture is bound.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.realtime.param.FilterParamater;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilterGauss9HValue extends MeituFilter {

    private static final String Gauss9H_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_gauss9HValue.mtsl2";
    private Context mContext;
    private int[] mUniformMaskHandle = null;
    private ByteBuffer mGLMaskCoordinatesBuffer;
    private int mGLAttribMaskCoordinateHandle;
    private int mGLSize;
    private float mfSize;
    private int[] mMaskId = {-1};

    public MeituFilterGauss9HValue(Context context) {
        super(Gauss9H_FRAGSHADER_PATH);
        mContext = context;
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(
                getProgram(),
                "aTextCoord");
        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        // Starting value only; every draw overwrites it from the table.
        mfSize = 3.0f;
        mGLSize = GLES20.glGetUniformLocation(getProgram(), "fsize");
        runOnDraw(new Runnable() {
            public void run() {
                createTextures();
            }
        });
    }

    private void createTextures(){
    }

    private void addMaskToGL(){
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDrawArraysPre(FilterParamater paramater) {

        GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

        addMaskToGL();
        // Rewound so that glVertexAttribPointer reads from the first of the eight floats.
        mGLMaskCoordinatesBuffer.position(0);

        // With no parameter the index stays at 3, which gives 3.0/480 = 0.00625. An int_value
        // above 6 is clamped, so 9 reads entry 6 and also gives 3.0.
        int nIndex = 3;
        if (null != paramater)
        {
            nIndex = paramater.int_value;
            if (nIndex > 6)
                nIndex = 6;
        }
        float[] afGaussBlur = {1.0f, 2.0f, 2.0f, 3.0f, 3.0f, 3.0f, 3.0f};
        mfSize = afGaussBlur[nIndex];
        // Entry 0 sends 1.0/480 ≈ 0.00208, and entries 1 and 2 send 2.0/480 ≈ 0.00417.
        GLES20.glUniform1f(mGLSize, mfSize/480.0f);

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

        // Eight floats, forming four two-component coordinates, go into a direct native-order
        // buffer that GL can read.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(buffer);
        fBuffer.flip();
        mGLMaskCoordinatesBuffer = bBuffer;
    }
}
