package com.obmemex.mobile.sip.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * What network the phone is on.
 */
public class NetworkUtils {
	/** Mobile country code of Hong Kong, the home network. */
	private static final String HOME_MCC = "454";
	private static final NetworkUtils instance = new NetworkUtils();

	public static NetworkUtils getInstance() {
		return instance;
	}

	/** True when the active network is a connected Wi-Fi. */
	public boolean isWifiAvaialbe(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** True when the mobile network the phone is registered on is a Hong Kong one. */
	public boolean isHomeNetwork(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getNetworkOperator();
		return operator != null && operator.startsWith(HOME_MCC);
	}
}
