/*
 * Reads and replaces a user's SimultaneousRingPersonal document over HTTP. Each instance holds one
 * host, path and pre-encoded credential, and open builds the authorized connection for either
 * method. runGet returns the fetched document, and runPut sends the body the instance was built
 * with.
 */
package com.obmemex.mobile.ifmc.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET and PUT of a user's Xsi SimultaneousRingPersonal document on the voice platform, with Basic
 * credentials (encodedAuth is the Base64 of user:password).
 */
public class HttpSimRingUtil {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final String host;
	private final String path;
	private final String encodedAuth;
	private final String body;

	/**
	 * For GET only: the body stays null, and runPut would then send an empty document.
	 */
	public HttpSimRingUtil(String host, String path, String encodedAuth) {
		this(host, path, encodedAuth, null);
	}

	public HttpSimRingUtil(String host, String path, String encodedAuth, String body) {
		this.host = host;
		this.path = path;
		this.encodedAuth = encodedAuth;
		this.body = body;
	}

	/** Returns the document, or null when the server can't be reached or does not answer 200. */
	public InputStream runGet() {
		HttpURLConnection conn = null;
		try {
			conn = open("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				if (!Constants.release) Log.d("IFMC", "HttpSimRingUtil GET " + path + ": HTTP " + conn.getResponseCode());
				return null;
			}
			// The whole answer is copied into memory because the finally block disconnects before
			// the caller reads the stream.
			return new ByteArrayInputStream(HttpAndHttpsUtils.readAll(conn.getInputStream()));
		} catch (Exception e) {
			if (!Constants.release) Log.d("IFMC", "HttpSimRingUtil GET " + path + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Puts the document; RETURN_HTTP_PUT_OKAY when the server answers 200, else RETURN_HTTP_PUT_FAIL. */
	public int runPut() {
		HttpURLConnection conn = null;
		try {
			conn = open("PUT");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=ISO-8859-1");
			OutputStream out = conn.getOutputStream();
			// The body is encoded as ISO-8859-1 to match the declared charset; characters outside
			// that set are replaced rather than sent.
			out.write((body != null ? body : "").getBytes("ISO-8859-1"));
			out.close();
			int status = conn.getResponseCode();
			if (!Constants.release) Log.d("IFMC", "HttpSimRingUtil PUT " + path + ": HTTP " + status);
			// Only 200 counts as success, so another 2xx status such as 204 still yields
			// RETURN_HTTP_PUT_FAIL.
			return status == HttpURLConnection.HTTP_OK ? Constants.RETURN_HTTP_PUT_OKAY : Constants.RETURN_HTTP_PUT_FAIL;
		} catch (Exception e) {
			if (!Constants.release) Log.d("IFMC", "HttpSimRingUtil PUT " + path + " failed: " + e);
			return Constants.RETURN_HTTP_PUT_FAIL;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection open(String method) throws Exception {
		// host and path are joined as they stand, so host must carry the scheme. Without one, the
		// URL constructor throws, and the caller returns null or RETURN_HTTP_PUT_FAIL.
		HttpURLConnection conn = (HttpURLConnection) new URL(host + path).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod(method);
		conn.setRequestProperty("Authorization", "Basic " + encodedAuth);
		return conn;
	}
}
