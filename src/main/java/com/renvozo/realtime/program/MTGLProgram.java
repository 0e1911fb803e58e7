/*
 * Turns vertex and fragment sources into a linked GL program. loadProgram first reads both sources
 * from paths, either through NativeLibrary.loadCryptString or from the classpath, then hands them
 * to createProgram. createProgram adapts the fragment source for the camera's external texture,
 * compiles both shaders through compileShader and links them. It also works on its own with
 * sources, which is how GPUImageFilter builds its pass-through. Callers test the result for 0.
 */
package com.renvozo.realtime.program;

import android.opengl.GLES20;
import android.util.Log;

import com.renvozo.core.NativeLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds GL programs from shader sources or from shader files. A source that can't be had, or a
 * compile or link that fails, is logged and gives program 0.
 */
public class MTGLProgram {

    private static final String TAG = "MTGLProgram";

    /**
     * isCrypt: the files are read through NativeLibrary.loadCryptString; otherwise as plain files
     * from the assets on the classpath.
     */
    public static int loadProgram(String vertexPath, String fragmentPath, int renderType, boolean isCrypt) {
        String vertexSource = isCrypt ? NativeLibrary.loadCryptString(vertexPath) : loadPlainSource(vertexPath);
        String fragmentSource = isCrypt ? NativeLibrary.loadCryptString(fragmentPath) : loadPlainSource(fragmentPath);
        // Both sources are read before either is checked. When both are missing, the log names
        // only the vertex path.
        if (vertexSource == null || fragmentSource == null) {
            Log.e(TAG, "could not get shader source " + (vertexSource == null ? vertexPath : fragmentPath));
            return 0;
        }
        int program = createProgram(vertexSource, fragmentSource, renderType);
        if (program == 0) {
            Log.e(TAG, "could not build program from " + vertexPath + " and " + fragmentPath);
        }
        return program;
    }

    /**
     * Any render type but 1 reads the camera's external texture: the fragment source's
     * inputTexture is then sampled as samplerExternalOES.
     */
    public static int createProgram(String vertexSource, String fragmentSource, int renderType) {
        // The extension directive goes first because GLSL ES wants it ahead of other code. Only
        // the exact text "sampler2D inputTexture" is replaced, so any other spelling stays
        // sampler2D.
        if (renderType != 1) {
            fragmentSource = "#extension GL_OES_EGL_image_external : require\n"
                    + fragmentSource.replace("sampler2D inputTexture", "samplerExternalOES inputTexture");
        }
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // Stops before any program object exists; compileShader has already logged the reason.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting after the link only flags the shaders; GL frees them once the program lets go,
        // so the linked program keeps working.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link deletes the program, so the caller gets 0 with nothing to clean up.
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Takes a classpath resource name, not an Android asset path. A missing resource gives null,
     * and so does a read error.
     */
    private static String loadPlainSource(String path) {
        try (InputStream in = MTGLProgram.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
