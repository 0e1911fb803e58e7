/*
 * Describes one shader pass of an online material: shader paths, an effect file, mask image paths,
 * scale types, and blend and blur settings. DirHead is a prefix added when setVSPath, setFSPath,
 * setEffectFile and addMaskPath are called, so setDirHead must come first; paths stored earlier
 * keep the old prefix.
 */
package com.renvozo.realtime.param;

import java.util.ArrayList;

public class OnlineDictParam{
	public OnlineDictParam(){
		this.DoAlongState = 0;
		this.Blendstyle = 0;
		this.Blendalpha = 1.0f;
		this.RealTimeForceOpenBlur = 0;
		this.AfterForceOpenBlur = 0;
		// Starts empty, so a path set before setDirHead is stored unchanged.
		DirHead = "";
	}
	private String DirHead = null;//添加路径头
	/**
	 * 顶点着色器路径
	 */
	private String VSPath = null;
	/**
	 * 片段着色器路径
	 */
	private String FSPath = null;
	private int DoAlongState;
	private String EffectFile;
	/**
	 * Starts empty, never null; each addMaskPath appends one prefixed entry.
	 */
	private ArrayList<String> maskPaths = new ArrayList<String>();
	private int RealTimeForceOpenBlur;
	private int AfterForceOpenBlur;
	private float Blendalpha;
	private int Blendstyle;
	private ArrayList<String> ScaleType = new ArrayList<String>();
	public void setVSPath(String VSPath) {
		// With DirHead "a/", setVSPath("v.glsl") stores "a/v.glsl".
		this.VSPath = DirHead + VSPath;
	}
	public String getVSPath() {
		return VSPath;
	}
	public void setFSPath(String FSPath) {
		this.FSPath = DirHead + FSPath;
	}
	public String getFSPath() {
		return FSPath;
	}
	public void addMaskPath(String path){
		this.maskPaths.add(DirHead + path);
	}
	public ArrayList<String> getMaskPaths(){
		return maskPaths;
	}
	public String getDirHead() {
		return DirHead;
	}
	public void setDirHead(String DirHead) {
		this.DirHead = DirHead;
	}
	public float getBlendalpha() {
		return Blendalpha;
	}
	public void setBlendalpha(float blendalpha) {
		this.Blendalpha = blendalpha;
	}
	public ArrayList<String> getScaleType() {
		return ScaleType;
	}
	/**
	 * Appends instead of replacing, so each call adds one more entry; getScaleType returns the
	 * list itself.
	 */
	public void setScaleType(String scaleType) {
		this.ScaleType.add(scaleType);
	}
	public int getBlendstyle() {
		return Blendstyle;
	}
	public void setBlendstyle(int blendstyle) {
		this.Blendstyle = blendstyle;
	}
	public int getDoAlongState() {
		return DoAlongState;
	}
	public void setDoAlongState(int doAlongState) {
		this.DoAlongState = doAlongState;
	}
	public String getEffectFile() {
		return EffectFile;
	}
	public void setEffectFile(String effectFile) {
		this.EffectFile = DirHead + effectFile;
	}
	public int getRealTimeForceOpenBlur() {
		return RealTimeForceOpenBlur;
	}
	public void setRealTimeForceOpenBlur(int ri) {
		this.RealTimeForceOpenBlur = ri;
	}
	public int getAfterForceOpenBlur() {
		return AfterForceOpenBlur;
	}
	public void setAfterForceOpenBlur(int ri) {
		this.AfterForceOpenBlur = ri;
	}
}
