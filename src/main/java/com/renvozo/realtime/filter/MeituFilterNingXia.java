/*
 * Applies a shader that reads two asset images in addition to the input, held in texture units 1
 * and 2. onInit finds the coordinate attribute and two sampler uniforms, then queues the upload.
 * onDrawArraysPre rebinds both images, sets the samplers to their units and attaches the
 * coordinate set built by setRotation. Destroying the filter deletes both textures and marks them
 * for reload.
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

public class MeituFilterNingXia extends MeituFilter
{
	private static final String NingXia_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_NingXia.mtsl2";

	private Context mContext;

	private int mGLAttribMaskCoordinateHandle;
	private int[] mUniformMaskHandle = new int[2];
	/**
	 * Texture names indexed like mUniformMaskHandle. The value -1 is the not-loaded marker that
	 * createTextures checks and onDestroy restores.
	 */
	private int[] mMaskId = { -1,-1 };
	private ByteBuffer mGLMaskCoordinatesBuffer;

	public MeituFilterNingXia(Context context)
	{
		super(NingXia_FRAGSHADER_PATH);
		mContext = context;
		setRotation(Rotation.NORMAL, false, false);
	}

	@Override
	public void onInit(int renderType)
	{
		super.onInit(renderType);
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
		mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");

		// Enabling is repeated in onDrawArraysPre, right before the attribute pointer is set for
		// drawing.
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);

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
			// Each bitmap is recycled right after upload; only the GL texture name is kept.
			Bitmap mask = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/NingXia.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			mMaskId[0] = OpenGlUtils.loadTexture(mask, -1, false);
			mask.recycle();
		}
		if (mMaskId[1] == -1)
		{		
			Bitmap mask = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/VignetteMap.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			mMaskId[1] = OpenGlUtils.loadTexture(mask, -1, false);
			mask.recycle();
		}
	}

	private void addMaskToGL()
	{
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
		
		// The second image is bound to unit 2 and its sampler is set to 2. If the unit changes,
		// both numbers must change together.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
		GLES20.glUniform1i(mUniformMaskHandle[1], 2);
	}
	


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Deletes both names in one call, then restores -1 in each slot.
		GLES20.glDeleteTextures(2, mMaskId, 0);
		mMaskId[0] = -1;
		mMaskId[1] = -1;
	}

	@Override
	protected void onDrawArraysPre()
	{
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		addMaskToGL();

		mGLMaskCoordinatesBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
	}

	@Override
	public boolean isInitialized()
	{
		return super.isInitialized();
	}

	
	public void setRotation(final Rotation rotation,final boolean flipHorizontal, final boolean flipVertical)
	{
		// The constructor calls this with NORMAL and no flips. Calling it again replaces the
		// buffer that onDrawArraysPre attaches next.
		float[] rotatedTex = TextureRotationUtil.getRotation(rotation,flipHorizontal, flipVertical);

		ByteBuffer bBuffer = ByteBuffer.allocateDirect(
				32).order(ByteOrder.nativeOrder());
		FloatBuffer fBuffer = bBuffer.asFloatBuffer();
		fBuffer.put(rotatedTex);
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}

}
