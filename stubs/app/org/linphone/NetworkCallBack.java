package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Stand-in for Linphone's network callback (not served by any registry), registered by the app
 * from API 21: a network coming or the active one going is handled as NetworkManager does.
 */
public class NetworkCallBack extends ConnectivityManager.NetworkCallback {
	private final Context context;

	public NetworkCallBack(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void onAvailable(Network network) {
		NetworkManager.networkChanged(context, true);
	}

	@Override
	public void onLost(Network network) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network active = cm.getActiveNetwork();
		if (active == null || active.equals(network)) {
			NetworkManager.networkChanged(context, false);
		}
	}
}
