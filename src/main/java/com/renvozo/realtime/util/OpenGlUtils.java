package com.renvozo.realtime.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;

/**
 * Uploads textures to the texture unit that is active. A usedTexId of -1 asks for a new texture.
 */
public class OpenGlUtils {

    public static final int NO_TEXTURE = -1;

    /**
     * A null image still gives a texture, left empty, so its slot is filled.
     */
    public static int loadTexture(Bitmap img, int usedTexId, boolean recycle) {
        // A reused id is only rebound, and its filter and wrap settings stay as they were.
        int textureId = bindTexture(usedTexId);
        if (img == null) {
            Log.w("OpenGlUtils", "no image for texture " + textureId);
        } else {
            // This uploads level 0 from the bitmap. GL keeps its own copy, so recycling afterwards
            // is allowed.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
            if (recycle) {
                img.recycle();
            }
        }
        return textureId;
    }

    /**
     * data holds width * height RGBA texels.
     */
    public static int loadTexture(Buffer data, int width, int height, int usedTexId) {
        int textureId = bindTexture(usedTexId);
        // data must hold width * height * 4 bytes. For example, MtDataTool's 256x1 table holds
        // 1024 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        return textureId;
    }

    private static int bindTexture(int usedTexId) {
        if (usedTexId != NO_TEXTURE) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            return usedTexId;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // There are no mipmaps, so LINEAR min filtering keeps the texture complete. Clamp to edge
        // lets ES 2.0 sample sizes that are not powers of two.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
