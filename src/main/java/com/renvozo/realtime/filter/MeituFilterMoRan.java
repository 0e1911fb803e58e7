/*
 * Runs a fragment shader that samples one extra image alongside the input. The image is loaded
 * from the assets and uploaded once to texture unit 1. In onDrawArraysPre it is rebound there, its
 * sampler uniform is set to 1 and a second set of texture coordinates is fed to the coordinate
 * attribute. The call order is constructor, onInit, drawing, then onDestroy, which frees the image
 * so a later init reloads it.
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

public class MeituFilterMoRan extends MeituFilter
{
	private static final String MoRan_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_MoRan.mtsl2";

	private Context mContext;

	private int mGLAttribMaskCoordinateHandle;
	private int[] mUniformMaskHandle = new int[1];
	/**
	 * Holds the mask texture name, where -1 means not loaded yet; createTextures tests this so the
	 * image is uploaded at most once per init cycle.
	 */
	private int[] mMaskId = { -1 };

	private ByteBuffer mGLMaskCoordinatesBuffer;

	public MeituFilterMoRan(Context context)
	{
		super(MoRan_FRAGSHADER_PATH);
		mContext = context;
		setRotation(Rotation.NORMAL, false, false);
	}

	@Override
	public void onInit(int renderType)
	{
		super.onInit(renderType);
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");

		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

		// The upload is queued with runOnDraw rather than done inline here.
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				createTextures();
			}
		});

	}

	private void createTextures()
	{
		if (mMaskId[0] == -1)
		{
			Bitmap mask = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/moran1.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			// Unit 1 is made active before the upload, the same unit addMaskToGL binds to. The
			// bitmap is recycled straight after, since only the returned texture name is kept.
			mMaskId[0] = OpenGlUtils.loadTexture(mask, -1, false);
			mask.recycle();
		}
	}

	private void addMaskToGL()
	{
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		GLES20.glDeleteTextures(1, mMaskId, 0);
		// Resetting to -1 makes a following onInit reload the mask instead of reusing a deleted
		// name.
		mMaskId[0] = -1;
	}

	@Override
	protected void onDrawArraysPre()
	{
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

		addMaskToGL();

		// Rewinding to position 0 makes GL read from the first of the eight floats.
		mGLMaskCoordinatesBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
	}

	@Override
	public boolean isInitialized()
	{
		return super.isInitialized();
	}

	public void setRotation(final Rotation rotation,
			final boolean flipHorizontal, final boolean flipVertical)
	{
		float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

		// 32 bytes hold 8 floats, two coordinates for each of four vertices. Native byte order is
		// used because GL reads the raw bytes as they are.
		ByteBuffer bBuffer = ByteBuffer.allocateDirect(
				32).order(ByteOrder.nativeOrder());
		FloatBuffer fBuffer = bBuffer.asFloatBuffer();
		fBuffer.put(rotatedTex);
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}

}
