/*
 * Builds a MeituFilterMax on the Valencia shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterValencia extends MeituFilterMax {

    private static final String Valencia_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_Valencia.mtsl2";

    public MeituFilterValencia(Context context) {
        super(Valencia_FRAGSHADER_PATH);
    }
}
