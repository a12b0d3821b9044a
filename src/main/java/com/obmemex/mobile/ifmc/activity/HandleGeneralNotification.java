/*
 * Marks the app launch as coming from a general notification, starts the app's launcher entry only
 * when this activity is alone in its task, and then finishes.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obmemex.mobile.ifmc.util.Constants;

import java.util.List;

public class HandleGeneralNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remember which kind of notification opened the app
		StartupActivity.fromNoti = "OTHERS";
		if (!Constants.release)
			Log.d("IFMC", "HandleNotification oncreate: " + StartupActivity.fromNoti);

		// When other activities are already below this one, finishing is enough to return the user
		// to them.
		if (lastInStack()) {

			Intent lintent = getPackageManager().getLaunchIntentForPackage(
					"com.obmemex.mobile.ifmc");
			startActivity(lintent);
		}

		// Finishes in both cases, so this activity never stays on screen.
		finish();

	}

	private boolean lastInStack() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// The first entry is taken as this activity's own task.
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(10);
		// The task must hold exactly one activity, and that activity must be this class.
		if (runningTasks.get(0).numActivities == 1
				&& runningTasks.get(0).topActivity.getClassName()
						.equals(this.getClass().getName())) {
			// This is last activity in the stack
			if (!Constants.release)
				Log.d("IFMC", "This is last activity in the stack");
			return true;

		} else {
			// the activity stack count is more than one
			if (!Constants.release)
				Log.d("IFMC", "This is NOT last activity in the stack");
			return false;
		}
	}
}
