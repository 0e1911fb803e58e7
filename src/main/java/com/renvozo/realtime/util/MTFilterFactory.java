/*
 * Turns an effect id into an ordered list of GPU filters. getFilters reads the ids from the
 * EffectParam, checks the online-material dictionary, and builds the list through
 * getLocalFilterById, whose switch creates the filter objects. Most ids map to one dedicated
 * filter class or to a map filter that reads an image under assets/style. The particle ids map to
 * a LUT map filter followed by a particle filter. Ids with no case produce one plain
 * GPUImageFilter, so the returned list is never empty.
 */
package com.renvozo.realtime.util;

import android.content.Context;
import android.util.Log;

import com.renvozo.realtime.filter.GPUImageFilter;
import com.renvozo.realtime.filter.MeituFilter501;
import com.renvozo.realtime.filter.MeituFilterDackcornerMapy;
import com.renvozo.realtime.filter.MeituFilterDianYa;
import com.renvozo.realtime.filter.MeituFilterFenHongJiaRen;
import com.renvozo.realtime.filter.MeituFilterFenNenXi;
import com.renvozo.realtime.filter.MeituFilterFuGu;
import com.renvozo.realtime.filter.MeituFilterGeTeFeng;
import com.renvozo.realtime.filter.MeituFilterGuDianSuMiao;
import com.renvozo.realtime.filter.MeituFilterHuiYi;
import com.renvozo.realtime.filter.MeituFilterJiaoPian;
import com.renvozo.realtime.filter.MeituFilterKuAi;
import com.renvozo.realtime.filter.MeituFilterLaBi;
import com.renvozo.realtime.filter.MeituFilterLanDiao;
import com.renvozo.realtime.filter.MeituFilterLaoDianYing;
import com.renvozo.realtime.filter.MeituFilterLiangHong;
import com.renvozo.realtime.filter.MeituFilterLiuNian;
import com.renvozo.realtime.filter.MeituFilterLomo;
import com.renvozo.realtime.filter.MeituFilterLouGuang;
import com.renvozo.realtime.filter.MeituFilterManHua2;
import com.renvozo.realtime.filter.MeituFilterMapy;
import com.renvozo.realtime.filter.MeituFilterMoRan;
import com.renvozo.realtime.filter.MeituFilterMystical;
import com.renvozo.realtime.filter.MeituFilterNingXia;
import com.renvozo.realtime.filter.MeituFilterNuanNuan;
import com.renvozo.realtime.filter.MeituFilterNuanYangYang;
import com.renvozo.realtime.filter.MeituFilterParticle;
import com.renvozo.realtime.filter.MeituFilterQingLiang;
import com.renvozo.realtime.filter.MeituFilterRiXi_Lomo;
import com.renvozo.realtime.filter.MeituFilterRiXi_RenXiang;
import com.renvozo.realtime.filter.MeituFilterRouGuang;
import com.renvozo.realtime.filter.MeituFilterSliver;
import com.renvozo.realtime.filter.MeituFilterSuMiao;
import com.renvozo.realtime.filter.MeituFilterTianMei;
import com.renvozo.realtime.filter.MeituFilterValencia;
import com.renvozo.realtime.filter.MeituFilterWeiMei;
import com.renvozo.realtime.filter.MeituFilterYeJing;
import com.renvozo.realtime.filter.MeituFilterYouGe;
import com.renvozo.realtime.filter.MeituFilterYouHua;
import com.renvozo.realtime.filter.MeituFilterYunDuan;
import com.renvozo.realtime.filter.MeituFilterZiRan;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.OnlineMaterialsParam;

import java.util.LinkedList;
import java.util.List;

//  根据滤镜id构造对应的滤镜列表
public class MTFilterFactory {

    /**
     * This is the only constant here with no case in the switch, so id 0 falls to the default
     * branch and yields one plain GPUImageFilter.
     */
    public static final int MT_EFFECT_ORIGINAL = 0;// 原相机

    /**
     * The values are neither contiguous nor sorted (134 is declared between 120 and 126). Each
     * must stay distinct, because the switch uses them as case labels and duplicate labels do not
     * compile.
     */
    public static final int MT_EFEECT_JingDianLomo = 101;
    public static final int MT_EFFECT_LiuNian = 102;
    public static final int MT_EFFECT_KuAi = 103;
    public static final int MT_EFFECT_YunDuan = 104;
    public static final int MT_EFFECT_FuGu_Phone = 105;
    public static final int MT_EFFECT_YouGe = 108;
    public static final int MT_EFFECT_RiXi_Lomo = 110;
    public static final int MT_EFFECT_FenHongJiaRen_Phone = 111;
    public static final int MT_EFFECT_HuiYi = 112;
    public static final int MT_EFFECT_MoRan = 113;
    public static final int MT_EFFECT_WeiMei = 118;
    public static final int MT_EFFECT_ZiRan = 119;
    public static final int MT_EFFECT_FenNenXi = 120;
    public static final int MT_EFFECT_LiangHong_Phone = 134;
    public static final int MT_EFFECT_RiXi_RenXiang = 126;
    public static final int MT_EFFECT_NuanYangYang_Phone = 150;
    public static final int MT_EFFECT_QingLiang = 130;
    public static final int MT_EFFECT_SuMiao = 154;
    public static final int MT_EFFECT_LaBi = 143;
    public static final int MT_EFFECT_ManHua = 155;
    public static final int MT_EFFECT_LaoDianYing = 156;

    public static final int MT_EFFECT_LouGuang = 152;
    public static final int MT_EFFECT_TianMei_Phone = 149;
    public static final int MT_EFFECT_Sliver = 125;
    public static final int MT_EFFECT_ABaoSe = 132;
    public static final int MT_EFFECT_GuDianSuMiao = 127;
    public static final int MT_EFFECT_YeJing = 128;
    public static final int MT_EFFECT_YouHua = 129;

    /**
     * The switch pairs this id with a map filter over assets/style/389.png, passing 1 as the
     * second argument.
     */
    public static final int MT_EFFECT_ZOE = 389; // -->389.png

    /**
     * Builds the same MeituFilterManHua2 as MT_EFFECT_ManHua, so ids 155 and 230 give identical
     * lists.
     */
    public static final int MT_EFFECT_GROUP = 230;

    public static final int MT_EFFECT_GeTeFeng_Phone = 208;

    public static final int MT_EFFECT_NuanNuan = 158;
    public static final int MT_EFFECT_LanDiao = 161;
    public static final int MT_EFFECT_DianYa = 160;

    public static final int MT_EFFECT_NingXia = 211;
    public static final int MT_EFFECT_RouGuang = 220;
    public static final int MT_EFFECT_JiaoPian = 223;

    public static final int MT_EFFECT_Valencia = 175;

    /**
     * G1 (283) reads assets/style/sucai43 and SE3 (284) reads sucai44, both through the map
     * filter.
     */
    public static final int MT_EFFECT_G1 = 283;
    public static final int MT_EFFECT_SE3 = 284;

    /**
     * Of 357 to 361, 357 and 359 use the map filter with argument 1, 358 and 360 use
     * MeituFilterDackcornerMapy with only a path, and 361 has its own class.
     */
    public static final int MT_EFFECT_Iridescent = 357;
    public static final int MT_EFFECT_Elegant = 358;
    public static final int MT_EFFECT_Juicy = 359;
    public static final int MT_EFFECT_Charm = 360;
    public static final int MT_EFFECT_Mystical = 361;

    public static final int MT_EFFECT_HuaYan = 480;

    /**
     * 501 builds its own class, while 505 and 553 are map filters over PNGs under
     * assets/style/filter.
     */
    public static final int MT_EFFECT_XingXue = 501;

    public static final int MT_EFFECT_Filter505 = 505;
    public static final int MT_EFFECT_Filter553 = 553;

    // 粒子
    public static final int MT_PARTICLE_TAOXIN = 800;
    /**
     * The particle ids run from 800 to 813 but skip 807 and 809, which therefore reach the default
     * branch.
     */
    public static final int MT_PARTICLE_YINGHUA = 801;
    public static final int MT_PARTICLE_PIAOXUE = 802;
    public static final int MT_PARTICLE_GUANGYUN = 803;
    public static final int MT_PARTICLE_AIXIN = 804;
    public static final int MT_PARTICLE_YINGHUOCHONG = 805;
    public static final int MT_PARTICLE_WUJIAOXIN = 806;
    public static final int MT_PARTICLE_XUEHUA = 808;
    public static final int MT_PARTICLE_YINGFU = 810;
    public static final int MT_PARTICLE_JIHE = 811;
    public static final int MT_PARTICLE_FANXIN = 812;
    public static final int MT_PARTICLE_CHRISTMAS = 813;

    /**
     * Returns the filters for effectParam.getEffectId(). The online-material lookup runs only when
     * both the params object and its dictionary exist.
     */
    public static List<GPUImageFilter> getFilters(Context context, EffectParam effectParam) {
        // Starts empty; on the local path it is thrown away and replaced by the list from
        // getLocalFilterById.
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();

        // Unlike getFiltersByParam, this method does not check effectParam for null.
        Log.i("lier", "info: filter id = " + effectParam.getEffectId());

        // A null value here when the block below ends sends control to the local switch.
        GPUImageFilter localfilter = null;
        // May be null, in which case the online block is skipped entirely.
        OnlineMaterialsParam onlineMaterialsParam = effectParam.getOnlineMaterialsParam();
        if (onlineMaterialsParam != null && onlineMaterialsParam.getOnlineDict() != null) {
            // The dictionary entry is chosen by getMRandomId, not by the effect id that drives the
            // local switch.
            int index = effectParam.getMRandomId();
            // Only an entry whose getFSPath and getVSPath are both non-null reaches the assignment
            // below.
            if (onlineMaterialsParam.getOnlineDict().get(index).getFSPath() != null
                    && onlineMaterialsParam.getOnlineDict().get(index).getVSPath() != null) {
                localfilter = null;
            }
        }

        if (localfilter == null) {
            // Dispatch uses getEffectId, so the list depends on that id alone.
            filters = getLocalFilterById(context, effectParam.getEffectId());
        }

        if (localfilter != null) { // 在线滤镜
            filters.add(localfilter);
        }

        // The list is never empty, because the local switch adds at least one filter for every id.
        return filters;
    }

    /**
     * Builds a new LinkedList on each call. The list order is the order in which each case adds
     * its filters, and that order is the chain order callers receive.
     */
    private static List<GPUImageFilter> getLocalFilterById(Context context, int nfilterid) {

        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();

        // Each case adds its filters and then breaks; no case falls through. For example, id 103
        // gives [MeituFilterKuAi] and id 800 gives two filters.
        switch (nfilterid) {
            case MTFilterFactory.MT_EFFECT_WeiMei:
                filters.add(new MeituFilterWeiMei(context));
                break;
            case MTFilterFactory.MT_EFFECT_ZiRan:
                filters.add(new MeituFilterZiRan(context));
                break;
            case MTFilterFactory.MT_EFFECT_YeJing:
                filters.add(new MeituFilterYeJing(context));
                break;
            case MTFilterFactory.MT_EFFECT_YouHua:
                filters.add(new MeituFilterYouHua(context));
                break;
            case MTFilterFactory.MT_EFFECT_GuDianSuMiao:
                filters.add(new MeituFilterGuDianSuMiao(context));
                break;
            case MTFilterFactory.MT_EFFECT_Sliver:
                filters.add(new MeituFilterSliver(context));
                break;
            case MTFilterFactory.MT_EFFECT_QingLiang:
                filters.add(new MeituFilterQingLiang(context));
                break;
            case MTFilterFactory.MT_EFFECT_RiXi_Lomo:
                filters.add(new MeituFilterRiXi_Lomo(context));
                break;
            case MTFilterFactory.MT_EFFECT_RouGuang:
                filters.add(new MeituFilterRouGuang(context));
                break;
            case MTFilterFactory.MT_EFFECT_NingXia:
                filters.add(new MeituFilterNingXia(context));
                break;
            case MTFilterFactory.MT_EFFECT_ABaoSe:
                // The only map filter here created with 2 as the second argument; every other
                // MeituFilterMapy in this switch passes 1.
                filters.add(new MeituFilterMapy(context, 2, "assets/style/abao"));
                break;

            case MTFilterFactory.MT_EFEECT_JingDianLomo:
                filters.add(new MeituFilterLomo(context));
                break;
            case MTFilterFactory.MT_EFFECT_SuMiao:
                filters.add(new MeituFilterSuMiao(context));
                break;

            case MTFilterFactory.MT_EFFECT_ManHua:
                filters.add(new MeituFilterManHua2(context));
                break;
            case MTFilterFactory.MT_EFFECT_LaoDianYing:
                filters.add(new MeituFilterLaoDianYing(context));
                break;


            case MTFilterFactory.MT_EFFECT_ZOE:
                filters.add(new MeituFilterMapy(context, 1, "assets/style/389.png"));
                break;
            case MTFilterFactory.MT_EFFECT_GROUP:
                // Same class as the MT_EFFECT_ManHua case, reached through a separate id.
                filters.add(new MeituFilterManHua2(context));
                break;
            case MTFilterFactory.MT_EFFECT_YunDuan:
                filters.add(new MeituFilterYunDuan(context));
                break;

            case MTFilterFactory.MT_EFFECT_KuAi:
                filters.add(new MeituFilterKuAi(context));
                break;
            case MTFilterFactory.MT_EFFECT_FuGu_Phone:
                filters.add(new MeituFilterFuGu(context));
                break;

            case MTFilterFactory.MT_EFFECT_LiuNian:
                filters.add(new MeituFilterLiuNian(context));
                break;
            case MTFilterFactory.MT_EFFECT_SE3:
                // SE3 and G1 read neighbouring material paths, sucai44 and sucai43, through the
                // same map filter class.
                filters.add(new MeituFilterMapy(context, 1, "assets/style/sucai44"));
                break;
            case MTFilterFactory.MT_EFFECT_G1:
                filters.add(new MeituFilterMapy(context, 1, "assets/style/sucai43"));
                break;
            // Id 477 has no named constant, so a caller must pass the bare number to reach this
            // branch.
            case 477:
                filters.add(new MeituFilterMapy(context, 1, "assets/style/filter/477.png"));
                break;
            case MTFilterFactory.MT_EFFECT_HuaYan:
                // 477, 480, 505 and 553 each read a PNG named after its id in assets/style/filter.
                filters.add(new MeituFilterMapy(context, 1, "assets/style/filter/480.png"));
                break;

            case MTFilterFactory.MT_EFFECT_Filter505:
                filters.add(new MeituFilterMapy(context,1,"assets/style/filter/505.png"));
                break;
            case MTFilterFactory.MT_EFFECT_XingXue:
                // The only id in the 5xx range that gets its own filter class rather than a map
                // filter.
                filters.add(new MeituFilter501(context));
                break;

            case MTFilterFactory.MT_EFFECT_Filter553:
                filters.add(new MeituFilterMapy(context,1,"assets/style/filter/553.png"));
                break;

            case MTFilterFactory.MT_EFFECT_Iridescent:

                // 357 and 359 read paths under assets/style with no file extension, unlike the PNG
                // paths in the cases above.
                filters.add(new MeituFilterMapy(context, 1, "assets/style/357"));
                break;
            case MTFilterFactory.MT_EFFECT_Elegant:

                // MeituFilterDackcornerMapy takes a context and a path but no numeric argument,
                // unlike MeituFilterMapy; 358 and 360 both use it.
                filters.add(new MeituFilterDackcornerMapy(context, "assets/style/358"));
                break;
            case MTFilterFactory.MT_EFFECT_Juicy:

                filters.add(new MeituFilterMapy(context, 1, "assets/style/359"));
                break;
            case MTFilterFactory.MT_EFFECT_Charm:

                filters.add(new MeituFilterDackcornerMapy(context, "assets/style/360"));
                break;
            case MTFilterFactory.MT_EFFECT_Mystical:

                // 361 is the one id in the 357 to 361 group with its own filter class.
                filters.add(new MeituFilterMystical(context));
                break;
            case MTFilterFactory.MT_EFFECT_MoRan:
                filters.add(new MeituFilterMoRan(context));
                break;
            case MTFilterFactory.MT_EFFECT_TianMei_Phone:

                filters.add(new MeituFilterTianMei(context));
                break;
            case MTFilterFactory.MT_EFFECT_Valencia:

                filters.add(new MeituFilterValencia(context));
                break;
            case MTFilterFactory.MT_EFFECT_RiXi_RenXiang:

                filters.add(new MeituFilterRiXi_RenXiang(context));
                break;
            case MTFilterFactory.MT_EFFECT_LouGuang:

                filters.add(new MeituFilterLouGuang(context));
                break;
            case MTFilterFactory.MT_EFFECT_FenHongJiaRen_Phone:

                filters.add(new MeituFilterFenHongJiaRen(context));
                break;
            case MTFilterFactory.MT_EFFECT_JiaoPian:

                filters.add(new MeituFilterJiaoPian(context));
                break;
            case MTFilterFactory.MT_EFFECT_YouGe:

                filters.add(new MeituFilterYouGe(context));
                break;
            case MTFilterFactory.MT_EFFECT_GeTeFeng_Phone:

                filters.add(new MeituFilterGeTeFeng(context));
                break;

            case MTFilterFactory.MT_EFFECT_NuanNuan:

                filters.add(new MeituFilterNuanNuan(context));
                break;

            case MTFilterFactory.MT_EFFECT_LanDiao:

                filters.add(new MeituFilterLanDiao(context));
                break;
            case MTFilterFactory.MT_EFFECT_DianYa:

                filters.add(new MeituFilterDianYa(context));
                break;

            case MTFilterFactory.MT_EFFECT_NuanYangYang_Phone:

                filters.add(new MeituFilterNuanYangYang(context));
                break;

            case MTFilterFactory.MT_EFFECT_LaBi:

                // The only filter in this switch built without a context.
                filters.add(new MeituFilterLaBi());
                break;


            // Particle cases add a LUT map filter first and the particle filter second, so the
            // particle filter sits later in the chain. For example, id 800 gives [map filter on
            // 1lut.png, particle filter on 1.mtpe].
            case MTFilterFactory.MT_PARTICLE_TAOXIN:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/1lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/1.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_YINGHUA:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/2lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/2.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_PIAOXUE:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/3lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/3.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_GUANGYUN:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/4lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/4.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_AIXIN:
                // 804 is the one particle id with no LUT map filter, so its list holds a single
                // element.
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/5.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_YINGHUOCHONG:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/6lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/6.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_WUJIAOXIN:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/7lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/7.mtpe"));
                break;
            // The bundle file numbers follow the order of the cases, not the id. 812 uses 8lut.png
            // and 8.mtpe, while 808 uses 9 and 810 uses 10.
            case MTFilterFactory.MT_PARTICLE_FANXIN:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/8lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/8.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_XUEHUA:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/9lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/9.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_YINGFU:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/10lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/10.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_JIHE:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/11lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/11.mtpe"));
                break;
            case MTFilterFactory.MT_PARTICLE_CHRISTMAS:
                filters.add(new MeituFilterMapy(context, 1,
                        "assets/ParticleEmitter.bundle/12lut.png"));
                filters.add(new MeituFilterParticle(context, "ParticleEmitter.bundle/12.mtpe"));
                break;

            // 134 is handled near the end although its constant sits among the 1xx ids; the order
            // of cases in a switch does not change which branch runs.
            case MTFilterFactory.MT_EFFECT_LiangHong_Phone:
                filters.add(new MeituFilterLiangHong(context));
                break;


            case MTFilterFactory.MT_EFFECT_FenNenXi:
                filters.add(new MeituFilterFenNenXi(context));
                break;
            case MTFilterFactory.MT_EFFECT_HuiYi:
                filters.add(new MeituFilterHuiYi(context));
                break;
            // Any id without a case ends here, such as 0 (MT_EFFECT_ORIGINAL), 807, 809 or 477's
            // neighbours 476 and 478.
            default:// 默认空滤镜，不做任何滤镜
                // The unmatched id is logged before the fallback filter is added.
                Log.i("wfc", "getLocalFilterById: " + nfilterid);
                // Keeps the list non-empty, so callers always receive at least one filter to
                // chain.
                filters.add(new GPUImageFilter());
                break;

        }
        return filters;
    }
}
