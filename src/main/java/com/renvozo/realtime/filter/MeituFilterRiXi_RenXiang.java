/*
 * Runs a shader read from assets with a 256x1 RGBA lookup texture. The shader samples the texture
 * on texture unit 1 through the mt_mask_0 uniform and gets its own texture coordinates through the
 * aTextCoord attribute. The constructor fills the coordinate buffer through setRotation. onInit
 * looks up the shader handles and queues creation of the lookup texture, and onDrawArraysPre binds
 * the texture and coordinates before each draw. mMaskId holds the texture name, with -1 meaning no
 * texture exists, and that sentinel ties createTextures and onDestroy together.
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

public class MeituFilterRiXi_RenXiang extends MeituFilter {
	private final static String RiXi_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_RiXi_Phone.mtsl2";

	/**
	 * Location of aTextCoord in the linked program, set in onInit.
	 */
	private int mGLAttribMaskCoordinateHandle;
	private ByteBuffer mGLMaskCoordinatesBuffer;
	/**
	 * Single-element array holding the location of the mt_mask_0 sampler uniform.
	 */
	private int[] mUniformMaskHandle = new int[1];

	/**
	 * Name of the lookup texture, kept in an array so it can be passed straight to
	 * glDeleteTextures; -1 means it has not been created yet.
	 */
	private int[] mMaskId = { -1 };
    private Context mContext;
    
	public MeituFilterRiXi_RenXiang(Context context) {
		super(RiXi_FRAGSHADER_PATH);
		mContext = context;
		// Builds the coordinate buffer at construction, so onDrawArraysPre never finds
		// mGLMaskCoordinatesBuffer null even if setRotation is never called again.
		setRotation(Rotation.NORMAL, false, false);
	}

	public void onInit(int renderType) {
		super.onInit(renderType);
		// The handles are read only after super.onInit, because getProgram needs the program that
		// the parent sets up there.
		mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(
				getProgram(), "aTextCoord");
		mUniformMaskHandle[0] = GLES20.glGetUniformLocation(getProgram(),
				"mt_mask_0");

		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		// Creation is queued rather than done here; the -1 check in createTextures keeps a
		// repeated run from making a second texture.
		runOnDraw(new Runnable() {
			public void run() {
				createTextures();
			}
		});

	}

	// Builds a 256x1 RGBA color lookup texture from the per-channel curves
	private void createTextures() {
		if (mMaskId[0] == -1) {
			// Selecting unit 1 first means the binding made while loading lands on unit 1, the
			// unit addMaskToGL samples from, and leaves unit 0 alone.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			byte textureData[] = new byte[256 * 4];

			int[] arrayRed = new int[] { 16, 17, 18, 19, 21, 22, 22, 23, 25,
					26, 29, 30, 31, 32, 33, 34, 35, 35, 37, 38, 39, 41, 42, 43,
					44, 46, 47, 47, 49, 50, 51, 52, 54, 55, 56, 58, 59, 60, 61,
					62, 63, 65, 66, 67, 68, 69, 70, 72, 73, 73, 76, 77, 78, 79,
					80, 81, 82, 83, 84, 85, 86, 87, 88, 88, 91, 92, 94, 95, 96,
					97, 98, 98, 99, 100, 101, 102, 103, 104, 105, 106, 108,
					109, 110, 111, 113, 114, 115, 116, 117, 118, 119, 120,
					121, 122, 123, 125, 125, 126, 127, 128, 129, 130, 130, 132,
					133, 134, 135, 136, 137, 138, 139, 140, 140, 142, 143, 144,
					145, 146, 147, 148, 148, 150, 150, 151, 152, 152, 153, 154,
					155, 156, 156, 157, 159, 160, 161, 161, 163, 164, 165, 165,
					167, 168, 168, 169, 170, 171, 171, 172, 173, 173, 174, 175,
					175, 177, 178, 178, 178, 179, 179, 181, 181, 182, 182, 183,
					184, 184, 185, 185, 186, 186, 187, 188, 188, 189, 189, 190,
					190, 191, 192, 194, 194, 195, 195, 196, 196, 197, 197, 198,
					198, 199, 199, 200, 200, 200, 201, 201, 202, 203, 203, 203,
					203, 204, 204, 204, 205, 205, 206, 206, 207, 207, 207, 208,
					208, 209, 209, 211, 211, 212, 212, 213, 213, 213, 214, 214,
					215, 215, 215, 216, 216, 218, 218, 218, 219, 220, 220, 220,
					221, 221, 221, 222, 222, 223, 223, 223, 223, 223, 223, 223,
					223, 223, 223, 223, 223, 223, 223, 223 };

			int[] arrayGreen = new int[] { 26, 27, 28, 29, 32, 33, 36, 37, 38,
					39, 40, 43, 44, 45, 46, 47, 49, 50, 52, 55, 56, 57, 58, 59,
					60, 62, 63, 64, 65, 66, 67, 68, 69, 72, 73, 74, 75, 76, 77,
					78, 79, 80, 82, 83, 84, 85, 86, 89, 90, 91, 92, 94, 95, 96,
					97, 98, 99, 100, 101, 101, 102, 103, 105, 106, 107, 109,
					110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 122,
					124, 125, 126, 127, 128, 129, 130, 131, 132, 132, 133, 134,
					135, 136, 138, 139, 140, 141, 142, 143, 144, 145, 145, 146,
					147, 148, 148, 149, 150, 151, 152, 155, 156, 157, 158, 159,
					159, 159, 160, 161, 162, 163, 164, 165, 165, 166, 167, 168,
					170, 171, 171, 172, 173, 174, 174, 174, 175, 176, 177, 178,
					178, 180, 181, 181, 182, 183, 184, 184, 186, 186, 187, 187,
					188, 189, 189, 190, 191, 191, 192, 193, 193, 194, 195, 195,
					196, 197, 197, 197, 197, 198, 199, 199, 201, 202, 202, 203,
					204, 204, 205, 205, 206, 206, 207, 207, 208, 209, 209, 210,
					210, 210, 210, 211, 211, 212, 212, 213, 213, 214, 214, 214,
					215, 215, 217, 218, 218, 219, 219, 220, 220, 220, 220, 220,
					221, 221, 222, 222, 222, 223, 223, 224, 224, 225, 225, 225,
					226, 226, 227, 227, 227, 228, 228, 229, 229, 229, 230, 230,
					230, 230, 232, 232, 233, 233, 233, 234, 234, 234, 235, 235,
					236, 236, 236, 236, 236, 236, 236, 236, 236, 236 };

			int[] arrayBlue = new int[] { 48, 49, 50, 51, 51, 54, 56, 57, 58,
					62, 63, 63, 64, 66, 67, 67, 70, 70, 71, 72, 73, 74, 76, 78,
					78, 79, 81, 82, 83, 84, 86, 86, 87, 88, 89, 91, 92, 92, 92,
					93, 97, 98, 99, 100, 102, 102, 103, 104, 104, 105, 107,
					107, 107, 108, 111, 112, 113, 114, 115, 115, 116, 116, 118,
					119, 121, 122, 122, 122, 123, 124, 125, 127, 128, 128, 128,
					130, 131, 132, 133, 134, 135, 135, 136, 137, 139, 139, 140,
					141, 143, 143, 144, 145, 146, 146, 147, 148, 149, 149, 150,
					150, 151, 152, 153, 154, 156, 157, 157, 158, 159, 160, 161,
					162, 162, 163, 164, 164, 165, 166, 166, 167, 168, 169, 170,
					170, 171, 171, 172, 173, 174, 175, 176, 177, 177, 178, 179,
					179, 179, 180, 182, 183, 184, 185, 185, 185, 185, 186, 187,
					187, 187, 190, 191, 191, 191, 192, 193, 194, 194, 195, 195,
					196, 197, 197, 197, 198, 198, 199, 199, 200, 201, 202, 202,
					204, 205, 206, 206, 206, 206, 206, 206, 207, 208, 208, 209,
					210, 210, 211, 212, 212, 212, 213, 213, 214, 214, 215, 216,
					216, 217, 217, 217, 217, 217, 219, 220, 220, 220, 220, 221,
					221, 222, 222, 223, 224, 224, 225, 225, 226, 226, 227, 227,
					227, 227, 228, 228, 228, 228, 228, 229, 229, 230, 230, 231,
					231, 232, 232, 232, 233, 233, 233, 234, 234, 234, 234, 235,
					235, 235, 237, 237, 238, 238, 238, 238, 238, 238, 238, 239,
					239 };

			// Each texel takes 4 bytes in R, G, B, A order, with alpha fixed at 255. The arrays
			// are read at indexes 0 to 255, so each must hold at least 256 values. A value such as
			// 223 casts to the byte -33, whose bits GL reads back as unsigned 223.
			for (int index = 0; index < 256; index++) {
				textureData[index * 4 + 3] = (byte) 0xFF;
				textureData[index * 4 + 0] = (byte) arrayRed[index];
				textureData[index * 4 + 1] = (byte) arrayGreen[index];
				textureData[index * 4 + 2] = (byte) arrayBlue[index];
			}

			ByteBuffer rgbBuffer = ByteBuffer.wrap(textureData);
			// The returned texture name replaces the -1 sentinel, so later queued runs skip the
			// rebuild.
			mMaskId[0] = OpenGlUtils
					.loadTexture(rgbBuffer, 256, 1, -1);
		}
	}

	private void addMaskToGL() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskId[0]);
		// Point the mask sampler at texture unit 1
		GLES20.glUniform1i(mUniformMaskHandle[0], 1);
	}

	public void onDestroy() {
		super.onDestroy();

		// Resetting to -1 lets createTextures build a fresh texture if the filter is initialized
		// again.
		GLES20.glDeleteTextures(1, mMaskId, 0);
		mMaskId[0] = -1;
	}

	@Override
	protected void onDrawArraysPre() {
		GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
		addMaskToGL();
		// glVertexAttribPointer reads from the buffer's current position, so the position is reset
		// to 0. The buffer holds 8 floats, two per vertex, which matches the size 2 and stride 0
		// below.
		mGLMaskCoordinatesBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2,
				GLES20.GL_FLOAT, false, 0, mGLMaskCoordinatesBuffer);
	}

	public boolean isInitialized() {
		return super.isInitialized();
	}

	public void setRotation(final Rotation rotation, final boolean flipHorizontal,
			final boolean flipVertical) {
		// The 32-byte buffer fits exactly 8 floats, so a longer coordinate array would make put
		// throw BufferOverflowException.
		float[] textureCords = TextureRotationUtil.getRotation(rotation,
				flipHorizontal, flipVertical);
		// The field is replaced only after the buffer is fully written, so a draw never sees a
		// half-filled buffer.
		ByteBuffer bBuffer = ByteBuffer
				.allocateDirect(32).order(
						ByteOrder.nativeOrder());
		// The float view writes in the byte buffer's native order, which is the order GL uses to
		// read the raw bytes.
		FloatBuffer fBuffer = bBuffer
				.asFloatBuffer();
		fBuffer.put(textureCords);
		// flip sets the float view's limit to the count written; the byte buffer itself stays at
		// position 0, because all writes went through the view.
		fBuffer.flip();
		mGLMaskCoordinatesBuffer = bBuffer;
	}
}
