/*
 * Applies a shader whose extra input is a lookup texture built in code rather than loaded from a
 * file. createTextures fills it from three integer tables, one per color channel, and uploads it
 * to texture unit 1. In onDrawArraysPre it is bound there, its sampler uniform is set to 1 and a
 * rotated coordinate buffer is attached to the coordinate attribute. onDestroy frees the texture
 * and marks it for rebuilding on the next init.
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

public class MeituFilterNuanNuan extends MeituFilter
{
	private static final String NuanNuan_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_NuanNuan.mtsl2";

	private Context mContext;

	private int mGLAttribMaskCoordinateHandle;
	private int[] mUniformMaskHandle = new int[1];
	/**
	 * Name of the lookup texture, -1 until built. createTextures skips building when it holds any
	 * other value.
	 */
	private int[] mMaskId = { -1 };
	private ByteBuffer mGLMaskCoordinatesBuffer;

	public MeituFilterNuanNuan(Context context)
	{
		super(NuanNuan_FRAGSHADER_PATH);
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

		// Building is queued with runOnDraw rather than done inline during init.
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				createTextures();
			}
		});

	}

	// Builds a 256x1 RGBA lookup texture from the per-channel curves
	private void createTextures()
	{
		if (mMaskId[0] == -1)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			// Holds four bytes per entry for entries 0 to 255, laid out as R, G, B, A.
			byte[] TextureData = new byte[256 * 4];
			int c[] = {
					0,2,6,11,14,16,18,19,27,28,30,31,34,38,39,41,42,45,47,49,52,53,56,
					58,59,60,61,63,64,67,68,70,71,73,76,77,79,80,81,82,84,85,87,88,89,91,92,95,
					96,97,98,100,101,102,103,104,105,107,108,110,111,113,114,115,117,119,120,121,
					122,123,123,125,126,128,129,130,132,133,134,135,136,138,139,140,141,142,143,144,
					145,146,147,150,151,152,153,153,154,156,157,158,159,160,161,162,163,164,164,166,
					167,168,169,171,171,172,173,174,175,176,177,178,178,179,180,181,182,184,185,186,
					187,187,187,188,189,190,191,192,193,194,194,195,196,197,198,200,200,201,202,202,
					202,203,204,205,206,206,207,208,209,210,211,211,212,212,212,213,214,215,216,217,
					218,219,220,220,220,221,222,222,222,223,224,224,224,225,226,227,228,229,229,229,
					230,230,231,233,234,234,234,235,235,235,236,236,236,237,238,239,240,240,240,240,
					241,242,243,243,243,244,245,246,246,246,247,248,249,249,249,249,250,251,252,252,
					252,252,253,254,254,254,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
					255,255,255,255,255,255,255,255
					};
			int g[] = {
					0,0,0,0,0,2,2,3,7,7,9,10,12,14,14,16,17,19,21,23,23,25,27,29,31,
					32,33,34,34,36,38,39,40,41,42,45,46,48,49,49,51,53,54,55,56,58,59,61,62,63,
					64,65,66,69,70,71,72,73,74,75,76,77,78,79,80,81,83,85,86,87,88,89,92,93,93,
					94,95,96,97,98,99,101,102,103,104,105,106,107,108,109,111,112,113,114,116,117,
					118,119,120,121,123,124,125,126,127,128,130,131,132,133,134,135,136,137,138,140,
					140,141,142,143,144,146,147,148,149,150,151,152,153,154,155,156,157,158,159,160,
					161,161,163,164,165,166,167,168,169,170,171,172,173,173,174,175,177,178,179,180,
					181,182,182,183,183,184,186,187,187,188,189,190,191,192,193,194,194,195,196,197,
					198,199,200,201,202,202,203,204,205,205,206,207,209,209,210,211,212,213,214,214,
					215,216,216,217,218,218,220,220,221,222,223,223,224,225,225,226,226,227,228,229,
					230,230,231,231,232,233,233,234,236,237,238,238,239,240,241,241,242,243,243,244,
					244,245,246,247,247,248,250,250,250,251,252,253,253,253,254,255,255,255,255,255
					};
			int b[] = {
					0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,2,3,4,5,5,5,8,10,11,11,12,
					13,15,16,16,17,18,18,19,21,23,24,25,26,26,27,28,29,30,31,32,34,35,36,36,37,
					39,40,40,42,43,44,45,46,46,47,49,50,51,52,53,56,57,59,60,61,61,62,63,64,65,
					66,67,68,69,70,72,73,74,75,75,76,77,78,79,80,81,82,84,85,86,88,89,90,91,92,
					93,95,96,96,97,98,99,100,101,102,103,105,106,108,109,110,111,112,113,114,115,
					116,117,118,119,120,123,124,126,127,128,129,130,131,132,133,134,135,136,137,138,
					140,141,142,143,144,145,146,147,148,149,150,151,153,154,155,158,159,160,161,162,
					163,164,165,166,167,168,169,170,171,171,173,175,176,177,178,179,181,182,183,184,
					185,185,186,188,189,190,191,193,194,194,195,196,197,198,201,201,202,203,204,205,
					206,206,207,208,210,211,211,212,213,214,215,215,217,219,220,220,221,222,223,224,
					224,225,228,228,229,230,231,232,232,234,235,236,237,238,239,239,240,241,242,243,
					244,246,246,247,249,250,250,252,253,253,254,255
					};
			// Entry i takes the i-th value of each table. For i = 1, the bytes at offsets 4, 5, 6
			// and 7 become 2, 0, 0 and 255, from c[1], g[1], b[1] and the fixed alpha.
			for(int i = 0; i < 256; i++)
			{
				// Alpha is fixed at 255. The cast keeps the bit pattern 0xFF, so reading the byte
				// as unsigned gives 255 again; the same holds for table values from 128 to 255.
				TextureData[i * 4 + 3] = (byte) 255;//a
				TextureData[i * 4 + 0] = (byte) c[i];//r
				TextureData[i * 4 + 1] = (byte) g[i];//g
				TextureData[i * 4 + 2] = (byte) b[i];//b
			}
			ByteBuffer rgbBuffer;
			// wrap uses the array as the buffer content with position 0, so the upload starts at
			// the first entry.
			rgbBuffer = ByteBuffer.wrap(TextureData);
			// Width 256 and height 1 match the 1024 bytes filled above. A different table size
			// needs the array length, the loop bound and these arguments changed together.
			mMaskId[0] = OpenGlUtils.loadTexture(rgbBuffer, 256, 1, -1);
		}
	}

	private void addMaskToGL()
	{
		// Unit 1 here must match the 1 given to the sampler uniform below.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Frees the lookup texture. Setting -1 lets createTextures rebuild it from the tables
		// after a later onInit.
		GLES20.glDeleteTextures(1, mMaskId, 0);
		mMaskId[0] = -1;
	}

	@Override
	protected void onDrawArraysPre()
	{
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		addMaskToGL();
		// Rewound so the attribute pointer starts at the first coordinate.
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
		float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
		// 32 bytes hold eight floats, two per vertex for four vertices. Native order is used
		// because GL reads the buffer bytes as they are.
		ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
		FloatBuffer fBuffer = bBuffer.asFloatBuffer();
		fBuffer.put(rotatedTex);
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}

}
