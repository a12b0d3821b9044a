/*
 * Shows an arrival prompt on top of whatever is on screen, driven by
 * NetWorkCheckingService.isShowAlertHK. If that flag is already false, the activity just closes.
 * If the device is locked, it stores "Overseas" as the last registered location and closes without
 * prompting. Otherwise it clears the flag and shows a yes/no dialog. "Yes" sets
 * isDirectFromBackHKAlert and relaunches this app from its launcher intent; "no" or cancelling
 * only closes.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.List;

public class TransparentActivityAlertBackHK extends Activity {

	/**
	 * Set true only by the "yes" button and never reset in this class, so code elsewhere must read
	 * it and clear it.
	 */
	public static boolean isDirectFromBackHKAlert = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Constants.release)
			Log.d("IFMC", "TransparentActivityAlertBackHK - oncreate");
		if (!Constants.release)
			Log.d("IFMC", "TransparentActivityAlertBackHK - isShowAlertHK = "
					+ NetWorkCheckingService.isShowAlertHK);

		// in case of the alert is not needed anymore before the alert box
		// displays
		if (!NetWorkCheckingService.isShowAlertHK) {
			finish();
			return;
		}

		// On this path isShowAlertHK is left true, so a later launch of this activity can still
		// prompt.
		if (checkIfDeviceLocked()) {
			if (!Constants.release)
				Log.d("IFMC", "The Device is Locked, setback location to Overseas");

			new DataManipulate(getBaseContext())
					.setLastRegLocation("Overseas");
			
			// finish
			finish();
			return;
		}

		// Cleared before the dialog is shown, so a second launch while the dialog is up finishes
		// at the check above.
		NetWorkCheckingService.isShowAlertHK = false;
		new AlertDialog.Builder(this).setMessage(R.string.arrive_hk_alert)

		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Set before the launch so the started screen can see it.
				isDirectFromBackHKAlert = true;
				startCommSaveApplication();

				// finish
				dialog.dismiss();
				finish();
			}
		})

		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// finish
				dialog.dismiss();
				finish();

			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Back-key cancel is handled the same as "no".
			public void onCancel(DialogInterface dialog) {

				// finish
				dialog.dismiss();
				finish();

			}
		}).show();
	}

	/**
	 * Returns true when the keyguard puts the screen in restricted input mode.
	 */
	private boolean checkIfDeviceLocked() {

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (km.inKeyguardRestrictedInputMode()) {

			// Locked

			if (!Constants.release)
				Log.d("IFMC", "AlertHK - Device is Locked");
			return true;

		} else {
			if (!Constants.release)
				Log.d("IFMC", "AlertHK - Device is NOT Locked");
		}
		return false;
	}

	private void startCommSaveApplication() {
		PackageManager pm = this.getPackageManager();
		// Scans every installed app for one whose package name matches this app's, ignoring case.
		// If no launch intent is returned, nothing starts.
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);
		String myPackageId = (getApplicationContext().getPackageName())
				.toLowerCase();

		if (!Constants.release)
			Log.d("IFMC", "My packageID: " + myPackageId);
		for (ApplicationInfo packageInfo : packages) {

			if ((packageInfo.packageName).toLowerCase().equals(myPackageId)) {
				Intent i = pm.getLaunchIntentForPackage(packageInfo.packageName);
				if (i != null) {
					if (!Constants.release)
						Log.d("IFMC", "AlertHK - startCommSaveApplication");
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(i);
				}
			}
		}
	}
}
