/*
 * Applies a shader effect that samples four extra textures alongside the filter's input: three
 * images loaded from app assets, and a 256-by-1 lookup texture built from three per-channel tables
 * in code. onInit looks up the attribute and uniform locations, then passes the per-pixel step
 * sizes and texture creation to runOnDraw. createTextures fills any slot still at -1, and before
 * each draw onDrawArraysPre calls addMaskToGL, which binds the slots to units 1 to 4. setRotation
 * owns the coordinate buffer fed to the aTextCoord attribute. onDestroy deletes the textures and
 * resets the slots to -1 so a later init reloads them.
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

public class MeituFilterYiZhou extends MeituFilter {

	private static final String YiZhou_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_YiZhou.mtsl2";
	private static final String YiZhou_VERTEXSHADER_PATH = "assets/real_filter/shader/Shader_YiZhou_Vertex.mtsl2";
	
	/**
	 * Location of the aTextCoord attribute, which onDrawArraysPre feeds from
	 * mGLMaskCoordinatesBuffer.
	 */
	private int mGLAttribMaskCoordinateHandle;

	/**
	 * Sampler uniform locations; addMaskToGL gives the entry at index k texture unit k+1.
	 */
	private int[] mUniformMaskHandle = new int[4];
	/**
	 * GL texture name per slot; -1 marks a slot not yet loaded, which createTextures checks and
	 * onDestroy restores.
	 */
	private int[] mMaskId = new int[]{-1, -1, -1, -1};
	
	/**
	 * Locations of texelWidthOffset and texelHeightOffset, which receive the reciprocal of the
	 * output size.
	 */
	protected int mUniformWidthOffectHandle;
	protected int mUniformHeightOffectHandle;
	
	private Context mContext;
	
	/**
	 * Direct native-order buffer of 8 floats (4 vertices × 2 coordinates); each setRotation call
	 * replaces it whole.
	 */
	private ByteBuffer mGLMaskCoordinatesBuffer;
	
	public MeituFilterYiZhou(Context context){
		// Unlike the two sibling filters, passes its own vertex shader path as well as the
		// fragment shader path.
		super(YiZhou_VERTEXSHADER_PATH, YiZhou_FRAGSHADER_PATH);
		mContext = context;
		// Builds the coordinate buffer in the constructor so onDrawArraysPre never dereferences a
		// null buffer.
		setRotation(Rotation.NORMAL, false, false);
	}
	
	@Override
	public void onInit(int renderType) {
		// Runs first so that getProgram() is queried only after the base class's init.
		super.onInit(renderType);
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData1");
		mUniformMaskHandle[1] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData2");
		mUniformMaskHandle[2] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData3");
		mUniformMaskHandle[3] = GLES20.glGetUniformLocation(getProgram(), "mt_tempData4");
		
		mUniformWidthOffectHandle = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
		mUniformHeightOffectHandle = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
		
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		// The size-dependent uniforms and the texture uploads are handed to runOnDraw rather than
		// done inline in onInit.
		runOnDraw(new Runnable(){

			@Override
			public void run() {
				// One texel step in normalized coordinates: an output 720 pixels wide gives
				// 1.0/720 ≈ 0.00139. The division is done in double, so a zero size yields
				// Infinity rather than throwing.
				setFloat(mUniformWidthOffectHandle, (float)(1.0 / mOutputWidth));
				setFloat(mUniformHeightOffectHandle, (float)(1.0 / mOutputHeight));
				// Only slots still at -1 are loaded, so running this again does not upload the
				// textures a second time.
				createTextures();				
			}
			
		});
	}
	
	/**
	 * Uploads each missing texture with the unit active that addMaskToGL later binds that slot to.
	 * Each decoded bitmap is recycled as soon as loadTexture returns, since it is not used again
	 * here.
	 */
	private void createTextures()
	{
		if (mMaskId[0] == -1)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai29.jpg");
			mMaskId[0] = OpenGlUtils.loadTexture(bitmap, -1, false);
			bitmap.recycle();
		}
		
		if (mMaskId[1] == -1)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/sucai28.jpg");
			mMaskId[1] = OpenGlUtils.loadTexture(bitmap, -1, false);
			bitmap.recycle();
		}

		if (mMaskId[2] == -1)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			Bitmap bitmap = BitmapTools.loadBitmapFromAssetsPath(mContext, "style/PSOverlay60.png");
			mMaskId[2] = OpenGlUtils.loadTexture(bitmap, -1, false);
			bitmap.recycle();
		}
		
		if (mMaskId[3] == -1)
		{
			// Slot 3 is built from code rather than from an asset: one row of 256 RGBA texels.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		
			// 4 bytes per entry in R, G, B, A order, for indices 0 to 255.
			byte[] lookuptable = new byte[256 * 4]; 
			
			// Each of the three channel tables holds exactly 256 values between 0 and 255, one per
			// index; a shorter table would make the loop below throw
			// ArrayIndexOutOfBoundsException.
			int red[] = { 
					0,   0,   0,   0,   0,   0,   
					0,   0,   0,   0,   0,   0,   
					0,   2,   3,   4,   5,   6,   
					7,   8,   10,  11,  13,  14,  
					15,  16,  17,  18,  19,  21,  
					22,  23,  24,  25,  27,  28,  
					29,  30,  31,  32,  33,  34,  
					35,  37,  38,  41,  42,  43,  
					44,  45,  46,  47,  48,  49,  
					50,  50,  51,  52,  53,  54,   
					55,  58,  60,  62,  63,  64,  
					65,  66,  67,  68,  69,  70,  
					71,  73,  74,  76,  77,  78,  
					79,  80,  81,  82,  84,  85,   
					87,  88,  89,  90,  91,  94,  
					95,  96,  97,  98,  99,  101, 
					102, 103, 104, 105, 106, 108,  
					109, 111, 113, 114, 115, 117,  
					118, 119, 120, 121, 122, 123,  
					124, 125, 126, 128, 130, 131, 
					132, 133, 134, 135, 138, 139,  
					140, 141, 142, 145, 147, 148,
					149, 150, 150, 152, 153, 154,  
					155, 156, 157, 158, 160, 161,  
					163, 165, 166, 167, 168, 169,
					170, 171, 172, 173, 174, 175,  
					176, 177, 178, 180, 182, 183,
					184, 185, 185, 186, 187, 188,  
					190, 191, 192, 193, 194, 195,  
					197, 199, 200, 201, 201, 202,
					203, 204, 205, 206, 207, 208,  
					209, 210, 211, 212, 212, 214,  
					214, 215, 217, 218, 219, 220,
					220, 221, 222, 223, 224, 225,  
					226, 226, 226, 227, 228, 230,  
					230, 231, 232, 233, 234, 234,  
					235, 236, 237, 237, 237, 239,
					240, 241, 241, 243, 244, 245,  
					245, 246, 248, 249, 249, 250,  
					250, 251, 251, 252, 253, 254,
					254, 255, 255, 255, 255, 255,
					255, 255, 255, 255, 255, 255,
					255, 255, 255, 255, 
				}; 
			
			int green[] = {
					0,   0,   0,   0,   0,   0,   0,   0,   
					0,   0,   0,   0,   0,   2,   3,   5,   
					6,   8,   9,   10,  12,  14,  15,  16,  
					17,  18,  19,  21,  22,  24,  25,  26,  
					27,  28,  30,  31,  32,  33,  34,  35,  
					37,  38,  39,  40,  41,  45,  46,  47,  
					48,  49,  50,  51,  52,  53,  54,  55,  
					56,  57,  58,  59,  61,  64,  66,  67,  
					68,  69,  70,  71,  72,  73,  74,  75,  
					76,  78,  79,  81,  82,  84,  85,  86,  
					87,  88,  90,  91,  92,  93,  94,  95,  
					96,  99,  100, 101, 102, 103, 104, 107, 
					108, 109, 110, 111, 112, 114, 115, 117, 
					118, 119, 120, 122, 123, 124, 125, 126, 
					127, 128, 130, 131, 132, 134, 136, 137, 
					138, 139, 140, 141, 143, 144, 145, 146, 
					147, 149, 151, 152, 154, 155, 155, 157, 
					158, 159, 159, 160, 161, 162, 164, 165, 
					167, 168, 169, 170, 171, 172, 173, 174,
					176, 177, 178, 179, 180, 181, 182, 184,
					186, 187, 188, 189, 189, 190, 191, 192,
					193, 194, 195, 196, 197, 199, 201, 202, 
					203, 204, 204, 205, 206, 207, 208, 209, 
					210, 211, 212, 213, 214, 215, 215, 217, 
					217, 218, 219, 220, 222, 223, 223, 224, 
					225, 226, 227, 228, 229, 229, 229, 229,
					230, 232, 232, 233, 234, 235, 236, 236, 
					237, 238, 239, 239, 239, 240, 241, 242,
					242, 244, 245, 246, 246, 247, 249, 250, 
					250, 251, 251, 252, 252, 253, 254, 255,
					255, 255, 255, 255, 255, 255, 255, 255,
					255, 255, 255, 255, 255, 255, 255, 255,
				};
			
			int blue[] = {
					0,   0,   0,   0,   0,   0,  
					2,   4,   5,   7,   8,   9,  
					11,  13,  15,  17,  19,  20,
					21,  22,  24,  25,  26,  27,  
					28,  29,  30,  33,  34,  36,  
					37,  38,  39,  40,  42,  43,  
					44,  45,  46,  47,  48,  49,  
					50,  52,  53,  56,  57,  58,   
					59,  60,  61,  62,  63,  64,  
					65,  66,  67,  69,  70,  71,  
					72,  75,  77,  78,  79,  80,  
					81,  82,  83,  85,  86,  87,  
					88,  90,  91,  93,  94,  95,   
					96,  97,  98,  99,  101, 102, 
					103, 104, 105, 106, 107, 110, 
					111, 112, 113, 114, 115, 118,
					119, 120, 121, 122, 123, 125, 
					126, 127, 128, 129, 130, 132,
					133, 134, 135, 136, 137, 138,
					139, 140, 141, 143, 145, 147,
					148, 149, 150, 151, 153, 154, 
					155, 156, 157, 159, 161, 162, 
					163, 164, 164, 166, 167, 168, 
					169, 170, 171, 172, 174, 175, 
					177, 179, 180, 180, 181, 182,
					183, 184, 185, 186, 187, 188,
					189, 190, 191, 193, 195, 196, 
					197, 198, 198, 199, 200, 201, 
					202, 203, 204, 205, 206, 207,
					210, 211, 212, 213, 213, 214,
					214, 215, 216, 217, 218, 219,
					220, 221, 222, 223, 223, 225, 
					225, 226, 227, 228, 229, 230,
					230, 231, 232, 233, 234, 235, 
					236, 236, 236, 237, 238, 241, 
					241, 242, 242, 243, 244, 244, 
					245, 246, 247, 247, 247, 248,
					249, 250, 250, 251, 252, 253,
					253, 254, 255, 255, 255, 255,
					255, 255, 255, 255, 255, 255,
					255, 255, 255, 255, 255, 255, 
					255, 255, 255, 255, 255, 255,
					255, 255, 255, 255,
				};
	    
			int color; 
			// Texel i gets red[i], green[i], blue[i] and full alpha at bytes 4i to 4i+3; for i =
			// 13 that means bytes 52 to 55 hold 2, 2, 13 and 255.
			for(int i = 0; i < 256; i++) 
			{ 
				// The cast keeps the low 8 bits, so 255 is stored as the signed byte -1, which GL
				// reads back as the unsigned value 255.
				lookuptable[i * 4 + 3] = (byte)255; 
				
				color = red[i]; 
				lookuptable[i * 4 + 0] = (byte)color;
					
				color = green[i]; 
				lookuptable[i * 4 + 1] = (byte)color;

				color = blue[i]; 
				lookuptable[i * 4 + 2] = (byte)color;
			} 
			
			// Wraps the array in a heap buffer; the 256 × 1 size matches the 1024 bytes written
			// above.
			ByteBuffer rgbBuffer = ByteBuffer.wrap(lookuptable);
			mMaskId[3] = OpenGlUtils.loadTexture(rgbBuffer, 256, 1, -1);
		}		
	}
	
	/**
	 * Binds slot k to unit k+1 and sets sampler uniform k to that unit number, so mt_tempData1 to
	 * mt_tempData4 read units 1 to 4.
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
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Deletes all four names, then resets them to -1 so the next createTextures run reloads
		// every slot.
		GLES20.glDeleteTextures(4, mMaskId, 0);
		mMaskId[0] = -1;
		mMaskId[1] = -1;
		mMaskId[2] = -1;
		mMaskId[3] = -1;
	}
	
	/**
	 * Runs before each draw. It enables the attribute again rather than relying on the call in
	 * onInit, binds the four textures, and rewinds the buffer so GL reads from the first float.
	 */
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
	
	/**
	 * Replaces the coordinate buffer with the rotated and flipped coordinates from
	 * TextureRotationUtil, allocating a fresh buffer on every call.
	 */
	public void setRotation(final Rotation rotation,
            final boolean flipHorizontal, final boolean flipVertical) {
        float[] rotatedTex = TextureRotationUtil.getRotation(rotation,
                flipHorizontal, flipVertical);

        // 32 bytes hold 8 floats, and a longer array would throw BufferOverflowException; native
        // byte order is needed for GL to read the floats correctly.
        ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fBuffer = bBuffer.asFloatBuffer();
        fBuffer.put(rotatedTex);
        // The flip moves only the float view; the byte buffer kept below stays at position 0, and
        // onDrawArraysPre rewinds it anyway.
        fBuffer.flip();
        
        mGLMaskCoordinatesBuffer = bBuffer;
    }

}
