/*
 * Holds the VoIP session state in a single eagerly built instance and drives login, SIP account
 * setup, call forwarding, heartbeat, registration bookkeeping, outgoing calls and teardown.
 * httpsLogin queues HttpsLoginTask on one background handler thread; doHttpsLogin probes codecs,
 * gets a LoginResponse from the login server or from locally stored account data, and
 * handleLoginResponse writes the SIP and tunnel preferences before posting restartEngine to the
 * caller's handler. Registration callbacks then set isFirstSipRegisterSuccessHanled and take the
 * Wi-Fi and wake locks, and isPhoneCallReady gates call(). close() runs on the same background
 * thread, so it is serialised after any queued login, and it ends calls, resets state, stops
 * LinphoneService and releases the locks. loginStatus, isLoginRunning, isDisconnecting,
 * callForwardingState and sessionId are shared by all of these paths.
 */
package com.obmemex.mobile.ifmc.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.HeartBeatAlarmReceiver;
import com.obmemex.mobile.ifmc.LiteVersionMenu;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.RetryAlarmReceiver;
import com.obmemex.mobile.ifmc.ServerMessageController;
import com.obmemex.mobile.ifmc.activity.SettingActivity;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.CryptoServices;
import com.obmemex.mobile.sip.util.HttpUtils;
import com.obmemex.mobile.sip.util.NetworkException;
import com.obmemex.mobile.sip.util.NetworkUtils;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.linphone.CallManager;
import org.linphone.InCallScreen;
import org.linphone.LinphoneConfigException;
import org.linphone.LinphoneException;
import org.linphone.LinphoneService;
import org.linphone.NetworkManager;
import org.linphone.OutgoingCallReceiver;
import org.linphone.VideoCallFragment;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MobileSipService {
	/**
	 * Sent as the "os" parameter of the login post.
	 */
	public static final String OS = "android_default";
	public static final String HTTPS_LOGIN_PATH = "https://sip.carrier.example/voip/login.do";
	/**
	 * Status codes stored in loginStatus; isLoginRetryAble treats any negative value as retryable,
	 * and handleLoginResponse can also store a numeric server result code here.
	 */
	public static final int STATUS_LOGIN_SUCCEED = 0;
	public static final int STATUS_LOGIN_FAILED_SERVER_ERROR = -3;
	public static final int STATUS_SIM_NOT_READY = -4;
	/**
	 * Mapped to the no_network text by getLoginErrorMsg.
	 */
	private static final int STATUS_LOGIN_NO_AVAILABLE_NETWORK = -5;
	private static final int STATUS_LOGIN_NETWORK_ERROR = -6;
	public static  final int STATUS_NOT_LOGINED = -100;
	private static final boolean DEFAULT_AUTOSTART = false;
	private static final String PREF_AUTOSTART = "PREF_AUTOSTART";
	private static final String PREF_FIRST_RUN = "PREF_FIRST_RUN";
	/**
	 * Endpoint posted to by activateCallForward for both activation and deactivation.
	 */
	private static final String CALL_FORWARD_URL = "https://sip.carrier.example/voip/callforward.do";
	/**
	 * Placeholder token inside a server warning text, replaced with the forwarded-to number when
	 * result code "2" is shown.
	 */
	private static final String FW_NUMBER = "-fw_number-";
	/**
	 * The heartbeat response body must equal this string exactly to count as a success.
	 */
	public static final String HEARTBEAT_SUCCESS_VALUE = "0";
	/**
	 * Heartbeat timing: 30000 ms between good beats, 10000 ms after a failed one, at least 100 ms
	 * in any case, and the session closes once more than 2 beats in a row fail, that is, on the
	 * third.
	 */
	public static final int HEARTBEAT_NORMAL_INTERVAL = 30000;// in ms
	public static final int HEARTBEAT_RETRY_INTERVAL = 10000;
	public static final int HEARTBEAT_RETRY_INTERVAL_MIN = 100;
	public static final int HEARTBEAT_RETRY_MAX = 2;
	protected static final int NEW_VERSION_NOTIFY_ID = 10022;
	protected static final String HEARTBEAT_URL = "https://sip.carrier.example/voip/heartbeat.do";
	/**
	 * Values of callForwardingState; isPhoneCallReady accepts ACTIVATED and FORWARDALREADY when
	 * forwarding errors are not bypassed.
	 */
	public static final int CALL_FORWARDING_ACTIVATED = 0;
	public static final int CALL_FORWARDING_DEACTIVATED = 1;
	public static final int CALL_FORWARDING_ACTIVATING = 2;
	public static final int CALL_FORWARDING_DEACTIVATING = 3;
	public static final int CALL_FORWARDING_FORWARDALREADY = 4;
	public static final int CALL_FORWARDING_UNKNOWN = -1;
	/**
	 * Consecutive failed heartbeats; static, and reset by a good beat, by resetLoginStatus and
	 * after the failure limit is hit.
	 */
	private static int heartBeatRetryCount = 0;
	/**
	 * Session id from the login response, sent with the call forward and heartbeat posts.
	 */
	protected String sessionId;
	/**
	 * Lazily set by getBackendHandler; login and close work both run on its single thread.
	 */
	public Handler backendHandler;
	/**
	 * STATUS_LOGIN_SUCCEED, one of the negative codes, or a numeric server result code.
	 */
	public int loginStatus = STATUS_NOT_LOGINED;
	/**
	 * Cleared in resetLoginStatus and only logged in this class.
	 */
	public String currentRegisterCallId;
	/**
	 * Cleared on the first registration success after login and when the host lookup in
	 * handleSipRegisterFailed fails.
	 */
	public boolean handlesipregfail = false;

	/**
	 * Set back to true by close().
	 */
	public boolean isFirstAlertOfCONNECTIVITY_ACTION = true;

	/**
	 * Cached login error text; while blank, getLoginErrorMsg derives it from loginStatus.
	 */
	private String loingErrorMsg = "";
	/**
	 * Prevents a second login task from being queued; cleared by loginTaskCompleted and by
	 * close().
	 */
	private boolean isLoginRunning = false;
	/**
	 * True only while the close runnable runs; it blocks isPhoneCallReady, first-registration
	 * setup and failure counting.
	 */
	private boolean isDisconnecting = false;

	private static final MobileSipService instance = new MobileSipService();
	/**
	 * Numbers whose first character is in this list are barred; binarySearch needs it sorted,
	 * hence the static block below.
	 */
	private static String[] BAR_PHONE_NUMBERS = new String[]{"*", "#"};
	/**
	 * Set on the first registration success after a successful login; isConnected returns it and
	 * close() only ends calls when it is set.
	 */
	private boolean isFirstSipRegisterSuccessHanled;
	/**
	 * Mode flags read by the login, heartbeat, call forward and network checks; because
	 * mockHttpsLogin is tested before bypassLogin, both being true selects the mock login branch.
	 */
	private boolean bypassLogin = true;
	private boolean byPassHttpsLoginServrBussinessError = true;
	private boolean mockHttpsLogin = true;
	private boolean mockSIM = false;
	private boolean bypassRoamingCheck = true;
	private boolean bypassWifiChecking = true;
	private boolean isByPassHeatBeatServerErrorResp = true;
	private boolean bypassCallForwardErrors = true;
	private boolean enableAutoCodecSelection = true;

	/**
	 * Static locks, created once on the first registration success and released in close().
	 */
	private static WifiManager.WifiLock wifiLock;
	private static PowerManager.WakeLock wakeLock;
	private final int MAX_SIP_FAIL_ATTEMPTS = 0;
	/**
	 * Wi-Fi sleep policy as it was before updateWifiSleepPolicyToNever overwrote it, or -1 when
	 * unset.
	 */
	private int lastWifiSleepPolicy = -1;

	/**
	 * Picks the retry delay tier in planRetryLogin; reset on first registration success and in
	 * close().
	 */
	public int loginRetryCount = 0;
	private int sipRegistrationFailCount = 0;	//-- no. of SIP registration failed (Connection issues)

	/**
	 * Moves through ACTIVATING or DEACTIVATING while a forwarding request runs, then settles on a
	 * result value.
	 */
	private int callForwardingState = CALL_FORWARDING_DEACTIVATED;	//-- set to deactivate at first

	/**
	 * Last parsed call forward reply, kept even when it reports a failure.
	 */
	private CallForwardResponse lastCallForwardResponse = null;

	/**
	 * When true, close() skips every user-facing disconnect step.
	 */
	public static boolean directFromSipRegFail = false;

	// number as dialled by the user, before any mapping
	private String originalNumber;

	/**
	 * Looks up display text by category and server result code; a null result makes callers fall
	 * back to the server's own message.
	 */
	public ServerMessageController messageController = null;

	/**
	 * "ilbc" or "g.711" as chosen by setCodecs, cleared in close() and shown by sipStatus.
	 */
	private String currentCodec = null;

	public static MobileSipService getInstance() {
		return instance;
	}

	protected MobileSipService() {

	}
	
	/**
	 * Created on first use by shouldMapPhoneNumber.
	 */
	DataManipulate dataStorage = null;
	/**
	 * Filled once while empty, so later changes to the stored prefix string are not picked up
	 * until the list is cleared.
	 */
	ArrayList<String> iddPrefixes = new ArrayList<String>();

	static {
		// Sorting at class load keeps Arrays.binarySearch in shouldBarPhoneNumber correct.
		Arrays.sort(BAR_PHONE_NUMBERS);
	}

	public boolean isAutoCodecSelection() {
		return enableAutoCodecSelection;
	}

	public int getCallForwardingState() {
		return callForwardingState;
	}

	public CallForwardResponse getLastCallForwardResponse() {
		return lastCallForwardResponse;
	}

	/**
	 * Synchronised with loginTaskCompleted so checking and setting isLoginRunning is atomic; with
	 * no suitable network it returns without any broadcast, and the handler argument is the one
	 * restartEngine is later posted to.
	 */
	public synchronized void httpsLogin(final Context ctx, final Handler handler) {
		if (!Constants.release) Log.d("IFMC", " plan httpsLogin");
		if (!isNetworkAvailabe(ctx)) {
			if (!Constants.release) Log.d("IFMC", " httpsLogin won't run since no right network ");
			return;
		}
		
		if (!Constants.release) Log.d("IFMC", " isLoginRunning = " + isLoginRunning);
		if (!isLoginRunning) {
			isLoginRunning = true;
			backendHandler = getBackendHandler();
			backendHandler.post(new HttpsLoginTask(ctx, handler));
		}
	}

	/**
	 * A single background HandlerThread, created lazily and never quit, runs login and close work
	 * one task at a time.
	 */
	public synchronized Handler getBackendHandler() {
		if (backendHandler == null) {
			HandlerThread ht = new HandlerThread("backendHandler_thread", Process.THREAD_PRIORITY_BACKGROUND);
			ht.start();
			backendHandler = new Handler(ht.getLooper());
		}
		return backendHandler;
	}

	/**
	 * Requires isRoaming and Wi-Fi; with bypassRoamingCheck and bypassWifiChecking both true as
	 * initialised, it returns true.
	 */
	public boolean isNetworkAvailabe(Context ctx) {
		NetworkUtils networkUtils = NetworkUtils.getInstance();

		return isRoaming(ctx) && (networkUtils.isWifiAvaialbe(ctx) || bypassWifiChecking);
	}

	public boolean isConnected() {
		return isFirstSipRegisterSuccessHanled;
	}

	/**
	 * Only ever posted to a Handler as a Runnable; it is never scheduled on a Timer here.
	 */
	private class HttpsLoginTask extends TimerTask {

		private Context ctx;
		private Handler handler;

		public HttpsLoginTask(Context ctx, Handler handler) {
			this.ctx = ctx;
			this.handler = handler;
		}

		@Override
		public void run() {
			if (!Constants.release) Log.d("IFMC", " doing doHttpsLogin");
			doHttpsLogin(handler, ctx);
		}

	}

	/**
	 * Runs on the backend thread; if a login already set loginStatus, it only clears the running
	 * flag and broadcasts login finished.
	 */
	private void doHttpsLogin(final Handler handler, final Context ctx) {
			if (!Constants.release) Log.d("IFMC", " doHttpsLogin, loginStatus=" + loginStatus);
			if (loginStatus != STATUS_NOT_LOGINED) {
				if (!Constants.release) Log.d("IFMC", " loginStatus != STATUS_NOT_LOGINED");
				loginTaskCompleted(ctx);
				return;
			} else {
				if (!Constants.release) Log.d("IFMC", " loginStatus == STATUS_NOT_LOGINED");
			}
			
			// The codec probe runs first because handleSuccesLoginResponse reads the iLBC
			// preference that setCodecs writes.
			if (enableAutoCodecSelection)
			{
				checkCodecsSupport(ctx);
			}

			if (!Constants.release) Log.d("IFMC", " doHttpsLogin  checkCodecsSupport");

			// Release builds force debug off and production tunnel mode, which makes
			// handleSuccesLoginResponse overwrite every tunnel preference.
			if (Constants.release) {
				PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
						.edit()
						.putBoolean(ctx.getString(R.string.pref_debug_key), false)
						.commit();

				//Always use production mode on production release.
				PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
						.edit()
						.putString(ctx.getString(R.string.pref_tunnel_mode_key), ctx.getString(R.string.pref_tunnel_mode_production))
						.commit();
			}

			// Each login starts with forwarding marked deactivated.
			callForwardingState = CALL_FORWARDING_DEACTIVATED;	//-- default set to de-activated
			// The real server is contacted only when both bypassLogin and mockHttpsLogin are
			// false.
			if (!bypassLogin && !mockHttpsLogin) {
				String hlContent = null;
				try {
					// A blank or null IMSI ends the login with STATUS_SIM_NOT_READY; unlike the
					// network error paths, it does not call close().
					String imsi = fetchIMSI(ctx);
					if (StringUtils.isBlank(imsi)) {
						loginStatus = STATUS_SIM_NOT_READY;
						alertLoginError(ctx,
								ctx.getString(R.string.no_sim));
						loginTaskCompleted(ctx);
						return;
					}

					String lang = getLang();
					if (!Constants.release) Log.d("IFMC", "lang=" + lang);

					String appVersion = fetchAppVersion(ctx);
					// The IMSI is sent AES-encrypted with the master key, and "encrypted"=1 flags
					// that to the server.
					hlContent = HttpUtils.post(HTTPS_LOGIN_PATH,
							"imsi", CryptoServices.aesEncryptedByMasterKey(imsi),
							"version", appVersion, "os", OS,
							"encrypted", "1");
				} catch (NetworkException e) {
					loginStatus = STATUS_LOGIN_NETWORK_ERROR;
					alertLoginError(ctx,
							ctx.getString(R.string.network_error));
					loginTaskCompleted(ctx);
					close(ctx);
					return;
				} catch (Exception e) {
					loginStatus = STATUS_LOGIN_FAILED_SERVER_ERROR;
					alertLoginError(ctx,
							ctx.getString(R.string.network_error));
					loginTaskCompleted(ctx);
					close(ctx);
					return;
				}

				// LoginXmlHandler fills a LoginResponse while SAX parses the body; a parse error
				// or a non-numeric result code thrown in handleLoginResponse lands in the catch
				// below.
				if (StringUtils.isNotBlank(hlContent)) {
					if (!Constants.release) Log.d("IFMC", " doHttpsLogin, hlContent=" + hlContent);
					try {
						XMLReader xr = SAXParserFactory.newInstance()
								.newSAXParser().getXMLReader();
						LoginXmlHandler xh = new LoginXmlHandler();
						xr.setContentHandler(xh);
						xr.parse(new InputSource(new StringReader(hlContent)));
						LoginResponse res = xh.res;
						handleLoginResponse(handler, ctx, res);
					} catch (Exception e) {
						loginStatus = STATUS_LOGIN_FAILED_SERVER_ERROR;
						alertLoginError(ctx,
								ctx.getString(R.string.network_error));
						close(ctx);
					}
				} else {
					loginStatus = STATUS_LOGIN_FAILED_SERVER_ERROR;
					alertLoginError(ctx,
							ctx.getString(R.string.network_error));
					close(ctx);
				}
			} else if (mockHttpsLogin) {
				LoginResponse resp = new LoginResponse();
				DataManipulate data = new DataManipulate(ctx);

				resp.sip_number = data.getSipAuthUser();
				if (!Constants.release) Log.d("IFMC", "resp.sip_number(using SipAuthUser) = " + resp.sip_number);
				resp.pwd = data.getSipPwd();
				if (!Constants.release) Log.d("IFMC", "resp.pwd = ***");
				resp.sip_domain = data.getSbcDomain();
				if (!Constants.release) Log.d("IFMC", "resp.sip_domain = " + resp.sip_domain);
				resp.sip_port = data.getSipPort();
				if (!Constants.release) Log.d("IFMC", "resp.sip_port = " + resp.sip_port);
				resp.sip_server = data.getSbcIpG711();
				if (!Constants.release) Log.d("IFMC", "resp.sip_server = " + resp.sip_server);

				resp.sip_port_ilbc = data.getSipPort();
				if (!Constants.release) Log.d("IFMC", "resp.sip_port_ilbc = " + resp.sip_port_ilbc);
				resp.sip_server_ilbc = data.getSbcIpLbc();
				if (!Constants.release) Log.d("IFMC", "resp.sip_server_ilbc = " + resp.sip_server_ilbc);

				resp.tunnel_host_1 = data.getTunalServerIP1();
				if (!Constants.release) Log.d("IFMC", "resp.tunnel_host_1 = " + resp.tunnel_host_1);

				resp.tunnel_host_2 = data.getTunalServerIP2();
				if (!Constants.release) Log.d("IFMC", "resp.tunnel_host_2 = " + resp.tunnel_host_2);

				// The tunnel port is fixed at 443 in this branch.
				resp.tunnel_port = "443";
				if (!Constants.release) Log.d("IFMC", "data.getAllowBypass() = " + data.getAllowBypass());
				// Tunnel choice: on 3G, a ForceTunnelIn3G value of exactly "YES" forces the
				// tunnel; otherwise, on any connection, AllowBypass "TRUE" (any case) turns it off
				// and any other value turns it on.
				int networkType = AppUtil.getDataConnectionStatus(ctx);
				if (networkType == AppUtil.DATA_CONNECTION_3G) {	// 3G
					if (data.getForceTunnelIn3G().equals("YES")) {
						if (!Constants.release) Log.d("IFMC", "Force Tunnel is TRUE: 3G + Force Tunnel YES");
						resp.tunnel_enable = true;
					} else {
						if (data.getAllowBypass().equalsIgnoreCase("TRUE")) {
							if (!Constants.release) Log.d("IFMC", "Force Tunnel is FALSE: 3G + AllowByPass TRUE");
							resp.tunnel_enable = false;
						}
						else {
							if (!Constants.release) Log.d("IFMC", "Force Tunnel is TRUE: 3G + AllowByPass FALSE");
							resp.tunnel_enable = true;
						}
					}
				}
				else {
					if (data.getAllowBypass().equalsIgnoreCase("TRUE")) {
						if (!Constants.release) Log.d("IFMC", "Force Tunnel is FALSE: Wifi + AllowByPass TRUE");
						resp.tunnel_enable = false;
					}
					else {
						if (!Constants.release) Log.d("IFMC", "Force Tunnel is TRUE: Wifi + AllowByPass FALSE");
						resp.tunnel_enable = true;
					}
				}

				if (!Constants.release) Log.d("IFMC", "resp.tunnel = " + resp.tunnel_enable);

				// Result code "0" sends handleLoginResponse down the success path with a fixed
				// session id.
				resp.resultcode = "0";
				resp.message = "yes this is message";
				resp.session_id = "123456";
				//-- force a fixed test account
				if (Constants.mock_sip_account)
				{
					resp.sip_domain = "carrier.example";
					resp.sip_number = "30000000";
					resp.pwd = "123456";
					resp.sip_server = "203.0.113.10";
					resp.sip_server_ilbc = "203.0.113.10";
					resp.tunnel_host_1 = "203.0.113.20";
					resp.tunnel_host_2 = "203.0.113.20";
				}
				handleLoginResponse(handler, ctx, resp);
			} else if (bypassLogin) {
				loginStatus = STATUS_LOGIN_SUCCEED;
				sessionId = "12345";
				handler.post(new Runnable() {
					@Override
					public void run() {
						restartEngine(ctx);
					}
				});
			}

		// Clears the running flag and broadcasts login finished for every path that reaches here;
		// the early returns call it themselves.
		loginTaskCompleted(ctx);
	}

	/**
	 * Returns versionName from the app's own PackageInfo; the exception propagates to
	 * doHttpsLogin's generic catch.
	 */
	private String fetchAppVersion(Context ctx) throws PackageManager.NameNotFoundException {
		PackageInfo pInfo;
		pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
		return pInfo.versionName;
	}
	
	/**
	 * Schedules a retry only after a network error or a success; loginRetryCount 0–4 gives 60000
	 * ms, 5–10 gives 300000 ms, and 11 or more gives 3600000 ms, so a count of 7 waits 5 minutes.
	 */
	public synchronized void planRetryLogin(final Context ctx) {
		if (loginStatus == STATUS_LOGIN_NETWORK_ERROR || loginStatus == STATUS_LOGIN_SUCCEED) {
			int delay = 0;
			if (loginRetryCount < 5) {
				delay = 1 * 60000;
			} else if (loginRetryCount < 11) {
				delay = 5 * 60000;
			} else {
				delay = 60 * 60000;
			}
			AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	        // Cancelling the matching PendingIntent first leaves at most one pending retry alarm.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
	                new Intent(ctx, RetryAlarmReceiver.class), 0);
	        alarmManager.cancel(pendingIntent);
	        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	        		SystemClock.elapsedRealtime() + delay, pendingIntent);
	        if (!Constants.release) Log.d("IFMC", " login will retry after " + delay + "ms loginRetryCount=" + loginRetryCount);
		}
	}

	/**
	 * Gives "zh_HK" for Chinese with country HK or TW and "en" for every other locale.
	 */
	private String getLang() {
		String lang = "en";
		Locale locale = Locale.getDefault();
		if ("zh".equals(locale.getLanguage())
				&& ("HK".equals(locale.getCountry()) || "TW".equals(locale.getCountry()))) {
            lang = "zh_HK";
        }
		return lang;
	}
	
	/**
	 * With mockSIM a fixed test IMSI is returned; otherwise the subscriber id may be null, which
	 * callers treat as blank.
	 */
	public String fetchIMSI(Context ctx) {
		String imsi = null;
		TelephonyManager tm = (TelephonyManager) ctx
	            .getSystemService(Context.TELEPHONY_SERVICE);  
		if (mockSIM) {
			imsi = "001010123456789";
		} else {
			imsi = tm.getSubscriberId();
		}
		return imsi;
	}
	
	/**
	 * Result code "0" means success; any other code is either treated as success or turned into an
	 * error alert and a close().
	 */
	private void handleLoginResponse(final Handler handler, final Context ctx, LoginResponse res) {
		if ("0".equals(res.resultcode)) {
			handleSuccesLoginResponse(handler, ctx, res);
		} else {
			// With this flag set, every failed login still counts as succeeded, with a fixed
			// session id and an engine restart using the stored account.
			if (byPassHttpsLoginServrBussinessError) {
				loginStatus = STATUS_LOGIN_SUCCEED;
				sessionId = "12345";
				handler.post(new Runnable() {
					@Override
					public void run() {
						restartEngine(ctx);
					}
				});
				return;
			}
			// Message order: controller text for the code, then the server's message if non-empty,
			// then the generic server error text.
			loingErrorMsg = messageController.obtainMessage("login", res.resultcode);
			if (loingErrorMsg == null) {
				loingErrorMsg = (res.message != null && res.message.length() > 0) ? res.message : ctx.getString(R.string.server_error);
			}
			// A non-numeric code throws NumberFormatException here, which doHttpsLogin's parse
			// catch turns into a server error.
			loginStatus = Integer.valueOf(res.resultcode);
			alertLoginError(ctx, loingErrorMsg);
			close(ctx);
		}
	}

	/**
	 * Writes the SIP account from the response into shared preferences and then marks the login
	 * succeeded.
	 */
	private void handleSuccesLoginResponse(final Handler handler, final Context ctx,
										   final LoginResponse resp) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		final boolean useIlbc = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getBoolean(ctx.getString(R.string.pref_codec_ilbc_key), false);
		// With iLBC off in the preferences, PCMU is switched on so at least one of the two codecs
		// stays enabled.
		if (!useIlbc) {
			enableDisableAudioCodec(ctx, R.string.pref_codec_pcmu_key, true);
		}
		// The proxy is stored as "host:port" from the iLBC pair or the G.711 pair depending on
		// useIlbc, and the username is the SIP number with every "s" removed.
		String tunnelMode = prefs.getString(ctx.getString(R.string.pref_tunnel_mode_key), ctx.getString(R.string.pref_tunnel_mode_production));

		if (tunnelMode.equals(ctx.getString(R.string.pref_tunnel_mode_production))) {
			if (!Constants.release) Log.d("IFMC", "Tunnel mode: production");
			prefs.edit()
					.putString(ctx.getString(R.string.pref_userid_key), resp.sip_number)
					.putString(ctx.getString(R.string.pref_passwd_key), resp.pwd)
					.putString(ctx.getString(R.string.pref_proxy_key), (useIlbc ? resp.sip_server_ilbc : resp.sip_server) + ":" + (useIlbc ? resp.sip_port_ilbc : resp.sip_port))
					.putString(ctx.getString(R.string.pref_domain_key), resp.sip_domain)
					.putString(ctx.getString(R.string.pref_username_key), resp.sip_number.replace("s", ""))
					.putString(ctx.getString(R.string.pref_tunnel_host_1_key), resp.tunnel_host_1)
					.putString(ctx.getString(R.string.pref_tunnel_host_2_key), resp.tunnel_host_2)
					.putString(ctx.getString(R.string.pref_tunnel_port_key), resp.tunnel_port)
					.putBoolean(ctx.getString(R.string.pref_tunnel_enabled_key), resp.tunnel_enable)
					.putString(ctx.getString(R.string.pref_mirror_port_key), resp.sip_server_ilbc)
					.putString(ctx.getString(R.string.pref_sip_port_key), (useIlbc ? resp.sip_port_ilbc : resp.sip_port))
					.commit();
		}
		else {
			// Outside production mode the tunnel host and port preferences are user-owned, so the
			// response only fills them when they are blank.
			if (!Constants.release) Log.d("IFMC", "Tunnel mode: " + tunnelMode);
			prefs.edit()
					.putString(ctx.getString(R.string.pref_userid_key), resp.sip_number)
					.putString(ctx.getString(R.string.pref_passwd_key), resp.pwd)
					.putString(ctx.getString(R.string.pref_proxy_key), (useIlbc ? resp.sip_server_ilbc : resp.sip_server) + ":" + (useIlbc ? resp.sip_port_ilbc : resp.sip_port))
					.putString(ctx.getString(R.string.pref_domain_key), resp.sip_domain)
					.putString(ctx.getString(R.string.pref_username_key), resp.sip_number.replace("s", ""))
					.putString(ctx.getString(R.string.pref_mirror_port_key), resp.sip_server_ilbc)
					.putBoolean(ctx.getString(R.string.pref_tunnel_enabled_key), resp.tunnel_enable)
					.putString(ctx.getString(R.string.pref_sip_port_key), (useIlbc ? resp.sip_port_ilbc : resp.sip_port))
					.commit();

			if (StringUtils.isBlank(prefs.getString(ctx.getString(R.string.pref_tunnel_host_1_key), "")))
				prefs.edit().putString(ctx.getString(R.string.pref_tunnel_host_1_key), resp.tunnel_host_1).commit();

			if (StringUtils.isBlank(prefs.getString(ctx.getString(R.string.pref_tunnel_host_2_key), "")))
				prefs.edit().putString(ctx.getString(R.string.pref_tunnel_host_2_key), resp.tunnel_host_2).commit();

			if (StringUtils.isBlank(prefs.getString(ctx.getString(R.string.pref_tunnel_port_key), "")))
				prefs.edit().putString(ctx.getString(R.string.pref_tunnel_port_key), resp.tunnel_port).commit();
		}

		if (!Constants.release) Log.d("IFMC", prefs.getString(ctx.getString(R.string.pref_tunnel_mode_key), ctx.getString(R.string.pref_tunnel_mode_production)));

		if (!Constants.release) Log.d("IFMC", " doHttpsLogin success, "
				+ " resp.pwd=***"
				+ " resp.sip_server=" + resp.sip_server
				+ " resp.sip_port=" + resp.sip_port
				+ " resp.sip_domain=" + resp.sip_domain
				+ " resp.sip_server_ilbc=" + resp.sip_server_ilbc
				+ " resp.sip_port_ilbc=" + resp.sip_port_ilbc
				+ " useIlbc = " + useIlbc);
		// Status and session are set only after the preferences are committed, so the posted
		// restartEngine reads the new account.
		loginStatus = STATUS_LOGIN_SUCCEED;
		sessionId = resp.session_id;
		
		if (!Constants.release) Log.d("IFMC", " doHttpsLogin success, loginStatus=" + loginStatus);
		// Runs on the handler passed to httpsLogin, not on the backend thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				restartEngine(ctx);
			}
		});
	}
	
	/**
	 * Synchronised with httpsLogin so a new login can be queued as soon as this clears the flag.
	 */
	private synchronized void loginTaskCompleted(Context ctx) {
		isLoginRunning = false;
		alertLoginFinished(ctx);
	}
	
	private void alertLoginFinished(final Context ctx) {
		Intent intent = new Intent();
        intent.setAction("com.obmemex.mobile.ifmc.intent.loginfinished");
		ctx.sendBroadcast(intent);
	}
	
	/**
	 * Besides the error broadcast, it cancels notification 1, the same one close() cancels.
	 */
	private void alertLoginError(final Context ctx, final String ex) {
		Intent intent = new Intent();
        intent.setAction("com.obmemex.mobile.ifmc.intent.loginerror");
        intent.putExtra("MESSAGE", ex);
		ctx.sendBroadcast(intent);

		LinphoneService.cancelNotification(ctx, 1);
	}
	
	private void alertLoginWarning(final Context ctx, final String data) {
		Intent intent = new Intent();
        intent.setAction("com.obmemex.mobile.ifmc.intent.loginwarning");
        intent.putExtra("MESSAGE", data);
		ctx.sendBroadcast(intent);
	}

	private void alertLoginDisconnected(final Context ctx) {
		Intent intent = new Intent();
		intent.setAction("com.obmemex.mobile.ifmc.intent.logindisconnected");
		ctx.sendBroadcast(intent);
	}

	private void alertLoginDisconnecting(final Context ctx) {
		Intent intent = new Intent();
		intent.setAction("com.obmemex.mobile.ifmc.intent.logindisconnecting");
		ctx.sendBroadcast(intent);
	}
	
	private void alertCallForwardSucceed(final Context ctx) {
		Intent intent = new Intent();
        intent.setAction("com.obmemex.mobile.ifmc.intent.callforwardsucceed");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Order matters: the prefix list bars first, "*92" and "*90" are then allowed, then the
	 * forwarding codes of shouldIgnoreVoipCall, then a leading "*" or "#"; "*123" is barred, "*92"
	 * is not, and null returns false.
	 */
	public boolean shouldBarPhoneNumber(final String phoneNumber) {
		if (phoneNumber != null) {
			if (phoneNumber.startsWith("1964") || phoneNumber.startsWith("999")
					|| phoneNumber.startsWith("112") || phoneNumber.startsWith("15")
					|| phoneNumber.startsWith("16") || phoneNumber.startsWith("007")
					|| phoneNumber.startsWith("008") || phoneNumber.startsWith("009")) {
				return true;
			}
			if ("*92".equals(phoneNumber) || "*90".equals(phoneNumber)) {
				return false;
			}
		}
		// binarySearch finds the first character in the sorted array {"#", "*"}; an empty string
		// skips the search and returns false.
		return shouldIgnoreVoipCall(phoneNumber) ? true : (phoneNumber != null && phoneNumber.length() >= 1 && Arrays.binarySearch(BAR_PHONE_NUMBERS, phoneNumber.substring(0, 1)) >= 0) ? true : false;
	}

	// rewrites a "001" IDD prefix to "0060"; other IDD prefixes are left untouched
	public String shouldMapPhoneNumber(String phoneNumber, Context ctx) {

		// A null number throws at startsWith below; any other input returns a non-null string.
		if(!Constants.release) Log.d("IFMC","MobileSipService.shouldMapPhoneNumber("+phoneNumber+", ctx)");

		if(dataStorage == null){
			dataStorage = new DataManipulate(ctx);
		}


		// Prefixes come from the stored comma-separated string when it is non-empty, otherwise
		// from the idd_prefix resource array; entries are used as split, without trimming.
		if(iddPrefixes.size() == 0){
			String iddPrefixString = dataStorage.getIddPrefix();
			if(iddPrefixString == null || "".equals(iddPrefixString)){
				Collections.addAll(iddPrefixes, ctx.getResources().getStringArray(R.array.idd_prefix));
			} else {
				if(!Constants.release) Log.d("IFMC","iddPrefixString = " + iddPrefixString);
				Collections.addAll(iddPrefixes, iddPrefixString.split(","));
			}
		}

		if(!Constants.release)Log.d("IFMC", "Handle HK Profile Call");
		// Numbers already starting with "0060" are returned as they are.
		if(!phoneNumber.startsWith("0060")){
			boolean replaceFlag = false;
			// The first prefix in list order that matches decides: "001" is stripped and later
			// replaced by "0060", so "0011234" becomes "00601234", while any other matching prefix
			// returns the number unchanged.
			slectionIDD: for(String iddPrefix : iddPrefixes){
				if(phoneNumber.startsWith(iddPrefix)){
					if(iddPrefix.equalsIgnoreCase("001")){
						replaceFlag = true;
						phoneNumber = phoneNumber.replaceFirst(iddPrefix,"");
					} else {
						return phoneNumber;
					}
					break slectionIDD;
				}
			}
			if(replaceFlag){
				phoneNumber = "0060".concat(phoneNumber);
			}
		}

		if(!Constants.release) Log.d("IFMC","MobileSipService.shouldMapPhoneNumber(number, ctx) - after mapping, number = "+phoneNumber);

		return phoneNumber;
	}

	/**
	 * Returns the number as dialled that call() stored, or null after resetCallNumber.
	 */
	public String shouldRestoreMapPhoneNumber(final String phoneNumber) {
		//the phoneNumber is not used at all
		return originalNumber;
	}

    /**
     * Returns "-1" when calls are not ready, the call is null or it has no remote address;
     * outgoing calls prefer the number as dialled over the remote user name.
     */
    public String getPhoneNumber(final LinphoneCall linphoneCall) {
		if(!isPhoneCallReady()) {
			return "-1";
		} else if (linphoneCall == null) {
			return "-1";
		} else if (linphoneCall.getDirection().equals(CallDirection.Incoming)) {
			return (linphoneCall.getRemoteAddress() != null) ? linphoneCall.getRemoteAddress().getUserName() : "-1";
		} else {
			return originalNumber != null ? originalNumber : (linphoneCall.getRemoteAddress() != null) ? linphoneCall.getRemoteAddress().getUserName() : "-1";
		}
    }

    /**
     * Only this one exact number gets a label, the voice_mail string; every other number returns
     * null.
     */
    public String specialPhoneName(final Context ctx, final String phoneNumber) {
    	if("1761292".equals(phoneNumber)) {
    		return ctx.getString(R.string.voice_mail);
    	} else {
    		return null;
    	}
    }

	/**
	 * Numbers beginning with "**21*" or "##21#" are treated as not for VoIP and are barred by
	 * shouldBarPhoneNumber.
	 */
	public boolean shouldIgnoreVoipCall(final String phoneNumber) {
		return phoneNumber != null && (phoneNumber.startsWith("**21*") || phoneNumber.startsWith("##21#"));
	}

	/**
	 * Fills the cached text from loginStatus only when it is blank; a server result code outside
	 * the switch leaves it blank, so only the regfailed text and a newline are returned.
	 */
	public String getLoginErrorMsg(Context ctx) {
		if (StringUtils.isBlank(loingErrorMsg)) {
			switch (loginStatus) {
			case STATUS_LOGIN_NETWORK_ERROR:
				loingErrorMsg = ctx.getResources().getString(
						R.string.network_error);
				break;
			case STATUS_LOGIN_NO_AVAILABLE_NETWORK:
				loingErrorMsg = ctx.getResources().getString(
						R.string.no_network);
				break;
			case STATUS_SIM_NOT_READY:
				loingErrorMsg = ctx.getResources().getString(
						R.string.no_sim);
				break;
			case STATUS_LOGIN_FAILED_SERVER_ERROR:
				loingErrorMsg = ctx.getResources().getString(
						R.string.server_error);
				break;
			default:
				break;
			}
		}
		return ctx.getResources().getString(R.string.regfailed) + "\n" + loingErrorMsg;
	}

	/**
	 * Any negative status is retryable, including STATUS_NOT_LOGINED (-100).
	 */
	public boolean isLoginRetryAble(Context ctx) {
		if (!Constants.release) Log.d("IFMC", " isLoginRetryAble=" + loginStatus);
		if (loginStatus < 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Leaves loginRetryCount, isLoginRunning and callForwardingState as they are.
	 */
	public void resetLoginStatus(Context ctx) {
		loginStatus = STATUS_NOT_LOGINED;
		isFirstSipRegisterSuccessHanled = false;
		currentRegisterCallId = null;
		loingErrorMsg = "";
		sipRegistrationFailCount = 0;

		heartBeatRetryCount = 0;
	}
	
	/**
	 * Skips the HTTPS step and restarts the engine with the account already in the preferences.
	 */
	public void reLogin(Context ctx) {
		if (!Constants.release) Log.d("IFMC", " relogin");
		resetLoginStatus(ctx);
		restartEngine(ctx);
	}

	/**
	 * Turns auto-start on, then reloads the configuration in a running service or starts the
	 * service with do_init set.
	 */
	private void restartEngine(Context ctx) {
		if (!Constants.release) Log.d("IFMC", " restartEngine");
		DialPadActivity.turnAutoStartOn(ctx, true);
		// Configuration exceptions are only logged, so a bad account leaves the service running
		// without registering.
		if (LinphoneService.isready()) {
			try {
				LinphoneService.instance().initFromConf();
			} catch (LinphoneConfigException e) {
				if (!Constants.release) Log.d("IFMC", " restartEngine but ", e);
			} catch (LinphoneException e) {
				if (!Constants.release) Log.d("IFMC", " restartEngine but ", e);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
	    	intent.setClass(ctx, LinphoneService.class);
	    	intent.putExtra("do_init", true);
			// From Android 8.0 on, a background start of the service must go through
			// startForegroundService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(intent);
	        } else {
	        	ctx.startService(intent);
	        }
		}
	}
	
	public boolean isLoginRunning() {
		if (!Constants.release) Log.d("IFMC", " isLoginRunning, isLoginRunning=" + isLoginRunning);
		return isLoginRunning;
	}
	
	public boolean isDisconnecting() {
		if (!Constants.release) Log.d("IFMC", " isLoginRunning, isLoginRunning=" + isDisconnecting);
		return isDisconnecting;
	}

	public boolean isAutoStart(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(
				ctx.getApplicationContext()).getBoolean(PREF_AUTOSTART,
				DEFAULT_AUTOSTART);
	}

	/**
	 * Each call starts its own thread, which writes callForwardingState without locking and may
	 * call close().
	 */
	public void activateCallForward(final boolean activate, final Context ctx) {
		if (!Constants.release) Log.d("IFMC", activate?" activateCallForward":" deactivateCallForward");

		Thread callForwardThread = new Thread() {
			@Override
			public void run() {
				final int maxRetry = 2;
				// isPhoneCallReady does not accept these in-progress states unless forwarding
				// errors are bypassed.
				callForwardingState = activate ? CALL_FORWARDING_ACTIVATING : CALL_FORWARDING_DEACTIVATING;
				//-- perform max. 2 attempts
				int retry = 0;
				boolean bError = true;

				// At most two attempts; a thrown post, an empty reply or a parse failure each
				// count as one.
				while (bError && retry < maxRetry) {
					String hlContent = null;
					try {
						String imsi = fetchIMSI(ctx);
						// With a blank IMSI or no network nothing is posted, and the null reply is
						// then handled as an empty response.
						if(StringUtils.isNotBlank(imsi) && getInstance().isNetworkAvailabe(ctx)) {
							hlContent = HttpUtils.post(CALL_FORWARD_URL, "imsi",
									CryptoServices.aesEncryptedByMasterKey(imsi),
									"action", activate ? "activate" : "deactivate", "lang", getLang(),
									"session_id", sessionId,
									"encrypted", "1");
						}
						bError = false;
					} catch (Exception e) {
						retry++;
						if (!Constants.release) {
							if (!Constants.release) Log.d("IFMC", "Call forward " + (activate?"activation":"deactivation") + " errors (try catch)");
							e.printStackTrace();
						}
						bError = true;
					}

					// With this flag set, the loop ends after the first attempt whatever happened,
					// broadcasting success for activation and leaving the state at ACTIVATING or
					// DEACTIVATING.
					if (bypassCallForwardErrors) {
						if (activate) {
							alertCallForwardSucceed(ctx);
						}
						return;
					}

					if (!bError) {
						if (StringUtils.isNotBlank(hlContent)) {
							try {
								XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
								CallForwardXmlHandler callForwardXmlHandler = new CallForwardXmlHandler();
								xr.setContentHandler(callForwardXmlHandler);
								xr.parse(new InputSource(new StringReader(hlContent)));

								CallForwardResponse criticalResponse = callForwardXmlHandler.response();
								lastCallForwardResponse = criticalResponse;

								// Activation: "0" with fw_status "A" gives ACTIVATED, "0" with any
								// other status gives UNKNOWN, "2" gives FORWARDALREADY with a
								// warning, and any other code gives UNKNOWN with an error alert.
								if (activate) {
									if (criticalResponse != null
											&& criticalResponse.resultCode != null) {
										// //success//
										if (criticalResponse.resultCode.equals("0")) {
											if (!Constants.release) Log.d("IFMC", "Call Forward activation/deactivation succeeds " + criticalResponse.fw_status + ":" + criticalResponse.fw_number);
											if (criticalResponse.fw_status != null && criticalResponse.fw_status.equals("A")){
												if(!Constants.release) Log.d("IFMC", "Call forwarding activation succeed!");
												callForwardingState = CALL_FORWARDING_ACTIVATED;
											} else{
												if (!Constants.release) Log.d("IFMC", "Forwarding activation fails since deactivation received!");
												callForwardingState = CALL_FORWARDING_UNKNOWN;
											}
										} else if (criticalResponse.resultCode.equals("2")){
											if (!Constants.release) Log.d("IFMC", "Call Forward activation fails - already forwarded to Non-SIP number");
											// The warning text comes from the controller or from
											// the server message, with the placeholder token
											// replaced by the forwarded-to number or "Unknown".
											callForwardingState = CALL_FORWARDING_FORWARDALREADY;
											String message = messageController.obtainMessage("callforward", criticalResponse.resultCode);
											if (message == null) {
												message = criticalResponse.message;
											}
											if (message != null) {
												String formattedMessage = message.replace(FW_NUMBER, criticalResponse.fw_number != null ? criticalResponse.fw_number : "Unknown");
												alertLoginWarning(ctx, formattedMessage);
											}
										} else {
											if (!Constants.release) Log.d("IFMC", "Call Forward activation fails " + criticalResponse.resultCode + ":" + criticalResponse.message);
											callForwardingState = CALL_FORWARDING_UNKNOWN;
											String message = null;
											if (messageController != null) {
												message = messageController.obtainMessage("callforward", criticalResponse.resultCode);
											}
											if (message == null) {
												message = criticalResponse.message;
											}
											if (message != null) {
												alertLoginError(ctx, message);
											}
										}
									} else {
										if (!Constants.release) Log.d("IFMC", "Call Forward activation fails - unknown result");
										callForwardingState = CALL_FORWARDING_UNKNOWN;
									}

									// UNKNOWN closes the session; ACTIVATED and FORWARDALREADY
									// broadcast success.
									if (callForwardingState == CALL_FORWARDING_UNKNOWN) {
										close(ctx);
									} else {
										alertCallForwardSucceed(ctx);
									}
								} else {
									// Deactivation ends in DEACTIVATED for every reply; codes "0",
									// "4" and "5" stay silent, and any other code raises an error
									// alert.
									if (criticalResponse != null
											&& criticalResponse.resultCode != null) {
										// //success//
										if (criticalResponse.resultCode.equals("0")) {
											if (!Constants.release) Log.d("IFMC", "Call Forward activation/deactivation succeeds " + criticalResponse.fw_status + ":" + criticalResponse.fw_number);
											if (criticalResponse.fw_status != null && criticalResponse.fw_status.equals("I")){
												if(!Constants.release) Log.d("IFMC", "Call forwarding deactivation succeed!");
												callForwardingState = CALL_FORWARDING_DEACTIVATED;
											} else{
												if (!Constants.release) Log.d("IFMC", "Forwarding deactivation fails since activation received!");
												callForwardingState = CALL_FORWARDING_DEACTIVATED;
											}
										} else if (criticalResponse.resultCode.equals("4") || criticalResponse.resultCode.equals("5")) {
											if (!Constants.release) Log.d("IFMC", "Call Forward deactivation fails (no impact to users) " + criticalResponse.resultCode + ":" + criticalResponse.message);
											callForwardingState = CALL_FORWARDING_DEACTIVATED;
										} else {
											if (!Constants.release) Log.d("IFMC", "Call Forward deactivation fails " + criticalResponse.resultCode + ":" + criticalResponse.message);
											callForwardingState = CALL_FORWARDING_DEACTIVATED;
											String message = null;
											if (messageController != null) {
												message = messageController.obtainMessage("callforward", criticalResponse.resultCode);
											}
											if (message == null) {
												message = criticalResponse.message;
											}
											// Code "8" is shown only while the login status is
											// SUCCEED; any other code is always shown when a
											// message exists.
											if (message != null && (criticalResponse.resultCode.equals("8") ? getInstance().loginStatus == STATUS_LOGIN_SUCCEED : true)){
												alertLoginError(ctx, message);
											}
										}
									} else {
										if (!Constants.release) Log.d("IFMC", "Call Forward deactivation fails - unknown result");
										callForwardingState = CALL_FORWARDING_DEACTIVATED;
									}
								}
							} catch (Exception e) {
								// A reply that fails to parse counts as an attempt, and the loop
								// tries again.
								retry++;
								e.printStackTrace();
								bError = true;
							}
						} else {
							retry++;
							if (!Constants.release) Log.e("IFMC", "Callforward empty response");
							bError = true;
						}
					}

					// Sleeps 200 ms only when another attempt remains.
					if (bError) {
						//-- wait for 200ms and then attempt again.
						if (retry < maxRetry) {
							try {
								Thread.sleep(200);
							} catch (Exception ex) {
								//ignore
							}
						}
					}
				}

				// After both attempts fail, activation ends in UNKNOWN and closes the session,
				// while deactivation ends in DEACTIVATED.
				if (bError) {
					callForwardingState = activate ? CALL_FORWARDING_UNKNOWN : CALL_FORWARDING_DEACTIVATED;
					if (activate) {
						close(ctx);
					}
				}
			}
		};

		callForwardThread.start();
	}

	/**
	 * The first beat fires 1 second later; each beat then schedules the next one.
	 */
	public synchronized void startHeartbeat(Context ctx) {
        planHeartBeat(ctx, 1000);
    }
	
	/**
	 * Cancels a PendingIntent equal to the one planHeartBeat set (same receiver, request code 0),
	 * which removes the pending beat.
	 */
	private void stopHeartbeat(Context ctx) {
		if (!Constants.release) Log.d("IFMC", "stopHeartbeat ");
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, HeartBeatAlarmReceiver.class), 0);
        alarmManager.cancel(pendingIntent);
	}

	/**
	 * One-shot wake-up alarm; cancelling first replaces any earlier pending beat, so only one is
	 * ever scheduled.
	 */
	private void planHeartBeat(Context ctx, long delay) {
		if (!Constants.release) Log.d("IFMC", "planHeartBeat delay=" + delay);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, HeartBeatAlarmReceiver.class), 0);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
   		        SystemClock.elapsedRealtime() + delay, pendingIntent);
	}
	
	/**
	 * Beats only while the service is ready and login succeeded; otherwise it resets the login
	 * status and schedules nothing, which ends the chain.
	 */
	public void doHeartBeat(final Context ctx) {
		if (LinphoneService.isready() && loginStatus == STATUS_LOGIN_SUCCEED) {
			long start = System.currentTimeMillis();
			try {
				boolean isWifiFast = isNetworkAvailabe(ctx);
				if (!Constants.release) Log.d("IFMC", "HeartBeatTask isWifiFast=" + (isWifiFast ? "true" : "false"));
				// A post is made only when the network check passes and the first registration is
				// done; otherwise the beat counts as a failure.
				if (isWifiFast && isConnected()) {
					String hlContent = HttpUtils.post(HEARTBEAT_URL, "session_id", sessionId);
					if (!Constants.release) Log.d("IFMC", "HeartBeatTask hlContent=" + hlContent);

					if (HEARTBEAT_SUCCESS_VALUE.equals(hlContent)) {
						heartBeatRetryCount = 0;
					} else {
						heartBeatRetryCount++;
					}
				} else {
					if (!Constants.release) Log.d("IFMC", "HeartBeatTask not Wifi network");
					heartBeatRetryCount++;
				}
			} catch (Exception e) {
				if (!Constants.release) e.printStackTrace();
				heartBeatRetryCount++;
			}
			// Count 3 exceeds the limit of 2, so the third failure in a row stops the chain,
			// resets the count and may close the session.
			if (heartBeatRetryCount > HEARTBEAT_RETRY_MAX) {
				if (!Constants.release) {
					Log.d("IFMC", "HeartBeatTask should stopEngine");
				}
				if (!isByPassHeatBeatServerErrorResp) {
					if (!Constants.release) Log.d("IFMC", "HeartBeatTask do stopEngine");
					// The close is posted through the main looper, and close() itself then posts
					// to the backend handler.
					Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
					mMainThreadHandler.post(new Runnable() {
						 @Override
						 public void run() {
								close(ctx);
						 }
					});
				}
				heartBeatRetryCount = 0;
			} else {
				// The time spent on the post is subtracted from the interval: a good beat taking
				// 400 ms waits 29600 ms, and a retry taking 9950 ms would leave 50 ms, raised to
				// 100.
				int interval;
				if (heartBeatRetryCount > 0) {
					interval = HEARTBEAT_RETRY_INTERVAL;
					if (!Constants.release) Log.d("IFMC", "HeartBeatTask retry heartbeat");
				} else {
					interval = HEARTBEAT_NORMAL_INTERVAL;
				}
				long cost = System.currentTimeMillis() - start;
				long delay = interval - cost;
				if (delay <= HEARTBEAT_RETRY_INTERVAL_MIN) {
					delay = HEARTBEAT_RETRY_INTERVAL_MIN;
				}
				planHeartBeat(ctx, delay);
			}
		} else {
			if (!Constants.release) Log.d("IFMC", "Stop heartbeat");
			resetLoginStatus(ctx);
		}
	}

	/**
	 * Called on the first registration success; the setting read before the write is kept in
	 * lastWifiSleepPolicy.
	 */
	public void updateWifiSleepPolicyToNever(Context ctx) {
		final ContentResolver cr = ctx.getContentResolver();
		lastWifiSleepPolicy = Settings.System.getInt(cr,
				Settings.System.WIFI_SLEEP_POLICY, -1);
		Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_NEVER);
		if (!Constants.release) {
			Log.d("IFMC", "updateWifiSleepPolicyToNever");
		}
	}

	public void resetLoginRetryCount() {
		if(!Constants.release){
			Log.d("IFMC","resetLoginRetryCount");
		}
		loginRetryCount = 0;
	}

	/**
	 * Posted to the backend thread, so it runs after any login task already queued, and
	 * isDisconnecting stops a second close from running while one is in progress.
	 */
	public void close(final Context ctx) {
		getBackendHandler().post(new Runnable() {
			@Override
			public void run() {
				if (!isDisconnecting) {
					isDisconnecting = true;
					try {
						if (!Constants.release) Log.d("IFMC", "MobileSipService start close()");
						alertLoginDisconnecting(ctx);
						LinphoneService.cancelNotification(ctx, 1);

						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
						final Context mctx = ctx.getApplicationContext();

						// Branch order: the registration-failure flag skips the UI; a pending
						// turn-on-continue flag is consumed; with && binding before ||, a
						// disconnect when not switching to connecting and without auto-start, or
						// with logoutWhenBtnAIsOn set, shows the disconnected toast and sound;
						// otherwise the state switches to connecting.
						if (directFromSipRegFail) {
							if(!Constants.release) Log.d("IFMC", "Close() - directFromSipRegFail");
						}

						else if (DialPadActivity.isTurnOnContinue) {
							DialPadActivity.isTurnOnContinue = false;
							if(!Constants.release) Log.d("IFMC", "Close() - isTurnOnContinue = true");
						}
						else if (!NetworkManager.CHANGE_TO_CONNECTING && !prefs.getBoolean(PREF_AUTOSTART, false) || SettingActivity.logoutWhenBtnAIsOn) {
							if (DialPadActivity.isOnDemandInternetCallIndicator) {
								DialPadActivity.isOnDemandInternetCallIndicator = false;
								if(!Constants.release) Log.d("IFMC", "Close() - onDemandInternetCall");
							}
							else {
								if(!Constants.release) Log.d("IFMC", "Close() - Disconnected");
								if(LiteVersionMenu.MODE_OF_SELECTION == "MODE_CALL_BACK" || LiteVersionMenu.MODE_OF_SELECTION == "MODE_VOICEMAIL"){
								} else {
									Toast.makeText(mctx, mctx.getString(R.string.disconnected), Toast.LENGTH_LONG).show();

									Uri notifUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									MediaPlayer mp = new MediaPlayer();
									try {
										mp.setDataSource(mctx, notifUri);
										AudioManager audioManager = (AudioManager)mctx.getSystemService(Context.AUDIO_SERVICE);
										// The notification sound plays only when the ring volume
										// is not zero, and the player is released either when
										// playback completes or at once.
										if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
											mp.setAudioStreamType(AudioManager.STREAM_RING);
											mp.setLooping(false);
											mp.prepare();
											mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												public void onCompletion(MediaPlayer player) {
													player.release();
												}
											});
											mp.start();
										} else {
											mp.release();
										}
									} catch (Exception ex) {
										//do nothing
									}
								}
							}
						} else {
							NetworkManager.CHANGE_TO_CONNECTING = true;
							if (!Constants.release) Log.d("IFMC", "Close() - Change to connecting");
						}



						// Calls are ended and the SIP account is cleared only after a successful
						// login and first registration.
						if (loginStatus == STATUS_LOGIN_SUCCEED && isFirstSipRegisterSuccessHanled) {
							try{
								// Terminates the current call and polls every 200 ms until the
								// core reports no call, so close cannot finish while a call
								// remains.
								while(LinphoneService.isready() && LinphoneService.getLc().isIncall()){
									if (!Constants.release)Log.d("IFMC", "MobileSipService closing in call");
									LinphoneCall currentCall = LinphoneService.getLc().getCurrentCall();
									if(currentCall != null){
										LinphoneService.getLc().terminateCall(currentCall);
									}
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							} catch(Exception e) {
								if (!Constants.release) e.printStackTrace();
							}

							if(LinphoneService.isready()){
								try{
									LinphoneService.getLc().clearAuthInfos();
									LinphoneService.getLc().clearProxyConfigs();
								} catch(Exception e){
									if (!Constants.release) Log.d("IFMC", "Exception while clearing AuthInfo and ProxyConfig");
									e.printStackTrace();
								}
							}
						}
						// Clearing isLoginRunning here allows a new login to be queued after
						// teardown.
						getInstance().resetLoginStatus(ctx);
						getInstance().resetLoginRetryCount();
						currentCodec = null;
						isFirstAlertOfCONNECTIVITY_ACTION = true;

						isLoginRunning = false;

						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClass(ctx, LinphoneService.class);                            

						ctx.stopService(intent);

						if (!Constants.release) {
							if(!Constants.release)	Log.d("IFMC", "MobileSipService LinphoneService close now");
						}
						
						if (!Constants.release) Log.d("IFMC", "WifiLock release");
				    	// Releasing an unheld wake lock throws, so each lock is released only if
				    	// held.
				    	if (wifiLock != null && wifiLock.isHeld()) {
				    		wifiLock.release();
				    	}
						if (!Constants.release) Log.d("IFMC", "WakeLock release");
				    	if (wakeLock != null && wakeLock.isHeld()) {
				    		wakeLock.release();
				    	}
						if (!Constants.release) Log.d("IFMC", "MobileSipService end close()");
					} catch (Exception e) {
						// An exception stops the rest of the teardown but still reaches the
						// disconnected broadcast and the flag reset below.
						if (!Constants.release) {
							if(!Constants.release) Log.d("IFMC","exception on close:");
							e.printStackTrace();
						}
					}
					alertLoginDisconnected(ctx);
					isDisconnecting = false;
				}
			}
		});
	}
	
	/**
	 * Every registration resets the failure count and broadcasts success; the one-time setup below
	 * runs only for the first registration after a successful login and never during a close.
	 */
	public void handleSipRegisterSuccess(Context ctx) {
		if (!Constants.release) Log.d("IFMC", "save currentRegisterCallId=" + getInstance().currentRegisterCallId);
		sipRegistrationFailCount = 0;
		Intent intent = new Intent();
		intent.setAction("com.obmemex.mobile.ifmc.intent.registrationsuccess");
		ctx.sendBroadcast(intent);

		if(!Constants.release) Log.d("IFMC", "Sip Status = " + sipStatus(ctx));
		if (!isFirstSipRegisterSuccessHanled && loginStatus == STATUS_LOGIN_SUCCEED && !isDisconnecting) {
			updateWifiSleepPolicyToNever(ctx);
			resetLoginRetryCount();
			isFirstSipRegisterSuccessHanled = true;
			handlesipregfail = false;

			if (!Constants.release) Log.d("IFMC", "WifiLock acquire");
			// Both locks are created once and reused, and are acquired without a timeout, so they
			// stay held until close() releases them.
			if (wifiLock == null) {
				wifiLock = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).createWifiLock("RoamSaveOn");
			}
			if (!wifiLock.isHeld()) {
				wifiLock.acquire();
			}


			if (!Constants.release) Log.d("IFMC", "WakeLock acquire");
			if (wakeLock == null) {
				wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RoamSaveOn");
			}
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}

	public void handleSipRegisterFailed(Context ctx, String message) {
		if (!Constants.release) Log.d("IFMC", "handleSipRegisterFailed");
		if (!Constants.release) Log.d("IFMC", "handleSipRegisterFailed - isDisconnecting? " + isDisconnecting);
		
		// Failures are counted only when not disconnecting and the host lookup succeeds; a failed
		// lookup clears handlesipregfail instead.
		if (!isDisconnecting) {
			if (!isInternetAvailableMicro()) {
				handlesipregfail = false;
			} 
			else {
				sipRegistrationFailCount++;
				if(!Constants.release) Log.d("IFMC", "sipRegistrationFailCount: " + sipRegistrationFailCount);
			}
		}

		// Runs on every failure, even during a close.
		LinphoneService.tunnelstate = false;
	}

	/**
	 * Returns true only when a call was actually placed; an empty number or calls not yet ready
	 * show a dialog and return false.
	 */
	public boolean call(String tempNumber, final Context ctx, boolean isVideoCall) {
		if (!Constants.release) Log.d("IFMC", "===--MobileSipService - Call - " + tempNumber);
        if (tempNumber.length() == 0) {
        	new AlertDialog.Builder(ctx)
            .setMessage(R.string.empty)
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.icon22)
            .setCancelable(true)
            .show();
        	return false;
        }
        // Cleared first so getPhoneNumber never reports the number from an earlier call.
        originalNumber = null;
    	// For any non-null input the mapping returns a non-null string, so originalNumber keeps
    	// the number as dialled and tempNumber becomes the mapped form.
    	if (MobileSipService.getInstance().shouldMapPhoneNumber(tempNumber, ctx) != null) {
    		originalNumber = tempNumber;
    		tempNumber = MobileSipService.getInstance().shouldMapPhoneNumber(tempNumber, ctx);
    	}

    	if (isPhoneCallReady() && LinphoneService.isready()) {
		 if (!Constants.release) Log.d("IFMC", "outgoing number is " + tempNumber);
		 return newOutgoingCall(tempNumber, ctx, isVideoCall);
        } else {
        	new AlertDialog.Builder(ctx)
            .setMessage(R.string.notfast)
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.icon22)
            .setCancelable(true)
            .show();
        	return false;
        }
	}

	/**
	 * Synchronised so two outgoing calls cannot pass the in-call check together.
	 */
	public synchronized boolean newOutgoingCall(String tempNumber, Context ctx, boolean isVideoCall) {
		String number;
		// Removes the OutgoingCallReceiver.TAG marker before the number is interpreted.
		if (tempNumber.contains(OutgoingCallReceiver.TAG)) {
			number = tempNumber.replace(OutgoingCallReceiver.TAG, "");
		} else {
			number = tempNumber;
		}
		LinphoneCore lc = LinphoneService.instance().getLinphoneCore();
		if (lc.isIncall()) {
			Toast.makeText(ctx, ctx.getString(R.string.warning_already_incall),
					Toast.LENGTH_LONG).show();
			return false;
		}
		LinphoneAddress lAddress;
		try {
			// An address the core cannot interpret shows a warning with the number as the caller
			// passed it.
			lAddress = lc.interpretUrl(number);
		} catch (LinphoneCoreException e) {
			Toast.makeText(ctx, String.format(ctx.getString(R.string.warning_wrong_destination_address), tempNumber),
					Toast.LENGTH_LONG).show();
			return false;
		}

		try {
			//force low bandwidth when the connection is slow
			boolean forceLowBandWidth = !isHightBandwidthConnection(LinphoneService.instance().getApplicationContext());

			if(!Constants.release) Log.d("IFMC","************isVideoCall? " + isVideoCall);
			// Low bandwidth is forced unless the active connection is Wi-Fi or a mobile type
			// listed as fast in isConnectionFast.
			CallManager.getInstance().inviteAddress(lAddress, isVideoCall, forceLowBandWidth);
			getInstance().openIncallScreen(ctx);
		} catch (LinphoneCoreException e) {
			Toast.makeText(ctx, String.format(ctx.getString(R.string.error_cannot_get_call_parameters), tempNumber),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
    }

	/**
	 * Returns true while the check is bypassed, and otherwise true only when the device is not on
	 * its home network.
	 */
	public boolean isRoaming(Context ctx) {
		return (bypassRoamingCheck ? true : !NetworkUtils.getInstance().isHomeNetwork(ctx));
	}


	public void openIncallScreen(final Context context) {
       Intent intent = new Intent();
       intent.setClass(context, InCallScreen.class);
       // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       context.startActivity(intent);
   }

	/**
	 * Returns true when the fixed host name resolves and false when the lookup throws; the DNS
	 * lookup blocks the calling thread.
	 */
	public boolean isInternetAvailableMicro() {

		 String address = "microsoft.com";
		    try {
		    	// resolving a well-known host tells whether DNS/internet is reachable
		    	InetAddress ipADDR = InetAddress.getByName(address);
		        boolean isConnected = ipADDR.equals("");
		        
		        if (isConnected) return false;
		        else return true;
		    } 
		    
		    
		    catch (Exception e) {
		        return false;
		    }
					


		}

   public void openVideoCallScreen(final Context context) {
       Intent intent = new Intent();
       intent.setClass(context, VideoCallFragment.class);
       
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       context.startActivity(intent);
   }
   
   public void openIncallScreen(final Context context, String message) {
       Intent intent = new Intent();
       intent.setClass(context, InCallScreen.class);
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       intent.putExtra("message", message);
       context.startActivity(intent);
   }

	/**
	 * True until setFirstRun stores false.
	 */
	public boolean isFirstRun(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(
				ctx.getApplicationContext()).getBoolean(PREF_FIRST_RUN, true);
	}

	public void setFirstRun(Context ctx, boolean isFirst) {
		PreferenceManager.getDefaultSharedPreferences(
				ctx.getApplicationContext()).edit()
				.putBoolean(PREF_FIRST_RUN, isFirst).commit();
	}

	public boolean useSoftvolume(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(
				ctx.getApplicationContext()).getBoolean(
				ctx.getString(R.string.pref_audio_soft_volume_key), false);
	}

	/**
	 * Returns null while the service is not ready.
	 */
	public List<Codec> listAvailableCodecs(Context ctx) {
		if (!LinphoneService.isready()) {
			return null;
		}
		return LinphoneService.instance().listAvailableCodecs();
	}

	/**
	 * codecId is the string resource id of the preference key, not a payload type.
	 */
	public void enableDisableAudioCodec(Context ctx, int codecId, boolean enable) {
		PreferenceManager.getDefaultSharedPreferences(
				ctx.getApplicationContext()).edit()
				.putBoolean(ctx.getString(codecId), enable).commit();
	}
	
	/**
	 * Requires a successful login, the first registration and no close in progress; the forwarding
	 * state matters only when forwarding errors are not bypassed.
	 */
	public boolean isPhoneCallReady() {
		return loginStatus == STATUS_LOGIN_SUCCEED && isFirstSipRegisterSuccessHanled
				&& (bypassCallForwardErrors || callForwardingState == CALL_FORWARDING_ACTIVATED || callForwardingState == CALL_FORWARDING_FORWARDALREADY) && !isDisconnecting;
	}
	
	private void doCheckUpgrade(Context ctx) {
	}
	
	/**
	 * When the service is not running, it starts a temporary instance with do_init false just to
	 * read the codecs, then stops it; both waits block the backend thread.
	 */
	private void checkCodecsSupport(final Context ctx) {
		if(!LinphoneService.isready()){
			Intent service = new Intent(Intent.ACTION_MAIN);
			service.setClass(ctx, LinphoneService.class);
			service.putExtra("do_init", false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(service);
			} else {
				ctx.startService(service);
			}
			// setCodecs waits here until the temporary service is ready.
			setCodecs(ctx);
			ctx.stopService(service);
			// restartEngine must not find the stopping probe still ready and register on it
			while (LinphoneService.isready()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			setCodecs(ctx);
		}
	}

	/**
	 * Chooses the codec preferences from what the core supports and leaves exactly one of the iLBC
	 * and PCMU preferences enabled.
	 */
	private void setCodecs(final Context ctx) {
		if(!Constants.release)	Log.d("IFMC", "MobileSipService.setCodecs(ctx)");
		// Polls every 100 ms with no timeout until the service and its core exist.
		while(!LinphoneService.isready() || LinphoneService.instance().getLinphoneCore() == null) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		 if (LinphoneService.isready() && LinphoneService.instance().getLinphoneCore() != null) {
			 PayloadType ilbcCodec = LinphoneService.instance().getLinphoneCore().findPayloadType("iLBC", 8000);
			 boolean enableIlbc = (ilbcCodec != null);

			 boolean enablePcmu = (LinphoneService.instance().getLinphoneCore().findPayloadType("PCMU", 8000) != null);

			 if (!Constants.release) Log.d("IFMC", "setCodecs enableIlbc = " + enableIlbc);
			 if (!Constants.release) Log.d("IFMC", "setCodecs enablePcmu = " + enablePcmu);

			 // With forceCodecPcmu, PCMU is used when the core has it and iLBC otherwise.
			 if (Constants.forceCodecPcmu) {
				 currentCodec = (enablePcmu) ? "g.711" : "ilbc";
				 if (!Constants.release) Log.d("IFMC", "Setting codecs to " + currentCodec);
				 enableDisableAudioCodec(ctx, R.string.pref_codec_ilbc_key, !enablePcmu);
				 enableDisableAudioCodec(ctx, R.string.pref_codec_pcmu_key, enablePcmu);
			 }
			 else {
				 // Otherwise iLBC is preferred when the core has it, with PCMU as the fallback.
				 currentCodec = (enableIlbc) ? "ilbc" : "g.711";
				 if (!Constants.release) Log.d("IFMC", "Setting codecs to " + ((enableIlbc) ? "ilbc" : "pcmu"));
				 enableDisableAudioCodec(ctx, R.string.pref_codec_ilbc_key, enableIlbc);
				 enableDisableAudioCodec(ctx, R.string.pref_codec_pcmu_key, !enableIlbc);
			 }
		 }
	}

	/**
	 * Returns "Not login" while the service is not ready; otherwise a multi-line summary of the
	 * last SIP status, the tunnel state and the codec.
	 */
	public String sipStatus(Context ctx) {
		if (!LinphoneService.isready()) {
			return "Not login";
		}

		String status = "";
		status += "Domain: " + LinphoneService.instance().lastUpdatedSipStatus.domain + "\n";
		status += "Identiy: " + LinphoneService.instance().lastUpdatedSipStatus.identity + "\n";
		status += "Proxy: " + LinphoneService.instance().lastUpdatedSipStatus.proxy + "\n";
		status += "Route: " + LinphoneService.instance().lastUpdatedSipStatus.route + "\n";
		status += "Registration state: " + LinphoneService.instance().lastUpdatedSipStatus.regState + "\n";

		String tunnelMode = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_tunnel_mode_key), ctx.getString(R.string.pref_tunnel_mode_production));
		// The on/off suffix from the tunnel preference is added only in production tunnel mode.
		status += "Tunnel is enabled/mode: " + (LinphoneService.instance().tunnelingEnabled()) + "/" + (tunnelMode)
				+ (tunnelMode.equals(ctx.getString(R.string.pref_tunnel_mode_production)) ? "(" + (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.pref_tunnel_enabled_key), false) ? "on" : "off") + ")" : "")
				+ "\n";

		status += "Codecs: " + currentCodec;

		return status;
	}

	public void resetCallNumber() {
		originalNumber = null;
	}

	/**
	 * Without an active connected network it returns false, which makes newOutgoingCall force low
	 * bandwidth.
	 */
	public static boolean isHightBandwidthConnection(Context ctx) {
	    ConnectivityManager connectivity = (ConnectivityManager) ctx
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();

	    if (activeInfo != null && activeInfo.isConnected()) {
	        return isConnectionFast(activeInfo.getType(), activeInfo.getSubtype());
	    } else {
		return false;
	    }
	}

	/**
	 * Wi-Fi is always fast; mobile depends on the subtype table below; any other connection type
	 * counts as slow.
	 */
	private static boolean isConnectionFast(int type, int subType){
	    if(type==ConnectivityManager.TYPE_WIFI){
	        return true;
	    }else if(type==ConnectivityManager.TYPE_MOBILE){
	        switch(subType){
	        case TelephonyManager.NETWORK_TYPE_1xRTT:
	            return false; // ~ 50-100 kbps
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	            return false; // ~ 14-64 kbps
	        case TelephonyManager.NETWORK_TYPE_EDGE:
	            return false; // ~ 50-100 kbps
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:
	            return false; // ~ 400-1000 kbps
	        case TelephonyManager.NETWORK_TYPE_EVDO_A:
	            return true; // ~ 600-1400 kbps
	        case TelephonyManager.NETWORK_TYPE_GPRS:
	            return false; // ~ 100 kbps
	        case TelephonyManager.NETWORK_TYPE_HSDPA:
	            return true; // ~ 2-14 Mbps
	        case TelephonyManager.NETWORK_TYPE_HSPA:
	            return true; // ~ 700-1700 kbps
	        case TelephonyManager.NETWORK_TYPE_HSUPA:
	            return true; // ~ 1-23 Mbps
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	            return true; // ~ 400-7000 kbps
	        case TelephonyManager.NETWORK_TYPE_IDEN:
	            return true;
	        case TelephonyManager.NETWORK_TYPE_EHRPD:
	            return true; // ~ 1-2 Mbps
	        case TelephonyManager.NETWORK_TYPE_EVDO_B:
	            return true; // ~ 5 Mbps
	        case TelephonyManager.NETWORK_TYPE_HSPAP:
	        case TelephonyManager.NETWORK_TYPE_LTE:
	            return true; // ~ 10+ Mbps
	            // Unknown
	        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
	        default:
	            return false;
	        }
	    }else{
	        // Non-Wi-Fi, non-mobile connection types count as slow.
	        return false;
	    }
	}


}
