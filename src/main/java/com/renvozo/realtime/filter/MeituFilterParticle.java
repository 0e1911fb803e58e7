/*
 * Wraps a native particle renderer in the GPUImageFilter lifecycle. onInit parses a PEX
 * description from the app's assets and passes its float attributes, a file name, the output size
 * and mDensity to initParticle. Size changes recompute the density and forward it, and draw and
 * destroy calls go to the same DreamFilterJNI instance.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.util.Log;

import com.renvozo.core.DreamFilterJNI;
import com.renvozo.realtime.parse.PEXXmlParser;

public class MeituFilterParticle extends GPUImageFilter {

    private DreamFilterJNI mDreamFilter;
    private Context mContext = null;
    private float mDensity;

    private PEXXmlParser parser = new PEXXmlParser();
    private PEXXmlParser.PEXEntity particleXML = null;
    private final String mParticlePath;

    public MeituFilterParticle(Context context, String ParticlePath) {
        mParticlePath = ParticlePath;
        mContext = context;
        mFilterTable = FilterTable.DREAM_FILTER_TABLE;
        mDreamFilter = new DreamFilterJNI();
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);

        Log.i("lier", mParticlePath);

        try {
            // If parsing throws, the exception is only printed and particleXML stays null, so the
            // next line fails with NullPointerException.
            particleXML = parser.parse(mContext.getAssets().open(mParticlePath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        float[] arr = new float[particleXML.GetFloatAttriCount()];
        String parPath = particleXML.GetFloatBufAndFileName(arr);

        // mDensity is 0 here unless onOutputSizeChanged ran earlier.
        mDreamFilter.initParticle(getOutputWidth(), getOutputHeight(), mDensity,
                arr, parPath);
    }

    @Override
    public void onDestroy() {
        mDreamFilter.releaseGL();
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Density scales height against 480 pixels: a 960-pixel-high output gives 2.0.
        mDensity = height / 480.0f;
        mDreamFilter.onSurfaceChanged(width, height, mDensity);
        super.onOutputSizeChanged(width, height);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
    }

    @Override
    protected void onDrawParticle() {
        mDreamFilter.onDrawParticle();
        super.onDrawParticle();
    }

    public DreamFilterJNI getDreamFilterJNI() {
        return mDreamFilter;
    }
}
