/*
 * Signs Carol in with an account the platform replacement marks for a forced password change, then
 * works the ChangePasswordActivity that login starts. Several bad inputs are refused, each with
 * its own dialog and none touching the server password. A valid one then finishes the screen,
 * starts LogoActivity, and leaves the new password on the server and, encrypted, in the prefs.
 * Finally, logins with the saved device pin show the old password is refused and the new one
 * accepted.
 */
package com.obmemex.mobile.ifmc.activity;

import static com.obmemex.mobile.ifmc.activity.Way.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import replacement.Host;
import replacement.PlatformServer;

/** The password change a "0001" login forces, against the platform replacement. */
@RunWith(Host.class)
public class ChangePasswordActivityTest {
	private static final String CAROL = "carol@corp.example", OLD = "Carol#1003", NEW = "Carol2027";

	@Before
	public void setUp() {
		phone(true);
	}

	/**
	 * Dismisses the dialog before returning, so the next attempt starts with no dialog showing.
	 */
	private static void refused(ChangePasswordActivity screen, String pw, String again, int message) {
		type(screen, R.id.change_password_newpwd, pw);
		type(screen, R.id.change_password_newpwd_re_enter, again);
		click(screen, R.id.change_password_ok);
		assertEquals(string(message), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void mustChangeLoginChangesThePasswordThenSplash() {
		until(signIn(CAROL, OLD)::isFinishing);
		// The forced change leaves IS_LOGIN at "NO" until it succeeds.
		assertEquals("NO", prefs().getString("IS_LOGIN", ""));
		ChangePasswordActivity screen = (ChangePasswordActivity) open(next());
		// The cancel button is hidden, so a forced change can't be skipped.
		assertEquals(View.GONE, screen.findViewById(R.id.change_password_cancel).getVisibility());

		refused(screen, "", NEW, R.string.change_password_newpwd_or_newpwd_re_enter_empty);
		refused(screen, NEW, "Carol2028", R.string.change_password_newpwd_or_newpwd_re_enter_not_match);
		// Length limits: "Car17" has 5 characters and the long value 21; both are refused, while
		// NEW has 9.
		refused(screen, "Car17", "Car17", R.string.incorrect_password_length);
		refused(screen, "Carol2027Carol2027abc", "Carol2027Carol2027abc", R.string.incorrect_password_length);
		// "Carol#2027" has a valid length but is refused for its '#'; NEW uses only letters and
		// digits.
		refused(screen, "Carol#2027", "Carol#2027", R.string.incorrect_password_character);
		assertEquals(OLD, PlatformServer.state(CAROL).get("password"));

		type(screen, R.id.change_password_newpwd, NEW);
		type(screen, R.id.change_password_newpwd_re_enter, NEW);
		click(screen, R.id.change_password_ok);
		until(screen::isFinishing);
		// No progress dialog may still be showing once the screen has finished.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertStarted(LogoActivity.class);
		assertEquals(NEW, PlatformServer.state(CAROL).get("password"));
		assertEquals(NEW, CryptoServices.aesDecryptByMasterKey(prefs().getString("PWD", "")));
		assertEquals("YES", prefs().getString("IS_LOGIN", ""));

		String pin = prefs().getString("devicePin", "");
		String[] device = { "GOOGLE-Pixel", "15", "" };
		// "1008" refuses the old password and "0" accepts the new one, both with the device pin
		// saved at login.
		assertEquals("1008", PlatformAPI.manualLoginWithDevicePin(CAROL, OLD, pin, device[0], device[1], device[2]).getResultCode());
		assertEquals("0", PlatformAPI.manualLoginWithDevicePin(CAROL, NEW, pin, device[0], device[1], device[2]).getResultCode());
	}
}
