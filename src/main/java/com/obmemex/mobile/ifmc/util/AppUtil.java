/*
 * Static helpers for connectivity checks, time and date formatting, device identity strings and
 * forced logout. hasDataConnection makes a real HTTP request on Wi-Fi to detect a landing-page
 * redirect, and records a detected landing page in a static flag on LoginActivity.
 * getDataConnectionStatus only classifies the active network type. AccountAuthenIncorrectLogout
 * uses DataManipulate, DialPadActivity and MobileSipService to end the logged-in session, stop
 * services and clear notifications.
 */
package com.obmemex.mobile.ifmc.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.activity.LoginActivity;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.service.DownloadLogoService;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AppUtil {
	/**
	 * Result codes returned by getDataConnectionStatus.
	 */
	public static final int DATA_CONNECTION_WIFI = 1;
	public static final int DATA_CONNECTION_3G = 2;
	public static final int DATA_CONNECTION_NONE = 3;
	
	/**
	 * Mobile networks count only when connected. Wi-Fi counts only if an HTTP probe succeeds
	 * without a redirect to another host and the network is connected. Any other network type
	 * yields false. The probe blocks for up to about 2 s to connect plus 2 s to read.
	 */
	public static boolean hasDataConnection(Context context) {
		boolean isHaveData = false;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// No active network returns false before any probe is attempted.
		if (networkInfo == null) {
			return false;
		}
		int netType = networkInfo.getType();
		int netSubType = networkInfo.getSubtype();
		if (!Constants.release) Log.d("IFMC", "netType = " + netType);
		if (netType == ConnectivityManager.TYPE_WIFI) {
			boolean isUsingLandingPage = false;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL("http://connectivity-check.example");
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(2000);
				urlConnection.setReadTimeout(2000);
				
				// Getting the input stream sends the request and follows redirects, which updates
				// getURL(); the body itself is never read.
				new BufferedInputStream(urlConnection.getInputStream());
				// a redirect to another host means a Wi-Fi landing page intercepted the request
				isUsingLandingPage = !url.getHost().equals(urlConnection.getURL().getHost());
				if (!Constants.release) Log.d("IFMC", "url.getHost = " + url.getHost());
				if (!Constants.release) Log.d("IFMC", "urlConnection.getURL().getHost = " + urlConnection.getURL().getHost());
				
			} catch (SocketTimeoutException e) {
				if (!Constants.release) Log.d("IFMC", "SocketTimeoutException Localized Message: "+e.getLocalizedMessage());
				if (!Constants.release) Log.d("IFMC", "SocketTimeoutException Message: "+e.getMessage());
				return false;
			} catch (IOException e) {
				if (!Constants.release) Log.d("IFMC", "IOException Localized Message: "+e.getLocalizedMessage());
				if (!Constants.release) Log.d("IFMC", "IOException Message: "+e.getMessage());
				// Every IOException leads to false; the message checks only choose which debug
				// line is logged.
				if (e.getMessage() == null || e.getMessage().contains("unreachable") || e.getMessage().contains("Unreachable") || e.getMessage().contains("UNREACHABLE")) {
					if (!Constants.release) Log.d("IFMC", "Using Wifi but no internet access");
					return false;
				}
				else if (e.getMessage().contains("timed out")) {
					if (!Constants.release) Log.d("IFMC", "Using Wifi but connection timed out");
					return false;
				}
				return false;
			} finally {
				// Releases the connection after both a successful probe and a failed one.
				urlConnection.disconnect();
			}
			 
			if (isUsingLandingPage) {
				if (!Constants.release) Log.d("IFMC", "Using Wifi with Landing Page");
				// Only ever set to true here; nothing in this method resets it.
				LoginActivity.isUsingWifiLandingPage = true;
				return false;
			}
			isHaveData = networkInfo.isConnected();
		} else if (netType == ConnectivityManager.TYPE_MOBILE) {
			isHaveData = networkInfo.isConnected();
		}

		return isHaveData;
	}

	/**
	 * Returns DATA_CONNECTION_NONE when there is no active network or background data is turned
	 * off. Otherwise Wi-Fi maps to DATA_CONNECTION_WIFI, mobile to DATA_CONNECTION_3G, and any
	 * other type to DATA_CONNECTION_NONE.
	 */
	public static int getDataConnectionStatus(Context context) {
		ConnectivityManager conManager;
		TelephonyManager telManager;
		conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

		if ((networkInfo != null)
				&& (conManager.getBackgroundDataSetting() == true)) {
			int netType = networkInfo.getType();
			int netSubType = networkInfo.getSubtype();

			if (!Constants.release) {
				Log.d("IFMC", "######NetType: "
						+ netType);
				Log.d("IFMC",
						"######NetSubType: " + netSubType);
			}

			if (netType == ConnectivityManager.TYPE_WIFI) {
				return DATA_CONNECTION_WIFI;
			} else if (netType == ConnectivityManager.TYPE_MOBILE) {
				return DATA_CONNECTION_3G;

			} else {
				return DATA_CONNECTION_NONE;

			}

		} else {
			return DATA_CONNECTION_NONE;
		}
	}

	/**
	 * The context must be an Activity, otherwise the cast throws. Android requires this request
	 * before the activity's content view is set.
	 */
	public static void hideTitle(Context context) {
		((Activity) context).requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Turns a count of seconds into mm:ss, with an hour prefix only when the value is an hour or
	 * more. For example, 3725 gives second 5, minute 62, hour 1 and minute 2, so the result is
	 * "01:02:05". An input of 75 gives "01:15". Hours of ten or more are not padded, so 36000
	 * gives "10:00:00".
	 */
	public static String formatTime(int time) {
		String timeStr = "";
		int second = time % 60;
		int minute = time / 60;
		int hour = minute / 60;
		minute = minute % 60;
		if (hour > 0) {
			if (hour < 10) {
				timeStr = timeStr + "0" + hour + ":";
			} else {
				timeStr = timeStr + hour + ":";
			}
		}
		if (minute < 10) {
			timeStr = timeStr + "0" + minute + ":";
		} else {
			timeStr = timeStr + minute + ":";
		}
		if (second < 10) {
			timeStr = timeStr + "0" + second;
		} else {
			timeStr = timeStr + second;
		}
		if (timeStr.equals("")) {
			timeStr = "00:00";
		}
		return timeStr;
	}

	public static String formatDateToyyyyMMdd(Date date) {
		SimpleDateFormat sdf = null;
		// A new formatter is created on each call, so no instance is shared; the default locale
		// and time zone apply.
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	public static String formatDateToyyyyMMddHHmmss(Date date) {
		SimpleDateFormat sdf = null;

		// A null date returns null instead of a formatted string.
		if (date == null) {
			return null;
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(date);
		}
	}

	public static boolean isNullOrEmpty(String str) {
		// Strings made only of whitespace count as empty.
		if ((str == null) || "".equals(str.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * True only when a pause time was stored and more than Constants.backToForeTimeLimit
	 * milliseconds have passed since then. For example, with a pause 10000 ms ago and a limit of
	 * 5000, the method returns true.
	 */
	public static boolean isAppStartFromBackground(Context context) {
		DataManipulate dataManipulate = new DataManipulate(context);
		Date nowTime = Calendar.getInstance().getTime();
		Date onPauseTime = dataManipulate.getOnPauseTime();
		
		if (onPauseTime != null) {
			long timeDiff = nowTime.getTime() - onPauseTime.getTime();
			if (!Constants.release) Log.d("IFMC", "Time Diff: "+timeDiff);			
			if (timeDiff > Constants.backToForeTimeLimit) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}	
	
	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		
		// A null device ID is turned into an empty string, so callers never receive null.
		if (imei == null) {
			imei = "";
		}
		
		return imei;
	}
	
	/**
	 * Joins the upper-cased brand and the model with a dash, so brand "abc" and model "Z1" give
	 * "ABC-Z1".
	 */
	public static String getModel(Context context) {
		String deviceBrand = Build.BRAND.trim();
		String deviceModel = Build.MODEL.trim();
		
		if (deviceBrand == null || deviceModel == null) {
			return "";
		}
		else {
			return deviceBrand.toUpperCase() + "-" + deviceModel;
		}
	}
	
	/**
	 * Builds "ANDROID-<release>;CS;v<versionName>", so release "10" and app version "1.2.3" give
	 * "ANDROID-10;CS;v1.2.3". The version name falls back to "0.0.0" if the package lookup fails.
	 */
	public static String getDeviceOS(Context context) {
		String deviceOSVersion = Build.VERSION.RELEASE.trim();
		String apkVersionName = null;
		try {
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			apkVersionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			apkVersionName = "0.0.0";
		}
		
		if (deviceOSVersion == null) {
			return "";
		}
		else {
			return "ANDROID-" + deviceOSVersion + ";CS;v" + apkVersionName;
		}
	}
	
	/**
	 * First marks the user as logged out and turns off auto-start. It then closes the SIP service,
	 * stops three background services, clears the update prompt date and cancels the app's
	 * notifications. Last, it sets a follow-up flag chosen by errCause. "AUTH_FAIL_DEVICE_PIN"
	 * forces a device PIN change, "AUTH_FAIL_PASSWORD" forces a logout, and any other cause sets
	 * neither flag.
	 */
	public static void AccountAuthenIncorrectLogout(Context context, DataManipulate dataManipulate, String errCause) {
		dataManipulate.setIsLogin("NO");
		DialPadActivity.turnAutoStartOn(context, false);
		MobileSipService.getInstance().close(context);
		if (!Constants.release) Log.d("IFMC","AccountPasswordIncorrectLogout - stop the NetWorkCheckingService and SmartLineService");
		boolean stopResult = context.stopService(new Intent(context, NetWorkCheckingService.class));
		context.stopService(new Intent(context, CommSaveService.class));
		if (!Constants.release) Log.d("IFMC", "AccountPasswordIncorrectLogout - stop result: "+stopResult);
		context.stopService(new Intent(context, DownloadLogoService.class));
		if (!Constants.release) Log.d("IFMC", "AccountPasswordIncorrectLogout - stop DownloadLogoService Class");
		dataManipulate.setUpdatePromptDate(null);
		
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notiManager.cancel(1001);
		notiManager.cancel(Constants.NOTI_ID_FAX_IN);
		notiManager.cancel(Constants.NOTI_ID_VM_IN);
		notiManager.cancel(Constants.NOTI_ID_FAX_OUT_OK);
		notiManager.cancel(Constants.NOTI_ID_FAX_OUT_FAIL);
		notiManager.cancel(Constants.NOTI_ID_OTHERS);
		notiManager.cancel(Constants.NOTI_ID_COMMSAVE_MODE);
		
		if (errCause.equals("AUTH_FAIL_DEVICE_PIN")) {
			dataManipulate.setNeedForceChangeDevicePin("TRUE");
		}
		else if (errCause.equals("AUTH_FAIL_PASSWORD")) {
			dataManipulate.setNeedForceLogout("TRUE");
		}
	}
	
	/**
	 * Maps null to "" and returns any other string unchanged.
	 */
	public static String ifNullConvertToEmptyString(String str) {
		if (str==null) {
			return "";
		}
		else {
			return str;
		}
	}
}
