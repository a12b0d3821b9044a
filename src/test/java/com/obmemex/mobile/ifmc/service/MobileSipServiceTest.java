package com.obmemex.mobile.ifmc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obmemex.mobile.ifmc.api.DataManipulate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import replacement.CarrierServer;
import replacement.Host;

/** MobileSipService's login joined to the SIP engine stand-in, with the host running the services it starts. */
@RunWith(Host.class)
public class MobileSipServiceTest {
	private static final String SUCCESS = "com.obmemex.mobile.ifmc.intent.registrationsuccess";
	private static final String FAIL = "com.obmemex.mobile.ifmc.intent.registrationfail";
	private final Application app = RuntimeEnvironment.getApplication();
	private final MobileSipService sip = MobileSipService.getInstance();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<String> registrations = new ArrayList<String>();

	@Before
	public void setUp() {
		sip.backendHandler = null; // a new backend thread: the last test's looper is gone
		sip.resetLoginStatus(app);
		IntentFilter filter = new IntentFilter(SUCCESS);
		filter.addAction(FAIL);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				registrations.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	private void storeProfile(String sipAuthUser, String sipPwd) {
		DataManipulate data = new DataManipulate(app);
		data.setSipAuthUser(sipAuthUser);
		data.setSipPwd(sipPwd);
		data.setSbcDomain("voice.example");
		data.setSipPort("5060");
		data.setSbcIpG711("sip.carrier.example");
		data.setSbcIpLbc("sip.carrier.example");
		data.setAllowBypass("TRUE");
	}

	/** The host's part: creates and starts the services the app starts, destroys those it stops, runs the main looper. */
	@SuppressWarnings("unchecked")
	private void host(BooleanSupplier done) throws Exception {
		ShadowApplication shadowApp = shadowOf(app);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			boolean pending = !main.isIdle(); // what is queued now came after the stops below
			for (Intent i; (i = shadowApp.getNextStoppedService()) != null;) {
				ServiceController<? extends Service> service = services.remove(i.getComponent().getClassName());
				if (service != null) {
					service.destroy();
				}
			}
			for (Intent i; (i = shadowApp.getNextStartedService()) != null;) {
				String name = i.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), i).create());
				}
				services.get(name).withIntent(i).startCommand(0, 1);
			}
			if (pending) {
				main.runOneTask();
			} else {
				Thread.sleep(10);
			}
		}
	}

	@Test
	public void loginOnAStoredProfileRegistersAndStartsTheHeartbeat() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		storeProfile("s85230001111", "carrier-sip-1111");
		sip.httpsLogin(app, new Handler(Looper.getMainLooper()));
		host(() -> !registrations.isEmpty() && alarms.peekNextScheduledAlarm() != null);
		assertEquals(Arrays.asList(SUCCESS), registrations);
		assertTrue(sip.isConnected());
		assertTrue(sip.isPhoneCallReady());

		// the heartbeat the engine started reaches the carrier, which answers "0": the next beat comes at the normal interval
		ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		int beats = CarrierServer.heartbeats("123456");
		alarms.fireAlarm(first);
		host(() -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm() != first);
		assertEquals(beats + 1, CarrierServer.heartbeats("123456"));
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime()
				> MobileSipService.HEARTBEAT_RETRY_INTERVAL);
	}

	@Test
	public void aProfileWithoutSipCredentialsFailsToRegister() throws Exception {
		storeProfile("", "");
		sip.httpsLogin(app, new Handler(Looper.getMainLooper()));
		host(() -> !registrations.isEmpty());
		assertEquals(Arrays.asList(FAIL), registrations);
		assertFalse(sip.isConnected());
		assertFalse(sip.isPhoneCallReady());
	}
}
