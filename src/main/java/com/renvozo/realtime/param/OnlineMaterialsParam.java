/*
 * One online filter material: id, icon, name map, color, version, click count (kept as a string),
 * its list of shader-pass entries and optional dark-corner settings. The constructor sets filterid
 * and Version to -1 as "unset". The EffectParam constructor copies filterid even when it is -1,
 * while EffectParam.setOnlineMaterialsParam uses it only when it is above 0.
 */
package com.renvozo.realtime.param;

import java.util.ArrayList;
import java.util.HashMap;

public class OnlineMaterialsParam {

    public OnlineMaterialsParam(){
        filterid = -1;
        Version = -1;
    }

    /**
     * icon图片: 滤镜封面
     */
    private String icon = null;
    /**
     * Package-private and null until setName is called.
     */
    HashMap<String,String> name;
    private String color = null;
    /**
     * Null until set, unlike the lists in OnlineDictParam, which start empty.
     */
    private ArrayList<OnlineDictParam> onlineDict = null;
    /**
     * Optional; null means this material has no dark-corner settings.
     */
    private DarkCornerMaterialParam mDarkCornerParam = null;

    /**
     * 滤镜ID
     */
    private int filterid;

    public int getFilterid(){
        return filterid;
    }
    public void setFilterid(int filterid){
        this.filterid = filterid;
    }
    public String getIcon(){
        return icon;
    }
    public void setIcon(String icon){
        this.icon = icon;
    }
    /**
     * 滤镜名称
     */
    public HashMap<String,String> getName(){
        return name;
    }
    public void setName(HashMap<String,String>name){
        this.name = name;
    }
    /**点击滤镜的响应色值*/
    public String getColor(){
        return color;
    }
    public void setColor(String color){
        this.color = color;
    }
    private int Version;
    public int getVersion(){
        return Version;
    }
    public void setVersion(int version){
        this.Version = version;
    }
    /**滤镜在线点击量*/
    private String clickCount = null;
    
    public String getClickCount(){
        return clickCount;
    }
    public void setClickCount(String clickCount){
        this.clickCount = clickCount;
    }
    
    public ArrayList<OnlineDictParam> getOnlineDict(){
        return onlineDict;
    }
    public void setOnlineDict(ArrayList<OnlineDictParam> onlineDict){
        this.onlineDict = onlineDict;
    }
    public DarkCornerMaterialParam getmDarkCornerParam() {
		return mDarkCornerParam;
	}
	public void setmDarkCornerParam(DarkCornerMaterialParam mDarkCornerParam) {
		this.mDarkCornerParam = mDarkCornerParam;
	}
}
