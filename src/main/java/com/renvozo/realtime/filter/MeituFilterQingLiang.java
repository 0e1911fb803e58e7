/*
 * Builds a MeituFilterMax on the QingLiang shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterQingLiang extends MeituFilterMax {

    private static final String QingLiang_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_QingLiang.mtsl2";

    public MeituFilterQingLiang(Context context) {
        super(QingLiang_FRAGSHADER_PATH);
    }
}
