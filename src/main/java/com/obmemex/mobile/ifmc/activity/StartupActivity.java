/*
 * Decides which screen to open at launch and then closes itself. It reads the stored login flag,
 * the stored call mode and the first-run flag from the "com.obmemex.mobile.ifmc" preferences. It
 * opens one of four screens: internet call tabs, main tabs, terms screen or login. The static
 * fromNoti is shared with other classes; it is cleared only on the two paths for users who are not
 * logged in.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.obmemex.mobile.ifmc.IFMCInternetCallTabActivity;
import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.TAndCActivityLite;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.Constants;

public class StartupActivity extends Activity {

	public static String fromNoti;
	SharedPreferences sp = null;
	String currentMode = null;
	boolean firstTimeStartCS = true;
	private DataManipulate dataStorage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String isLogin = new DataManipulate(this).getIsLogin();
		sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
		// With no stored mode this is "MODE_NONE", so a logged-in user goes to the main tab
		// screen.
		currentMode = sp.getString("modeOfSelection", "MODE_NONE");
		firstTimeStartCS = sp.getBoolean("firstTimeStartCS", true);
		dataStorage = new DataManipulate(this);

		if (!Constants.release)
			Log.d("IFMC", "fromNoti = " + fromNoti);
		if (!Constants.release)
			Log.d("IFMC", "IS_LOGIN = " + isLogin);

		// Only the exact, case-sensitive "YES" counts as logged in.
		if (isLogin.equals("YES")) {
			// Call-back mode needs a real active phone. For example, MODE_CALL_BACK with an active
			// phone of "NA" falls to the main tab screen.
			if (currentMode.equalsIgnoreCase("MODE_INTERNET_CALL")
					|| (currentMode.equalsIgnoreCase("MODE_CALL_BACK") && !dataStorage
							.getActivePhone().equals("NA"))) {
				Intent intent = new Intent(this,
						IFMCInternetCallTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, IFMCMainTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		} else {

			// The flag defaults to true, so a fresh install sees the terms screen. NO_HISTORY
			// keeps that screen out of the back stack.
			if (firstTimeStartCS != false) {
				fromNoti = null;
				Intent intent = new Intent(this, TAndCActivityLite.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);

			} else {
				fromNoti = null;
				Intent intent = new Intent(this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		}
		// Reached on every branch, so this activity never stays on the back stack.
		finish();
	}

}
