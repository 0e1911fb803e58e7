/*
 * Adds one boolean flag to the base beauty, focus-blur and dark-corner switches; it is false
 * unless the four-argument constructor or setIsRuiHua sets it.
 */
package com.renvozo.realtime.util;

import com.renvozo.realtime.render.GPUImageFilterOperation;

public class MTFilterOperation extends GPUImageFilterOperation {

    private boolean mIsRuiHua = false;

    public MTFilterOperation(boolean beautyOpen, boolean focusBlurOpen, boolean darkcornerOpen) {
        super(beautyOpen, focusBlurOpen, darkcornerOpen);
    }

    public MTFilterOperation(boolean beautyOpen, boolean focusBlurOpen, boolean darkcornerOpen, boolean isruihua) {
        super(beautyOpen, focusBlurOpen, darkcornerOpen);
        mIsRuiHua = isruihua;
    }

    public boolean getIsRuiHua() {
        return mIsRuiHua;
    }


    public void setIsRuiHua(boolean isruihua) {
        this.mIsRuiHua = isruihua;
    }

}
