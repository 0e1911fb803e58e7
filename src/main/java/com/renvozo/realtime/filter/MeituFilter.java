/*
 * Keeps a vertex and a fragment shader path and builds the GL program from them only when onInit
 * runs, since the superclass is given null shader sources. Each onInit loads the program through
 * MTGLProgram and then looks up the shared position, texture and coordinate locations by name.
 * Subclasses call super.onInit first and then look up their own uniforms on getProgram().
 */
package com.renvozo.realtime.filter;

import android.opengl.GLES20;

import com.renvozo.realtime.program.MTGLProgram;

public class MeituFilter extends GPUImageFilter {
    private static final String ORG_VERTEX_SHADER_PATH = "assets/real_filter/shader/Shader_Vertex.mtsl2";
    private static final String ORG_FRAG_SHADER_PATH = "assets/real_filter/shader/Shader_Original.mtsl2";

    private String mVerTexShaderPath;
    private String mFragShaderpath;
    /**
     * Stays -1 in this class, and -1 makes setMix do nothing until a subclass stores a real
     * uniform location here.
     */
    protected int mUniformMixHandle = -1;

    public MeituFilter() {
        this(ORG_VERTEX_SHADER_PATH, ORG_FRAG_SHADER_PATH);
    }

    public MeituFilter(String strFragShaderPath) {
        this(ORG_VERTEX_SHADER_PATH, strFragShaderPath);
    }

    public MeituFilter(String strVerTextShaderPath, String strFragShaderPath) {
        // Null sources are passed so that no shader text is fixed at construction; the program
        // comes from the two stored paths in onInit.
        super(null, null);
        this.mVerTexShaderPath = strVerTextShaderPath;
        this.mFragShaderpath = strFragShaderPath;
    }

    public void setMix(float mix) {
        if (mUniformMixHandle != -1) {
            setFloat(mUniformMixHandle, mix);
        }
    }

    @Override
    public void onInit(int renderType) {
        // The one-argument form always passes true as the last flag, while the two-argument form
        // passes isCrypt through unchanged.
        mGLProgId = MTGLProgram.loadProgram(mVerTexShaderPath, mFragShaderpath, renderType, true);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "aPosition");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "aCameraVetexCoord");
        // Fills the mask-coordinate location that this class inherits, so subclasses can use it
        // after calling super.onInit.
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(mGLProgId, "aTextCoord");
    }

    @Override
    public void onInit(int renderType, boolean isCrypt) {
        mGLProgId = MTGLProgram.loadProgram(mVerTexShaderPath, mFragShaderpath, renderType, isCrypt);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "aPosition");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "aCameraVetexCoord");
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(mGLProgId, "aTextCoord");
    }
}
