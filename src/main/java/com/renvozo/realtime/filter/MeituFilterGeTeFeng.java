/*
 * Builds a MeituFilterMax on the GeTeFeng_Phone shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterGeTeFeng extends MeituFilterMax {

    private static final String GeTeFeng_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_GeTeFeng_Phone.mtsl2";

    public MeituFilterGeTeFeng(Context context) {
        super(GeTeFeng_FRAGSHADER_PATH);
    }
}
