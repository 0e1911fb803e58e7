/*
 * Pairs a filter id with its dark-corner material settings; both start unset (0 and null) and are
 * stored exactly as given.
 */
package com.renvozo.realtime.param;

public class DarkCornerParam {
	private DarkCornerMaterialParam DarkMaterialParam;

	private int FilterId;

	public int getFilterId() {
		return FilterId;
	}

	public void setFilterId(int filterId) {
		this.FilterId = filterId;
	}
	
	public DarkCornerMaterialParam getDarkMaterialParam() {
		return DarkMaterialParam;
	}

	public void setDarkMaterialParam(DarkCornerMaterialParam param) {
		this.DarkMaterialParam = param;
	}
}
