/*
 * Tests MobileSipService's HTTPS login, its heartbeat, close and retry paths, with the host
 * running the services that login starts. A receiver registered in setUp records the three
 * registration actions in order, and tests compare that whole list, so an extra or repeated
 * broadcast fails. login stores a SIP profile, starts httpsLogin with a main-looper handler and
 * pumps the host until registration succeeded, the service is connected and an alarm is scheduled.
 * The singleton is shared between tests, so setUp resets it, and tearDown lets its backend queue
 * drain before the services are destroyed.
 */
package com.obmemex.mobile.ifmc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.RetryAlarmReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.linphone.NetworkManager;
import org.linphone.core.LinphoneCore;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import replacement.CarrierServer;
import replacement.Host;

/** MobileSipService's login joined to the SIP engine stand-in, with the host running the services it starts. */
@RunWith(Host.class)
public class MobileSipServiceTest {
	private static final String SUCCESS = "com.obmemex.mobile.ifmc.intent.registrationsuccess";
	private static final String FAIL = "com.obmemex.mobile.ifmc.intent.registrationfail";
	private static final String DISCONNECTED = "com.obmemex.mobile.ifmc.intent.logindisconnected";
	private final Application app = RuntimeEnvironment.getApplication();
	private final MobileSipService sip = MobileSipService.getInstance();
	private final ServiceHost host = new ServiceHost(app);
	private final List<String> broadcasts = new ArrayList<String>();
	/**
	 * Heartbeat and retry alarms are read and fired through this shadow.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		sip.backendHandler = null; // a new backend thread: the last test's looper is gone
		sip.resetLoginStatus(app);
		NetworkManager.CHANGE_TO_CONNECTING = false;
		IntentFilter filter = new IntentFilter(SUCCESS);
		filter.addAction(FAIL);
		filter.addAction(DISCONNECTED);
		// Records only the action, in arrival order.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		host.stopAllAfterSipBackend();
	}

	private void login() throws Exception {
		ServiceHost.storeSipProfile(app, "s85230001111", "carrier-sip-1111");
		sip.httpsLogin(app, new Handler(Looper.getMainLooper()));
		// A scheduled alarm shows the heartbeat has been set up, so tests can fire it at once.
		host.until(() -> broadcasts.contains(SUCCESS) && sip.isConnected() && alarms.peekNextScheduledAlarm() != null);
	}

	@Test
	public void loginOnAStoredProfileRegistersAndStartsTheHeartbeat() throws Exception {
		login();
		// Exactly one broadcast, SUCCESS, and no FAIL or disconnect.
		assertEquals(Arrays.asList(SUCCESS), broadcasts);
		assertTrue(sip.isPhoneCallReady());

		// the heartbeat the engine started reaches the carrier, which answers "0": the next beat comes at the normal interval
		ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		// The carrier's count before the beat, so the firing below can be shown to add exactly
		// one.
		int beats = CarrierServer.heartbeats("123456");
		alarms.fireAlarm(first);
		// Waits for a different alarm object, meaning the service has scheduled the next beat.
		host.until(() -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm() != first);
		assertEquals(beats + 1, CarrierServer.heartbeats("123456"));
		// A remaining delay above HEARTBEAT_RETRY_INTERVAL means the normal interval was chosen.
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime()
				> MobileSipService.HEARTBEAT_RETRY_INTERVAL);

		// without a session the carrier refuses the beat: the next one is a retry, sooner
		sip.sessionId = "";
		ShadowAlarmManager.ScheduledAlarm second = alarms.peekNextScheduledAlarm();
		alarms.fireAlarm(second);
		host.until(() -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm() != second);
		// The count is unchanged, so the refused beat was not counted.
		assertEquals(beats + 1, CarrierServer.heartbeats("123456"));
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime()
				<= MobileSipService.HEARTBEAT_RETRY_INTERVAL);
	}

	@Test
	public void aProfileWithoutSipCredentialsFailsToRegister() throws Exception {
		ServiceHost.storeSipProfile(app, "", "");
		sip.httpsLogin(app, new Handler(Looper.getMainLooper()));
		// Waits for any broadcast, then requires that it is FAIL and nothing else.
		host.until(() -> !broadcasts.isEmpty());
		assertEquals(Arrays.asList(FAIL), broadcasts);
		assertFalse(sip.isConnected());
		assertFalse(sip.isPhoneCallReady());
	}

	@Test
	public void closeEndsTheCallAndDisconnects() throws Exception {
		login();
		assertTrue(sip.call("23001001", app, false));
		LinphoneCore lc = LinphoneService.getLc();
		assertTrue(lc.isIncall());

		// Autostart is turned off before close, as when the user switches internet calls off.
		DialPadActivity.turnAutoStartOn(app, false); // the user turned internet calls off
		sip.close(app);
		host.until(() -> broadcasts.contains(DISCONNECTED));
		assertFalse(lc.isIncall());
		assertFalse(LinphoneService.isready());
		assertFalse(sip.isConnected());
		assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRetryAlarmRegistersAgain() throws Exception {
		login();
		sip.planRetryLogin(app);
		ShadowAlarmManager.ScheduledAlarm retry = null;
		// Other alarms, such as the heartbeat, are scheduled too, so the retry alarm is found by
		// the receiver its intent targets.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (RetryAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				retry = alarm;
			}
		}
		// 60000 ms from now, within 1000 ms either way.
		assertEquals(60000, retry.triggerAtTime - SystemClock.elapsedRealtime(), 1000);

		// Cleared so that the SUCCESS waited for below can only come from the retry, not from the
		// first login.
		broadcasts.clear();
		alarms.fireAlarm(retry);
		host.until(() -> broadcasts.contains(SUCCESS));
		// The single retry fired leaves the count at 1.
		assertEquals(1, sip.loginRetryCount);
	}
}
