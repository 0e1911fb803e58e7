/*
 * Stand-in for the maker's native particle renderer, which can't be had. It keeps what it is
 * given and draws nothing.
 */
package com.renvozo.core;

public class DreamFilterJNI {

    public int width;
    public int height;
    public float density;
    public float[] particleParams;
    public String textureName;
    public int drawCount;

    public void initParticle(int width, int height, float density, float[] params, String textureName) {
        this.width = width;
        this.height = height;
        this.density = density;
        this.particleParams = params;
        this.textureName = textureName;
    }

    public void onSurfaceChanged(int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public void onDrawParticle() {
        drawCount++;
    }

    public void releaseGL() {
    }
}
