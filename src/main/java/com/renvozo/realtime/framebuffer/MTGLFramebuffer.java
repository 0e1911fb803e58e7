/*
 * Manages one offscreen GL framebuffer whose color attachment is an RGBA texture, and reads its
 * pixels back into memory. fetchFramebuffer frees any earlier framebuffer and texture and creates
 * new ones at the given size. bind makes it the render target and sets the viewport to its size,
 * texture exposes the color texture for sampling, and releaseFramebuffer frees both. An id of 0
 * means that object is not allocated.
 */
package com.renvozo.realtime.framebuffer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

public class MTGLFramebuffer {

	private int framebufferID = 0;
	private int textureID = 0;

	private int width = 0;
	private int height = 0;

	public void bind(){
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,framebufferID);
		GLES20.glViewport(0,0,width,height);
	}

	/**
	 * Allocates one int per pixel on the Java heap and retries once after a gc if it runs out of
	 * memory; if the retry also fails, it returns null. glReadPixels reads from whichever
	 * framebuffer is bound, so call bind first. For example, 720x1280 needs 921,600 ints, about
	 * 3.7 MB.
	 */
	public IntBuffer readPixelsToIntBuffer(){
		System.gc();
		IntBuffer intBuffer = null;
		try{
			intBuffer = IntBuffer.allocate(width*height);
		}catch(OutOfMemoryError error){
			try{
				System.gc();
				intBuffer = IntBuffer.allocate(width*height);
			}catch(OutOfMemoryError error1){
				Log.e("lier","IntBuffer allocate create failed");
				return null;
			}
		}
		GLES20.glReadPixels(0,0,width,height,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,intBuffer);
		return intBuffer;
	}

	/**
	 * Copies the raw RGBA ints into a new ARGB_8888 bitmap of the same size, retrying once after a
	 * gc. Returns null if either the read buffer or the bitmap cannot be allocated.
	 */
	public Bitmap readPixelsToBitmap(){
		IntBuffer intBuffer = readPixelsToIntBuffer();
		if(intBuffer == null){
			return null;
		}
		int[] intData = intBuffer.array();
		IntBuffer intDataBuffer;
		// Resets only the buffer position; intData still refers to the same array.
		intBuffer.clear();
		Bitmap bitmap = null;
		try{
			bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		}catch(OutOfMemoryError error){
			try{
				System.gc();
				bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
			}catch(OutOfMemoryError error1){
				Log.e("ljh", "createBitmap create failed");
				return null;
			}

		}
		intDataBuffer = IntBuffer.wrap(intData);
		bitmap.copyPixelsFromBuffer(intDataBuffer);
		return bitmap;
	}

	public int texture(){
		return textureID;
	}

	/**
	 * Frees the old pair first, so calling it again to resize does not leave stale GL objects
	 * behind.
	 */
	public void fetchFramebuffer(int _width, int _height){
		if(framebufferID != 0){
			int[] framebuffers = {framebufferID};
			GLES20.glDeleteFramebuffers(1,framebuffers,0);
			framebufferID = 0;
		}

		if(textureID != 0){
			int[] textures = {textureID};
			GLES20.glDeleteTextures(1,textures,0);
			textureID =0;
		}

		createFramebuffer(_width,_height);
	}

	public void releaseFramebuffer(){
		if(framebufferID != 0){
			int[] framebuffers = {framebufferID};
			GLES20.glDeleteFramebuffers(1,framebuffers,0);
			framebufferID = 0;
		}

		if(textureID != 0){
			int[] textures = {textureID};
			GLES20.glDeleteTextures(1,textures,0);
			textureID = 0;
		}
	}

	/**
	 * Gives the texture storage with no pixel data, using linear filtering and clamping at the
	 * edges, and attaches it as color attachment 0. Both bindings are set back to 0 afterward, so
	 * later GL calls cannot change this framebuffer by accident. Its size is stored for bind and
	 * for the pixel reads.
	 */
	private boolean createFramebuffer(int _width, int _height){
		int[] framebuffers = new int[1];
		int[] textures = new int[1];
		GLES20.glGenFramebuffers(1,framebuffers,0);

		GLES20.glGenTextures(1,textures,0);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textures[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,_width,_height,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,framebuffers[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,textures[0],0);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		textureID = textures[0];
		framebufferID = framebuffers[0];

		width = _width;
		height = _height;

		return true;
	}
}
