/*
 * Applies a shader filter that blends in an image loaded from the assets and passes per-frame
 * random values to the shader. onInit looks up the attribute and uniform locations and queues
 * creation of the mask texture on unit 1. On each draw, onDrawArraysPre binds it, draws fresh
 * random uniforms in addMaskToGL and points the mask coordinate attribute at the buffer that
 * setRotation built. onDestroy deletes the texture and resets mMaskId to -1 so it can be created
 * again.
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
import java.util.Random;

public class MeituFilterLaoDianYing extends MeituFilter {

	private static final String  LaoDianYing_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_LaoDianYing.mtsl2";
	private int[] mUniformMaskHandle = new int[1];
	private int mUniformRandomValueMinHandle;
	private int mUniformRandomValueMaxHandle;
	private int mUniformFrameCountHandle;
	private int mGLAttribMaskCoordinateHandle;
	private Context mContext;
	private int[] mMaskId = {-1};
	private ByteBuffer mGLMaskCoordinatesBuffer;
	
	public MeituFilterLaoDianYing(Context context){
		super(LaoDianYing_FRAGSHADER_PATH);
		mContext = context;
		// Builds the coordinate buffer in the constructor so it is never null when onDrawArraysPre
		// rewinds it.
		setRotation(Rotation.NORMAL, false, false);
	}
	
	@Override
	public void onInit(int renderType) {
		super.onInit(renderType);
		
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
		mUniformFrameCountHandle = GLES20.glGetUniformLocation(getProgram(), "nFrameCount");
		mUniformRandomValueMinHandle = GLES20.glGetUniformLocation(getProgram(), "RandomValueMin");
		mUniformRandomValueMaxHandle = GLES20.glGetUniformLocation(getProgram(), "RandomValueMax");
		
		
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		
		runOnDraw(new Runnable(){

			@Override
			public void run() {
				createTextures();
			}
		});
	}
	
	private void  createTextures() {
		// Loads only when no texture exists; the bitmap is recycled right after the upload to free
		// its pixel memory.
		if (mMaskId[0] == -1) {
			Bitmap bmp = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/LaoDianYing.jpg");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			mMaskId[0] = OpenGlUtils.loadTexture(bmp, -1, false);
			bmp.recycle();
			bmp = null;
		}
		
	}
	
	private void addMaskToGL() {
			
		    // The random values are redrawn on every draw call, so the shader gets a new frame
		    // flag and range each frame. nFlag is taken modulo nFrameCount, and a flag below
		    // nFlagFrameInit (5) widens the range by one pixel of width, otherwise by one pixel of
		    // height.
		    int nFrameCount = 10;
		    int nFlagFrameInit = nFrameCount/2;
		    Random rand_1 = new Random();
		    float RandomValueMin;
		    int nFlag = rand_1.nextInt()%nFrameCount;
		    
		    Random rand_2 = new Random();
		    RandomValueMin = rand_2.nextInt()%256;
		    
		    double dWidth = 1.0 / mOutputWidth;
		    double dHeight = 1.0 / mOutputHeight;
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
			GLES20.glUniform1i(mUniformMaskHandle[0], 1);

			float RandomValueMax;
			// Scales to texture space and then adds one pixel's size: with RandomValueMin 128 and
			// an output width of 720, Min is 128/255 ≈ 0.502 and Max ≈ 0.502 + 1/720 ≈ 0.503.
			RandomValueMin = (float) (RandomValueMin / 255.0);
			if ( nFlag < nFlagFrameInit)
				RandomValueMax = (float) (RandomValueMin + dWidth);
			else
				RandomValueMax = (float) (RandomValueMin + dHeight);
				
			// These calls use the handles looked up in onInit, so addMaskToGL must only run after
			// onInit.
			setInteger(mUniformFrameCountHandle, nFlag);
			setFloat(mUniformRandomValueMinHandle, RandomValueMin);
			setFloat(mUniformRandomValueMaxHandle, RandomValueMax);
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		GLES20.glDeleteTextures(1, mMaskId, 0);
		mMaskId[0] = -1;
		
	}
	

	@Override
	protected void onDrawArraysPre() {	
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		addMaskToGL();
		// Rewinds before handing the buffer to GL; size 2 with stride 0 reads packed x,y float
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
		// Eight native-order floats, four x,y pairs, for GL to read directly; put overflows if
		// getRotation returns more than eight values.
		ByteBuffer bBuffer = ByteBuffer.allocateDirect(32);
		bBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer fBuffer = bBuffer.asFloatBuffer();
		fBuffer.put(buffer);
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}
}
