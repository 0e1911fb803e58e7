/*
 * Applies a shader filter that combines three images from the assets, each bound to its own
 * texture unit (1, 2 and 3) and its own sampler uniform. onInit finds the locations and queues
 * texture creation on the draw queue. onDrawArraysPre binds all three textures and feeds the mask
 * coordinate attribute from the buffer that setRotation fills. Each slot of mMaskId stays -1 until
 * its image is uploaded, and onDestroy resets all three.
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

public class MeituFilterLiuNian extends MeituFilter {
	
	private static final String  LiuNian_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_LiuNian.mtsl2";
	
	private int mGLAttribMaskCoordinateHandle;
	private ByteBuffer mGLMaskCoordinatesBuffer;
	
	private Context mContext;
	/**
	 * Slot k holds the texture for unit k+1 and sampler mt_tempData(k+1); -1 means not yet
	 * created.
	 */
	private int[] mMaskId = {-1, -1, -1};
	private int[] mUniformMaskHandle = new int[5];
	
	public MeituFilterLiuNian(Context context) {
		super(LiuNian_FRAGSHADER_PATH);
		mContext = context;
		// Builds the coordinate buffer in the constructor so it is never null when onDrawArraysPre
		// rewinds it.
		setRotation(Rotation.NORMAL, false, false);
	}

	@Override
	public void onInit(int renderType) {
		super.onInit(renderType);		 
		
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");
		mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData2");
		mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData3");
	
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				createTextures();
			}
		});
	}
	
	private void createTextures(){
		// Each slot is checked on its own, so only textures still at -1 are loaded. The active
		// unit is chosen before each upload so that its bind lands on the unit addMaskToGL uses
		// for it.
		if (mMaskId[0] == -1) {
			Bitmap bmp = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai3.jpg");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			mMaskId[0] = OpenGlUtils.loadTexture(bmp, -1, false);
			bmp.recycle();
		}
		
		if(mMaskId[1] == -1){
			Bitmap bmp = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/qingse1.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			mMaskId[1] = OpenGlUtils.loadTexture(bmp, -1, false);
			bmp.recycle();
		}
		
		if(mMaskId[2] == -1){
			Bitmap bmp = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/overlayMap.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			mMaskId[2] = OpenGlUtils.loadTexture(bmp, -1, false);
			bmp.recycle();
		}
	}
	
	private void addMaskToGL(){
		
		// Units and sampler values must stay paired: unit 1 with mt_tempData1, 2 with mt_tempData2
		// and 3 with mt_tempData3.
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
		// Deletes all three names in one call, then marks every slot -1 so the createTextures
		// queued by the next onInit reloads them.
		GLES20.glDeleteTextures(3, mMaskId, 0);
		mMaskId[0] = -1;
		mMaskId[1] = -1;
		mMaskId[2] = -1;
	}
	
	@Override
	protected void onDrawArraysPre() {	
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		
		/* add user data to GL */
		addMaskToGL();
		
		// Rewound on each draw so GL reads the coordinates from the start as packed x,y float
		// pairs.
		mGLMaskCoordinatesBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
	}
	
	@Override
	public boolean isInitialized() {
		return super.isInitialized();
	}
	
	public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
		float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
		// 32 bytes are eight native-order floats, four coordinate pairs; a longer array from
		// getRotation would overflow put.
		ByteBuffer bBuffer = ByteBuffer.allocateDirect(32);
		bBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer fBuffer = bBuffer.asFloatBuffer();
		fBuffer.put(buffer);
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}
	
}
