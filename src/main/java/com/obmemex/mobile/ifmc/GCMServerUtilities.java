/*
 * Registers or unregisters a push token with a notification server by form-posting it with the
 * stored login ID, password and an application id. register makes at most three attempts. It
 * retries only when post throws an IOException, waiting a random 1–2 s that doubles each time, and
 * it stops at once on an unknown host. unregister tries once and discards both the result and any
 * IOException. post sends the URL-encoded body, requires HTTP 200 and parses the XML reply. It
 * returns true only when the first resultcode element reads "0".
 */
package com.obmemex.mobile.ifmc;

import android.content.Context;
import android.util.Log;

import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.Constants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public final class GCMServerUtilities {

    private static final int MAX_ATTEMPTS = 3;
    private static final int BACKOFF_MILLI_SECONDS = 1000;
    private static final Random random = new Random();

    /**
     * Register this account/device pair within the server.
     *
     */
    public static boolean register(Context context, final String regId) {
		if (!(Constants.release)) {
			Log.d("IFMC", "registering device (regId = " + regId + ")");
		}

		Map<String, String> params = new HashMap<String, String>();

		DataManipulate dataManipulate = new DataManipulate(context);
		String gcmLoginEmail = dataManipulate.getLoginID();
		String gcmLoginPwd   = dataManipulate.getPwd();

		if (!(Constants.release)) {
			Log.d("IFMC", "gcmLoginEmail" + gcmLoginEmail);
		}

		if (!(Constants.release)) {
			// The password is logged only as a placeholder or null, never as its value.
			Log.d("IFMC", "gcmLoginPwd" + (gcmLoginPwd != null ? "<hidden>" : null));
		}

		final String push_server_url = "https://nts.push-server.example:8080/nts/NotiProvider/ARegister";
		params.put("token", regId);
		params.put("email", gcmLoginEmail);
		params.put("password", gcmLoginPwd);
		params.put("applicationid", "YOUR_APPLICATION_ID");

		// The first wait is 1000–1999 ms. With three attempts there are at most two sleeps, for
		// example 1500 ms and then 3000 ms.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			if (!(Constants.release)) {
				Log.d("IFMC", "Attempt #" + i + " to register");
			}

			try {
				// Any return from post, true or false, ends the loop; a false reply is not
				// retried.
				return post(push_server_url, params);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				// Retry on any other I/O error.
				if (!(Constants.release)) {
					Log.d("IFMC", "Failed to register on attempt " + i, e);
				}
				// After the last failed attempt it returns without sleeping.
				if (i == MAX_ATTEMPTS) {
					return false;
				}
				try {
					if (!(Constants.release)) {
						Log.d("IFMC", "Sleeping for " + backoff + " ms before retry");
					}
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					if (!(Constants.release)) {
						Log.d("IFMC", "Thread interrupted: abort remaining retries!");
					}
					// Restores the interrupt flag so that code further up the call stack can still
					// see the interruption.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}

    /**
     * Unregister this account/device pair within the server.
     *
     */
    public static void unregister(Context context, final String regId) {
        if(!(Constants.release))Log.d("IFMC", "unregistering device (regId = " + regId + ")");


		Map<String, String> params = new HashMap<String, String>();

		DataManipulate dataManipulate = new DataManipulate(context);
		String gcmLoginEmail = dataManipulate.getLoginID();
		String gcmLoginPwd   = dataManipulate.getPwd();

		if (!(Constants.release)) {
			Log.d("IFMC", "gcmLoginEmail" + gcmLoginEmail);
		}

		if (!(Constants.release)) {
			Log.d("IFMC", "gcmLoginPwd" + (gcmLoginPwd != null ? "<hidden>" : null));
		}

		final String push_server_url = "https://nts.push-server.example:8080/nts/NotiProvider/AUnregister";
		params.put("token", regId);
		params.put("email", gcmLoginEmail);
		params.put("password", gcmLoginPwd);
		params.put("applicationid", "YOUR_APPLICATION_ID");

        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        try {
        	post(push_server_url, params);
     	} catch (IOException e) {
            // failures are ignored
        }

    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     */
    private static boolean post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            // A malformed URL is rethrown as an unchecked IllegalArgumentException, which the
            // IOException handlers in register do not catch.
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        // The encoded body is plain ASCII, so the byte count used for Content-Length matches what
        // writeBytes sends, whatever the default charset.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", ""
                    + Integer.toString(bytes.length));
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            if (!(Constants.release)) {
            	Log.d("IFMC", "URL Protocal is: " + url.getProtocol());
            }

            DataOutputStream wr = new DataOutputStream (
            	    conn.getOutputStream ());
            	wr.writeBytes (body);
            	wr.flush ();
            	wr.close ();

            	System.out.println("return code1: "+ conn.getResponseCode());
            	InputStream is;
            	 //Get Response
            	int status = conn.getResponseCode();
            	// This IOException is caught by the catch-all below, so a non-200 status makes
            	// post return false instead of throwing.
            	if (status != 200) {
                    String errorMessage = "Post failed with error code " + status;
                    throw new IOException(errorMessage);
                }
                is = conn.getInputStream();

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try {
                    // Rejects replies that contain a DOCTYPE declaration; if the parser does not
                    // support that feature, entity references are left unexpanded instead.
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    dbFactory.setExpandEntityReferences(false);
                }
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(is);

                doc.getDocumentElement().normalize();

                // Only the first matching element is read. If resultcode or message is missing,
                // item(0) is null, and the resulting NullPointerException is caught below and
                // yields false.
                String XmlResultCode = doc.getElementsByTagName("resultcode").item(0).getTextContent();
                String XmlMessage = doc.getElementsByTagName("message").item(0).getTextContent();

                if(!(Constants.release))Log.d("IFMC", "XML Result Code: " +  XmlResultCode);
                if(!(Constants.release))Log.d("IFMC", "XML Message: " +  XmlMessage);

                //check response code from Data Server if it is 0 (success)
                if(XmlResultCode.equals("0")) {
                    return true;
                }

        } catch (Exception e) {
        	// Any failure after the connection is opened ends up here, so post returns false.
        	e.printStackTrace();
        } finally {
            if (conn != null) {
                // Disconnects on every path out of the try, including the success return.
                conn.disconnect();
            }
        }
    // Reached for a non-zero result code or any caught failure.
    return false;

    }
}
