package com.obmemex.mobile.ifmc;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obmemex.mobile.ifmc.util.Constants;

/**
 * FCM Instance ID Listener Helper.
 */

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

	/**
	 * Cached token. onTokenRefresh overwrites it with each new token, and getToken fills it
	 * lazily.
	 */
	private static String refreshedToken = null;
	private static String senderId = "YOUR_FCM_SENDER_ID";

	/**
	 * Called if InstanceID token is updated. Note that this is called when the InstanceID token
	 * is initially generated so this is where you would retrieve the token.
	 */
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("iFMC", "Refreshed FCM token");

		sendRegistrationToServer(refreshedToken);
	}

	/**
	 * Persist registration to third-party servers.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token) {
		// Reads the cache rather than the parameter. Both hold the same value because
		// onTokenRefresh stores the token before calling here.
		String regId = getToken();

		if(!Constants.release)
			Log.d("IFMC", "FCMIntentService Contoso onRegistered " + regId);

		GCMServerUtilities.register(this, regId);
	}

	public static String getToken()
	{
		// Can still return null if Firebase has not issued a token yet.
		if(refreshedToken == null) refreshedToken = FirebaseInstanceId.getInstance().getToken();
		return refreshedToken;
	}

	public final String FGNAME_OUT_OF_TOWN = "3";

}
