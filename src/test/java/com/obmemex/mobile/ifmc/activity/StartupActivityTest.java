/*
 * Checks where StartupActivity sends the user, using the stored first-start flag, login state,
 * mode and active phone. On a fresh install it opens the terms without history. Accepting stores
 * firstTimeStartCS as false and opens the login, and a later launch goes straight to the login.
 * When logged in it finishes and opens the tab activity chosen by the saved mode and active phone.
 */
package com.obmemex.mobile.ifmc.activity;

import static com.obmemex.mobile.ifmc.activity.Way.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obmemex.mobile.ifmc.IFMCInternetCallTabActivity;
import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.TAndCActivityLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import replacement.Host;

/** Where the launcher icon leads: the terms on a fresh install, then the login; the tabs of the saved mode when logged in. */
@RunWith(Host.class)
public class StartupActivityTest {

	@Before
	public void setUp() {
		phone(false);
	}

	@Test
	public void freshInstallOpensTheTermsAndAcceptOpensTheLogin() {
		Robolectric.buildActivity(StartupActivity.class).setup();
		Intent terms = next();
		assertEquals(TAndCActivityLite.class.getName(), terms.getComponent().getClassName());
		// FLAG_ACTIVITY_NO_HISTORY keeps the terms screen off the back stack once the user leaves
		// it.
		assertTrue((terms.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		click(open(terms), R.id.accept_button);
		assertFalse(prefs().getBoolean("firstTimeStartCS", true));
		assertStarted(LoginActivity.class);
		assertTrue(launch() instanceof LoginActivity); // the terms are not shown again
	}

	@Test
	public void loggedInUserReachesTheTabsOfItsMode() {
		prefs().edit().putBoolean("firstTimeStartCS", false).putString("IS_LOGIN", "YES").commit();
		// Each case lists mode, active phone and expected tabs. No saved mode gives the main tabs,
		// and internet-call mode gives the internet-call tabs. Call-back mode gives the main tabs
		// with "NA" but the internet-call tabs with a real number.
		String[][] cases = { { null, "NA", IFMCMainTabActivity.class.getName() },
				{ "MODE_INTERNET_CALL", "NA", IFMCInternetCallTabActivity.class.getName() },
				{ "MODE_CALL_BACK", "NA", IFMCMainTabActivity.class.getName() },
				{ "MODE_CALL_BACK", "+85291234567", IFMCInternetCallTabActivity.class.getName() } };
		for (String[] c : cases) {
			prefs().edit().putString("modeOfSelection", c[0]).putString("activePhone", c[1]).commit();
			// The key is removed so the first case runs with no saved mode.
			if (c[0] == null) {
				prefs().edit().remove("modeOfSelection").commit();
			}
			assertTrue(Robolectric.buildActivity(StartupActivity.class).setup().get().isFinishing());
			// The message names the mode and phone of the case that failed.
			assertEquals(c[0] + " " + c[1], c[2], next().getComponent().getClassName());
		}
	}
}
