/*
 * Builds a MeituFilterMax on the GuDianSuMiao shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterGuDianSuMiao extends MeituFilterMax {

    private static final String GuDianSuMiao_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_GuDianSuMiao.mtsl2";

    public MeituFilterGuDianSuMiao(Context context) {
        super(GuDianSuMiao_FRAGSHADER_PATH);
    }
}
