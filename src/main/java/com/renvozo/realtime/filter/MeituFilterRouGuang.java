/*
 * Builds a MeituFilterMax on the RouGuang shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterRouGuang extends MeituFilterMax {

    private static final String RouGuang_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_RouGuang.mtsl2";

    public MeituFilterRouGuang(Context context) {
        super(RouGuang_FRAGSHADER_PATH);
    }
}
