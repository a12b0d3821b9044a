/*
 * Takes the login screen through the device PIN step the platform replacement requires on a first
 * login from a phone. pinMailed signs in and returns the intent for DevicePinActivity, which the
 * tests open by hand. The first test enters a wrong pin, regenerates one and waits out the
 * 60-second countdown on the regenerate button, then enters the new pin. The second checks what a
 * trial id hides and that cancelling clears the login fields. The third checks that a returning
 * phone whose pin the server has forgotten is sent back to the PIN screen.
 */
package com.obmemex.mobile.ifmc.activity;

import static com.obmemex.mobile.ifmc.activity.Way.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obmemex.mobile.ifmc.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import replacement.Host;
import replacement.PlatformServer;

/** The device PIN the platform replacement mails on a first login from a phone ("0008"). */
@RunWith(Host.class)
public class DevicePinActivityTest {
	private static final String ALICE = "alice@corp.example", ALICE_PW = "Alice#1001";

	@Before
	public void setUp() {
		phone(true);
	}

	/**
	 * Dismisses the "pin sent" dialog and returns the next activity LoginActivity started, the PIN
	 * screen's intent.
	 */
	private static Intent pinMailed(LoginActivity login, String id, String pw) {
		enter(login, id, pw);
		assertEquals(string(R.string.ifmc_device_pin_sent_okay), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
		return next();
	}

	@Test
	public void wrongPinRegenerateAndThePinThatWorks() {
		LoginActivity login = (LoginActivity) launch();
		Intent request = pinMailed(login, ALICE, ALICE_PW);
		String mailed = PlatformServer.devicePin(ALICE);
		DevicePinActivity screen = (DevicePinActivity) open(request);
		assertEquals(ALICE, text(screen, R.id.ifmc_device_pin_login_email));
		// The shown send address keeps the first letter of the local part and masks the rest.
		assertEquals("axxxx@corp.example", text(screen, R.id.ifmc_device_pin_send_email));
		assertEquals(View.GONE, screen.findViewById(R.id.ifmc_device_pin_trial_notice).getVisibility());
		// Chooses a pin certain to be wrong: "000000", unless that is the mailed pin, in which
		// case "111111".
		pin(login, request, screen, mailed.equals("000000") ? "111111" : "000000");
		assertEquals(string(R.string.ifmc_device_pin_wrong), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
		// After a wrong pin the PIN screen is started again, so it is reopened from the new
		// intent.
		request = next();
		screen = (DevicePinActivity) open(request);
		click(screen, R.id.ifmc_device_pin_regen_btn);
		assertEquals(string(R.string.ifmc_device_pin_regen_success), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
		String regenerated = PlatformServer.devicePin(ALICE);
		assertNotEquals(mailed, regenerated);
		View regen = screen.findViewById(R.id.ifmc_device_pin_regen_btn);
		assertFalse(regen.isEnabled());
		String counting = text(screen, R.id.ifmc_device_pin_regen_btn), format = string(R.string.ifmc_device_pin_regen_count_text);
		// The countdown may already have ticked once, so either 60 or 59 seconds is accepted.
		assertTrue(counting, counting.equals(String.format(format, 60L)) || counting.equals(String.format(format, 59L)));
		// Idling the main looper 60 seconds runs the countdown to its end, which re-enables the
		// button and restores its normal text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(regen.isEnabled());
		assertEquals(string(R.string.ifmc_device_pin_regen_text), text(screen, R.id.ifmc_device_pin_regen_btn));
		pin(login, request, screen, regenerated);
		until(login::isFinishing);
		assertStarted(LogoActivity.class);
		// The pin that worked is the one saved for later logins.
		assertEquals(regenerated, prefs().getString("devicePin", ""));
	}

	@Test
	public void trialIdHidesRegenerateAndTheEmailLineAndCancelClearsTheLogin() {
		LoginActivity login = (LoginActivity) launch();
		Intent request = pinMailed(login, "tina@trial.example", "Tina#1006");
		DevicePinActivity screen = (DevicePinActivity) open(request);
		// For a trial id the notice shows, while regenerate and the send-address line are
		// INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ifmc_device_pin_trial_notice).getVisibility());
		for (int id : new int[] { R.id.ifmc_device_pin_regen_btn, R.id.ifmc_device_pin_send_email, R.id.ifmc_device_pin_send_tag }) {
			assertEquals(View.INVISIBLE, screen.findViewById(id).getVisibility());
		}
		click(screen, R.id.ifmc_device_pin_cancel_btn);
		// Robolectric doesn't pass results back on its own, so the screen's result code and intent
		// are handed to LoginActivity here; code 2 makes it clear both fields.
		shadowOf(login).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(2, shadowOf(screen).getResultCode());
		assertEquals("", text(login, R.id.login_id));
		assertEquals("", text(login, R.id.login_pwd));
	}

	/** A returning phone whose PIN the server no longer knows ("1008 No Such Object") is sent back to the PIN screen. */
	@Test
	public void pinTheServerNoLongerKnows() {
		until(signIn(ALICE, ALICE_PW)::isFinishing);
		// Clears the starts from the first login so assertStarted sees only this attempt's.
		shadowOf(app()).clearNextStartedActivities();
		prefs().edit().putString("IS_LOGIN", "NO").commit(); // logged out
		// Only the server forgets; the phone still holds its old pin in prefs.
		PlatformServer.reset(); // the server forgets the phone's PIN
		LoginActivity login = (LoginActivity) launch();
		enter(login, ALICE, ALICE_PW);
		assertEquals(string(R.string.ifmc_device_pin_wrong), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
		assertStarted(DevicePinActivity.class);
	}
}
