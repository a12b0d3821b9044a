/*
 * Runs as a started, unbound background service that keeps the account session and SIP
 * registration alive. A static Timer fires every five minutes; each tick hops to the main looper
 * and then onto a fresh worker thread, which re-registers the push token, starts a 30-second SIP
 * reconnect loop when Internet-call mode is disconnected, and once the stored last-login time is a
 * day old, re-fetches the user profile and writes it to the "com.obmemex.mobile.ifmc" preferences.
 * The account status in that profile selects an alert code or a forced logout. A broadcast
 * receiver, the static instance and getInstance let other components start the same reconnect
 * loop.
 */
package com.obmemex.mobile.ifmc.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.GCMServerUtilities;
import com.obmemex.mobile.ifmc.LiteVersionMenu;
import com.obmemex.mobile.ifmc.MyInstanceIDListenerService;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.activity.HandleGeneralNotification;
import com.obmemex.mobile.ifmc.activity.SettingActivity;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.SetEchoServerHost;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.NetworkManager;

/**
 * 
 * This Service is used to maintain the communication in background, include Login, Logout, and others
 */
public class CommSaveService extends Service {
	
	/**
	 * Static, so it outlives any single service object: onCreate schedules the five-minute task
	 * only while this is null, and stopAutoLoginTimer or onDestroy set it back to null.
	 */
	public static Timer timer = null;
	/**
	 * Released in onDestroy; the thread is interrupted and the timer cancelled if either is set.
	 */
	Thread vmThread = null;
	Timer vmTimer = null;
	//For GCM
	AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Pattern shared by updateLastLoginTime and getLastLoginTime: a 14-digit stamp with a 24-hour
	 * clock, so both sides must keep using the same pattern for parsing to succeed.
	 */
	public static final String dateFormat = "yyyyMMddHHmmss";
	// Alert Status Prompt
	public static int alertStatusPrompt = 0; 
	/**
	 * Non-null only while the reconnect loop from autoReconnect is scheduled; that method uses it
	 * as the guard against starting a second loop.
	 */
	Timer autoConnectTimer = null;
	ConnectionChangeReceiver connectionChangeReceiver = null;
	/**
	 * Counts reconnect ticks for logging; every path that ends the loop resets it to 0.
	 */
	int reconnect_time = 0;
	/**
	 * Registered in onCreate for the single login-disconnected action and unregistered in
	 * onDestroy.
	 */
	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
				// Any other action returns at once; on a disconnect the notification with id 1 is
				// removed before a reconnect is considered.
				if (intent.getAction().equals("com.obmemex.mobile.ifmc.intent.logindisconnected")) { 
					NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					mManager.cancel(1);
				} else {
					return;
				}
				
				// PREF_AUTOSTART is read from the default preferences, while the mode is kept in
				// the "com.obmemex.mobile.ifmc" file. These are separate stores.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CommSaveService.this);
				// Defaults to false, so the reconnect loop starts from a disconnect broadcast only
				// after the user has turned auto start on.
				boolean bAutoStart = pref.getBoolean("PREF_AUTOSTART", false);
				if(bAutoStart) {
					CommSaveService.getInstance().autoReconnect();
				}
				return;
				
		}
		
	}
	/**
	 * Returns null, so the service cannot be bound and lives only through start and stop calls.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Order matters here: the receiver, the static instance and the main-looper handler are all
	 * set before the timer task can run and use them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();	
		connectionChangeReceiver = new ConnectionChangeReceiver();
		IntentFilter connectionFilter = new IntentFilter();
		connectionFilter.addAction("com.obmemex.mobile.ifmc.intent.logindisconnected");
		registerReceiver(connectionChangeReceiver, connectionFilter);

		// Lets the receiver and other classes reach this service through getInstance; each new
		// service object overwrites it.
		instance = this;
		
		// Bound to the main looper, so the timer thread only posts to it and never does the tick's
		// work itself.
		handler = new Handler(Looper.getMainLooper());
		if(!Constants.release) Log.d("IFMC", "CommSaveService onCreate");
		// A timer kept from an earlier service object is reused, so only one five-minute task is
		// scheduled per process.
		if(timer == null){
			timer = new Timer();
			// First run 10000 ms after creation, then every 5*60*1000 = 300000 ms, that is every
			// five minutes.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The post moves the tick to the main thread, which then starts a new worker
					// thread so network calls and preference reads stay off the main thread.
					handler.post(new Runnable() {
						public void run() {
		
							new Thread(new Runnable(){
				    			public void run() {
						    		if(!Constants.release) Log.d("IFMC", "CommSaveService -- Scheduled Task");
						    		
						    		// Null when nothing is stored or the stored string fails to
						    		// parse; writing "now" first makes the first gap about zero,
						    		// so the daily re-login waits a full day.
						    		Date lastLoginTime =getLastLoginTime(CommSaveService.this);
						    		if(lastLoginTime == null){
						    			updateLastLoginTime(CommSaveService.this);
						    			lastLoginTime = getLastLoginTime(CommSaveService.this);
						    		}
						    		
						    		long lastLoginTimeLong = lastLoginTime.getTime();
						    		
						    		long timeNow = Calendar.getInstance().getTime().getTime();
						    		
						    		final DataManipulate data = new DataManipulate(getApplicationContext());
						    		 
						    		// Without a data connection the whole tick is skipped,
						    		// including push registration, reconnection and re-login; the
						    		// next try comes five minutes later.
						    		if(!AppUtil.hasDataConnection(CommSaveService.this)){
						    			if(!Constants.release) Log.d("IFMC", "CommSaveService -- Scheduled Task - No Internet Connection");	
						    			return;
						    		}
						    		
						    		 // Passing false sends the existing push token to the app
						    		 // server whenever the token is non-empty.
						    		 gcmPerformRegister(false);
						    		
						    		// START Handle Sip Reconnection
						    		SharedPreferences savedPrefs = CommSaveService.this.getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
									// Read from the app's own preference file; "MODE_NONE" is the
									// default when no mode has been saved.
									String modeOfSelection = savedPrefs.getString("modeOfSelection", "MODE_NONE");
									
									/*
									 * The SIP Registration will be removed when change the APN or NO IP.
									 * Reconnection will be done when the internet is back.
									 * And there will be checking on it every 30s, until it is reconnected successfully.
									 */
									if (modeOfSelection.equalsIgnoreCase("MODE_INTERNET_CALL") && !MobileSipService.getInstance().isConnected()){ 
		    	
						    		   
								// on mobile data, check whether registration is allowed
								   if(AppUtil.getDataConnectionStatus(CommSaveService.this) == AppUtil.DATA_CONNECTION_3G){
									   
									   // On mobile data either flag check below returns from the
									   // whole tick, which also skips the daily re-login for this
									   // run.
									   if(!Constants.release) Log.d("IFMC", "data.getAllow3GClient = "+data.getAllow3GClient());
					    			   if(!Constants.release) Log.d("IFMC", "data.getAllow3GVOIP = "+data.getAllow3GVoip());
					    			   
					    			   //cannot register due to ALLOW3GCLIENT is NO
					    			   if ("NO".equals(data.getAllow3GClient())) 
					    				   return;
					    			   
					    			    //cannot register due to ALLOW3GVOIP is False, return
					    			   if (data.getAllow3GVoip().equals("FALSE")){
					    				   return;
					    			   }
								   }
					    		   
								// START Auto Connect if Not Connected
								NetworkManager.CHANGE_TO_CONNECTING = true;
								// Setting CHANGE_TO_CONNECTING first matters because each
								// reconnect tick checks it and ends the loop when it is false.
								CommSaveService.getInstance().autoReconnect();
									}
								
								// END Auto Connect
					    		long gap = timeNow - lastLoginTimeLong;
					    		// the time bigger than one day, so re-login the application
					    		if(gap >= 86400000){
					    			if(!Constants.release) Log.d("IFMC", "CommSaveService - need auto login");
					    			
					    			// On mobile data only the client flag blocks the re-login
					    			// here; the VOIP flag is not checked on this path.
					    			if(AppUtil.getDataConnectionStatus(CommSaveService.this) == AppUtil.DATA_CONNECTION_3G){
					    				if(!Constants.release) Log.d("IFMC", "data.getAllow3GClient"+data.getAllow3GClient());
						    			   //cannot register due to ALLOW3GCLIENT is NO
					    				if ("NO".equals(data.getAllow3GClient())) 
						    				   return;
					    			}
					    			// With true, gcmPerformRegister only logs and sends nothing.
					    			gcmPerformRegister(true);
					    			   // Do Auth Login!
									UserProfile mProfile = PlatformAPI.autoRetrieveUserProfileWithDevicePin( data.getPID(), data.getUID(), data
											.getPwd(), data.getDevicePin() );
									
									// A null profile and any result code other than "0" leave the
									// last-login time unchanged, so the re-login is tried again on
									// the next tick.
									if(!Constants.release) Log.d("IFMC", "autoRetrieveProfile Result Code = "+(mProfile != null ? mProfile.getResultCode() : null));
									
									// if retrieve success, store the profile
									if (mProfile != null && "0".equals(mProfile.getResultCode())) {
										
										if(!Constants.release) Log.d("IFMC", "auto retrieve profile success");
										// Every profile field is copied under its own key; other
										// screens read these keys from the same preference file.
										final SharedPreferences settings = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
										final SharedPreferences.Editor editor = settings.edit();
										editor.putString("sbcIpLbc", mProfile.getSbcIpLbc());
										editor.putString("sbcIpG711", mProfile.getSbcIpG711());
										editor.putString("smsComdDest", mProfile.getSmsComdDest());
										editor.putString("appVerAndroid", mProfile.getAppVerAndroid());
										editor.putString("tunalServerIP1", mProfile.getTunalServerIP1());
										editor.putString("tunalServerIP2", mProfile.getTunalServerIP2());
										editor.putString("iddPrefix", mProfile.getIddPrefix());
										editor.putString("blockingPrefix", mProfile.getBlockingPrefix());
										editor.putString("smsGatewayDest", mProfile.getSmsGatewayDest());
										editor.putString("echoServerHostTest", mProfile.getSbcIpG711Tcp());
										editor.putString("echoServerHost", mProfile.getEchoServer());
										
										editor.putString("bwUsername", mProfile.getBwUsername());
										editor.putString("bwPassword", mProfile.getBwPassword());
										editor.putString("fixedNumber", mProfile.getFixedNumber());
										// A value that starts with "0060" loses those four
										// characters and gains a leading plus, so "00601234" is
										// stored as "+1234"; other values are stored as they are.
										String activePhone = mProfile.getActivePhone();
										if(activePhone!=null &&  activePhone.startsWith("0060"))
											activePhone = "+"+activePhone.substring(4);
										editor.putString("activePhone", activePhone);
										editor.putString("idd0060", mProfile.getIdd0060());
										editor.putString("cnd0060", mProfile.getCnd0060());
										editor.putString("companyDN", mProfile.getCompanyDN());
										editor.putString("companyLogoUrl", mProfile.getCompanyLogoUrl());
										editor.putString("allowBypass", mProfile.getAllowBypass());
										editor.putString("mustChange", mProfile.getMustChange());
										editor.putString("status", mProfile.getStatus());
										editor.putString("iddstatus", mProfile.getIddStatus());							
										editor.putString("netServerAddr", mProfile.getNetServerAddr());
										editor.putString("netEmail", mProfile.getNetEmail());
										editor.putString("netEmailPwd", mProfile.getNetEmailPwd());
										editor.putString("sbcDomain", mProfile.getSbcDomain());
										editor.putString("sipPort", mProfile.getSipPort());
										editor.putString("featureGroup", mProfile.getFeatureGroup());
										
										editor.putString("conference", mProfile.getConference());
										editor.putString("inboundOutbound", mProfile.getInboundOutbound());
										editor.putString("softphone", mProfile.getSoftphone());
										editor.putString("recording", mProfile.getRecording());
										
										editor.putString("haveVM", mProfile.getHaveVM());
										editor.putString("clickToCall", mProfile.getClickToCall());
										editor.putString("intlProfile", mProfile.getIntlProfile());
										editor.putString("localProfile", mProfile.getLocalProfile());
										
										editor.putString("allow3G", mProfile.getAllow3G());
										editor.putString("allow3GVoip", mProfile.getAllow3GVoip());
										editor.putString("allowSmsCallBack", mProfile.getAllowSMSCallBack());

										editor.putString("efaxNum", mProfile.getEfaxNum());
										editor.putString("efaxToEmail", mProfile.getEfaxToEmail());
										editor.putString("efaxClass", mProfile.getEfaxClass());
										editor.putString("personalContactList", mProfile.getPersonalContactList());
										editor.putString("companyContactListUid", mProfile.getCompanyContactListUid());
										editor.putString("iddWhiteList", mProfile.getIDDWhiteList());
										
										editor.putString("name", mProfile.getName());
										editor.putString("bizCategory", mProfile.getBizCategory());

										editor.putString("accountRole", mProfile.getAccountRole());
										
									
									    // The commit must come first, since status and iddstatus
									    // are read back from the preferences right after it.
									    editor.commit();
									    
									    // "active" is the default when the profile gave no status,
									    // which falls through to the normal branch.
									    String status = settings.getString("status", "active");
										String iddStatus = settings.getString("iddstatus", "active");
										// Read through DataManipulate; null, empty or non-numeric
										// text gives -1, which never matches the category check
										// below.
										String tempBizCat = data.getBizCategory();
										int bizCaregory;
										if(tempBizCat == null || tempBizCat.equals("")){
											bizCaregory = -1;
										}
										else{
											try{
												bizCaregory =  Integer.parseInt(tempBizCat);
											}
											catch(NumberFormatException ex){
												bizCaregory = -1;
											}
										}
										
										/* Set echo server host */
						    			SetEchoServerHost.setEchoServerHost(CommSaveService.this);
										
										/* Case #1: Terminated */
										if(status.equalsIgnoreCase("terminated")){
											// Terminated accounts get alert code 4, are marked
											// logged out, both services are stopped and SIP is
											// closed; the return skips updating the last-login
											// time.
											if(!Constants.release) Log.d("IFMC", "Terminated Checked");
											alertStatusPrompt = 4;
											data.setIsLogin("NO"); 
											CommSaveService.this.stopService(new Intent(CommSaveService.this, NetWorkCheckingService.class));
											CommSaveService.this.stopService(new Intent(CommSaveService.this, CommSaveService.class));
											LiteVersionMenu.cancelPresMgntNotification(CommSaveService.this);	
											NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
											mManager.cancel(1);
											
											MobileSipService.getInstance().close(CommSaveService.this);
											return;
										}
										/* Case #2 : TOS */
										else if(status.equalsIgnoreCase("tos")){
											if(!Constants.release) Log.d("IFMC", "TOS Checked");
											// Alert codes are set in the static alertStatusPrompt:
											// 2 for TOS, 1 for suspended, 3 for TIDD; each of
											// these branches still records the login time.
											alertStatusPrompt = 2;
											updateLastLoginTime(CommSaveService.this);
											return;
										}
										/* Case #3: Suspended */
										else if(status.equalsIgnoreCase("suspended") || status.equalsIgnoreCase("suspended-tos")){
											if(!Constants.release) Log.d("IFMC", "Suspended Checked");
											alertStatusPrompt = 1;
											updateLastLoginTime(CommSaveService.this);
											return;
										}
										/* Case #4: TIDD */
										else if (iddStatus.contains("tidd") || iddStatus.contains("Tidd") || iddStatus.contains("TIDD")){
											// Matches only these three spellings of "tidd" inside
											// the IDD status; a mixed case like "tIdd" does not
											// match.
											if(!Constants.release) Log.d("IFMC", "TIDD Checked");
											alertStatusPrompt = 3;
											updateLastLoginTime(CommSaveService.this);
											return;
										}
										else{
											// For category 3 outside voicemail mode, the app is
											// forced into voicemail mode; if SIP calling was
											// active, auto start is turned off and SIP is closed
											// first.
											if(bizCaregory == 3 && !data.getCurrentMode().equalsIgnoreCase("MODE_VOICEMAIL")){
												if(data.getCurrentMode().equalsIgnoreCase("MODE_INTERNET_CALL")){
													DialPadActivity.turnAutoStartOn(CommSaveService.this, false);
													MobileSipService.getInstance().close(CommSaveService.this);
												}
												LiteVersionMenu.MODE_OF_SELECTION="MODE_VOICEMAIL";
												editor.putString("modeOfSelection", "MODE_VOICEMAIL");
												editor.commit();
												data.setActivePhone("NA");
												data.setActivePhoneStatus("NO");
												LiteVersionMenu.generatePresMgntNotification(CommSaveService.this, LiteVersionMenu.NotiType.MODE_TURNOFF);	
												
											}
										}
										
										// Reached on the normal path and after a forced switch to
										// voicemail, so the next re-login is scheduled a day from
										// now.
										updateLastLoginTime(CommSaveService.this);
										
									}else if(mProfile != null && mProfile.getResultCode().equals("1008") &&
											mProfile.getMessage().contains("Matched DN")){
										// The same checks call getResultCode and getMessage on a
										// non-null profile; this branch stops the five-minute
										// timer, so automatic re-login ends until the timer is
										// created again.
										if(!Constants.release) Log.d("IFMC", "auto retrieve profile fail - LDAPException: Matched DN:");
										stopAutoLoginTimer();
										// Generate Notification
										generateAutoLoginNoti();
									}else if(mProfile != null && mProfile.getResultCode().equals("1016") &&
											mProfile.getMessage().contains("devicePIN")){
										// A device PIN failure stops the timer, shows its own
										// notification and logs the account out.
										if(!Constants.release) Log.d("IFMC", "auto retrieve profile fail - devicePIN");
										stopAutoLoginTimer();
										// Generate Notification
										generateAutoLoginDevicePinFailNoti();
										// Logout
										AppUtil.AccountAuthenIncorrectLogout(CommSaveService.this, data, "AUTH_FAIL_DEVICE_PIN");
									}else{
										if(!Constants.release) Log.d("IFMC", "auto retrieve profile fail");
									}
								}
								
							}
						}).start();
						}
					});
				}

				
				
			}, 10000, 5*60*1000);
		}
	}
	
	/**
	 * Cancels and clears the static timer; a later onCreate will then schedule a new one.
	 */
	private void stopAutoLoginTimer(){
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}	
	
	/**
	 * Shows the account authentication failure notice under Constants.NOTI_ID_ACCOUNT_AUTH_FAIL,
	 * the id the device PIN notice also uses, so the newer one replaces the older.
	 */
	private void generateAutoLoginNoti(){
		long when = System.currentTimeMillis();
		String txt = getString(R.string.account_auth_fail);			
		String title = getString(R.string.app_name);
		String channelName=getString(R.string.channel_name);
		
		// On API 26 and later the notification must be posted to a channel; creating a channel
		// again with the same id only updates the existing channel.
		final String channelId="my_channel_01";

		NotificationManager notificationManager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE ) ;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mNotificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(mNotificationChannel);
		}
		Notification.Builder builder=null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, channelId);
		}else{
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ifmc_app_logo_bw);

		builder.setContentTitle(title);
		builder.setContentText(txt);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(channelId).build();
		}

		
		
		
		builder.setWhen(when);
		builder.setLights( 0x00000001 , 0 , 15000 ) ;  // The color and duration of the received LEDs

		// With auto cancel off, tapping the notice does not remove it from the shade.
		builder.setAutoCancel(false);
		

		 
		
		Intent mIntent = null;
		mIntent = new Intent( );
		
		
		
		mIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		// Request code 1 with FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent before
		// this one is created.
		PendingIntent pIntent = PendingIntent.getActivity( this , 1, mIntent , PendingIntent.FLAG_CANCEL_CURRENT) ;	
		builder.setContentIntent( pIntent );
		
		
		// Sound and vibration are played directly by setNotificationParams before the notice is
		// posted; the null argument is not used.
		setNotificationParams(CommSaveService.this, null);
		notificationManager.notify( Constants.NOTI_ID_ACCOUNT_AUTH_FAIL , builder.build() ) ;
		
	}
	
	/**
	 * Shows the device PIN failure notice with the same channel, id and flags as
	 * generateAutoLoginNoti; only the text and the tap target differ.
	 */
	private void generateAutoLoginDevicePinFailNoti(){		
		long when = System.currentTimeMillis();
		String txt = getString(R.string.account_auth_fail_devicepin);			
		String title = getString(R.string.app_name);		
		String channelName=getString(R.string.channel_name);

		final String channelId="my_channel_01";

		NotificationManager notificationManager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE ) ;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mNotificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(mNotificationChannel);
		}
		Notification.Builder builder=null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, channelId);
		}else{
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ifmc_app_logo_bw);


		
		
		
		
		builder.setContentTitle(title);
		builder.setContentText(txt);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(channelId).build();
		}

		
		
		
		builder.setWhen(when);
		builder.setLights( 0x00000001 , 0 , 15000 ) ;  // The color and duration of the received LEDs

		builder.setAutoCancel(false);
		

		// Tapping opens HandleGeneralNotification with the "fromNoti" extra set to "OTHERS".
		Intent mIntent = new Intent( CommSaveService.this , HandleGeneralNotification.class ) ;	
		mIntent.putExtra("fromNoti", "OTHERS");
	   
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP  );
		PendingIntent pIntent = PendingIntent.getActivity( this , 1 , mIntent , PendingIntent.FLAG_CANCEL_CURRENT) ;	
		builder.setContentIntent( pIntent );
		
		
		setNotificationParams(CommSaveService.this, null);
		notificationManager.notify( Constants.NOTI_ID_ACCOUNT_AUTH_FAIL , builder.build() ) ;

		
		
		
	}
		
	/**
	 * Gives the user a sound or vibration cue that matches the current ringer mode, by playing the
	 * default notification ringtone and running the vibrator directly.
	 */
	public static void setNotificationParams(Context context, Notification mNotification){
		// Play sound and/or vibrate according to the current ringer mode
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Normal mode plays the ringtone and vibrates only when the system says notifications
		// should vibrate; silent mode only logs; vibrate mode runs a 500 ms vibration.
		switch (audioManager.getRingerMode()) {
		    case AudioManager.RINGER_MODE_NORMAL:	
				Notification.Builder builder = new Notification.Builder(context);
				
				Uri notif;
				// Any failure while looking up or playing the ringtone is caught, so the vibration
				// check below still runs.
				try {
					notif = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notif);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
								
				boolean isVibrateActived = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION);
				if (isVibrateActived) {
					if(!Constants.release) Log.d("IFMC", "CURRENT RINGER MODE: NORMAL + VIBRATE "+isVibrateActived);
					Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
				    if (null != v) {
				    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					    	// API 26 and later need a VibrationEffect; older versions use the 500
					    	// ms overload.
					    	v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
				    	}else{
					    	v.vibrate(500);
				    	}
				    }
				}else{
					if(!Constants.release) Log.d("IFMC", "CURRENT RINGER MODE: NORMAL + VIBRATE "+isVibrateActived);

					builder.setVibrate(null);
				}
		        break;
		    case AudioManager.RINGER_MODE_SILENT:
		        if(!Constants.release) Log.d("IFMC", "CURRENT RINGER MODE: SILENT");
		        Notification.Builder builderS = new Notification.Builder(context);
		        builderS.setVibrate(null);
		        break;
		    case AudioManager.RINGER_MODE_VIBRATE:
		    	if(!Constants.release) Log.d("IFMC", "CURRENT RINGER MODE: VIBRATE");
				Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			    	v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
			    }else{
			    	v.vibrate(500);
			    }
		    	break;
		}
		
	}
	
	/**
	 * Null until the first onCreate; getInstance returns this same field.
	 */
	static CommSaveService instance = null;
	
	public static CommSaveService getInstance(){
		return instance;
	}
	
	/**
	 * Only logs the start id; the service gets no instructions from the start intent.
	 */
	public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        
        if(!Constants.release) Log.d("IFMC", "CommSaveService onStart, startId = "+startId);
    }
	
	/**
	 * The static timer and vmTimer are cancelled here only below API 26; the reconnect timer, the
	 * voicemail thread and the receiver are released on every version.
	 */
	public void onDestroy() {		
		if(!Constants.release) Log.d("IFMC", "CommSaveService onDestroy");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			if(timer!=null){
				timer.cancel();
				timer.purge();
				timer=null;
			}
			if(vmTimer!=null){
				vmTimer.cancel();
				vmTimer.purge();
				vmTimer=null;
			}
		}
			if(autoConnectTimer!=null){
				autoConnectTimer.cancel();
				autoConnectTimer.purge();
				autoConnectTimer=null;
			}
		if(vmThread!=null) {
			vmThread.interrupt();
			vmThread=null;
		}
		// Checked for null because the receiver is created and registered in onCreate.
		if (connectionChangeReceiver != null) unregisterReceiver(connectionChangeReceiver);
		super.onDestroy();
	}
	
	/**
	 * Synchronized together with the null check below, so two callers racing here cannot start two
	 * reconnect loops.
	 */
	public synchronized void autoReconnect() {		
		if( autoConnectTimer != null ) return;
		autoConnectTimer = new Timer();
		// First attempt 10000 ms after the call, then every 30000 ms until one of the stop paths
		// cancels the timer.
		autoConnectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(! Constants.release) Log.d("IFMC", "reconnect_time = " + reconnect_time);
				reconnect_time++;
				
				SharedPreferences savedPrefs = CommSaveService.this.getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
				String modeOfSelection = savedPrefs.getString("modeOfSelection", "MODE_NONE");
				// Leaving Internet-call mode, pressing the logout setting or clearing
				// CHANGE_TO_CONNECTING ends the loop through the else branch below.
				if(NetworkManager.CHANGE_TO_CONNECTING == true && !SettingActivity.logoutWhenBtnAIsOn && modeOfSelection.equalsIgnoreCase("MODE_INTERNET_CALL") ){
				// With no data connection the tick does nothing and the loop keeps running, so it
				// retries every 30 s until the connection returns.
				if(AppUtil.hasDataConnection(CommSaveService.this) == true){

					DataManipulate data = new DataManipulate(CommSaveService.this);

					//cannot register due to ALLOW3G is False
					if(AppUtil.getDataConnectionStatus(CommSaveService.this) == AppUtil.DATA_CONNECTION_3G && data.getAllow3GServer().equalsIgnoreCase("FALSE")){
						if(! Constants.release) Log.d("IFMC", "Cannot register due to ALLOW3G is FALSE");
						return;
					}
					//cannot register due to ALLOW3GCLIENT is NO
					if(AppUtil.getDataConnectionStatus(CommSaveService.this) == AppUtil.DATA_CONNECTION_3G && data.getAllow3GClient().equals("NO")){
						if(! Constants.release) Log.d("IFMC", "Cannot register due to ALLOW3GCLIENT is NO");
						return;
					}
					//cannot register due to ALLOW3GVOIP is False
					if(AppUtil.getDataConnectionStatus(CommSaveService.this) == AppUtil.DATA_CONNECTION_3G && data.getAllow3GVoip().equals("FALSE")){
						if(! Constants.release) Log.d("IFMC", "Cannot register due to ALLOW3GVOIP is FALSE");
						return;
					}

					// An existing SIP connection ends the loop; cancelling from inside the task
					// lets this run finish and stops later ones.
					if(MobileSipService.getInstance().isConnected()){
						reconnect_time = 0;
						autoConnectTimer.cancel();
						autoConnectTimer=null;
						return;
					}

					// A user who is not logged in also ends the loop, since there is nothing to
					// register.
					if(!data.getIsLogin().equals("YES")){
						reconnect_time = 0;
						autoConnectTimer.cancel();
						autoConnectTimer=null;
						return;
					}
					
					if(NetworkManager.CHANGE_TO_CONNECTING == true && !SettingActivity.logoutWhenBtnAIsOn){
						if(! Constants.release) Log.d("IFMC", "Start Sip Reg -- CommSaveService");
						DialPadActivity.turnAutoStartOn(CommSaveService.this, true);
						// Turns auto start on and starts an HTTPS login that reports back on a
						// main-looper handler.
						MobileSipService.getInstance().httpsLogin(CommSaveService.this, new Handler(Looper.getMainLooper()));
						if(AppUtil.getDataConnectionStatus(CommSaveService.this) == AppUtil.DATA_CONNECTION_WIFI){
							if(!Constants.release) Log.d("IFMC", "--Network CommSaveService--Current Connection is Wifi");
							final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							if(wifiManager != null)	{					
								final WifiInfo wi = wifiManager.getConnectionInfo();
								if(wi != null){
									int currentNetworkID = wi.getNetworkId();
									if(!Constants.release) Log.d("IFMC", "--NetworkManager--Wifi AP Network ID: "+currentNetworkID);
									if(!Constants.release) Log.d("IFMC", "--NetworkManager--Previous Wifi AP Network ID: "+NetworkManager.previousNetworkID);
									// -1 means no Wi-Fi network was recorded yet; the current
									// network id is stored only then, so an earlier value is kept.
									if(NetworkManager.previousNetworkID == -1)
										NetworkManager.previousNetworkID = currentNetworkID;
								}	
							}
						}
					}
				}
					
				}
				else{
					// Reset and cancel together, so the next autoReconnect call passes the null
					// guard and starts a new loop.
					reconnect_time = 0;
					autoConnectTimer.cancel();
					autoConnectTimer=null;
				}
			}
		}, 10000, 30000);
	}
	
		
	
	/**
	 * Stores the current local time as a 14-digit string through DataManipulate; getLastLoginTime
	 * reads it back.
	 */
	public static void updateLastLoginTime(final Context context){
		Calendar cal = Calendar.getInstance();
		Date lastLoginTime=cal.getTime();
		SimpleDateFormat formatDate = new SimpleDateFormat(dateFormat); 
		String lastLoginTimeStr = formatDate.format(lastLoginTime);
		if(!Constants.release) Log.d("IFMC", "lastLoginTime.toGMTString() = "+lastLoginTimeStr);
		
    	DataManipulate data = new DataManipulate(context);
    	data.setLastLoginTime(lastLoginTimeStr);
	}
	
	/**
	 * Returns null when no stamp is stored or it does not parse; the scheduled task answers null
	 * by writing a fresh stamp.
	 */
	public static Date getLastLoginTime(Context context){
		DataManipulate data = new DataManipulate(context);  
		String lastLoginTimeStr = data.getLastLoginTime();
		if(lastLoginTimeStr == null) return null; 
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		Date date;
		try {
			date = format.parse(lastLoginTimeStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		if(!Constants.release) Log.d("IFMC", "getLastLoginTime  = "+date.toLocaleString());
		return date;
	}

	Handler handler;
	/**
	 * With ifReg false and a non-empty token, the token is sent to the app server on an AsyncTask;
	 * an empty token or ifReg true only logs.
	 */
	public void gcmPerformRegister(boolean ifReg) {
		final DataManipulate data = new DataManipulate(getApplicationContext());
   		final String regId = MyInstanceIDListenerService.getToken();
		final Context context = this;
   		
   		if (!regId.equals("") && !ifReg){
			if(!Constants.release) Log.d("IFMC", "Already registered in GCM, regId is " + regId);
			mRegisterTask = new AsyncTask<Void, Void, Void>() {
				
					@Override
					protected Void doInBackground(Void... params) {				       
				       		// Register on our server
				       		GCMServerUtilities.register(context, regId);
							return null;
					
					}
				 
				
				@Override
				protected void onPostExecute(Void result) {
					// Clears the field once the task ends, so it refers only to a task that is
					// still running.
					mRegisterTask = null;
					
				}
				
			};
			
			// execute AsyncTask
			mRegisterTask.execute(null, null, null);
   		}
		else{
		    if(!Constants.release) Log.d("IFMC", "regId is empty or forceReReg");
		}
	}

}
