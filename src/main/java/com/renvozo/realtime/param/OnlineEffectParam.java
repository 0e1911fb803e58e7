/*
 * One category of online effects: a category id, a thumbnail, a color, a name map and its material
 * list. The getters return the stored objects themselves, so changing a returned list or map
 * changes this object. DirHead is only stored here; unlike OnlineDictParam, it is not added to any
 * other field.
 */
package com.renvozo.realtime.param;

import java.util.ArrayList;
import java.util.HashMap;

public class OnlineEffectParam
{
    public OnlineEffectParam(){
        // -1 marks a category id that has not been set.
        categoryid = -1;
    }

    /**添加路径头*/
    private String DirHead = null;

    public void setDirHead(String dirhead){
        this.DirHead = dirhead;
    }

    public String getDirHead(){
        return this.DirHead;
    }

	/**
	 * 特效类别，代表是第几类特效。
	 */
	private int categoryid;

	public int getCategoryid(){
		return categoryid;
	}

	public void setCategoryid(int categoryid){
		this.categoryid = categoryid;
	}

	/**
	 * 特效小图
	 */
	private String thumbImage = null;

	public String getThumbImage(){
		return thumbImage;
	}

	public void setThumbImage(String thumbImage){
		this.thumbImage = thumbImage;
	}

	/**
	 * 颜色
	 */
	private String color = null;
	
	public String getColor(){
		return color;
	}
	public void setColor(String color){
		this.color = color;
	}

    /**
     * 在线滤镜素材列表
     */
    ArrayList<OnlineMaterialsParam> materials = new ArrayList<OnlineMaterialsParam>();
	public ArrayList<OnlineMaterialsParam> getMaterials(){
		return materials;
	}

	public void setMaterials(ArrayList<OnlineMaterialsParam> m){
		this.materials = m;
	}

	/**
	 * Null until setName is called.
	 */
	HashMap<String,String> name;
	/**
	 * 滤镜类别名称
	 */
	public HashMap<String,String> getName(){
		return name;
	}

	public void setName(HashMap<String,String> name){
		this.name = name;
	}

}
