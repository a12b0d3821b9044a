/*
 * Acts as a pass-through for the notification: it forwards to StartupActivity with a fromNoti
 * extra of "TRUE", then finishes at once.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;

public class VoicemailNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Constants.release)
			Log.d("IFMC", "VoicemailNoti Act oncreate");

		Intent i = new Intent();
		i.setClass(getApplicationContext(), StartupActivity.class);
		i.putExtra("fromNoti", "TRUE");
		// setFlags replaces any flags already on the intent. REORDER_TO_FRONT brings an existing
		// StartupActivity forward instead of stacking a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(i);

		finish();

	}
}
