package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.obmemex.mobile.ifmc.service.MobileSipService;

/**
 * Stand-in for Linphone's NetworkManager (not served by any registry): the connectivity receiver
 * the app registers below API 21; NetworkCallBack does the same from API 21.
 * CHANGE_TO_CONNECTING means the SIP session is to be brought back (the app shows "connecting");
 * previousNetworkID is the Wi-Fi network the session runs on, -1 when unknown.
 * When the network goes, a running session is closed (and the network forgotten). When a network comes: a running session
 * that moved to another Wi-Fi network is closed and logged in again; a session waiting to
 * reconnect (CHANGE_TO_CONNECTING, autostart on) is logged in again.
 */
public class NetworkManager extends BroadcastReceiver {
	public static boolean CHANGE_TO_CONNECTING = false;
	public static int previousNetworkID = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
				&& active != null && active.isConnected();
		networkChanged(context, connected);
	}

	static void networkChanged(Context context, boolean connected) {
		Context ctx = context.getApplicationContext();
		MobileSipService sip = MobileSipService.getInstance();
		boolean running = sip.isConnected() || sip.isLoginRunning();
		if (!connected) {
			previousNetworkID = -1;
			if (running) {
				sip.close(ctx);
			}
			return;
		}
		int networkId = wifiNetworkId(ctx);
		if (running) {
			if (previousNetworkID != -1 && networkId != previousNetworkID) {
				previousNetworkID = networkId;
				CHANGE_TO_CONNECTING = true;
				sip.close(ctx);
				sip.httpsLogin(ctx, new Handler(Looper.getMainLooper()));
			} else {
				previousNetworkID = networkId;
			}
		} else if (CHANGE_TO_CONNECTING && sip.isAutoStart(ctx)) {
			previousNetworkID = networkId;
			sip.httpsLogin(ctx, new Handler(Looper.getMainLooper()));
		}
	}

	private static int wifiNetworkId(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		if (active == null || active.getType() != ConnectivityManager.TYPE_WIFI) {
			return -1;
		}
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null ? -1 : info.getNetworkId();
	}
}
