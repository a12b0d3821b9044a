package org.linphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.service.Codec;
import com.obmemex.mobile.ifmc.service.MobileSipService;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;

/**
 * Stand-in for Linphone's LinphoneService (not served by any registry), the Android service that
 * runs the SIP engine. No SIP stack: once created it is ready with a LinphoneCore stand-in. Started
 * with do_init (or asked to initFromConf) it registers the account MobileSipService wrote to the
 * default preferences: complete (user, auth id, password, domain, proxy host) it succeeds, else it
 * fails. Like the engine's iterate thread, its own thread reports the outcome to MobileSipService:
 * handleSipRegisterSuccess and the heartbeat start, or handleSipRegisterFailed and the
 * registrationfail broadcast.
 */
public class LinphoneService extends Service {
	private static final String CHANNEL = "linphone";
	private static final int NOTIFICATION_ID = 1;
	private static LinphoneService instance;

	/** Whether the registration runs through the tunnel. */
	public static boolean tunnelstate = false;

	public final SipStatus lastUpdatedSipStatus = new SipStatus();
	private LinphoneCore mLinphoneCore;
	private HandlerThread mEngineThread;
	private Handler mEngine;
	private boolean mTunnelEnabled;

	/** What the engine last reported about the account's registration. */
	public static class SipStatus {
		public String domain;
		public String identity;
		public String proxy;
		public String route;
		public String regState = "RegistrationNone";
	}

	public static boolean isready() {
		return instance != null;
	}

	public static LinphoneService instance() {
		if (instance == null) {
			throw new RuntimeException("LinphoneService not instantiated yet");
		}
		return instance;
	}

	public static LinphoneCore getLc() {
		return instance().getLinphoneCore();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mEngineThread = new HandlerThread("LinphoneService");
		mEngineThread.start();
		mEngine = new Handler(mEngineThread.getLooper());
		mLinphoneCore = new LinphoneCore();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(NOTIFICATION_ID, notification(this, 0, null));
		}
		if (intent != null && intent.getBooleanExtra("do_init", false)) {
			try {
				initFromConf();
			} catch (LinphoneException e) {
				// already reported as a registration failure
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		tunnelstate = false;
		mLinphoneCore.destroy();
		mEngineThread.quitSafely();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public LinphoneCore getLinphoneCore() {
		return mLinphoneCore;
	}

	public boolean tunnelingEnabled() {
		return mTunnelEnabled;
	}

	/** Registers afresh with the stored account; an incomplete one is reported and thrown. */
	public void initFromConf() throws LinphoneConfigException, LinphoneException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String userName = prefs.getString(getString(R.string.pref_username_key), "");
		String userId = prefs.getString(getString(R.string.pref_userid_key), "");
		final String password = prefs.getString(getString(R.string.pref_passwd_key), "");
		final String domain = prefs.getString(getString(R.string.pref_domain_key), "");
		String proxy = prefs.getString(getString(R.string.pref_proxy_key), "");
		final boolean tunnel = prefs.getBoolean(getString(R.string.pref_tunnel_enabled_key), false);
		String proxyHost = proxy.lastIndexOf(':') >= 0 ? proxy.substring(0, proxy.lastIndexOf(':')) : proxy;

		mLinphoneCore.clearAuthInfos();
		mLinphoneCore.clearProxyConfigs();
		mTunnelEnabled = tunnel;
		lastUpdatedSipStatus.domain = domain;
		lastUpdatedSipStatus.identity = "sip:" + userName + "@" + domain;
		lastUpdatedSipStatus.proxy = "sip:" + proxy;
		lastUpdatedSipStatus.route = "sip:" + proxy;
		lastUpdatedSipStatus.regState = "RegistrationProgress";

		String missing = blank(userName) ? "user name" : blank(userId) ? "auth id" : blank(password) ? "password"
				: blank(domain) ? "domain" : blank(proxyHost) ? "proxy" : null;
		if (missing != null) {
			final String message = "No SIP " + missing + " configured";
			mEngine.post(new Runnable() {
				@Override
				public void run() {
					lastUpdatedSipStatus.regState = "RegistrationFailed";
					MobileSipService.getInstance().handleSipRegisterFailed(LinphoneService.this, message);
					sendBroadcast(new Intent("com.obmemex.mobile.ifmc.intent.registrationfail"));
				}
			});
			throw new LinphoneConfigException(message);
		}
		mEngine.post(new Runnable() {
			@Override
			public void run() {
				mLinphoneCore.setAccount(domain, password);
				lastUpdatedSipStatus.regState = "RegistrationOk";
				tunnelstate = tunnel;
				MobileSipService.getInstance().handleSipRegisterSuccess(LinphoneService.this);
				MobileSipService.getInstance().startHeartbeat(LinphoneService.this);
			}
		});
	}

	public List<Codec> listAvailableCodecs() {
		List<Codec> codecs = new ArrayList<Codec>();
		for (PayloadType pt : mLinphoneCore.getAudioCodecs()) {
			codecs.add(new Codec(pt.getMime(), pt.getRate()));
		}
		return codecs;
	}

	/** Shows the engine's status notification; level picks the icon's level, text defaults to the app name. */
	public static void makeNotification(Context ctx, int id, int level, String text) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification(ctx, level, text));
	}

	public static void cancelNotification(Context ctx, int id) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	private static Notification notification(Context ctx, int level, String text) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, ctx.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(ctx, CHANNEL);
		} else {
			builder = new Notification.Builder(ctx);
		}
		return builder.setSmallIcon(R.drawable.icon22, level)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text != null ? text : ctx.getString(R.string.app_name))
				.setOngoing(true)
				.build();
	}

	private static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
