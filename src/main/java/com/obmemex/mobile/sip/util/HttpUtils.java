package com.obmemex.mobile.sip.util;

import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.HttpAndHttpsUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form posts to the SIP carrier's server.
 */
public class HttpUtils {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Posts the name/value pairs (name, value, name, value...) as a form and returns the answer's
	 * body, trimmed. Null values are sent empty. A failed connection or an answer other than 200
	 * throws NetworkException.
	 */
	public static String post(String url, String... nameValues) throws NetworkException {
		HttpURLConnection conn = null;
		try {
			Map<String, String> form = new LinkedHashMap<String, String>();
			for (int i = 0; i + 1 < nameValues.length; i += 2) {
				form.put(nameValues[i], nameValues[i + 1]);
			}
			conn = HttpAndHttpsUtils.postForm(url, form, CONNECT_TIMEOUT, READ_TIMEOUT, null, null);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new NetworkException("HTTP " + status + " from " + url);
			}
			return new String(HttpAndHttpsUtils.readAll(conn.getInputStream()), "UTF-8").trim();
		} catch (IOException e) {
			if (!Constants.release) Log.d("IFMC", "post to " + url + " failed: " + e);
			throw new NetworkException("cannot reach " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
