/*
 * Draws a shader effect that samples three extra images from the app assets next to the main
 * input, one on each of texture units 1, 2 and 3. The constructor builds a direct buffer of
 * texture coordinates for those images. onInit looks up the shader's coordinate attribute and
 * three sampler uniforms, then queues the image loading through runOnDraw instead of doing it at
 * once. Before each draw, onDrawArraysPre binds the three textures, points each sampler at its
 * unit and feeds in the coordinate buffer. onDestroy deletes the textures and resets their ids so
 * a later init loads them again.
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

public class MeituFilterYunDuan extends MeituFilter {
	private static final String YunDuan_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_YunDuan.mtsl2";
	private Context mContext;
	/**
	 * Sampler uniform locations for mt_mask_0..2, in the same order as mMaskId.
	 */
	private int[] mUniformMaskHandle = new int[3];
	private ByteBuffer mGLMaskCoordinatesBuffer;
	private int mGLAttribMaskCoordinateHandle;
	/**
	 * -1 means the slot has no texture yet; createTextures loads only the slots still at -1.
	 */
	private int[] mMaskId = new int[]{-1,-1,-1};
	public MeituFilterYunDuan(Context context){
		super(YunDuan_FRAGSHADER_PATH);
		mContext = context;
		// Must run before the first draw, because onDrawArraysPre reads mGLMaskCoordinatesBuffer
		// without a null check.
		setRotation(Rotation.NORMAL,false,false);
	}
	
	@Override
	public void onInit(int renderType) {
		super.onInit(renderType);
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(),"aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
		mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");
		mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_2");
		// Enabled here once and again in every onDrawArraysPre.
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		
		// Loading is queued with runOnDraw rather than done inside onInit.
		runOnDraw(new Runnable(){
			@Override
			public void run() {
				createTextures();
			}
		});
	}
	/**
	 * For each slot still at -1, the image is decoded from assets, its unit is made active, and it
	 * goes to OpenGlUtils.loadTexture, which returns the stored id; the bitmap is then recycled.
	 * Slot 0 uses unit 1, slot 1 uses unit 2 and slot 2 uses unit 3, matching addMaskToGL.
	 */
	private void createTextures(){
		if(mMaskId[0] == -1){
			Bitmap bmp = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai3.jpg");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			mMaskId[0] = OpenGlUtils.loadTexture(bmp, -1, false);
			bmp.recycle();
		}
		
		if(mMaskId[1] == -1){
			Bitmap bmp = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/chengguang.png");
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
	/**
	 * Texture i is bound to unit i+1, and sampler i is given the number i+1, so each mt_mask_i
	 * reads its own image. A unit number in glUniform1i that differs from the active texture would
	 * make the sampler read the wrong image.
	 */
	private void addMaskToGL(){
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		// 将纹理单元号传递给着色器程序中的遮罩采样器
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
		// 将纹理单元号传递给着色器程序中的遮罩采样器
		GLES20.glUniform1i(mUniformMaskHandle[1], 2);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[2]);
		// 将纹理单元号传递给着色器程序中的遮罩采样器
		GLES20.glUniform1i(mUniformMaskHandle[2], 3);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// All three ids are deleted at once; they are set back to -1 so that createTextures
		// reloads every image after the next onInit.
		GLES20.glDeleteTextures(3, mMaskId, 0);
		mMaskId[0] = -1;
		mMaskId[1] = -1;
		mMaskId[2] = -1;
	}
	@Override
	protected void onDrawArraysPre() {
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		addMaskToGL();
		// Rewinds to the start so GL reads the coordinates from the first float.
		mGLMaskCoordinatesBuffer.position(0);
		// Two floats per vertex, tightly packed (stride 0).
		GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false,
				0, mGLMaskCoordinatesBuffer);
	}

	@Override
	public boolean isInitialized() {
		return super.isInitialized();
	}
	
	/**
	 * Each float takes 4 bytes, so n coordinates need n*4 bytes. The buffer uses native byte order
	 * so GL reads the floats correctly. The byte buffer itself is kept, and onDrawArraysPre
	 * rewinds it before use.
	 */
	public void setRotation(final Rotation rotation,
            final boolean flipHorizontal, final boolean flipVertical) {
		float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
		
		ByteBuffer maskByteBuffer = ByteBuffer.allocateDirect(rotatedTex.length * 4);
		maskByteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer maskCoorBuffer = maskByteBuffer.asFloatBuffer();
		maskCoorBuffer.put(rotatedTex);
		maskCoorBuffer.flip();
		this.mGLMaskCoordinatesBuffer = maskByteBuffer;
	}

}
