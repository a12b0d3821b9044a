/*
 * Encodes a string's bytes in the platform default charset as single-line Base64, logging the
 * result in non-release builds.
 */
package com.obmemex.mobile.ifmc.util;

import android.util.Base64;
import android.util.Log;

public class BaseEnc {
	public static String getBASE64(String s) {
		
		String val = "";
		byte[] valStr = s.getBytes();
		
		val = Base64.encodeToString(valStr, Base64.NO_WRAP);
		if (!Constants.release) Log.d("IFMC", "Base64 Encoded String : " + val);
		return val;
	}
}
