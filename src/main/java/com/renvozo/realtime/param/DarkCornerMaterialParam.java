/*
 * Holds one dark-block overlay material: an image path, a style, an alpha value and several int
 * state flags. Each has a plain getter and setter with no validation. By default the strings are
 * null, alpha is 1.0 and every int is 0.
 */
package com.renvozo.realtime.param;

public class DarkCornerMaterialParam{
	/*加在最上层,放黑块的图片*/
	private String DarkBlendmaterials = null;
	private String DarkBlendstyle = null;
	/*实时遮罩图的alpha值*/
	private float DarkBlendalpha = 1.0f;
	/**
	 * An int flag that starts at 0; the code gives no meaning to its values.
	 */
	private int DarkBlendstate = 0;
	/*实时相机开启者已开启黑块*/
	private int DarkRealTimeBlendState = 0;
	/*处理后开启黑块*/
	private int DarkAfterBlendState = 0;
	/**
	 * Has no initializer, so it starts at 0 like the state fields.
	 */
	private int Darkafter;
	
	public String getDarkBlendMaterials() {
		return DarkBlendmaterials;
	}
	public void setDarkBlendMaterials(String materials) {
		this.DarkBlendmaterials = materials;
	}
	public String getDarkBlendStyle() {
		return DarkBlendstyle;
	}
	public void setDarkBlendStyle(String style) {
		this.DarkBlendstyle = style;
	}
	public float getDarkBlendAlpha() {
		return DarkBlendalpha;
	}
	public void setDarkBlendAlpha(float alpha) {
		this.DarkBlendalpha = alpha;
	}
	
	/**
	 * Returns the value as set; nothing here reads it.
	 */
	public int getDarkAfter()
	{
		return Darkafter;
	}
	public void setDarkAfter(int darkafter)
	{
		this.Darkafter = darkafter;
	}
	
	
	public int getDarkRealTimeBlendState() {
		return DarkRealTimeBlendState;
	}
	public void setDarkRealTimeBlendState(int DarkRealTimeBlendState) {
		this.DarkRealTimeBlendState = DarkRealTimeBlendState;
	}
	
	public int getDarkAfterBlendState()
	{
		return DarkAfterBlendState;
	}
	public void setDarkAfterBlendState(int DarkAfterBlendState)
	{
		this.DarkAfterBlendState = DarkAfterBlendState;
	}
	public int getDarkBlendState() {
		return DarkBlendstate;
	}
	public void setDarkBlendState(int DarkBlendstate) {
		this.DarkBlendstate = DarkBlendstate;
	}
}
