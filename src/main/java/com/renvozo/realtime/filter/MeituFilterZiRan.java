package com.renvozo.realtime.filter;

import android.content.Context;

/**
 * MeituFilterABC on the ZiRan lookup table that ships in the assets.
 */
public class MeituFilterZiRan extends MeituFilterABC {

    private static final String ZiRan_MTDATA_PATH = "style/ZiRan.mtdata";

    public MeituFilterZiRan(Context context) {
        // The path is asset-relative, unlike the plain file path that EffectsDrawTest passes with
        // false.
        super(context, ZiRan_MTDATA_PATH, true);
    }
}
