/*
 * getRotation gives a fresh copy of one of four fixed corner tables, then mirrors u, v or both in
 * that copy. Because it clones, callers may change the result without touching the shared tables.
 */
package com.renvozo.realtime.util;

/**
 * Texture coordinates for GPUImageRenderer.CUBE's four corners, turned and flipped.
 */
public class TextureRotationUtil {

    /**
     * Each pair is u,v for one of CUBE's corners, in CUBE's order. Example: the first corner,
     * (-1,-1), samples (0,1).
     */
    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotated;
        // A null rotation throws NullPointerException here, as any switch on an enum does.
        switch (rotation) {
            case ROTATION_90:
                rotated = TEXTURE_ROTATED_90.clone();
                break;
            case ROTATION_180:
                rotated = TEXTURE_ROTATED_180.clone();
                break;
            case ROTATION_270:
                rotated = TEXTURE_ROTATED_270.clone();
                break;
            // Any value not listed uses the unrotated table.
            default:
                rotated = TEXTURE_NO_ROTATION.clone();
                break;
        }
        // Even indices are u and odd ones are v. Example: with flipHorizontal, the unrotated first
        // pair (0,1) becomes (1,1).
        for (int i = 0; i < rotated.length; i += 2) {
            if (flipHorizontal) {
                rotated[i] = 1.0f - rotated[i];
            }
            if (flipVertical) {
                rotated[i + 1] = 1.0f - rotated[i + 1];
            }
        }
        return rotated;
    }
}
