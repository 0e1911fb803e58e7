/*
 * Runs a shader read from assets whose sharpen uniform is set before each draw from a level in
 * FilterParamater, along with texture coordinates fed to aTextCoord. The constructor fills the
 * coordinate buffer through setRotation, and onInit looks up the attribute and uniform handles.
 * onDrawArraysPre(FilterParamater) then maps params.int_value through a small table to the uniform
 * value.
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

public class MeituFilterRuiHua extends MeituFilter {
	private final static String Gauss9H_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_RuiHua.mtsl2";
	/**
	 * Location of the sharpen uniform; mfSize is the last value sent to it.
	 */
	private int mGLSize;
	private float mfSize;

	private int mGLAttribMaskCoordinateHandle;
	private ByteBuffer mGLMaskCoordinatesBuffer;
	private int[] mUniformMaskHandle = null;

	@SuppressWarnings("unused")
	private int[] mMaskId = { -1 };
	@SuppressWarnings("unused")
	private Context mContext;

	public MeituFilterRuiHua(Context context) {
		super(Gauss9H_FRAGSHADER_PATH);
		mContext = context;
		setRotation(Rotation.NORMAL, false, false);
	}

	public void onInit(int renderType) {
		super.onInit(renderType);
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(
				getProgram(), "aTextCoord");

		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

		// This starting value is replaced on every draw by the table lookup in onDrawArraysPre.
		mfSize = 3f;
		mGLSize = GLES20.glGetUniformLocation(getProgram(), "sharpen");
		runOnDraw(new Runnable() {
			public void run() {
				createTextures();
			}
		});
	}

	private void createTextures() {
	}

	private void addMaskToGL() {
	}

	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onDrawArraysPre(FilterParamater params) {
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		addMaskToGL();
		// Reset to 0 because glVertexAttribPointer reads from the buffer's current position.
		mGLMaskCoordinatesBuffer.position(0);
		// Level 3 is used when params is null, and levels above 6 become 6 so the index stays
		// inside the 7-entry table. For example, int_value 1 gives 2.0, and 3 through 6 all give
		// 3.0.
		int nIndex = 3;
		if (params != null) {
			nIndex = params.int_value;
			if (nIndex > 6)
				nIndex = 6;
		}
		float[] pGaussBlur = { 1.0f, 2.0f, 2.0f, 3.0f, 3.0f, 3.0f, 3.0f };
		mfSize = pGaussBlur[nIndex];
		GLES20.glUniform1f(mGLSize, mfSize);
		GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2,
				GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
	}
	

	public boolean isInitialized() {
		return super.isInitialized();
	}

	public void setRotation(final Rotation rotation, final boolean flipHorizontal,
			final boolean flipVertical) {
		float[] textureCords = TextureRotationUtil.getRotation(rotation,
				flipHorizontal, flipVertical);
		// Holds 8 floats, two per vertex, in native byte order as GL reads them; the field is set
		// only after the write is complete.
		ByteBuffer bBuffer = ByteBuffer
				.allocateDirect(32).order(
						ByteOrder.nativeOrder());
		FloatBuffer fBuffer = bBuffer
				.asFloatBuffer();
		fBuffer.put(textureCords);
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}
}
