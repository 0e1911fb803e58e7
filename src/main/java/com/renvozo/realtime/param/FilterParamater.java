/*
 * Public, mutable fields for camera filter inputs: generic int and float values, alpha levels for
 * each kind of effect, camera orientation and facing, output image size, the rectangle of a
 * detected face, and the region. There is no logic; callers read and write the fields directly.
 */
package com.renvozo.realtime.param;

//实时滤镜参数类
public class FilterParamater {
	public int int_value = 0;
	public float float_value = 0f;
	
	public AlphaMenu alphaMenu = new AlphaMenu(); // 透明度数值
	/**
	 * Defaults to 90.
	 */
	public int orientation = 90; // 摄像头方向
	
	// 人脸检测后的人脸数量及人脸矩形参数
	public int face_count = 0;
	public float face_width = 0;
	public float face_height = 0;
	public float face_top = 0;
	public float face_left = 0;
	
	public boolean isBackCamera = false; // 是否是后置摄像头
	public int imageWidth = 0;//摄像头输出数据宽度
	public int imageHeight = 0;//摄像头输出数据高度
	
	public static enum MTArea{
		ASIA, USEuro;
	}
	
	public MTArea area = MTArea.ASIA; // 区域，默认亚洲
	
	public FilterParamater() {

	}
	
	/**
	 * An inner (non-static) class, so each instance belongs to the FilterParamater that created it
	 * through alphaMenu.
	 */
	public class AlphaMenu {
		public float Effect_Alpha = 0.8f;

		public float Beauty_Alpha = 1.0f;

		public float DarkCorner_Alpha = 0.8f;

		public float Focus_Alpha = 1.0f;
	}
}
