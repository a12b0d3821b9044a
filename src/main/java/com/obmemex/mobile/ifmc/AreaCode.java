package com.obmemex.mobile.ifmc;

/**
 * An area within a country and its dialling code.
 */
public class AreaCode {
	private String areaName;
	private String code;

	public AreaCode(String areaName, String code) {
		this.areaName = areaName;
		this.code = code;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getCode() {
		return code;
	}
}
