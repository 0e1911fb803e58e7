/*
 * Runs a shader read from assets that samples an image loaded from style/colorPencil.png on
 * texture unit 1 through mt_tempData1, and passes the output width and height as uniforms. The
 * constructor fills the aTextCoord coordinate buffer, and onInit looks up the handles and queues
 * the image upload. onDrawArraysPre binds the texture, sizes and coordinates before each draw, and
 * onDestroy deletes the texture. mMaskId is -1 whenever no texture exists.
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

public class MeituFilterSuMiao extends MeituFilter {
	private final static String SuMiao_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_SuMiao.mtsl2";
	private int mGLAttribMaskCoordinateHandle;
	private ByteBuffer mGLMaskCoordinatesBuffer;
	private int[] mUniformMaskHandle = new int[1];
	private int mUniformWidthHandle;
	private int mUniformHeightHandle;

	/**
	 * -1 until createTextures uploads the image; onDestroy sets it back to -1.
	 */
	private int[] mMaskId = { -1 };
    private Context mContext;
    
	public MeituFilterSuMiao(Context context) {
		super(SuMiao_FRAGSHADER_PATH);
		mContext = context;
		setRotation(Rotation.NORMAL, false, false);
	}

	public void onInit(int renderType) {
		super.onInit(renderType);
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(
				getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(),
				"mt_tempData1");
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		mUniformWidthHandle = GLES20.glGetUniformLocation(getProgram(), "width");
		mUniformHeightHandle = GLES20.glGetUniformLocation(getProgram(),
				"height");
		// The load is queued; the -1 check inside createTextures keeps a repeated run from
		// uploading the image twice.
		runOnDraw(new Runnable() {
			public void run() {
				createTextures();
			}
		});

	}

	private void createTextures() {
		if (mMaskId[0] == -1) {
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext,
					"style/colorPencil.png");
			// Unit 1 is made active before loading, so the binding made during the upload lands on
			// the unit addMaskToGL samples from.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
			// The bitmap is recycled once loadTexture has returned, which frees its pixel memory
			// after the upload.
			bitmap.recycle();
		}
	}

	private void addMaskToGL() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
		// Width and height are sent on every draw, so a changed output size reaches the shader at
		// the next frame.
		setInteger(mUniformWidthHandle, mOutputWidth);
		setInteger(mUniformHeightHandle, mOutputHeight);
	}

	public void onDestroy() {
		super.onDestroy();
		GLES20.glDeleteTextures(1, mMaskId, 0);
		// Resetting to -1 makes a later init load the image again.
		mMaskId[0] = -1;
	}

	@Override
	protected void onDrawArraysPre() {
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		addMaskToGL();
		// Reset to 0 because glVertexAttribPointer reads from the current position; the 8 floats
		// give two per vertex.
		mGLMaskCoordinatesBuffer.position(0);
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
		// The field is assigned only after its 32 bytes, four vertices with two floats each, are
		// written.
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
