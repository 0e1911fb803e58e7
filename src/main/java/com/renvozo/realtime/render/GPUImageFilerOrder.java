package com.renvozo.realtime.render;

/**
 * Where the dark corner stands in the chain: 0 before the effect's filters, 1 after them.
 */
public class GPUImageFilerOrder {

    /**
     * The default is 0, which puts the dark corner before the effect's filters.
     */
    private int mDarkOrder = 0;

    public int getDarkOrder() {
        return mDarkOrder;
    }

    public void setDarkOrder(int darkOrder) {
        mDarkOrder = darkOrder;
    }
}
