/*
 * Holds three switches that are fixed at construction and have no setters, so one instance can be
 * handed to filters through changeFilterOperation without any of them changing it.
 */
package com.renvozo.realtime.render;

/**
 * The switches of the chain's built-in passes: beauty, focus blur and dark corner.
 */
public class GPUImageFilterOperation {

    private final boolean mBeautyOpen;
    private final boolean mFocusBlurOpen;
    private final boolean mDarkCornerOpen;

    /**
     * The order is beauty, focus blur, dark corner. All three are plain booleans, so swapped
     * arguments still compile.
     */
    public GPUImageFilterOperation(boolean beautyOpen, boolean focusBlurOpen, boolean darkcornerOpen) {
        mBeautyOpen = beautyOpen;
        mFocusBlurOpen = focusBlurOpen;
        mDarkCornerOpen = darkcornerOpen;
    }

    public boolean isBeautyOpen() {
        return mBeautyOpen;
    }

    public boolean isFocusBlurOpen() {
        return mFocusBlurOpen;
    }

    public boolean isDarkCornerOpen() {
        return mDarkCornerOpen;
    }
}
