package com.obmemex.mobile.ifmc.util;

import android.util.Log;

import com.obmemex.mobile.ifmc.model.CommonXmlResult;
import com.obmemex.mobile.ifmc.xml.CommonXMLContentHandler;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Posts a form to the platform over http or https and parses its XML answer into a handler.
 */
public class HttpAndHttpsUtils {
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * Blocks until the answer is parsed. Null values are sent empty; the user and password, when
	 * both given, go as Basic credentials. Never throws: when the server can't be reached or its
	 * answer can't be read, the handler's result gets CODE_CONNECT_SERVER_FAILED, the reason as its
	 * message, and the connect-server-failed flag.
	 */
	public void sendRequestAndProcessXmlResult(Map<String, String> parameters, String url, String user, String pw,
			CommonXMLContentHandler handler) {
		HttpURLConnection conn = null;
		try {
			conn = postForm(url, parameters, CONNECT_TIMEOUT, READ_TIMEOUT, user, pw);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				failed(handler, "HTTP " + status);
				return;
			}
			InputStream in = conn.getInputStream();
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
			in.close();
			if (handler.getResult().getResultCode() == null) {
				failed(handler, "no result code in the answer");
			}
		} catch (Exception e) {
			failed(handler, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Opens a POST to url and sends the parameters as a form (null values empty), with Basic
	 * credentials when user and pw are both given. The caller reads the answer and disconnects.
	 */
	public static HttpURLConnection postForm(String url, Map<String, String> parameters, int connectTimeout,
			int readTimeout, String user, String pw) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : parameters.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
			if (param.getValue() != null) {
				body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (user != null && pw != null) {
			conn.setRequestProperty("Authorization", "Basic " + BaseEnc.getBASE64(user + ":" + pw));
		}
		OutputStream out = conn.getOutputStream();
		out.write(bytes);
		out.close();
		return conn;
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			answer.write(buffer, 0, read);
		}
		in.close();
		return answer.toByteArray();
	}

	private void failed(CommonXMLContentHandler handler, String reason) {
		if (!Constants.release) {
			Log.d("IFMC", "Request failed: " + reason);
		}
		CommonXmlResult result = handler.getResult();
		result.setResultCode(CommonXmlResult.CODE_CONNECT_SERVER_FAILED);
		result.setMessage(reason);
		result.setConnectServerFailedFlag(true);
	}
}
