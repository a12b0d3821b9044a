package com.obmemex.mobile.ifmc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.linphone.NetworkCallBack;

/**
 * The keypad tab of the internet-call tabs. Its statics are shared with the other screens and
 * services.
 */
public class DialPadActivity extends Activity {
	/** A request from another tab ("action", "number", "from"), handled when the keypad resumes. */
	public static Bundle resumeBundle = null;
	/** Set while the connectivity listener below is registered. */
	public static boolean alreadySipReg = false;
	/** Failure to show on the mode menu: 1 incoming internet call, 2 make internet call, 0 none. */
	public static int failToShow = 0;
	/** A turn-on of internet-call mode waiting for the SIP registration to finish it. */
	public static boolean isTurnOnContinue = false;
	/** The SIP session was opened only to place one internet call. */
	public static boolean isOnDemandInternetCallIndicator = false;
	/** Connectivity listener below API 21. */
	public static BroadcastReceiver mBroadcastreceiver = null;
	/** Connectivity listener from API 21. */
	public static NetworkCallBack mNetworkCallBack = null;

	/** Stores whether the SIP session is to be kept up (PREF_AUTOSTART in the default preferences). */
	public static void turnAutoStartOn(Context context, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
				.putBoolean("PREF_AUTOSTART", on).commit();
	}
}
