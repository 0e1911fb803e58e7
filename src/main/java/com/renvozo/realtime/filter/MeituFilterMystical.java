/*
 * Runs a fragment shader that samples three extra images besides the input, each in its own
 * texture unit. The images are read through NativeLibrary.loadCryptImage and uploaded to units 1,
 * 2 and 3. In onDrawArraysPre they are rebound to those units, the three sampler uniforms are set
 * to 1, 2 and 3, and the shared texture-coordinate buffer is attached. onDestroy deletes all three
 * textures and resets them, so the next init reloads them.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.util.OpenGlUtils;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilterMystical extends MeituFilter
{
	private static final String Mystical_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_Mystical.mtsl2";
	private Context mContext;

	private int mGLAttribMaskCoordinateHandle;
	private int[] mUniformMaskHandle = new int[3];
	/**
	 * Texture names for the three images, where -1 means not loaded. Each slot is tested on its
	 * own, so a slot still at -1 is reloaded without touching the others.
	 */
	private int[] mMaskId = { -1,-1,-1};
	private int malpha;
	private ByteBuffer mGLMaskCoordinatesBuffer;

	public MeituFilterMystical(Context context)
	{
		super(Mystical_FRAGSHADER_PATH);
		mContext = context;
		setRotation(Rotation.NORMAL, false, false);
	}

	@Override
	public void onInit(int renderType)
	{
		super.onInit(renderType);
		// These lookups come after super.onInit, so getProgram is queried once the base class has
		// done its init.
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");
		mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData2");
		mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData3");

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
			// Each image is uploaded with a different active unit, matching the unit it is bound
			// to in addMaskToGL.
			Bitmap mask = NativeLibrary.loadCryptImage("assets/style/361");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			mMaskId[0] = OpenGlUtils.loadTexture(mask, -1, false);
			mask.recycle();
		}
		if (mMaskId[1] == -1)
		{		
			Bitmap mask = NativeLibrary.loadCryptImage("style/PSScreen.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			mMaskId[1] = OpenGlUtils.loadTexture(mask, -1, false);
			mask.recycle();
		}
		if (mMaskId[2] == -1)
		{
			Bitmap mask = NativeLibrary.loadCryptImage("style/361JB.jpg");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			mMaskId[2] = OpenGlUtils.loadTexture(mask, -1, false);
			mask.recycle();
		}
	}

	private void addMaskToGL()
	{
		// Each unit must stay paired with its uniform value: slot 0 is read from unit 1, slot 1
		// from unit 2 and slot 2 from unit 3. If one number changes, the other must change with
		// it.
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
	public void onDestroy()
	{
		super.onDestroy();
		// One call deletes all three names in the array. Each slot then goes back to -1 for the
		// load test in createTextures.
		GLES20.glDeleteTextures(3, mMaskId, 0);
		mMaskId[0] = -1;
		mMaskId[1] = -1;
		mMaskId[2] = -1;
	}

	@Override
	protected void onDrawArraysPre()
	{
		// Enables the coordinate attribute, binds the three images, then points the attribute at
		// the eight-float buffer from its start.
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
		float[] rotatedTex = TextureRotationUtil.getRotation(rotation,flipHorizontal, flipVertical);

		// Holds four vertices of two floats each, in native order for GL. Flipping the float view
		// does not move the ByteBuffer, whose position onDrawArraysPre rewinds anyway.
		ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
		FloatBuffer fBuffer = bBuffer.asFloatBuffer();
		fBuffer.put(rotatedTex);
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}

}
