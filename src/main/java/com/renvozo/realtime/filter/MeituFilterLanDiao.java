/*
 * Applies a fragment-shader colour filter that also samples a second texture built in code: three
 * per-channel tables are packed into a 256x1 RGBA texture on unit 1. onInit looks up the shader's
 * attribute and sampler locations and queues texture creation on the draw queue. On each draw,
 * onDrawArraysPre binds that texture and feeds the mask coordinate attribute from the buffer that
 * setRotation fills. mMaskId also serves as a created flag: -1 means there is no texture, and
 * onDestroy deletes the texture and restores -1 so a later onInit builds it again.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.realtime.util.OpenGlUtils;
import com.renvozo.realtime.util.Rotation;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeituFilterLanDiao extends MeituFilter {

	private static final String  LanDiao_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_LanDiao.mtsl2";
	private int[] mUniformMaskHandle = new int[1];
	private int mGLAttribMaskCoordinateHandle;
	private Context mContext;
	/**
	 * Holds the GL texture name, with -1 meaning not yet created; it is a one-element array
	 * because glDeleteTextures takes an array and an offset.
	 */
	private int[] mMaskId = {-1};
	/**
	 * Direct native-order buffer of mask texture coordinates, replaced as a whole by setRotation
	 * and rewound before each draw.
	 */
	private ByteBuffer mGLMaskCoordinatesBuffer;
	
	
	public  MeituFilterLanDiao(Context context){
		super(LanDiao_FRAGSHADER_PATH);
		mContext = context;
		// Fills mGLMaskCoordinatesBuffer up front so onDrawArraysPre never sees it null, even if
		// setRotation is never called again.
		setRotation(Rotation.NORMAL, false, false);
	}
	
	@Override
	public void onInit(int renderType) {
		super.onInit(renderType);
		
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(), "mt_mask_0");

		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		
		// Texture creation is deferred through the base class's runOnDraw queue instead of running
		// inside onInit itself.
		runOnDraw(new Runnable(){
			@Override
			public void run() {
				createTextures();
			}
		});
	}
	
	private void createTextures(){
		// Repeated draws or a second queued call reuse the existing texture; only the -1 sentinel
		// triggers an upload.
		if(mMaskId[0] == -1){
			// Selecting unit 1 first makes the bind done during the upload land on the same unit
			// that addMaskToGL later samples from.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			// 256x1 RGBA lookup table for the color curve.
		    byte[] textureData = new byte[256 * 4];
		    int red[] = {0, 1, 2, 5, 7, 9, 11, 14, 15, 18, 
		    		20, 22, 24, 26, 28, 32, 32, 38, 38, 40, 
		    		43, 44, 47, 48, 51, 53, 55, 56, 58, 60,
		    		62, 66, 63, 68, 66, 68, 70, 72, 73, 75, 
		    		77, 78, 80, 82, 83, 84, 87, 91, 90, 95, 
		    		93, 94, 96, 98, 99, 100, 102, 103, 105, 106,
		    		108, 109, 111, 115, 114, 119, 116, 118, 119, 120,
		    		121, 123, 125, 126, 127, 128, 129, 131, 132, 137,
		    		135, 140, 138, 139, 140, 141, 142, 143, 145, 146, 
		    		147, 148, 149, 150, 152, 155, 154, 159, 156, 157,
		    		158, 159, 160, 161, 162, 163, 164, 165, 166, 167,
		    		168, 172, 170, 174, 172, 173, 174, 175, 176, 177,
		    		178, 179, 179, 180, 181, 182, 183, 186, 184, 189, 
		    		186, 187, 187, 189, 189, 191, 191, 192, 193, 193, 
		    		193, 194, 196, 199, 197, 201, 199, 199, 200, 201,
		    		201, 202, 203, 203, 204, 205, 205, 206, 207, 209,
		    		209, 211, 209, 210, 210, 211, 212, 213, 213, 214, 
		    		214, 215, 216, 217, 217, 219, 218, 221, 220, 220,
		    		220, 221, 221, 222, 223, 223, 224, 224, 225, 225,
		    		226, 227, 226, 229, 228, 228, 228, 229, 230, 231,
		    		231, 231, 232, 232, 233, 233, 234, 234, 235, 236,
		    		235, 236, 237, 237, 237, 238, 238, 239, 239, 240,
		    		240, 240, 241, 241, 242, 243, 242, 243, 244, 244,
		    		244, 245, 245, 245, 245, 246, 247, 247, 247, 248,
		    		248, 249, 249, 250, 250, 250, 250, 251, 251, 251,
		    		252, 252, 252, 253, 254, 255};
			int green[] = {0, 1, 2, 5, 6, 7, 10, 11, 13, 15, 
					17, 19, 21, 22, 25, 27, 27, 32, 32, 35, 
					36, 37, 40, 41, 43, 45, 46, 48, 49, 51, 
					53, 56, 54, 58, 57, 58, 60, 62, 63, 64,
					66, 68, 70, 71, 72, 74, 75, 79, 78, 83, 
					81, 82, 84, 85, 86, 88, 89, 90, 93, 94, 
					95, 96, 98, 102, 100, 105, 103, 104, 105, 107,
					108, 109, 110, 111, 113, 114, 115, 116, 119, 122,
					120, 125, 123, 124, 125, 126, 127, 129, 130, 131,
					132, 133, 134, 135, 137, 140, 138, 144, 140, 142, 
					143, 144, 146, 147, 148, 149, 150, 150, 151, 152, 
					154, 157, 155, 160, 157, 159, 160, 161, 162, 163, 
					164, 165, 166, 167, 167, 168, 169, 173, 171, 175,
					173, 174, 174, 175, 176, 177, 178, 179, 180, 180,
					182, 182, 183, 187, 185, 189, 186, 187, 188, 188, 
					189, 190, 191, 192, 193, 194, 195, 195, 196, 198,
					197, 200, 199, 200, 201, 202, 202, 202, 203, 204, 
					205, 206, 206, 207, 208, 210, 209, 212, 210, 211, 
					212, 212, 213, 214, 214, 215, 216, 216, 217, 218,
					218, 221, 219, 222, 221, 222, 222, 223, 223, 224,
					225, 225, 225, 226, 227, 228, 229, 230, 229, 231, 
					231, 231, 232, 232, 233, 233, 234, 235, 235, 235, 
					236, 237, 238, 239, 238, 239, 240, 240, 240, 241,
					241, 242, 243, 243, 243, 244, 245, 245, 246, 246, 
					247, 248, 248, 248, 248, 249, 250, 250, 250, 251, 
					252, 252, 252, 253, 254, 255};
			
			int blue[] = {0, 1, 3, 5, 6, 8, 11, 13, 15, 16,
					18, 20, 22, 24, 25, 29, 29, 35, 35, 36, 
					38, 39, 43, 44, 45, 47, 49, 52, 53, 54,
					56, 60, 57, 62, 61, 63, 64, 65, 67, 69,
					71, 73, 74, 75, 77, 78, 81, 84, 83, 88,
					87, 88, 89, 91, 92, 94, 96, 97, 99, 100, 
					102, 102, 105, 109, 107, 112, 110, 111, 113, 114,
					116, 117, 118, 119, 120, 122, 123, 124, 127, 130, 
					128, 134, 131, 132, 134, 135, 136, 137, 139, 140, 
					141, 142, 143, 144, 146, 150, 147, 153, 151, 152,
					153, 154, 155, 156, 157, 158, 159, 160, 161, 162,
					164, 167, 165, 170, 167, 168, 169, 170, 171, 172,
					173, 174, 175, 176, 177, 178, 180, 182, 181, 185,
					183, 184, 185, 186, 187, 188, 189, 189, 190, 191,
					192, 193, 194, 196, 195, 198, 197, 198, 199, 200,
					200, 201, 202, 203, 203, 204, 205, 205, 207, 208,
					208, 210, 209, 209, 210, 211, 212, 213, 213, 214,
					215, 215, 216, 217, 218, 219, 218, 221, 220, 220, 
					221, 222, 222, 223, 223, 224, 225, 226, 226, 226,
					227, 228, 228, 230, 229, 230, 231, 231, 231, 232,
					232, 233, 233, 234, 234, 235, 236, 236, 236, 237,
					237, 238, 238, 238, 239, 240, 240, 240, 241, 241,
					241, 242, 242, 243, 243, 243, 244, 244, 245, 245, 
					246, 246, 246, 247, 247, 247, 247, 248, 248, 249, 
					249, 250, 250, 250, 251, 251, 251, 251, 252, 252, 
					252, 253, 253, 253, 254, 254};

			    
		    // Each of red, green and blue must have at least 256 entries or this loop throws
		    // ArrayIndexOutOfBoundsException. Texel i occupies bytes 4i to 4i+3 in R, G, B, A
		    // order, so i = 2 fills bytes 8 to 11 with red[2], green[2], blue[2] and 255.
		    for (int i = 0; i < 256; i ++)
		    {
		        // The (byte) casts keep the bit pattern: 255 becomes -1 as a Java byte but is
		        // still 0xFF to GL, so values above 127 are uploaded unchanged.
		        textureData[i * 4 + 3] = (byte) 255;
		        textureData[i * 4 + 0] = (byte) red[i];
		        textureData[i * 4 + 1] = (byte) green[i];
		        textureData[i * 4 + 2] = (byte) blue[i];
		    }
		     
		    ByteBuffer rgbBuffer = ByteBuffer.wrap(textureData);
		    // Width 256 and height 1 must match the 1024-byte array; the returned GL name replaces
		    // the -1 sentinel.
		    mMaskId[0] = OpenGlUtils.loadTexture(rgbBuffer, 256, 1, -1);
		}
	}
	
	private void addMaskToGL(){
		
		// The sampler value 1 must equal the unit chosen here, GL_TEXTURE1; changing one without
		// the other makes the shader read whatever is bound on the other unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resetting to -1 after the delete lets the createTextures queued by the next onInit
		// upload a fresh table.
		GLES20.glDeleteTextures(1, mMaskId, 0);
		mMaskId[0] = -1;
	}

	@Override
	protected void onDrawArraysPre() {	
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		
		/* add user data to GL */
		addMaskToGL();
		
		// Rewinds the byte buffer, whose position the float view's flip never moved, so GL reads
		// the coordinates from the start; size 2 with stride 0 means tightly packed x,y float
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
		// 32 bytes hold eight floats, four x,y coordinate pairs; put throws
		// BufferOverflowException if getRotation returns more than eight values.
		ByteBuffer bBuffer = ByteBuffer.allocateDirect(32);
		// Native byte order is needed because GL reads the floats straight from this direct
		// buffer's memory.
		bBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer fBuffer = bBuffer.asFloatBuffer();
		fBuffer.put(buffer);
		// The flip changes only the float view's limit and position; the byte buffer keeps its own
		// position, which onDrawArraysPre resets.
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}
}
