package com.renvozo.realtime.filter;

import android.content.Context;

/**
 * The beauty pass for video, on a shader of its own.
 */
public class MeituFilterMeiYanVideo extends MeituFilterMeiYan {

    private static final String MeiYanVideo_FRAGSHADER_PATH = "assets/real_filter/shader/Shader_MeiYanVideo.mtsl2";

    public MeituFilterMeiYanVideo(Context context) {
        // Only the shader path changes; the blend still uses Beauty_Alpha.
        super(MeiYanVideo_FRAGSHADER_PATH);
    }
}
