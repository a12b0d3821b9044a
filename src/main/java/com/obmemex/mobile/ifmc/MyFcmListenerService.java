/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification, but only
 * while the stored login flag says the user is logged in. onMessageReceived reads the alert and
 * data1 entries of the data payload and picks a NotiType by matching keywords in data1 or phrases
 * in alert. For an incoming fax or voicemail it first stores a pending flag through DataManipulate
 * and broadcasts an update intent. It then calls generateNotification, which builds and posts the
 * notification and calls setNotificationParams to play sound or vibrate itself according to the
 * ringer mode.
 */
package com.obmemex.mobile.ifmc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obmemex.mobile.ifmc.activity.HandleGeneralNotification;
import com.obmemex.mobile.ifmc.activity.HandleMessagingNotification;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from FCM.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = remoteMessage.getFrom();
		Map<String, String> map = null;
		map = remoteMessage.getData();
		Log.d("IFMC", "Type: " + from);
		Log.d("IFMC", "Data: " + map);

		String type = null;
		String alert = null;
		String data1 = "";
		String badge = null;

		if(map.get("type") != null){
			type = map.get("type").toString();
		}

		// alert falls back to an empty string so the contains checks below never run on null,
		// while a missing badge stays null.
		if(map.get("alert") == null){
			alert = "";
		}else{
			alert = map.get("alert").toString();
		}

		if(map.get("badge") == null){
			badge = null;
		}else{
			badge = map.get("badge").toString();
		}

		// data1 starts as an empty string for the same reason, so toUpperCase and contains below
		// always have a value to work on.
		if(map.get("data1") != null){
			data1 = map.get("data1").toString();
		}

		if(!Constants.release)
			Log.d("IFMC", "MyFCMListenerService onMessage " + alert + " badge: " + badge+ " data1: " + data1);

		DataManipulate dm = new DataManipulate(this);

		// Pushes are delivered whether or not the user is logged in, and any flag value other than
		// the exact string YES ends handling here with no notification.
		if(!dm.getIsLogin().equals("YES")){
			if(!Constants.release)
				Log.d("IFMC", "Received Notification, but user is not login, ignore");
			return;
		}

		// Branches are tried top to bottom and the first match wins, so data1 "FAXIN_FAXFAIL"
		// becomes FAX_IN. data1 is upper-cased first, so "vmIn" matches VMIN, but the alert
		// phrases are matched case-sensitively.
		if(data1.toUpperCase().contains("FAXIN") || alert.contains("get a fax message from")){
			// The flag is stored before the broadcast goes out, so anything reacting to the
			// broadcast can already read the new value.
			dm.setHaveFaxNoti("TRUE");
			sendUpdateNotiBroadcast();

			generateNotification(MyFcmListenerService.this, NotiType.FAX_IN, alert);
		} else if(data1.toUpperCase().contains("VMIN")){
			dm.setHaveVMNoti("TRUE");
			sendUpdateNotiBroadcast();
			generateNotification(MyFcmListenerService.this, NotiType.VM_IN, alert);
		} else if(data1.toUpperCase().contains("FAXOK")){
			generateNotification(MyFcmListenerService.this, NotiType.FAX_OUT_OK, alert);
		} else if(data1.toUpperCase().contains("FAXFAIL") || alert.contains("failed to arrive at the remote")){
			generateNotification(MyFcmListenerService.this, NotiType.FAX_OUT_FAIL, alert);
		}else{
			generateNotification(MyFcmListenerService.this, NotiType.OTHERS, alert);
		}

	}


	/**
	 * Sends an implicit broadcast that carries only the custom action and no extras; receivers
	 * registered for that action decide what to refresh.
	 */
	private void sendUpdateNotiBroadcast(){
		Intent intent = new Intent();
		intent.setAction("com.obmemex.mobile.ifmc.intent.updatenotibadge");
		sendBroadcast(intent);
	}



	/**
	 * Builds and posts one notification. Each type has a fixed icon, target activity, fromNoti
	 * extra and notification id, so a new message of a type replaces that type's earlier
	 * notification rather than adding another.
	 */
	private static void generateNotification(Context context, NotiType type, String message){
		Notification.Builder builder = null;
		Intent intent = null;
		int iconResource = 0;
		int nid = 0;

		long when = System.currentTimeMillis();

		String title = context.getString(R.string.app_name);
		String channel = context.getString(R.string.channel_name);

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android 8.0 a notification must name a channel; creating the same channel id again
		// does not add a second one. IMPORTANCE_LOW makes the channel silent, which leaves sound
		// to setNotificationParams.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", channel, NotificationManager.IMPORTANCE_LOW);
			nm.createNotificationChannel(notificationChannel);
		}

		// FAX_IN and VM_IN open HandleMessagingNotification and the other types open
		// HandleGeneralNotification; the fromNoti extra tells the opened activity which case it
		// came from.
		switch(type)
		{
			case FAX_IN:

				iconResource = android.R.drawable.ic_dialog_email;

				intent = new Intent(context, HandleMessagingNotification.class);
				intent.putExtra("fromNoti", "FAXIN");
				nid = Constants.NOTI_ID_FAX_IN;

				break;

			case VM_IN:

				iconResource = R.drawable.icon_vm;

				intent = new Intent(context, HandleMessagingNotification.class);
				intent.putExtra("fromNoti", "VMIN");
				nid = Constants.NOTI_ID_VM_IN;

				break;


			case FAX_OUT_OK:
				iconResource = android.R.drawable.ic_dialog_email;
				intent = new Intent(context, HandleGeneralNotification.class);
				intent.putExtra("fromNoti", "FAXOK");
				nid = Constants.NOTI_ID_FAX_OUT_OK;

				break;

			case FAX_OUT_FAIL:
				iconResource = android.R.drawable.ic_dialog_email;
				intent = new Intent(context, HandleGeneralNotification.class);
				intent.putExtra("fromNoti", "FAXFAIL");
				nid = Constants.NOTI_ID_FAX_OUT_FAIL;

				break;

			case OTHERS:

				iconResource = android.R.drawable.ic_menu_info_details;

				intent = new Intent(context, HandleGeneralNotification.class);
				intent.putExtra("fromNoti", "OTHERS");
				nid = Constants.NOTI_ID_OTHERS;

				break;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context, "my_channel_01");
		}else{
			builder = new Notification.Builder(context);
		}

			builder.setSmallIcon(iconResource); // Required
			builder.setContentTitle(title); // Required
			builder.setContentText(message); // Required

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				builder.setChannelId("my_channel_01").build();
			}

			builder.setWhen(when);
			builder.setShowWhen(true);

			builder.setLights(1, 0, 15000);

			// Tapping the notification leaves it in the shade; it goes away only when dismissed or
			// replaced by the same id.
			builder.setAutoCancel(false);

			// CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
			// activity and delivers the intent to it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
					Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Build pending intent
			final PendingIntent pi = PendingIntent.getActivity(context, Constants.NOTI_REQ_CODE_GCM, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Extras are not part of PendingIntent matching. With one shared request code,
			// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same activity and
			// replaces it with this one and its fromNoti extra.
			builder.setContentIntent(pi);

			// Sound and vibration are triggered directly here, just before posting, rather than
			// being attached to the notification.
			setNotificationParams(context, null);

		// Build notification
		nm.notify(nid, builder.build());
	}




	/**
	 * Reacts to the current ringer mode. Silent does nothing. Vibrate mode vibrates once for 500
	 * ms. Normal mode plays the default notification sound, then also vibrates for 500 ms if the
	 * audio manager reports that notifications should vibrate.
	 */
	public static void setNotificationParams(Context context, Notification n)
	{
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		switch(am.getRingerMode())
		{
			case AudioManager.RINGER_MODE_SILENT:
				if(!Constants.release)
					Log.d("IFMC", "CURRENT RINGER MODE: SILENT");
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				if(!Constants.release)
					Log.d("IFMC", "CURRENT RINGER MODE: VIBRATE");
					Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					// VibrationEffect exists only from API 26, so older devices use the plain
					// duration overload.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
					} else {
						v.vibrate(500);
					}
				break;
			case AudioManager.RINGER_MODE_NORMAL:

				Notification.Builder builder = new Notification.Builder(context);

				// A failure to look up or play the ringtone is caught and printed, so the
				// vibration check below still runs.
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}

				boolean shouldVibrate = am.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION);
				if(shouldVibrate){
					if(!Constants.release)
						Log.d("IFMC", "CURRENT RINGER MODE: NORMAL + VIBRATE " +shouldVibrate);

						Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						if (vibrator != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
							} else {
								vibrator.vibrate(500);
							}
						}
				}else{
					if(!Constants.release)
						Log.d("IFMC", "CURRENT RINGER MODE: NORMAL + VIBRATE " +shouldVibrate);
					builder.setVibrate(null);
				}
				break;
		}
	}

	private enum NotiType{
		FAX_IN,
		VM_IN,
		FAX_OUT_OK,
		FAX_OUT_FAIL,
		OTHERS,
		UNLIMITED_PLAN
	}
}
