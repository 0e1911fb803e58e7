/*
 * Builds a MeituFilterMax on the FenNenXi shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterFenNenXi extends MeituFilterMax {

    private static final String FenNenXi_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_FenNenXi.mtsl2";

    public MeituFilterFenNenXi(Context context) {
        super(FenNenXi_FRAGSHADER_PATH);
    }
}
