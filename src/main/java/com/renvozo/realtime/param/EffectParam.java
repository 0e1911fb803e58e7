/*
 * Describes one effect request: effect id, random id, optional online material data, an optional
 * list of dark-corner settings, the filter operation, and whether the target is a photo or a
 * video. One constructor takes the effect id from the online material, and the other takes both
 * ids directly.
 */
package com.renvozo.realtime.param;

import com.renvozo.realtime.util.MTFilterOperation;

import java.util.ArrayList;

public class EffectParam {
    
    /**
     * This default is overwritten by both constructors.
     */
    private RealFilterTargetType mRealFilterTargetType = RealFilterTargetType.MT_TAKE_PHOTO;
    
    /**特效ID*/
    private int mEffectId = 0;
    
    /** 随机数ID*/
    private int mRandomId = 0;
    
    /** 在线特效显示的参数*/
    private OnlineMaterialsParam mOnlineMaterialsParam = null;
    
    /** 暗角参数*/
    private ArrayList<DarkCornerParam> mDarkCornerParam = null;
    
    private MTFilterOperation mFilterOperation ;
    
    public EffectParam(OnlineMaterialsParam onlineMaterialsParam, MTFilterOperation filterOperation, RealFilterTargetType type){
        this.mOnlineMaterialsParam = onlineMaterialsParam;
        this.mFilterOperation = filterOperation;
        // A null material gives id 0; otherwise the material's filterid is copied as is, even -1,
        // which is what a new OnlineMaterialsParam holds.
        this.mEffectId = onlineMaterialsParam != null ? onlineMaterialsParam.getFilterid() : 0;
        this.mRealFilterTargetType = type;
    }
    
    /**
     * @param effectId    滤镜ID
     * @param randomId    随机数ID
     */
    public EffectParam(int effectId, int randomId, MTFilterOperation filterOperation, RealFilterTargetType type){
        this.mEffectId = effectId;
        this.mRandomId = randomId;
        this.mFilterOperation = filterOperation;
        this.mRealFilterTargetType = type;
    }
    
    /**
     * The id is only replaced when the material's filterid is above 0. A material still at -1
     * keeps the earlier effect id, but it is stored anyway.
     */
    public void setOnlineMaterialsParam(OnlineMaterialsParam onlineMaterialsParam){
        this.mOnlineMaterialsParam = onlineMaterialsParam;
        if(onlineMaterialsParam != null && onlineMaterialsParam.getFilterid() > 0){
            this.mEffectId = onlineMaterialsParam.getFilterid();
        }
    }
    
    public OnlineMaterialsParam getOnlineMaterialsParam(){
        return this.mOnlineMaterialsParam;
    }
    
    public ArrayList<DarkCornerParam> getMDarkCornerParam() {
        return mDarkCornerParam;
    }

    /**
     * A null or empty list is ignored and the earlier list (or null) stays, so this setter cannot
     * clear the list.
     */
    public void setMDarkCornerParam(ArrayList<DarkCornerParam> dcParam) {
        if(dcParam != null && dcParam.size() > 0){
            this.mDarkCornerParam = dcParam;
        }
    }

    public void setMRandomId(int randomId){
        this.mRandomId = randomId;
    }
    
    public MTFilterOperation getMtFilterOperation(){
        return this.mFilterOperation;
    }
    
    public void setMtFilterOperation( MTFilterOperation mtFilterOperation){
        this.mFilterOperation = mtFilterOperation;
    }
    
    public void setRealFilterTargetType( RealFilterTargetType type){
        this.mRealFilterTargetType = type;
    }
    
    public RealFilterTargetType getRealFilterTargetType(){
        return this.mRealFilterTargetType;
    }
    
    public void setEffectId(int effectId){
        this.mEffectId = effectId;
    }
    
    public int getEffectId(){
        return this.mEffectId;
    }
    
    public int getMRandomId() {
        return mRandomId;
    }
    
    /**
     * Passed to both constructors and changeable through setRealFilterTargetType.
     */
    public static enum RealFilterTargetType{
        MT_TAKE_PHOTO,//拍照
        MT_TAKE_VIDEO//视频
    }
    
}
