/*
 * Builds a MeituFilterMax on the LiangHong_Phone shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterLiangHong extends MeituFilterMax {

    private static final String LiangHong_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_LiangHong_Phone.mtsl2";

    public MeituFilterLiangHong(Context context) {
        super(LiangHong_FRAGSHADER_PATH);
    }
}
