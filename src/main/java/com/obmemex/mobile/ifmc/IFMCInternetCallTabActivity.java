/*
 * Hosts the five main tabs of the internet-call mode and keeps them in step with notifications,
 * background services, the app version and the account's business category. onCreate builds the
 * tabs, picks the first tab from StartupActivity.fromNoti, starts CommSaveService and
 * NetWorkCheckingService if they are absent, shows any version prompt, and registers a receiver
 * that toggles a NEW badge. onResume rechecks forced logout, consumes fromNoti, returns to an
 * active call screen, refreshes the badge and, for a Smartline account coming back from the
 * background, runs BackgroundToForegroundAsyncTask. That task asks the platform for the business
 * category and may switch the mode to voicemail, then hand control to IFMCMainTabActivity.
 */
package com.obmemex.mobile.ifmc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.obmemex.mobile.ifmc.activity.FavoritesActivity;
import com.obmemex.mobile.ifmc.activity.LoginActivity;
import com.obmemex.mobile.ifmc.activity.MoreActivity;
import com.obmemex.mobile.ifmc.activity.StartupActivity;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertBackHK;
import com.obmemex.mobile.ifmc.activity.VoicemailActivityLite;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.BizCatInfo;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.VersionUtil;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Calendar;
import java.util.Date;

import org.linphone.LinphoneService;

public class IFMCInternetCallTabActivity extends TabActivity {
	public static final String dateFormat = "yyyyMMddHHmmss";
	/**
	 * Static, so the tab host is shared by every instance of this class and stays set after
	 * onCreate has run.
	 */
	static TabHost lTabHost;
	static TabHost.TabSpec myTabSpec;
	public static boolean showAddCallDial = false;
	public static Intent displayKeypadType;
	DataManipulate dataManipulate;
	TabWidget tabsBadge = null;
	/**
	 * Badge over the voicemail tab; created in onCreate and shown or hidden by onResume and by
	 * UpdateNotificationBadgeReceiver from the same two stored flags.
	 */
	BadgeView haveNotiBadge = null;
	private UpdateNotificationBadgeReceiver updateNotificationBadgeReceiver = null;

	/**
	 * These codes are both dialog ids for showDialog and onCreateDialog and result codes from
	 * BackgroundToForegroundAsyncTask; onCreateDialog builds dialogs only for the first three, and
	 * the two success codes are never passed to showDialog.
	 */
	private final int NO_INTERNET_CONNECTION = 6301;
	private final int NOT_ALLOW_3G_DATA = 6302;
	private final int GET_BIZCAT_FAIL = 6303;
	private final int GET_BIZCAT_SUCCESS = 6304;
	private final int GET_BIZCAT_SUCCESS_MODE_CHANGED = 6305;
	ProgressDialog mBackForeDialog = null;
	/**
	 * Held so onDestroy can cancel a refresh that is still running.
	 */
	private BackgroundToForegroundAsyncTask backToForeTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ifmc_maintab);
		dataManipulate = new DataManipulate(this);

		lTabHost = getTabHost();

		// Tabs are indexed in the order added: favourite 0, recents 1, keypad 2, voicemail 3, more
		// 4.
		lTabHost.addTab(lTabHost
				.newTabSpec("favourite")
				.setIndicator(getString(R.string.ifmc_tab_title_favourite),
						getResources().getDrawable(R.drawable.ic_tab_favourite))
				.setContent(new Intent(this, FavoritesActivity.class)));

		lTabHost.addTab(lTabHost
				.newTabSpec("recents")
				.setIndicator(getString(R.string.ifmc_tab_title_recents),
						getResources().getDrawable(R.drawable.ic_tab_recent))
				.setContent(new Intent(this, RecentsActivity.class)));

		lTabHost.addTab(lTabHost
				.newTabSpec("keypad")
				.setIndicator(getString(R.string.ifmc_tab_title_keypad),
						getResources().getDrawable(R.drawable.ic_tab_keypad))
				.setContent(new Intent(this, DialPadActivity.class)));

		lTabHost.addTab(lTabHost
				.newTabSpec("voicemail")
				.setIndicator(getString(R.string.ifmc_tab_title_voicemail),
						getResources().getDrawable(R.drawable.ic_tab_voicemail))
				.setContent(new Intent(this, VoicemailActivityLite.class)));

		lTabHost.addTab(lTabHost
				.newTabSpec("more")
				.setIndicator(getString(R.string.ifmc_tab_title_more),
						getResources().getDrawable(R.drawable.ic_tab_more))
				.setContent(new Intent(this, MoreActivity.class)));

		if (!Constants.release)
			Log.d("IFMC", "InternetCall Tab -- voicemail fromNoti: "
					+ StartupActivity.fromNoti);
		// A voicemail or fax-in notification opens the voicemail tab, and every other value, or
		// none, opens the keypad; fromNoti is left set here and cleared in onResume.
		if (StartupActivity.fromNoti != null) {
			if (StartupActivity.fromNoti.equals("FAXIN")
					|| StartupActivity.fromNoti.equals("VMIN")) {
				lTabHost.setCurrentTabByTag("voicemail");
			} else if (StartupActivity.fromNoti.equals("FAXOK")
					|| StartupActivity.fromNoti.equals("FAXFAIL")) {
				lTabHost.setCurrentTabByTag("keypad");
			} else {
				lTabHost.setCurrentTabByTag("keypad");
			}
		} else {
			lTabHost.setCurrentTabByTag("keypad");
		}

		if (!Constants.release)
			Log.i("NetWorkCheckingService",
					"start the service after start IFMCMaintab");
		if (!Constants.release)
			Log.d("IFMC", "isCommSaveServiceRunning = "
					+ isCommSaveServiceRunning());
		// Each service is started only when the running-service query does not find it.
		if (!isCommSaveServiceRunning()) {
			if (!Constants.release)
				Log.d("IFMC", "starting CommSaveService in InternetCall");
			startService(new Intent(this, CommSaveService.class));
		}

		if (!Constants.release)
			Log.d("IFMC", "isNetWorkCheckingServiceRunning = "
					+ isNetWorkCheckingServiceRunning());
		if (!isNetWorkCheckingServiceRunning()) {
			if (!Constants.release)
				Log.d("IFMC",
						"starting NetWorkCheckingService in InternetCall");
			startService(new Intent(this, NetWorkCheckingService.class));
		}

		int versionCheckStatus = VersionUtil
				.getAppVersionStatus(IFMCInternetCallTabActivity.this);

		// 3: version expired
		if (versionCheckStatus == 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(R.string.ifmc_version_expired);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri
									.parse("market://details?id=com.obmemex.mobile.ifmc"));
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);
							finish();
						}
					});
			builder.show();
		// 2: newer version available
		} else if (versionCheckStatus == 2) {
			// The last prompt time is read and written through IFMCMainTabActivity, so this screen
			// and that one share a single daily prompt limit.
			Date lastPromptDate = IFMCMainTabActivity
					.getLastPromptTime(IFMCInternetCallTabActivity.this);
			// With no stored time, the prompt is shown now and the time is stored at once; the day
			// check below then sees a gap near zero and does not show a second dialog.
			if (lastPromptDate == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setMessage(R.string.ifmc_version_available);
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								IFMCMainTabActivity
										.updateLastPromptTime(IFMCInternetCallTabActivity.this);
							}
						});
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								IFMCMainTabActivity
										.updateLastPromptTime(IFMCInternetCallTabActivity.this);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=com.obmemex.mobile.ifmc"));
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(intent);
							}
						});
				builder.show();
				IFMCMainTabActivity
						.updateLastPromptTime(IFMCInternetCallTabActivity.this);
				lastPromptDate = IFMCMainTabActivity
						.getLastPromptTime(IFMCInternetCallTabActivity.this);
			}

			long lastPopUpPromptTime = lastPromptDate.getTime();
			Date tempDate = Calendar.getInstance().getTime();
			long tempTime = tempDate.getTime();

			// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; a prompt stored 25 hours ago gives a
			// gap of 90,000,000 ms and the dialog is shown again.
			if ((tempTime - lastPopUpPromptTime) >= (1000 * 60 * 60 * 24)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setMessage(R.string.ifmc_version_available);
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								IFMCMainTabActivity
										.updateLastPromptTime(IFMCInternetCallTabActivity.this);
							}
						});
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								IFMCMainTabActivity
										.updateLastPromptTime(IFMCInternetCallTabActivity.this);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=com.obmemex.mobile.ifmc"));
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(intent);
							}
						});
				builder.show();
			}
		}

		tabsBadge = (TabWidget) findViewById(android.R.id.tabs);
		// The last argument 3 puts the badge on the fourth tab, the voicemail tab.
		haveNotiBadge = new BadgeView(IFMCInternetCallTabActivity.this,
				tabsBadge, 3);
		haveNotiBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		haveNotiBadge.setBadgeMargin(3, 0);
		haveNotiBadge.setText("NEW");
		haveNotiBadge.setTextSize(11);

		updateNotificationBadgeReceiver = new UpdateNotificationBadgeReceiver();
		IntentFilter intentFilters = new IntentFilter();
		// The same action string is checked again in the receiver's onReceive.
		intentFilters.addAction("com.obmemex.mobile.ifmc.intent.updatenotibadge");
		registerReceiver(updateNotificationBadgeReceiver, intentFilters);
	}

	/**
	 * LoginActivity is started before this activity finishes, so the user lands on the login
	 * screen.
	 */
	private void forceLogOut() {
		Intent intent = new Intent(IFMCInternetCallTabActivity.this,
				LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Matches a running service by its fully qualified class name; Integer.MAX_VALUE asks for
	 * every running service without a limit.
	 */
	private boolean isCommSaveServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.obmemex.mobile.ifmc.service.CommSaveService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private boolean isNetWorkCheckingServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.obmemex.mobile.ifmc.service.NetWorkCheckingService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Either stored flag being "TRUE" sends the user to login.
		if (dataManipulate.getNeedForceLogout().equals("TRUE")
				|| dataManipulate.getNeedForceChangeDevicePin().equals("TRUE")) {
			forceLogOut();
		}

		// FAXOK and FAXFAIL leave the current tab as it is, unlike onCreate, which moves to keypad
		// for them; fromNoti is then set to null so a notification switches tabs only once.
		if (StartupActivity.fromNoti != null) {
			if (StartupActivity.fromNoti.equals("FAXIN")
					|| StartupActivity.fromNoti.equals("VMIN")) {
				lTabHost.setCurrentTabByTag("voicemail");
			} else if (!StartupActivity.fromNoti.equals("FAXOK")
					&& !StartupActivity.fromNoti.equals("FAXFAIL")) {
				lTabHost.setCurrentTabByTag("keypad");
			}
			StartupActivity.fromNoti = null;
		}

		// When the SIP stack is ready and a call is in progress, the user is taken back to the
		// video screen if the current call has video enabled, or to the plain in-call screen
		// otherwise.
		if (LinphoneService.isready()) {
			if (LinphoneService.instance().getLinphoneCore().isIncall()) {
				if (LinphoneService.getLc().getCurrentCall()
						.getCurrentParamsCopy().getVideoEnabled()) {
					MobileSipService.getInstance().openVideoCallScreen(this);
				} else {
					MobileSipService.getInstance().openIncallScreen(this);
				}

			}
		}

		// Returning from the back-alert screen always lands on the keypad, and the same flag
		// blocks the category refresh further down.
		if (TransparentActivityAlertBackHK.isDirectFromBackHKAlert) {
			if (!Constants.release)
				Log.d("IFMC",
						"AlertHK - IFMCInternetCallTabActivity onResume - switch back to keypad");
			getTabHost().setCurrentTabByTag("keypad");
		}

		// The badge shows while either a voicemail or a fax notification flag is "TRUE".
		if (dataManipulate.getHaveVMNoti().equals("TRUE")
				|| dataManipulate.getHaveFaxNoti().equals("TRUE")) {
			if (!Constants.release)
				Log.d("IFMC",
						"IFMCMainTab show badge, have VM or Fax Noti received");
			haveNotiBadge.show();
		} else {
			if (!Constants.release)
				Log.d("IFMC", "IFMCMainTab hide badge, no noti received");
			haveNotiBadge.hide();
		}

		if (!Constants.release)
			Log.d("IFMC", "Is Smartline Account: "
					+ dataManipulate.getHaveSmartlineRole());
		// Check if this is Smartline account
		if (dataManipulate.getHaveSmartlineRole().equals("TRUE")) {
			if (!Constants.release)
				Log.d("IFMC",
						"Current Mode: " + dataManipulate.getCurrentMode());
			// Refresh business category only when resumed from background
			// in an active mode
			if (!dataManipulate.getCurrentMode().equals("MODE_VOICEMAIL")
					&& !dataManipulate.getCurrentMode().equals("MODE_NONE")
					&& AppUtil.isAppStartFromBackground(this)
					&& !TransparentActivityAlertBackHK.isDirectFromBackHKAlert) {

				if (!Constants.release)
					Log.d("IFMC",
							"Feature Group: "
									+ dataManipulate.getFeatureGroup());

				// A new task is created on each qualifying resume, because an AsyncTask can run
				// only once.
				backToForeTask = new BackgroundToForegroundAsyncTask();
				backToForeTask.execute();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case NO_INTERNET_CONNECTION:
			dialog = new AlertDialog.Builder(IFMCInternetCallTabActivity.this)
					.setMessage(R.string.cssl_no_internet_connection)
					.setPositiveButton("OK", null).create();
			break;
		case NOT_ALLOW_3G_DATA:
			dialog = new AlertDialog.Builder(IFMCInternetCallTabActivity.this)
					.setMessage(R.string.cssl_not_allow_3g)
					.setPositiveButton("OK", null).create();
			break;
		case GET_BIZCAT_FAIL:
			dialog = new AlertDialog.Builder(IFMCInternetCallTabActivity.this)
					.setMessage(R.string.cssl_get_bizcat_fail)
					.setPositiveButton("OK", null).create();
			break;
		default:
			break;
		}

		return dialog;
	}

	private void showBackForeDialog() {
		// A new progress dialog is created only when there is none or the old one is hidden, so
		// repeated calls do not stack dialogs.
		if (mBackForeDialog == null
				|| ((mBackForeDialog != null) && !mBackForeDialog.isShowing())) {
			mBackForeDialog = ProgressDialog.show(
					IFMCInternetCallTabActivity.this, null,
					getString(R.string.cssl_loading));
		}
	}

	private void dismissBackForeDialog() {
		if ((mBackForeDialog != null) && mBackForeDialog.isShowing()) {
			mBackForeDialog.dismiss();
			// Cleared so the next showBackForeDialog builds a fresh dialog.
			mBackForeDialog = null;
		}
	}

	/**
	 * Vibrates for 1000 ms, then fetches the business category and stores it as text; a failed
	 * fetch stores "-1".
	 */
	private void performBackgrounToForegroundTask(Context context) {
		// vibrate 1 second for background to foreground
		Vibrator vibretor = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibretor.vibrate(1000);

		int bizCatStore = getBizCatStatus();
		dataManipulate.setBizCategory(String.valueOf(bizCatStore));

		if (!Constants.release)
			Log.d("IFMC", "Business Category: " + bizCatStore);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records the pause time in dataManipulate each time the screen leaves the foreground.
		dataManipulate.setOnPauseTime();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A category refresh still running shows nothing more on this screen.
		if (backToForeTask != null)
			backToForeTask.cancel(false);
		dismissBackForeDialog();

		// The field is set to null after unregistering, so a second pass skips it, and any
		// exception from unregisterReceiver is swallowed.
		if (updateNotificationBadgeReceiver != null) {
			try {
				unregisterReceiver(updateNotificationBadgeReceiver);
				updateNotificationBadgeReceiver = null;
			} catch (Exception e) {

			}
		}
	}

	// Method to retrieve business category status
	// @Return the business category, or -1 on failure
	private int getBizCatStatus() {
		BizCatInfo bizCatInfo;
		// A blocking platform call, so this method is called from doInBackground and not the UI
		// thread.
		bizCatInfo = PlatformAPI.getCSBizCategory(dataManipulate.getPID(),
				dataManipulate.getUID(), dataManipulate.getPwd(),
				dataManipulate.getDevicePin());
		int category = -1;

		// Only a result code of "0" with a non-empty numeric category gives a value; for example
		// "3" gives 3, while "", "abc" or a null response give -1. A category the server reports
		// as "-1" cannot be told apart from a failure.
		if (bizCatInfo != null) {
			if (bizCatInfo.getResultCode() != null
					&& bizCatInfo.getResultCode().equals("0")) {
				String bfccCode = bizCatInfo.getBizCat();
				if (bfccCode != null && !bfccCode.equals("")) {
					try {
						category = Integer.parseInt(bfccCode);
					} catch (NumberFormatException nfe) {
					}
				}
			}
		}

		return category;
	}

	/**
	 * Inner class, so it reads the activity's dataManipulate and haveNotiBadge; it is registered
	 * in onCreate and unregistered in onDestroy.
	 */
	public class UpdateNotificationBadgeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.obmemex.mobile.ifmc.intent.updatenotibadge")) {
				// The badge is a view, so the update is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (!Constants.release)
							Log.d("IFMC",
									"IFMCInternetCallTab receive update noti badge intent");
						if (dataManipulate.getHaveVMNoti().equals("TRUE")
								|| dataManipulate.getHaveFaxNoti().equals(
										"TRUE")) {
							if (!Constants.release)
								Log.d("IFMC",
										"IFMCMainTab show badge, have VM or Fax Noti received");
							if (!Constants.release)
								Log.d("IFMC", "IFMCMainTab VM Noti: "
										+ dataManipulate.getHaveVMNoti());
							if (!Constants.release)
								Log.d("IFMC", "IFMCMainTab EFax Noti: "
										+ dataManipulate.getHaveFaxNoti());
							haveNotiBadge.show();
						} else {
							if (!Constants.release)
								Log.d("IFMC",
										"IFMCMainTab hide badge, no noti received");
							haveNotiBadge.hide();
						}
					}
				});
			}
		}
	}

	/**
	 * Refreshes the business category off the UI thread and reports one of the result codes;
	 * onPreExecute shows the loading dialog and onPostExecute dismisses it before acting on the
	 * code.
	 */
	private class BackgroundToForegroundAsyncTask extends
			AsyncTask<Object, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showBackForeDialog();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Checks run in order: no data connection, then 3G when the stored setting is "NO",
			// and only then the network call.
			if (!AppUtil.hasDataConnection(IFMCInternetCallTabActivity.this)) {
				return NO_INTERNET_CONNECTION;
			} else if ((AppUtil
					.getDataConnectionStatus(IFMCInternetCallTabActivity.this) == AppUtil.DATA_CONNECTION_3G)
					&& dataManipulate.getAllow3GClient().equals("NO")) {
				return NOT_ALLOW_3G_DATA;
			} else {
				int bizCatStore = getBizCatStatus();
				if (!Constants.release)
					Log.d("IFMC", "Business Category: " + bizCatStore);
				// When the fetch fails and nothing has ever been stored ("NA"), it counts as
				// success, so there is no error dialog; a failure after an earlier success shows
				// GET_BIZCAT_FAIL.
				if (bizCatStore == -1) {
					if (dataManipulate.getBizCategory().equals("NA")) {
						// No stored category yet, treat as success
						return GET_BIZCAT_SUCCESS;
					}
					return GET_BIZCAT_FAIL;
				} else {
					dataManipulate.setBizCategory(String.valueOf(bizCatStore));
					if (!Constants.release)
						Log.d("IFMC", "Business Category: "
								+ bizCatStore);

					SharedPreferences preferences = getSharedPreferences(
							"com.obmemex.mobile.ifmc", MODE_PRIVATE);
					// The mode is read from preferences, with "MODE_NONE" when none is saved.
					String currentMode = preferences.getString(
							"modeOfSelection",
							"MODE_NONE");

					// If business category = 3, switch to voicemail mode
					if (bizCatStore == 3
							&& !currentMode.equals("MODE_VOICEMAIL")) {
						// If currently Internet Call Mode, stop SIP service
						if (currentMode
								.equalsIgnoreCase("MODE_INTERNET_CALL")) {
							// In internet-call mode, auto start is turned off and the SIP service
							// is closed before the mode is changed.
							DialPadActivity.turnAutoStartOn(
									IFMCInternetCallTabActivity.this, false);
							MobileSipService.getInstance().close(
									IFMCInternetCallTabActivity.this);
						}

						// The mode is set both in the static LiteVersionMenu field and in
						// preferences, so both readers see voicemail mode.
						LiteVersionMenu.MODE_OF_SELECTION = "MODE_VOICEMAIL";
						// Save and turn off presence when mode change
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("modeOfSelection",
								"MODE_VOICEMAIL");
						editor.commit();

						// The active phone is cleared and a turn-off notification is posted,
						// because voicemail mode has no active phone.
						dataManipulate.setActivePhone("NA");
						dataManipulate.setActivePhoneStatus("NO");
						LiteVersionMenu.generatePresMgntNotification(
								IFMCInternetCallTabActivity.this,
								LiteVersionMenu.NotiType.MODE_TURNOFF);
						return GET_BIZCAT_SUCCESS_MODE_CHANGED;
					} else {
						return GET_BIZCAT_SUCCESS;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dismissBackForeDialog();
			// result is an Integer unboxed for each comparison; doInBackground returns only these
			// five codes.
			if (result == NO_INTERNET_CONNECTION) {
				showDialog(NO_INTERNET_CONNECTION);
			} else if (result == NOT_ALLOW_3G_DATA) {
				showDialog(NOT_ALLOW_3G_DATA);
			} else if (result == GET_BIZCAT_FAIL) {
				showDialog(GET_BIZCAT_FAIL);
			} else if (result == GET_BIZCAT_SUCCESS) {
				// Do nothing
			} else if (result == GET_BIZCAT_SUCCESS_MODE_CHANGED) {
				// Set before the main tab starts, so the flag is already in place when that screen
				// comes forward.
				LiteVersionMenu.forceTurnOffMode = true;
				Intent intent = new Intent(
						IFMCInternetCallTabActivity.this,
						IFMCMainTabActivity.class);
				// Bring the main tab to front and close the internet call tab
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				// Finishing here closes this tab screen after the main tab has been brought to the
				// front.
				finish();
			}
		}
	}
}
