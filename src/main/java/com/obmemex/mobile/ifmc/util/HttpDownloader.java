package com.obmemex.mobile.ifmc.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into the app's private files.
 */
public class HttpDownloader {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Saves the page at url as the private file name, dated with the server's Last-Modified when it
	 * gives one. Returns name, or null when the download fails (a partly written file is removed).
	 */
	public static String downloadFileAndSaveInternal(String url, String name, Context context) {
		HttpURLConnection conn = null;
		boolean writing = false;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				if (!Constants.release) Log.d("IFMC", "download " + url + ": HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			writing = true;
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			long lastModified = conn.getLastModified();
			if (lastModified > 0) {
				context.getFileStreamPath(name).setLastModified(lastModified);
			}
			return name;
		} catch (Exception e) {
			if (!Constants.release) Log.d("IFMC", "download " + url + " failed: " + e);
			File partial = context.getFileStreamPath(name);
			if (writing && partial.exists()) {
				partial.delete();
			}
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
