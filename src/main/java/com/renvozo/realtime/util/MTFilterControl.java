/*
 * Assembles the whole render chain for one EffectParam. It builds two Gaussian passes, a beauty
 * filter chosen by target type, a focus-blur filter, an optional dark-corner filter and the effect
 * filters from MTFilterFactory. It then hands all of them, plus the operation and an
 * MTFilterOrder, to a single MTFilterGroup. The dark-corner settings come from the online-material
 * params and can also change the filter order.
 */
package com.renvozo.realtime.util;

import android.content.Context;
import android.util.Log;

import com.renvozo.realtime.filter.GPUImageFilter;
import com.renvozo.realtime.filter.MeituFilterDarkCorner;
import com.renvozo.realtime.filter.MeituFilterGauss9HValue;
import com.renvozo.realtime.filter.MeituFilterGauss9VValue;
import com.renvozo.realtime.filter.MeituFilterMeiYan;
import com.renvozo.realtime.filter.MeituFilterMeiYanVideo;
import com.renvozo.realtime.filter.MeituFilterScaleBeauty;
import com.renvozo.realtime.param.DarkCornerMaterialParam;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.OnlineMaterialsParam;

import java.util.List;

//  根据参数来设置各种滤镜的具体效果和顺序
public class MTFilterControl {

    // 构造MTFilterGroup
    public static GPUImageFilter getFiltersByParam(Context context, EffectParam effectParam) {
        // A null param or a null operation gives null instead of a group, so callers must check
        // the result.
        if (effectParam == null || effectParam.getMtFilterOperation() == null)
            return null;

        Log.i("ljh", "the effect id ="+effectParam.getEffectId());

        // May be null; it is only read inside the null check below.
        OnlineMaterialsParam onlineMaterialsParam = effectParam.getOnlineMaterialsParam();

        GPUImageFilter gaussianFilterV = null;
        GPUImageFilter gaussianFilterH = null;
        GPUImageFilter beautyFilter = null;
        GPUImageFilter focusBlurFilter = null;
        GPUImageFilter darkCornerFilter = null;

        /** 构造各项Filter **/
        // 两次高斯滤镜参数固定
        gaussianFilterV = new MeituFilterGauss9HValue(context);
        // Both Gaussian passes are built on every call with only a context, so every group
        // returned carries them.
        gaussianFilterH = new MeituFilterGauss9VValue(context);
        // 美颜滤镜根据是照片还是视频构造
        if (effectParam.getRealFilterTargetType() == EffectParam.RealFilterTargetType.MT_TAKE_PHOTO) {
            // Any other target type, null included, selects the video variant, because == on an
            // enum reference does not throw.
            beautyFilter = new MeituFilterMeiYan(context); // 照片
        } else {
            beautyFilter = new MeituFilterMeiYanVideo(context);// 视频
        }

        // Built on every call, whatever the param holds.
        focusBlurFilter = new MeituFilterScaleBeauty(context);

        // 默认滤镜顺序
        MTFilterOrder filterOrder = new MTFilterOrder();

        // 先判断是否使用了暗角
        // 如果材质的BlendMaterials或BlendStyle有一个不为空，就构造暗角滤镜
        String darkBlendMaterials = null; // 以下是暗角支持的参数
        String darkBlendStyle = null;
        float darkBlendAlpha = 0.8f;
        // Without online params the materials and style stay null, so no dark-corner filter is
        // created.
        if (onlineMaterialsParam != null) {
            DarkCornerMaterialParam dParam = onlineMaterialsParam.getmDarkCornerParam();
            // Only a state of 0 enables the block; any other state leaves materials and style null
            // and the order untouched.
            if (dParam != null && dParam.getDarkBlendState() == 0) {
                // This is the only place filterOrder changes; otherwise the group gets the freshly
                // built MTFilterOrder as it is.
                filterOrder.setDarkOrder(dParam.getDarkAfter()); // 暗角在美颜之前还是之后
                darkBlendMaterials = dParam.getDarkBlendMaterials();
                darkBlendStyle = dParam.getDarkBlendStyle();
                darkBlendAlpha = dParam.getDarkBlendAlpha();
            }
        }

        // Either the materials or the style alone is enough; when both are null the group receives
        // a null dark-corner filter.
        if (darkBlendMaterials != null || darkBlendStyle != null) {
            darkCornerFilter = new MeituFilterDarkCorner(context, darkBlendMaterials, darkBlendStyle, darkBlendAlpha);
        }

        // Effect Filters
        List<GPUImageFilter> effectFilters = MTFilterFactory.getFilters(
                context, effectParam);

        // 构造MTFilterGroup
        GPUImageFilter groupFilter = new MTFilterGroup(effectFilters, gaussianFilterV,
                gaussianFilterH, beautyFilter, focusBlurFilter, darkCornerFilter,
                effectParam.getMtFilterOperation(), filterOrder);

        // The group goes back typed as a plain GPUImageFilter, so callers treat the whole chain as
        // one filter.
        return groupFilter;
    }
}
