package com.renvozo.realtime.render;

public class GPUImageRenderer {

    /**
     * The full-screen quad, drawn as a triangle strip.
     */
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
}
