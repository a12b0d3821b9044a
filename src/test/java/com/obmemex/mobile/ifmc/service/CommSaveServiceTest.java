/*
 * Tests drive CommSaveService against PlatformServer and PushServer, with a ServiceHost creating
 * the services the app starts and destroying those it stops. Setup logs the test account in and
 * stores its credentials, with the last-login time set two days back. Each test then restarts the
 * service through tick and pumps the host until a condition holds. A changed last-login time marks
 * a tick that got through, and an unchanged one shows the tick recorded no login. Static state is
 * reset in setup and teardown, or restored by the test that changes it: the prompt code, the
 * timer, the SIP singleton's handler, NetworkManager.CHANGE_TO_CONNECTING and
 * LiteVersionMenu.MODE_OF_SELECTION.
 */
package com.obmemex.mobile.ifmc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obmemex.mobile.ifmc.LiteVersionMenu;
import com.obmemex.mobile.ifmc.MyInstanceIDListenerService;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.activity.HandleGeneralNotification;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.NetworkManager;
import org.robolectric.RuntimeEnvironment;

import replacement.Host;
import replacement.PlatformServer;
import replacement.PushServer;

/** CommSaveService's timer tick (10 s after creation) against the platform and push replacements. */
@RunWith(Host.class)
public class CommSaveServiceTest {
	private static final String ALICE = "alice@corp.example";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DataManipulate dm = new DataManipulate(app);
	/**
	 * The named preferences file whose profile fields the first test compares with what
	 * PlatformServer holds after a tick.
	 */
	private final SharedPreferences sp = app.getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
	private final ServiceHost host = new ServiceHost(app);
	/**
	 * The two-days-back login time in the service's own date format; tests compare it with the
	 * stored value to tell whether a tick recorded a login.
	 */
	private String yesterday;

	/** Alice logged in with her device PIN and kept as LoginActivity keeps her, last logged in two days ago. */
	@Before
	public void loggedIn() {
		PlatformServer.reset();
		PushServer.reset();
		// Static, so it keeps the value an earlier test left; statusesSetThePromptOrLogOut asserts
		// exact values of it.
		CommSaveService.alertStatusPrompt = 0;
		// The singleton outlives each test, so the handler an earlier test left is cleared before
		// its login status is reset.
		MobileSipService.getInstance().backendHandler = null;
		MobileSipService.getInstance().resetLoginStatus(app);
		// A first login without a device PIN comes before PlatformServer.devicePin is read for the
		// second login, whose LoginInfo gives the pid and uid stored below.
		PlatformAPI.manualLoginWithDevicePin(ALICE, "Alice#1001", null, "Pixel", "15", "");
		LoginInfo li = PlatformAPI.manualLoginWithDevicePin(ALICE, "Alice#1001", PlatformServer.devicePin(ALICE), "Pixel", "15", "");
		dm.setLoginID(ALICE);
		dm.setPID(li.getPid());
		dm.setUID(li.getUid());
		dm.setPwd(CryptoServices.aesEncryptedByMasterKey("Alice#1001"));
		dm.setDevicePin(PlatformServer.devicePin(ALICE));
		dm.setIsLogin("YES");
		// 2 * 86400000 ms is 48 hours, so the stored time is two days before now, formatted with
		// CommSaveService.dateFormat.
		yesterday = new SimpleDateFormat(CommSaveService.dateFormat).format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		dm.setLastLoginTime(yesterday);
	}

	@After
	public void tearDown() {
		// The timer is static and outlives the service instance, so it is cancelled here or it
		// could fire into the next test.
		stopTimer();
		host.stopAll();
		NetworkManager.CHANGE_TO_CONNECTING = false;
	}

	private static void stopTimer() {
		if (CommSaveService.timer != null) {
			CommSaveService.timer.cancel();
			CommSaveService.timer = null;
		}
	}

	/** Starts CommSaveService afresh (as the main tabs do) and does the host's part until done. */
	private void tick(BooleanSupplier done) throws Exception {
		// Cancelling the old timer first leaves only the restarted service's timer to drive the
		// run.
		stopTimer();
		host.restart(CommSaveService.class);
		host.until(done);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void tickRegistersPushRefreshesTheProfileAndReconnectsSip() throws Exception {
		// Internet-call mode and the stored SIP account give the tick a SIP connection to bring
		// up, which the wait below checks with isConnected.
		dm.setCurrentMode("MODE_INTERNET_CALL");
		dm.setSipAuthUser("s85230001111"); // the SIP account an earlier login kept
		dm.setSipPwd("carrier-sip-1111");
		dm.setNetEmail("old@mail.example");
		// Waits for all three: a push token registered, the last-login time rewritten, and SIP
		// connected.
		tick(() -> PushServer.token(ALICE) != null && !yesterday.equals(dm.getLastLoginTime())
				&& MobileSipService.getInstance().isConnected());
		assertEquals(MyInstanceIDListenerService.getToken(), PushServer.token(ALICE));
		Map<String, String> profile = PlatformServer.state(ALICE);
		// The field name is the assertion message, so a failure names the profile field that
		// differs.
		for (String field : new String[] { "name", "netEmail", "sbcDomain", "featureGroup", "bizCategory", "status" }) {
			assertEquals(field, profile.get(field), sp.getString(field, null));
		}
		// Read from the default shared preferences, not from sp.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_AUTOSTART", false));
	}

	@Test
	public void statusesSetThePromptOrLogOut() throws Exception {
		// Each case is {profile key, value, expected prompt}; for example, status "tos" must leave
		// alertStatusPrompt at 2.
		String[][] cases = { { "status", "tos", "2" }, { "status", "suspended", "1" }, { "iddStatus", "tidd", "3" } };
		for (String[] c : cases) {
			// Status goes back to active before each case, so only the case's own field differs;
			// the iddStatus case runs with status active.
			PlatformServer.setProfile(ALICE, "status", "active");
			PlatformServer.setProfile(ALICE, c[0], c[1]);
			// The previous tick rewrote the login time, so it is set back for the wait below to
			// see a new change.
			dm.setLastLoginTime(yesterday);
			CommSaveService.alertStatusPrompt = 0;
			tick(() -> !yesterday.equals(dm.getLastLoginTime()));
			assertEquals(c[1], Integer.parseInt(c[2]), CommSaveService.alertStatusPrompt); // LiteVersionMenu's prompt
		}

		// Clears the iddStatus the last case set, so only the terminated status acts on this tick.
		PlatformServer.setProfile(ALICE, "iddStatus", "active");
		PlatformServer.setProfile(ALICE, "status", "terminated");
		dm.setLastLoginTime(yesterday);
		// A terminated account records no login, so the wait is on the service being stopped
		// instead.
		tick(() -> host.stopped.contains(CommSaveService.class.getName()));
		assertEquals(4, CommSaveService.alertStatusPrompt);
		assertEquals("NO", dm.getIsLogin());
		assertTrue(host.stopped.contains(NetWorkCheckingService.class.getName()));
		assertEquals(yesterday, dm.getLastLoginTime());
	}

	@Test
	public void bizCategory3ForcesVoicemailMode() throws Exception {
		// Kept to be restored at the end, since the tick overwrites this static mode.
		String mode = LiteVersionMenu.MODE_OF_SELECTION;
		assertEquals("0", PlatformAPI.setCSBizCategory(dm.getPID(), dm.getUID(), dm.getPwd(), "3", dm.getDevicePin()).getResultCode());
		// Call-back mode with an active phone gives the tick something to switch off.
		dm.setCurrentMode("MODE_CALL_BACK");
		dm.setActivePhoneStatus("YES");
		tick(() -> !yesterday.equals(dm.getLastLoginTime()));
		assertEquals("MODE_VOICEMAIL", dm.getCurrentMode());
		assertEquals("MODE_VOICEMAIL", LiteVersionMenu.MODE_OF_SELECTION);
		assertEquals("NA", dm.getActivePhone());
		assertEquals("NO", dm.getActivePhoneStatus());
		// Notification id 8023 carries the text telling that the mode was turned off.
		assertEquals(app.getString(R.string.cs_mode_noti_mode_turnoff), notification(8023).extras.getString(Notification.EXTRA_TEXT));
		LiteVersionMenu.MODE_OF_SELECTION = mode;
	}

	@Test
	public void wrongPasswordAndWrongDevicePinNotify() throws Exception {
		// the password changed elsewhere: a notice, and the timer stops
		assertEquals("0", PlatformAPI.changeUserPasswordWithDevicePin(dm.getPID(), dm.getUID(), "Alice#1001", "Alice#2002",
				dm.getDevicePin()).getResultCode());
		// After the password change the stored password no longer matches; the tick posts
		// notification 9001 and clears the static timer.
		tick(() -> notification(9001) != null && CommSaveService.timer == null);
		assertEquals(app.getString(R.string.account_auth_fail), notification(9001).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(yesterday, dm.getLastLoginTime());

		// a new PIN issued to this device elsewhere: a notice, and the forced logout
		dm.setPwd(CryptoServices.aesEncryptedByMasterKey("Alice#2002"));
		PlatformAPI.manualLoginWithDevicePin(ALICE, "Alice#2002", null, "Pixel", "15", "");
		tick(() -> host.stopped.contains(CommSaveService.class.getName()));
		Notification n = notification(9001);
		assertEquals(app.getString(R.string.account_auth_fail_devicepin), n.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notice opens HandleGeneralNotification.
		assertEquals(HandleGeneralNotification.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("NO", dm.getIsLogin());
		// The flag is left so that a forced device-PIN change follows.
		assertEquals("TRUE", dm.getNeedForceChangeDevicePin());
		assertTrue(host.stopped.contains(NetWorkCheckingService.class.getName()));
		assertNull(CommSaveService.timer);
	}
}
