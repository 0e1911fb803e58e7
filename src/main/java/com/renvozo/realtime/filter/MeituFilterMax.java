/*
 * Wraps MeituFilter with a caller-chosen fragment shader path; each override only delegates to the
 * base class.
 */
package com.renvozo.realtime.filter;

public class MeituFilterMax extends MeituFilter{

    public MeituFilterMax(String fragShaderPath) {
        super(fragShaderPath);
    }

    @Override
    public void onInit(int renderType) {
        super.onInit(renderType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }
}
