/*
 * Builds a MeituFilterMax on the Sliver shader, passing that asset path up through the
 * constructor.
 */
package com.renvozo.realtime.filter;

import android.content.Context;

public class MeituFilterSliver extends MeituFilterMax {

    private static final String Sliver_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_Sliver.mtsl2";

    public MeituFilterSliver(Context context) {
        super(Sliver_FRAGSHADER_PATH);
    }
}
