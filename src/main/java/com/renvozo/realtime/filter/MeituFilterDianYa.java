/*
 * Builds a MeituFilterMax on the DianYa shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterDianYa extends MeituFilterMax {

    private static final String DianYa_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_DianYa.mtsl2";

    public MeituFilterDianYa(Context context) {
        super(DianYa_FRAGSHADER_PATH);
    }
}
