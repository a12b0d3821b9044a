package com.obmemex.mobile.sip.util;

import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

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
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < nameValues.length; i += 2) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=');
				if (nameValues[i + 1] != null) {
					body.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
				}
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new NetworkException("HTTP " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				answer.write(buffer, 0, read);
			}
			in.close();
			return answer.toString("UTF-8").trim();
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
