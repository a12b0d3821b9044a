/*
 * Drives LoginActivity from the app's start against the platform replacement, covering input
 * checks, the phone-state permission, a good login and what it stores, refused and suspended
 * accounts, offline login, the internet call the mode menu enables, forgotten passwords and the
 * help page. Way's helpers launch and sign in, type and click, wait on dialogs and read the stored
 * prefs; setUp calls phone(true) before each test. Several tests fake a logout by setting IS_LOGIN
 * to "NO" after a full sign-in, so the next launch shows the login screen with the account data
 * still stored.
 */
package com.obmemex.mobile.ifmc.activity;

import static com.obmemex.mobile.ifmc.activity.Way.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.LiteVersionMenu;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.ServiceHost;
import com.obmemex.mobile.ifmc.util.CryptoServices;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import replacement.Host;
import replacement.PlatformServer;

/** The login screen against the platform server replacement, from the app's start. */
@RunWith(Host.class)
public class LoginActivityTest {
	private static final String ALICE = "alice@corp.example", ALICE_PW = "Alice#1001";

	@Before
	public void setUp() {
		phone(true);
	}

	/**
	 * Dismisses the dialog before returning, so the checks chain within a single screen.
	 */
	private void refused(LoginActivity login, String id, String pw, int message) {
		enter(login, id, pw);
		assertEquals(string(message), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void inputChecksAndThePhoneStatePermission() {
		LoginActivity login = (LoginActivity) launch();
		// The checks run in this order: both fields empty, a password of only a space treated as
		// empty, an empty id, then an id without '@'.
		refused(login, "", "", R.string.login_error_no_pwd_empty);
		refused(login, ALICE, " ", R.string.login_error_pwd_empty);
		refused(login, "", ALICE_PW, R.string.login_error_userid_empty);
		refused(login, "alice", ALICE_PW, R.string.login_error_userid_invalid);

		// With the phone-state permission denied, the login stops at a dialog before anything is
		// sent to the server.
		shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		enter(login, ALICE, ALICE_PW);
		assertTrue(awaitDialog().contains("read phone state"));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
		// No pin issued means the server never received the login.
		assertEquals(null, PlatformServer.devicePin(ALICE)); // nothing was sent
	}

	@Test
	public void goodLoginStoresTheAccountThenSplashAndMainTabs() {
		// A list-style value ending in ';' with a single host fills both echo host prefs with that
		// host, as checked below.
		PlatformServer.setProfile(ALICE, "echoServer", "echo.voice.example;"); // one echo server, list-style
		LoginActivity login = signIn(ALICE, ALICE_PW);
		until(login::isFinishing);
		assertEquals(ALICE, prefs().getString("LOGIN_ID", ""));
		assertEquals("P1001", prefs().getString("PID", ""));
		assertEquals("u1001", prefs().getString("UID", ""));
		assertEquals("YES", prefs().getString("IS_LOGIN", ""));
		assertEquals("NO", prefs().getString("IS_FIRSTIME_LOGIN", ""));
		assertEquals(PlatformServer.devicePin(ALICE), prefs().getString("devicePin", ""));
		String pwd = prefs().getString("PWD", "");
		// The password is kept encrypted with the master key, never as typed.
		assertNotEquals(ALICE_PW, pwd);
		assertEquals(ALICE_PW, CryptoServices.aesDecryptByMasterKey(pwd));
		// The SIP number, username, display name and mode below are copied from the server profile
		// into prefs.
		assertEquals("85230001001", prefs().getString("sipNumber", ""));
		assertEquals("alice1001", prefs().getString("bwUsername", ""));
		assertEquals("Alice Chan", prefs().getString("name", ""));
		assertEquals("MODE_NONE", prefs().getString("modeOfSelection", ""));
		assertEquals("echo.voice.example", prefs().getString("echoServerHost1", ""));
		assertEquals("echo.voice.example", prefs().getString("echoServerHost2", ""));

		LogoActivity splash = (LogoActivity) open(next());
		until(splash::isFinishing);
		assertStarted(IFMCMainTabActivity.class);
	}

	/** What the server answers and what the screen makes of it: 1008 password, 0007, 1008 unknown user, a suspended profile. */
	@Test
	public void refusedLogins() {
		LoginActivity login = (LoginActivity) launch();
		// A wrong password also clears the password field.
		refused(login, ALICE, "Alice#1000", R.string.login_error_login_auth_fail_pwd);
		assertEquals("", ((EditText) login.findViewById(R.id.login_pwd)).getText().toString());
		refused(login, "dave@corp.example", "Dave#1004", R.string.login_account_terminated);
		refused(login, "nobody@corp.example", "x", R.string.login_error_login_incorrect);
		// None of the refused logins wrote the login flag.
		assertEquals("", prefs().getString("IS_LOGIN", ""));

		// a suspended profile: the first login from a phone shows it and keeps it, and so does the next one
		signIn("sam@corp.example", "Sam#1008");
		assertEquals(string(R.string.login_account_suspended), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("suspended", prefs().getString("status", ""));
		assertStarted(LogoActivity.class);
		prefs().edit().putString("IS_LOGIN", "NO").commit(); // logged out
		login = (LoginActivity) launch();
		enter(login, "sam@corp.example", "Sam#1008");
		assertEquals(string(R.string.login_account_suspended), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
		assertStarted(LogoActivity.class);
	}

	@Test
	public void offlineLoginWithTheSavedPassword() {
		until(signIn(ALICE, ALICE_PW)::isFinishing);
		// Clears the starts from the first sign-in so assertStarted sees only this login's.
		shadowOf(app()).clearNextStartedActivities();
		prefs().edit().putString("IS_LOGIN", "NO").commit(); // logged out
		// No active network: from here the login can only check against what the device saved.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		LoginActivity login = (LoginActivity) launch();
		// The id of the last login is filled in.
		assertEquals(ALICE, text(login, R.id.login_id));
		refused(login, ALICE, "Alice#1000", R.string.login_error_login_incorrect);
		// Offline, only the saved account can log in; any other id gets the no-connection message.
		refused(login, "bob@corp.example", "Bob#1002", R.string.login_error_no_connection);
		enter(login, ALICE, ALICE_PW);
		// The accepted offline login warns that the app runs without data, then sets IS_LOGIN and
		// goes to the splash.
		assertEquals(string(R.string.login_inapp_without_data), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("YES", prefs().getString("IS_LOGIN", ""));
		assertStarted(LogoActivity.class);
	}

	/** A business account without the Smartline role: the internet call the mode menu turns on signs in with the profile's SIP account. */
	@Test
	public void internetCallConnectsWithTheSipAccountTheLoginKept() throws Exception {
		// Static state of the SIP service singleton, the lite menu and the dial pad persists
		// between tests, so it is reset here.
		MobileSipService sip = MobileSipService.getInstance();
		sip.backendHandler = null;
		sip.resetLoginStatus(app());
		LiteVersionMenu.firstTimeStartLiteMenu = true;
		DialPadActivity.failToShow = 0;
		// A connected Wi-Fi network is set so the SIP registration is attempted.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		until(signIn(ALICE, ALICE_PW)::isFinishing);
		until(((LogoActivity) open(next()))::isFinishing);
		// The keypad tab starts out as LiteVersionMenu; choosing internet call finishes it, and
		// the tabs reopened next show DialPadActivity in that tab.
		LiteVersionMenu menu = MoreTabs.tab((TabActivity) open(next()), "keypad", LiteVersionMenu.class).get();
		click(menu, R.id.list_internet_call);
		until(menu::isFinishing);
		DialPadActivity dial = MoreTabs.tab((TabActivity) open(next()), "keypad", DialPadActivity.class).get();
		ServiceHost host = new ServiceHost(app());
		String connected = string(R.string.dial_internet_call_status_connected);
		// Waits until the status reads connected, or the dial pad finishes and the wait ends
		// early, failing the checks below.
		host.until(() -> dial.isFinishing() || connected.equals(text(dial, R.id.dial_internet_call_status_text)));
		assertEquals(0, DialPadActivity.failToShow); // 1: the registration failed
		assertEquals(connected, text(dial, R.id.dial_internet_call_status_text));

		// Called last, after every assertion has passed.
		host.stopAllAfterSipBackend();
	}

	@Test
	public void forgotPassword() {
		LoginActivity login = (LoginActivity) launch();
		// The id is typed first so the dialog's address field arrives prefilled with it.
		type(login, R.id.login_id, "someone");
		String[] addresses = { "someone", "nobody@corp.example", "bob@corp.example" };
		// Answers pair with addresses by index: an address without '@' is rejected locally, an
		// unknown one fails at the server, and a known one succeeds.
		int[] answers = { R.string.forget_pwd_invalid_email_prompt, R.string.forget_pwd_fail, R.string.forget_pwd_success };
		for (int i = 0; i < addresses.length; i++) {
			click(login, R.id.login_forget_pwd);
			assertEquals(string(R.string.forget_pwd_email_prompt), shadowOf(dialog()).getMessage().toString());
			EditText address = (EditText) shadowOf(dialog()).getView();
			assertEquals("someone", address.getText().toString()); // prefilled from the login id
			address.setText(addresses[i]);
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(string(answers[i]), awaitDialog());
			press(AlertDialog.BUTTON_POSITIVE);
		}
	}

	@Test
	public void helpShowsTheFaq() throws Exception {
		LoginActivity login = (LoginActivity) launch();
		click(login, R.id.login_help_btn);
		Intent help = next();
		WebView page = (WebView) open(help).findViewById(R.id.help_faq_webview);
		// The help page loads FAQ.html from the app's assets, which the next line checks exists
		// and holds HTML.
		assertEquals("file:///android_asset/FAQ.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new String(app().getAssets().open("FAQ.html").readAllBytes()).contains("<html"));
	}
}
