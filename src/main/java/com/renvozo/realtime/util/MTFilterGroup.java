/*
 * Chains GPU image filter passes into one composite filter. The full constructor fixes the order:
 * a plain pass, then the optional Gaussian, beauty and focus-blur passes, then the caller's
 * non-dream filters, then its dream-table filters, and finally a closing plain pass, with the
 * dark-corner pass placed by the order object. changeFilterOperation switches the built-in passes
 * on or off, and init, size, parameter and destroy calls are forwarded to every member. Both draw
 * methods feed each pass's output texture to the next, and drawBitmapArray also reads the result
 * into bitmaps.
 */
package com.renvozo.realtime.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.renvozo.realtime.filter.GPUImageFilter;
import com.renvozo.realtime.filter.MeituFilterScaleBeauty;
import com.renvozo.realtime.param.FilterParamater;
import com.renvozo.realtime.render.GPUImageFilerOrder;
import com.renvozo.realtime.render.GPUImageFilterOperation;
import com.renvozo.realtime.render.GPUImageRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MTFilterGroup extends GPUImageFilter {

    private static final String TAG = "MeituFilterGroup";

    /*可以在GPUImageFilterOperation中控制，这些内置的滤镜效果的开关*/
    private GPUImageFilter mGaussianFilterV = null;
    private GPUImageFilter mGaussianFilterH = null;
    private GPUImageFilter mBeautyFilter = null;
    private GPUImageFilter mFocusBlurFilter = null;
    private GPUImageFilter mDarkCornerFilter = null;

    /**
     * Keeps the switches given to the constructor; later changeFilterOperation calls do not
     * replace it.
     */
    private GPUImageFilterOperation mFilterOperation;

    /**
     * Built once by the no-arg constructor; the draw methods give the cube, flipped and normal
     * sets to every pass after the first.
     */
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureNormalBuffer;
    private final FloatBuffer mGLTextureFlipVerticalBuffer;
    private final FloatBuffer mGLTextureRotate270Buffer;
    /**
     * Draw chain in order. It stays null after the no-arg constructor until setFilters runs, which
     * the parameter and input-size methods check for.
     */
    private List<GPUImageFilter> mFilters;

    public MTFilterGroup() {

        mGLCubeBuffer = ByteBuffer.allocateDirect(GPUImageRenderer.CUBE.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound to 0 for GL to read from the first
        // coordinate.
        mGLCubeBuffer.put(GPUImageRenderer.CUBE).position(0);

        mGLTextureNormalBuffer = ByteBuffer
                .allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureNormalBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        float[] flipTexture = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
        mGLTextureFlipVerticalBuffer = ByteBuffer.allocateDirect(flipTexture.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureFlipVerticalBuffer.put(flipTexture).position(0);

        float[] rotate270Texture = TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, false);
        mGLTextureRotate270Buffer = ByteBuffer.allocateDirect(rotate270Texture.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureRotate270Buffer.put(rotate270Texture).position(0);


    }

    public MTFilterGroup(List<GPUImageFilter> filters,
                         GPUImageFilter gaussianFilterV, GPUImageFilter gaussianFilterH,
                         GPUImageFilter beautyFilter, GPUImageFilter focusBlurFilter,
                         GPUImageFilter darkCornerFilter, GPUImageFilterOperation filterOperation,
                         GPUImageFilerOrder filterOrder) {
        this();

        mGaussianFilterH = gaussianFilterH;
        mGaussianFilterV = gaussianFilterV;
        mBeautyFilter = beautyFilter;
        mFocusBlurFilter = focusBlurFilter;
        mDarkCornerFilter = darkCornerFilter;
        mFilterOperation = filterOperation;

        mFilters = new LinkedList<GPUImageFilter>();

        // Runs before the list is filled, but it only touches the five built-in fields assigned
        // just above, so those assignments must come first.
        changeFilterOperation(mFilterOperation);

        // A plain filter always comes first; both draw methods hand it the caller's texture and
        // buffers.
        mFilters.add(new GPUImageFilter());

        if (mGaussianFilterH != null) {
            mFilters.add(mGaussianFilterH);
        }
        if (mGaussianFilterV != null) {
            mFilters.add(mGaussianFilterV);
        }
        if (mBeautyFilter != null) {
            mFilters.add(mBeautyFilter);
        }

        if (mFocusBlurFilter != null) {
            mFilters.add(mFocusBlurFilter);
        }
        // Dark order 0 places the dark-corner pass before the caller's filters, and 1 places it
        // after the non-dream ones but before the dream ones; any other value leaves it out.
        if (mDarkCornerFilter != null && filterOrder.getDarkOrder() == 0) {
            mFilters.add(mDarkCornerFilter);
        }


        // Two passes over the caller's list keep its order within each group while moving
        // dream-table filters later. For example, dark order 1 with [A, D1, B, D2] gives A, B,
        // dark corner, D1, D2.
        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).getFilterTable() != FilterTable.DREAM_FILTER_TABLE) {
                    mFilters.add(filters.get(i));
                }
            }
        }


        if (mDarkCornerFilter != null && filterOrder.getDarkOrder() == 1) {
            mFilters.add(mDarkCornerFilter);
        }

        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).getFilterTable() == FilterTable.DREAM_FILTER_TABLE) {
                    mFilters.add(filters.get(i));
                }
            }
        }


        // drawBitmapArray draws this closing filter at the requested size and reads it back, while
        // onDraw stops before it.
        mFilters.add(new GPUImageFilter());


        // Example: all five built-ins, dark order 0 and two caller filters give 1 + 5 + 2 + 1 = 9.
        mFilterCount = mFilters.size();

        for (GPUImageFilter filter : mFilters) {
            filter.setmFilterCount(mFilterCount);
        }
    }

    @Override
    public void onInit(int renderType) {
        MeituDebug.d("MeituFilterGroup", "MeituFilterGroup--->onInit");
        super.onInit(renderType);
        // Only the first filter reads the camera's texture with the given render type; every
        // later filter reads the GL_TEXTURE_2D output of the one before it.
        if (!mFilters.get(0).isInitialized()) {
            mFilters.get(0).init(renderType);
        }
        for (int i = 1; i < mFilters.size(); i++) {
            if (!mFilters.get(i).isInitialized()) {
                mFilters.get(i).init(RENDER_TYPE_TEXTURE_2D);
            }
        }
    }

    @Override
    public void onDestroy() {
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public synchronized void setVideoParamater(FilterParamater paramater) {
        super.setVideoParamater(paramater);
        if (mFilters == null) {
            return;
        }
        for (GPUImageFilter filter : mFilters) {
            filter.setVideoParamater(paramater);
        }
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        if (mFilters != null) {
            for (GPUImageFilter filter : mFilters) {
                filter.onInputSizeChanged(width, height);
            }
        }
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, FloatBuffer MaskBuffer, float[] rotateDegree, boolean isTransfer) {

        // Before init the input texture is returned untouched, so the caller still gets a usable
        // id.
        if (!isInitialized()) {
            return textureId;
        }
        runPendingOnDrawTasks();

        // 对摄像头的输入绘制滤镜
        GPUImageFilter filter = mFilters.get(0);


        // Only this pass gets the caller's cube and texture coordinates, so the input's
        // orientation is handled here.
        int currentTexture = filter.onDraw(textureId, cubeBuffer, textureBuffer, mGLTextureNormalBuffer, rotateDegree, false);

        // srcTexture stays fixed at the first pass's output and is handed to every later pass,
        // while currentTexture advances pass by pass.
        int srcTexture = currentTexture;


        /*
         * 中间步骤，其中维护一个滤镜列表，逐个调用onDraw方法
         * */
        for (int i = 1; i < mFilters.size() - 2; i++) {

            // Intermediate passes run from index 1 to size - 3 with vertically flipped
            // coordinates. With 9 members, indices 1 to 6 run here, 7 runs below and 8 is not
            // drawn by this method.
            GPUImageFilter meituFilter = mFilters.get(i);

            meituFilter.setmSrcTextID(srcTexture);
            currentTexture = meituFilter.onDraw(currentTexture, mGLCubeBuffer, mGLTextureFlipVerticalBuffer, mGLTextureNormalBuffer, rotateDegree, false);
        }

        // The member at size - 2 is drawn through the seven-argument onDraw with a final true; its
        // returned texture is not kept, and the method returns 0 rather than a texture id.
        filter = mFilters.get(mFilters.size() - 2);

        filter.setmSrcTextID(srcTexture);
        filter.onDraw(currentTexture, mGLCubeBuffer, mGLTextureNormalBuffer, mGLTextureNormalBuffer, rotateDegree, false, true);

        return 0;
    }


    @Override
    public ArrayList<Bitmap> drawBitmapArray(int textureId, int width, int height, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, FloatBuffer fCubeBuffer, FloatBuffer fTextureBuffer, float[] rotateDegree, boolean isNeedSrc) {

        ArrayList<Bitmap> array = new ArrayList<Bitmap>();

        if (!isInitialized()) {
            return null;
        }
        runPendingOnDrawTasks();

        // 对摄像头的输入绘制滤镜
        GPUImageFilter filter = mFilters.get(0);


        int currentTexture = filter.onDraw(textureId, cubeBuffer, textureBuffer, mGLTextureNormalBuffer, rotateDegree, false);


        int srcTexture = currentTexture;
        /*
         * 中间步骤，其中维护一个滤镜列表，逐个调用onDraw方法
         * */
        for (int i = 1; i < mFilters.size() - 1; i++) {

            // Here the loop reaches size - 2, so every member except the last is applied: with 9
            // members, indices 1 to 7.
            GPUImageFilter meituFilter = mFilters.get(i);

            meituFilter.setmSrcTextID(srcTexture);
            currentTexture = meituFilter.onDraw(currentTexture, mGLCubeBuffer, mGLTextureFlipVerticalBuffer, mGLTextureNormalBuffer, rotateDegree, false);
        }


        filter = mFilters.get(mFilters.size() - 1);

        // The last pass is resized to the requested width and height and drawn with the caller's
        // buffers, so readPixelsToBitmap yields a bitmap of that size.
        filter.onOutputSizeChanged(width, height);
        filter.setmSrcTextID(srcTexture);
        filter.onDraw(currentTexture, fCubeBuffer, fTextureBuffer, mGLTextureNormalBuffer, rotateDegree, false);

        Bitmap dstBitmap = filter.readPixelsToBitmap();

        array.add(dstBitmap);

        // With isNeedSrc, the same last pass redraws the first pass's output into a second bitmap
        // without the intermediate effects, so the list holds the filtered bitmap first and the
        // source second.
        if (isNeedSrc) {
            filter.onOutputSizeChanged(width, height);
            filter.setmSrcTextID(srcTexture);
            filter.onDraw(srcTexture, fCubeBuffer, fTextureBuffer, mGLTextureNormalBuffer, rotateDegree, false);
            dstBitmap = filter.readPixelsToBitmap();
            array.add(dstBitmap);
        }

        // Restores the group's own output size on the last member so that later draws render at
        // the normal size again.
        filter.onOutputSizeChanged(this.mOutputWidth, this.mOutputHeight);
        return array;
    }

    /**
     * Returns true once the stream flushes and closes; failures to create, open or close the file
     * are logged and return false.
     */
    public static boolean saveBitmapToSDcard(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        FileOutputStream fOut;
        File file = new File(path);
        try {
            // An existing file makes createNewFile return false rather than throw, so the code
            // goes on and FileOutputStream overwrites it.
            file.createNewFile();
        } catch (IOException e) {
            Log.i(TAG, "file create failed");
            return false;
        }

        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "file create failed");
            return false;
        }

        bitmap.compress(format, 100, fOut);
        try {
            fOut.flush();
            fOut.close();
            return true;
        } catch (IOException e) {
            Log.i(TAG, "save failed by ioexception");
            return false;
        }
    }

    @Override
    public void onOutputSizeChanged(int outputWidth, int outputHeight) {
        super.onOutputSizeChanged(outputWidth, outputHeight);
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(outputWidth, outputHeight);
        }
    }


    @Override
    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    @Override
    public void setFilters(List<GPUImageFilter> filters) {
        // mFilterCount and the members' counts are set only by the full constructor.
        this.mFilters = filters;
    }

    @Override
    public GPUImageFilterOperation getFilterOperation() {
        return mFilterOperation;
    }

    @Override
    public void changeFilterOperation(GPUImageFilterOperation filterOperation) {

        super.changeFilterOperation(filterOperation);

        // Beauty runs as its own pass only while focus blur is off; with both open, the focus-blur
        // pass is told to apply beauty itself.
        if (mBeautyFilter != null) {
            mBeautyFilter.setIsNeedUsing(filterOperation.isBeautyOpen() && !filterOperation.isFocusBlurOpen());
        }

        if (mFocusBlurFilter != null) {
            ((MeituFilterScaleBeauty) mFocusBlurFilter).setNeedBeauty(filterOperation.isBeautyOpen());
            mFocusBlurFilter.setIsNeedUsing(filterOperation.isFocusBlurOpen());
        }

        if (mDarkCornerFilter != null) {
            mDarkCornerFilter.setIsNeedUsing(filterOperation.isDarkCornerOpen());
        }

        // Both Gaussian passes are on whenever beauty or focus blur is open, and off only when
        // both are off.
        if (mGaussianFilterH != null) {
            mGaussianFilterH.setIsNeedUsing(filterOperation.isFocusBlurOpen() || filterOperation.isBeautyOpen());
        }

        if (mGaussianFilterV != null) {
            mGaussianFilterV.setIsNeedUsing(filterOperation.isFocusBlurOpen() || filterOperation.isBeautyOpen());
        }
    }

}
