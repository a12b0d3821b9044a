/*
 * Marks the launch as coming from a fax-in notification and brings up StartupActivity, then
 * finishes.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;

public class HandleMessagingNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remember which kind of notification opened the app
		StartupActivity.fromNoti = "FAXIN";
		if (!Constants.release)
			Log.d("IFMC", "HandleNotification oncreate: " + StartupActivity.fromNoti);

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), StartupActivity.class);
		// If StartupActivity is already in the task, the activities above it are cleared and the
		// existing instance receives the intent rather than a new one being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();

	}
}
