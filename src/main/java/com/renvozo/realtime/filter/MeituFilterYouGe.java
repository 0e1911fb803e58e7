/*
 * Applies a fragment-shader effect that samples five textures loaded from app assets on units 1 to
 * 5. onInit looks up the aTextCoord attribute and the five sampler uniforms, then passes texture
 * upload to runOnDraw. createTextures loads any slot still at -1, and before each draw
 * onDrawArraysPre binds all five textures and supplies the coordinates. setRotation owns that
 * coordinate buffer, and onDestroy deletes the textures and marks the slots -1 so a later init
 * reloads them.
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

public class MeituFilterYouGe extends MeituFilter {

	private static final String YouGe_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_YouGe.mtsl2";
	
	private int mGLAttribMaskCoordinateHandle;

	/**
	 * Sampler uniform locations for mt_tempData1 to mt_tempData5, in slot order.
	 */
	private int[] mUniformMaskHandle = new int[5];
	/**
	 * GL texture name per slot; -1 means not yet loaded, and onDestroy sets it back.
	 */
	private int[] mMaskId = new int[]{-1, -1, -1, -1, -1};
	
	private Context mContext;
	
	/**
	 * Direct native-order buffer of 4 vertices × 2 floats, replaced on each setRotation call.
	 */
	private ByteBuffer mGLMaskCoordinatesBuffer;
	
	public MeituFilterYouGe(Context context){
		super(YouGe_FRAGSHADER_PATH);
		mContext = context;
		// Builds the coordinate buffer in the constructor so the first draw already has one.
		setRotation(Rotation.NORMAL, false, false);
	}
	
	@Override
	public void onInit(int renderType) {
		super.onInit(renderType);
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");
		mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData2");
		mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData3");
		mUniformMaskHandle[3] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData4");
		mUniformMaskHandle[4] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData5");
		
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		// The texture upload is handed to runOnDraw rather than done inside onInit.
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				createTextures();				
			}			
		});
	}
	
	/**
	 * Each missing slot is decoded, uploaded with the unit that addMaskToGL will bind it to made
	 * active, and its bitmap is then recycled. Slots that already hold a name are skipped.
	 */
	private void createTextures()
	{
		if (mMaskId[0] == -1)
		{
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/hefeng1.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
			bitmap.recycle();			
		}
		
		if (mMaskId[1] == -1)
		{
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/hefeng2.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1, false);
			bitmap.recycle();
		}

		if (mMaskId[2] == -1)
		{
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai4.jpg");
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			mMaskId[2] = OpenGlUtils.loadTexture(bitmap, -1, false);
			
			bitmap.recycle();	
		}
		
		if (mMaskId[3] == -1)
		{
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/hefeng3.png");
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
			mMaskId[3] = OpenGlUtils.loadTexture(bitmap, -1, false);
			
			bitmap.recycle();	
		}
		
		if (mMaskId[4] == -1)
		{
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai5.jpg");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
			
			mMaskId[4] = OpenGlUtils.loadTexture(bitmap, -1, false);			
			bitmap.recycle();	
		}
		
	}
	
	/**
	 * Slot k goes to unit k+1, and sampler mt_tempData(k+1) is set to that unit number; for
	 * example, slot 4 is bound to unit 5.
	 */
	private void addMaskToGL() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
		GLES20.glUniform1i(mUniformMaskHandle[1], 2);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[2]);
		GLES20.glUniform1i(mUniformMaskHandle[2], 3);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[3]);
		GLES20.glUniform1i(mUniformMaskHandle[3], 4);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[4]);
		GLES20.glUniform1i(mUniformMaskHandle[4], 5);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Deletes all five names, then resets them to -1 so createTextures reloads them after a
		// new init.
		GLES20.glDeleteTextures(5, mMaskId, 0);
		mMaskId[0] = -1;
		mMaskId[1] = -1;
		mMaskId[2] = -1;
		mMaskId[3] = -1;
		mMaskId[4] = -1;
	}
	
	@Override
	protected void onDrawArraysPre() {
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		addMaskToGL();
		mGLMaskCoordinatesBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
	}
	
	@Override
	public boolean isInitialized() {
		return super.isInitialized();
	}
	
	public void setRotation(final Rotation rotation,
            final boolean flipHorizontal, final boolean flipVertical) {
        float[] rotatedTex = TextureRotationUtil.getRotation(rotation,
                flipHorizontal, flipVertical);

        // 8 floats fit in 32 bytes; native byte order lets GL read them correctly.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(rotatedTex);
        fBuffer.flip();
        
        mGLMaskCoordinatesBuffer = bBuffer;
    }

}
