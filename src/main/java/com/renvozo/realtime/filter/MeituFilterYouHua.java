/*
 * Applies a fragment-shader effect that samples two asset textures through mt_mask_0 and mt_mask_1
 * on units 1 and 2. onInit looks up the locations and passes the loading to runOnDraw, and
 * createTextures fills the slots still at -1. Before each draw, onDrawArraysPre binds both
 * textures and feeds the aTextCoord buffer built by setRotation. onDestroy deletes both textures
 * and resets the slots to -1 so a later init reloads them.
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

public class MeituFilterYouHua extends MeituFilter {

	private static final String YouHua_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_YouHua.mtsl2";
	
	private int mGLAttribMaskCoordinateHandle;

	private int[] mUniformMaskHandle = new int[2];
	/**
	 * -1 marks a slot whose texture is not loaded yet.
	 */
	private int[] mMaskId = new int[]{-1, -1};
	
	private Context mContext;
	
	private ByteBuffer mGLMaskCoordinatesBuffer;
	
	public MeituFilterYouHua(Context context){
		super(YouHua_FRAGSHADER_PATH);
		mContext = context;
		// Builds the coordinate buffer in the constructor so the first draw has one.
		setRotation(Rotation.NORMAL, false, false);
	}
	
	@Override
	public void onInit(int renderType) {
		super.onInit(renderType);
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");
		mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_1");
		
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				createTextures();				
			}			
		});
	}
	
	/**
	 * Loads only the missing slots. The unit made active before each upload matches the one
	 * addMaskToGL binds that slot to, and each bitmap is recycled once it is uploaded.
	 */
	private void createTextures()
	{
		if (mMaskId[0] == -1)
		{
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/YouHua.jpg");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
			bitmap.recycle();			
		}
		
		if (mMaskId[1] == -1)
		{
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/MTVividLight50.png");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1, false);
			bitmap.recycle();
		}		
	}
	
	/**
	 * Slot 0 goes to unit 1 and slot 1 to unit 2, and each sampler uniform is set to its unit
	 * number.
	 */
	private void addMaskToGL() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[1]);
		GLES20.glUniform1i(mUniformMaskHandle[1], 2);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets both slots to -1 after deletion so the next createTextures run reloads them.
		GLES20.glDeleteTextures(2, mMaskId, 0);
		mMaskId[0] = -1;
		mMaskId[1] = -1;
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

        // Room for 8 floats (4 vertices × 2); native byte order so GL reads them correctly.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(rotatedTex);
        fBuffer.flip();
        
        mGLMaskCoordinatesBuffer = bBuffer;
    }

}
