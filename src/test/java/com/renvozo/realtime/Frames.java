package com.renvozo.realtime;

import android.graphics.Bitmap;

import com.renvozo.realtime.filter.GPUImageFilter;
import com.renvozo.realtime.render.GPUImageRenderer;
import com.renvozo.realtime.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * The camera app's part of a frame: the buffers it hands the chain, and one preview frame with a
 * capture.
 */
public class Frames {

    /**
     * The name is handed to GL as it stands; nothing here creates that texture.
     */
    public static final int CAMERA_TEXTURE = 7;
    /**
     * 0 is any value but 1, so the programs sample samplerExternalOES.
     */
    public static final int CAMERA_RENDER_TYPE = 0;
    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;
    /**
     * GPUImageFilter's own onDraw does not read the rotation.
     */
    public static final float[] ROTATE = {90f};
    public static final FloatBuffer CUBE = buffer(GPUImageRenderer.CUBE);
    public static final FloatBuffer TEXTURE = buffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    /**
     * The buffer is direct and in native order, as glVertexAttribPointer with a Buffer needs. Each
     * float takes 4 bytes.
     */
    public static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * init, output size, one preview frame, then a capture at 32x24 with the unfiltered copy.
     */
    public static ArrayList<Bitmap> previewAndCapture(GPUImageFilter filter, int renderType) {
        filter.init(renderType);
        filter.onOutputSizeChanged(WIDTH, HEIGHT);
        // TEXTURE also serves as the mask coordinates.
        filter.onDraw(CAMERA_TEXTURE, CUBE, TEXTURE, TEXTURE, ROTATE, false);
        // The capture is 32x24 and leaves the filter back at 64x48 afterwards.
        return filter.drawBitmapArray(CAMERA_TEXTURE, 32, 24, CUBE, TEXTURE, CUBE, TEXTURE, ROTATE, true);
    }
}
