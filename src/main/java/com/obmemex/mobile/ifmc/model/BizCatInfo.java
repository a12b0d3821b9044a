/*
 * Adds one bizCat string to CommonXmlResult, stored as given.
 */
package com.obmemex.mobile.ifmc.model;

import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;

public class BizCatInfo extends CommonXmlResult {
	private String bizCat;

	public String getBizCat() {
		return bizCat;
	}

	public void setBizCat(String bizCat) {
		// Debug-logs each value only when Constants.release is false.
		if (!Constants.release) {
			Log.d("IFMC", "-----------BizCat---------" + bizCat);
		}
		this.bizCat = bizCat;
	}
}
