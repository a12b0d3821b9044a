/*
 * Tests NetWorkCheckingService through Robolectric's telephony shadow and the alert activities it
 * starts. Service-state changes set the last registration location and can open the back-in-HK
 * alert; call-state changes pause and resume the engine's call; a connectivity broadcast and
 * AlertActivity intents give the network and roaming prompts. Each test gets its own service
 * instance, and the engine service is started only by the call test. Tests build each started
 * activity from its intent, then drive its dialog by clicking buttons and idling the main looper.
 */
package com.obmemex.mobile.ifmc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.activity.AlertActivity;
import com.obmemex.mobile.ifmc.activity.StartupActivity;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertBackHK;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertNativeIncall;
import com.obmemex.mobile.ifmc.api.DataManipulate;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.InCallScreen;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

import replacement.Host;

/** NetWorkCheckingService on the host's telephony events, NetworkChangedReceiver and AlertActivity. */
@RunWith(Host.class)
public class NetWorkCheckingServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	/**
	 * Created with the test instance, so the service is running before the test body changes
	 * telephony state; tearDown destroys it.
	 */
	private ServiceController<NetWorkCheckingService> service = Robolectric.buildService(NetWorkCheckingService.class).create();
	private ServiceController<LinphoneService> linphone;

	@After
	public void tearDown() {
		service.destroy();
		// Only the call test starts the engine service.
		if (linphone != null) {
			linphone.destroy();
		}
	}

	private void register(String operatorNumeric) {
		ServiceState state = new ServiceState();
		state.setState(ServiceState.STATE_IN_SERVICE);
		state.setOperatorName("Operator", "Op", operatorNumeric);
		telephony.setServiceState(state);
		// Idling delivers the state change to the listeners on the main looper before the test
		// reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the latest dialog; its listener runs from the main looper. */
	private static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void comingBackToHongKongOpensTheAlert() {
		DataManipulate dm = new DataManipulate(app);
		register("45400");
		// The first registration starts no activity.
		assertNull(shadowApp.getNextStartedActivity()); // already in HK: no alert
		register("31026");
		// After the second code the stored location reads Overseas; the third below brings it back
		// to HK and starts the alert.
		assertEquals("Overseas", dm.getLastRegLocation());
		register("45412");
		assertEquals("HK", dm.getLastRegLocation());
		Intent alert = shadowApp.getNextStartedActivity();
		assertEquals(TransparentActivityAlertBackHK.class.getName(), alert.getComponent().getClassName());

		// Creating the activity from the started intent is what shows its dialog.
		Robolectric.buildActivity(TransparentActivityAlertBackHK.class, alert).create();
		assertEquals(app.getString(R.string.arrive_hk_alert), latestDialogMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		// A static flag; it is cleared at the end so later tests start with it false.
		assertTrue(TransparentActivityAlertBackHK.isDirectFromBackHKAlert); // the tabs open on the keypad
		assertEquals(StartupActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		TransparentActivityAlertBackHK.isDirectFromBackHKAlert = false;
	}

	@Test
	public void aNativeCallHoldsTheInternetCall() throws Exception {
		linphone = Robolectric.buildService(LinphoneService.class).create();
		LinphoneCore core = LinphoneService.getLc();
		// An account is set so that invite can place a call for the native call to interrupt.
		core.setAccount("voice.example", "sipAlice1001");
		LinphoneCall call = core.invite(core.interpretUrl("85230002222"), false);
		// The state before the native call, for comparison once the native call ends.
		LinphoneCall.State talking = call.getState();

		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "91234567");
		// Advances the main looper 1.5 s of scheduler time before the alert is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent alert = shadowApp.getNextStartedActivity();
		assertEquals(TransparentActivityAlertNativeIncall.class.getName(), alert.getComponent().getClassName());
		Robolectric.buildActivity(TransparentActivityAlertNativeIncall.class, alert).create();
		assertEquals(app.getString(R.string.ifmc_native_incall), latestDialogMessage());

		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "91234567");
		// Answering the native call pauses the internet call and sets the static flag.
		assertEquals(LinphoneCall.State.Paused, call.getState());
		assertTrue(NetWorkCheckingService.isNativeIncall);
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// Going idle puts the call back in its earlier state and clears the flag.
		assertEquals(talking, call.getState());
		assertFalse(NetWorkCheckingService.isNativeIncall);
		// The call is ended so tearDown destroys an idle engine.
		core.terminateCall(call);
	}

	@Test
	public void losingTheNetworkAndTheRoamingPrompts() throws Exception {
		// The receiver turns a broadcast with noConnectivity set into an AlertActivity start with
		// alert_type "no_data_connection".
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true));
		shadowOf(Looper.getMainLooper()).idle();
		Intent alert = shadowApp.getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("no_data_connection", alert.getStringExtra("alert_type"));
		Robolectric.buildActivity(AlertActivity.class, alert).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // nothing to show for it
		// An intent with only the noConnectivity extra and no alert_type shows no dialog either.
		Robolectric.buildActivity(AlertActivity.class, new Intent(app, AlertActivity.class).putExtra("noConnectivity", true)).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // nor for extras without a type

		// The account is marked as logged in before the roaming prompts are shown.
		new DataManipulate(app).setIsLogin("YES");
		Robolectric.buildActivity(AlertActivity.class, new Intent(app, AlertActivity.class).putExtra("alert_type", "roaming")).setup();
		assertEquals(app.getString(R.string.alert_prompt_enableRoaming), latestDialogMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(IFMCMainTabActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

		Robolectric.buildActivity(AlertActivity.class, new Intent(app, AlertActivity.class).putExtra("alert_type", "disable_roaming")).setup();
		assertEquals(app.getString(R.string.alert_prompt_disableRoaming), latestDialogMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		// The processing dialog comes first; the cancel-call-forward prompt replaces it once the
		// work is done.
		assertEquals(app.getString(R.string.common_processing_msg), latestDialogMessage());
		// The result arrives in real time, so the loop sleeps in 100 ms steps, up to 10 s, and
		// idles the main looper so the posted dialog can show.
		long end = System.currentTimeMillis() + 10000;
		while (latestDialogMessage().equals(app.getString(R.string.common_processing_msg)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.alert_prompt_cancel_call_forward), latestDialogMessage());
	}
}
