/*
 * Draws one input texture through one GL program into this filter's offscreen framebuffer and
 * returns that framebuffer's texture, so a caller can feed it to the next filter. init builds the
 * program and looks up its attribute and uniform locations. onOutputSizeChanged sizes the
 * framebuffer. onDraw binds the quad, the coordinates and the input texture, runs the queued
 * uniform tasks, and then draws. Subclasses hook in through onInit, onDrawArraysPre,
 * onDrawParticle and onDestroy. setFloat and setInteger only queue a Runnable under a lock; it
 * reaches GL at the next onDraw. After destroy, onDraw hands its input on unchanged until init
 * runs again.
 */
package com.renvozo.realtime.filter;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.renvozo.realtime.framebuffer.MTGLFramebuffer;
import com.renvozo.realtime.param.FilterParamater;
import com.renvozo.realtime.program.MTGLProgram;
import com.renvozo.realtime.render.GPUImageFilterOperation;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of every filter: a pass-through program that draws its input into a framebuffer of its
 * own and hands that framebuffer's texture on to the next filter.
 */
public class GPUImageFilter {

    /**
     * The base never assigns mFilterTable, so getFilterTable returns null unless a subclass sets
     * it to this value.
     */
    public enum FilterTable {
        DREAM_FILTER_TABLE
    }

    /**
     * The render type that reads a previous filter's GL_TEXTURE_2D output; any other value reads
     * the camera's external texture.
     */
    protected static final int RENDER_TYPE_TEXTURE_2D = 1;

    /**
     * Takes each vertex as is and passes aCameraVetexCoord on as textureCoordinate. onInit looks
     * up these attribute names, and a replacement shader that lacks one gets location -1 from
     * glGetAttribLocation.
     */
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aCameraVetexCoord;\n"
            + "attribute vec2 aTextCoord;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = aPosition;\n"
            + "    textureCoordinate = aCameraVetexCoord;\n"
            + "}";

    /**
     * For render types other than 1, MTGLProgram.createProgram rewrites the exact text "sampler2D
     * inputTexture" to samplerExternalOES. That declaration must keep this spelling, with a single
     * space.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n"
            + "}";

    /**
     * Holds uniform updates queued by setFloat and setInteger; they run first in, first out on the
     * next onDraw, after the program is in use. The list itself serves as the lock.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Owned by this filter alone: onOutputSizeChanged sizes it, onDraw draws into it,
     * readPixelsToBitmap reads it, and destroy releases it.
     */
    private final MTGLFramebuffer mFramebuffer = new MTGLFramebuffer();

    protected FilterTable mFilterTable;
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    /**
     * Starts at -1 so onDraw skips the mask attribute until onInit looks it up.
     * glGetAttribLocation also gives -1 when the program has no aTextCoord.
     */
    protected int mGLAttribMaskCoordinateHandle = -1;
    protected int mOutputWidth;
    protected int mOutputHeight;
    protected int mFilterCount;
    /**
     * Set from outside through setmSrcTextID; MeituFilterMeiYan binds it on texture unit 1 as the
     * unfiltered frame.
     */
    protected int mSrcTextID;

    /**
     * Kept from init for two uses: a size-driven rebuild compiles the same sampler type, and
     * onDraw binds the matching texture target.
     */
    private int mRenderType = RENDER_TYPE_TEXTURE_2D;
    private boolean mIsInitialized;
    /**
     * When false, onDraw returns its input untouched, so the filter drops out of a chain without
     * being destroyed.
     */
    private boolean mIsNeedUsing = true;
    private FilterParamater mFilterParamater;
    private GPUImageFilterOperation mFilterOperation;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Final, so every subclass keeps this order: the render type is stored before onInit builds
     * the program, and the filter counts as initialized only after onInit returns. An exception in
     * onInit leaves it uninitialized.
     */
    public final void init(int renderType) {
        mRenderType = renderType;
        onInit(renderType);
        mIsInitialized = true;
    }

    public void onInit(int renderType) {
        // The render type decides whether inputTexture is compiled as sampler2D or
        // samplerExternalOES, and that choice must match the target onDraw binds.
        mGLProgId = MTGLProgram.createProgram(mVertexShader, mFragmentShader, renderType);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "aPosition");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "aCameraVetexCoord");
        mGLAttribMaskCoordinateHandle = GLES20.glGetAttribLocation(mGLProgId, "aTextCoord");
    }

    /**
     * The base's own source is no file, so there is nothing to decrypt.
     */
    public void onInit(int renderType, boolean isCrypt) {
        onInit(renderType);
    }

    /**
     * Clears the initialized flag first, so any later onDraw passes its input through. Subclass
     * cleanup in onDestroy runs last.
     */
    public final void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
        mFramebuffer.releaseFramebuffer();
        onDestroy();
    }

    public void onDestroy() {
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public int getProgram() {
        return mGLProgId;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public FilterTable getFilterTable() {
        return mFilterTable;
    }

    /**
     * A filter whose textures are bound to the output size says true, and is built again when the
     * size changes.
     */
    public boolean needReloadWhenSizeChanged() {
        return false;
    }

    public void onInputSizeChanged(int width, int height) {
    }

    /**
     * The program is rebuilt only for a filter that asks for it and is already initialized, and
     * the rebuild reuses the stored render type. The framebuffer is fetched at the new size in
     * every case. Example: a 64x48 preview followed by a 32x24 capture fetches 32x24, then 64x48
     * again.
     */
    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        if (needReloadWhenSizeChanged() && isInitialized()) {
            // destroy also releases the framebuffer, which is one reason the fetch below comes
            // after this block.
            destroy();
            init(mRenderType);
        }
        mFramebuffer.fetchFramebuffer(width, height);
    }

    /**
     * Stored and handed to onDrawArraysPre on every draw. It may stay null; MeituFilterMeiYan then
     * falls back to its default parameter.
     */
    public void setVideoParamater(FilterParamater paramater) {
        mFilterParamater = paramater;
    }

    public void setIsNeedUsing(boolean isNeedUsing) {
        mIsNeedUsing = isNeedUsing;
    }

    public void setmFilterCount(int filterCount) {
        mFilterCount = filterCount;
    }

    public void setmSrcTextID(int srcTextID) {
        mSrcTextID = srcTextID;
    }

    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, FloatBuffer maskBuffer,
                      float[] rotateDegree, boolean isTransfer) {
        return onDraw(textureId, cubeBuffer, textureBuffer, maskBuffer, rotateDegree, isTransfer, false);
    }

    /**
     * Draws the input through this filter into its own framebuffer and returns that framebuffer's
     * texture; with toScreen, draws into framebuffer 0 at the output size and returns 0. A filter
     * that is switched off or not initialised hands its input on.
     */
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, FloatBuffer maskBuffer,
                      float[] rotateDegree, boolean isTransfer, boolean toScreen) {
        // A filter that is disabled or not initialized binds nothing and draws nothing, so the
        // caller's texture flows straight to the next filter.
        if (!mIsNeedUsing || !mIsInitialized) {
            return textureId;
        }
        // Only the screen path sets a viewport in this method; the offscreen path leaves that to
        // whatever mFramebuffer.bind does.
        if (toScreen) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        } else {
            mFramebuffer.bind();
        }
        GLES20.glUseProgram(mGLProgId);
        // Queued glUniform calls act on the current program, so they can run only after
        // glUseProgram.
        runPendingOnDrawTasks();

        // glVertexAttribPointer reads from the buffer's current position. Rewinding lets the same
        // buffer be passed to many filters and frames. Each vertex takes 2 floats.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // Mask coordinates are bound only when the shader has aTextCoord and a buffer is given;
        // drawBitmapArray passes null here.
        if (mGLAttribMaskCoordinateHandle >= 0 && maskBuffer != null) {
            maskBuffer.position(0);
            GLES20.glVertexAttribPointer(mGLAttribMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, maskBuffer);
            GLES20.glEnableVertexAttribArray(mGLAttribMaskCoordinateHandle);
        }

        // Example: a render type of 0 for the camera binds GL_TEXTURE_EXTERNAL_OES, and 1 binds a
        // previous filter's GL_TEXTURE_2D. This matches the sampler that createProgram compiled.
        int target = mRenderType == RENDER_TYPE_TEXTURE_2D
                ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Unit 0 carries the input. MeituFilterMeiYan uses unit 1 for its second texture in
        // onDrawArraysPre.
        GLES20.glUniform1i(mGLUniformTexture, 0);

        // Runs after the input is bound and before the draw, so subclass uniforms and extra
        // textures apply to this frame.
        onDrawArraysPre(mFilterParamater);
        // Four vertices as a strip cover the two triangles of the quad in cubeBuffer, such as
        // GPUImageRenderer.CUBE.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Runs with the program and target framebuffer still bound, so a subclass can draw over
        // the quad.
        onDrawParticle();

        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(target, 0);
        // Restoring framebuffer 0 means the next filter or the caller starts from the default
        // target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The returned id is the next filter's input; 0 marks a draw that went to the screen.
        return toScreen ? 0 : mFramebuffer.texture();
    }

    protected void onDrawArraysPre(FilterParamater paramater) {
        onDrawArraysPre();
    }

    protected void onDrawArraysPre() {
    }

    protected void onDrawParticle() {
    }

    /**
     * The one-filter form of MTFilterGroup's capture: draws the input at the asked size and reads
     * it back. A single filter has no unfiltered pass of its own, so isNeedSrc adds nothing here.
     */
    public ArrayList<Bitmap> drawBitmapArray(int textureId, int width, int height, FloatBuffer cubeBuffer,
                                             FloatBuffer textureBuffer, FloatBuffer fCubeBuffer,
                                             FloatBuffer fTextureBuffer, float[] rotateDegree, boolean isNeedSrc) {
        // Returns null, not an empty list, before init.
        if (!isInitialized()) {
            return null;
        }
        // The preview size is saved so it can be restored after the capture; onOutputSizeChanged
        // refetches the framebuffer both times.
        int outputWidth = mOutputWidth;
        int outputHeight = mOutputHeight;
        onOutputSizeChanged(width, height);
        // Drawn offscreen so the result lands in mFramebuffer, where readPixelsToBitmap reads it
        // back.
        onDraw(textureId, fCubeBuffer, fTextureBuffer, null, rotateDegree, false);
        ArrayList<Bitmap> array = new ArrayList<Bitmap>();
        array.add(readPixelsToBitmap());
        onOutputSizeChanged(outputWidth, outputHeight);
        return array;
    }

    public Bitmap readPixelsToBitmap() {
        // Binding this filter's framebuffer makes the read see its last offscreen draw;
        // framebuffer 0 is restored afterwards.
        mFramebuffer.bind();
        Bitmap bitmap = mFramebuffer.readPixelsToBitmap();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return bitmap;
    }

    /**
     * A single filter holds no chain.
     */
    public List<GPUImageFilter> getFilters() {
        return null;
    }

    public void setFilters(List<GPUImageFilter> filters) {
    }

    public GPUImageFilterOperation getFilterOperation() {
        return mFilterOperation;
    }

    public void changeFilterOperation(GPUImageFilterOperation filterOperation) {
        mFilterOperation = filterOperation;
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    /**
     * Tasks run in the order they were queued. A setter called from another thread during the
     * drain waits for the lock, and its task lands in the next frame.
     */
    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    /**
     * The location is captured now but applied at the next onDraw, when this filter's program is
     * current.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void setInteger(final int location, final int intValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }
}
