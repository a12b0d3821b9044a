/*
 * Drives the main tabs, the mode menu (LiteVersionMenu) and the internet-call tabs under
 * Robolectric against PlatformServer and XsiServer, and asserts on dialogs, indicator drawables,
 * preferences and server state. Each test gets a clean setUp, calls login to write a logged-in
 * profile into shared preferences, and then opens screens through start or menu, which go through
 * StartupActivity into a tab activity. Work that finishes later is awaited with until, which idles
 * the main looper in a polling loop. Dialogs are read and dismissed through alert, text and click.
 * The activities share static flags and shared preferences, so setUp resets the flags before any
 * activity is built.
 */
package com.obmemex.mobile.ifmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.obmemex.mobile.ifmc.activity.LoginActivity;
import com.obmemex.mobile.ifmc.activity.MoreTabs;
import com.obmemex.mobile.ifmc.activity.SettingActivity;
import com.obmemex.mobile.ifmc.activity.StartupActivity;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertBackHK;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertNativeIncall;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.NetworkManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import replacement.Host;
import replacement.PlatformServer;
import replacement.XsiServer;

/** The main tabs, the mode menu (LiteVersionMenu) and the internet-call tabs, on the platform and Xsi replacements. */
@RunWith(Host.class)
public class MainTabsAndModesTest {
	/**
	 * Account used for the out-of-town, voicemail and category-refresh flows, whose server-side
	 * state the tests read back through PlatformServer.state.
	 */
	private static final String BOB = "bob@corp.example"; // Smartline
	/**
	 * Account used where the server state is not under test: the badge, version, call-back and
	 * broadcast tests.
	 */
	private static final String ALICE = "alice@corp.example";
	/**
	 * Its shadow queues started activities and services in order, and next and the service
	 * assertions take them from the front, so an unconsumed start shifts every later check.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Assigned only by login, after the preferences are committed, so it reads the profile that
	 * the screens read.
	 */
	private DataManipulate dm;

	/**
	 * Static flags outlive a single test, so each one an activity reads is put back to its
	 * starting value here before any screen is built.
	 */
	@Before
	public void setUp() {
		PlatformServer.reset();
		XsiServer.reset();
		StartupActivity.fromNoti = null;
		LiteVersionMenu.firstTimeStartLiteMenu = true;
		LiteVersionMenu.forceTurnOffMode = false;
		LiteVersionMenu.directedFromInternetCallInLiteMenu = false; // else a keypad tab starts a SIP login no host finishes
		LiteVersionMenu.directedFromCallBackInLiteMenu = false;
		TransparentActivityAlertBackHK.isDirectFromBackHKAlert = false;
		DialPadActivity.resumeBundle = null;
		DialPadActivity.failToShow = 0;
		DialPadActivity.isTurnOnContinue = false;
		CommSaveService.alertStatusPrompt = 0;
		NetworkManager.CHANGE_TO_CONNECTING = false;
		SettingActivity.logoutWhenBtnAIsOn = false;
		// Tests start on a connected Wi-Fi network; accountDialogs switches the network type
		// itself through network.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		network(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * A negative type makes the ConnectivityManager report no active network at all, as in
	 * network(-1); any other type is reported as connected, with background data enabled.
	 */
	private void network(int type) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setBackgroundDataSetting(true);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Logs in through the device PIN step and keeps the profile as LoginActivity does (what these screens read). */
	private void login(String id, String pw, String mode) {
		// The first call is made without a PIN, before the account's device PIN is read from the
		// server; the second call logs in with that PIN and returns the pid, uid and role.
		PlatformAPI.manualLoginWithDevicePin(id, pw, null, "GOOGLE-Pixel", "15", "");
		String pin = PlatformServer.devicePin(id);
		LoginInfo li = PlatformAPI.manualLoginWithDevicePin(id, pw, pin, "GOOGLE-Pixel", "15", "");
		UserProfile up = PlatformAPI.manualRetrieveUserProfileWithDevicePin(li.getPid(), li.getUid(), pw, pin);
		// commit, not apply, writes the values before DataManipulate and the activities read them.
		// allow3GClient, the mode and both force flags are fixed values here, while the other keys
		// come from the server's profile.
		prefs().edit().putString("IS_LOGIN", "YES").putString("LOGIN_ID", id).putString("PID", li.getPid())
				.putString("UID", li.getUid()).putString("accountRole", li.getRole())
				.putString("PWD", CryptoServices.aesEncryptedByMasterKey(pw)).putString("devicePin", pin)
				.putString("bwUsername", up.getBwUsername()).putString("bwPassword", up.getBwPassword())
				.putString("sipNumber", up.getSipNumber()).putString("appVerAndroid", up.getAppVerAndroid())
				.putString("featureGroup", up.getFeatureGroup()).putString("bizCategory", up.getBizCategory())
				.putString("activePhone", up.getActivePhone()).putString("allow3GVoip", up.getAllow3GVoip())
				.putString("allow3GClient", "YES").putString("idapEnableCallForward", up.getIdapStatus())
				.putString("modeOfSelection", mode).putString("needForceLogout", "FALSE")
				.putString("needForceChangeDevicePin", "FALSE").commit();
		// Created only after the commit, so its getters see this account's values.
		dm = new DataManipulate(app);
	}

	/**
	 * The same preferences file that dm and the screens use; backFromBackground and the step tests
	 * write to it directly.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
	}

	/** The app's start: StartupActivity routes the logged-in user, and the tabs it opens come up. */
	private <T extends TabActivity> ActivityController<T> start(Class<T> tabs) {
		// StartupActivity is only set up so that it routes the logged-in user; next then checks
		// which tab class it started and passes that intent on.
		Robolectric.buildActivity(StartupActivity.class).setup();
		return Robolectric.buildActivity(tabs, next(tabs)).setup();
	}

	/**
	 * Takes the oldest started activity that no earlier call has taken and fails unless it is the
	 * expected class; if nothing was started, the null intent throws before the assertion.
	 */
	private Intent next(Class<?> expected) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private LiteVersionMenu menu() {
		// The mode menu is the activity under the keypad tag of freshly started main tabs.
		return MoreTabs.tab(start(IFMCMainTabActivity.class).get(), "keypad", LiteVersionMenu.class).get();
	}

	/**
	 * The condition is checked before each idle, so a condition that already holds returns at
	 * once. The 10 ms sleep gives background threads time to run, and after 60 s of wall time the
	 * test fails with "timed out".
	 */
	private static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for an alert (not a progress dialog) to show. */
	private static AlertDialog alert() {
		until(() -> {
			Dialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The alert's text, then OK. */
	private String text(AlertDialog dialog) {
		// The message is read first because the positive click dismisses the dialog.
		String text = shadowOf(dialog).getMessage().toString();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		return text;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the listener runs and the dialog goes away
	}

	/**
	 * Clicks a menu row and returns the text of the alert it leads to, after that alert has been
	 * dismissed with OK.
	 */
	private String tap(LiteVersionMenu menu, int row) {
		menu.findViewById(row).performClick();
		return text(alert());
	}

	/**
	 * Returns the drawable resource the indicator was inflated with, which the tests compare with
	 * R.drawable.indi_gray, indi_green, indi_yellow or indi_red.
	 */
	private static int light(Activity menu, int id) {
		return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String notification() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Reads the body text of the posted notification, which the tests compare with the
		// mode-off string.
		return shadowOf(nm).getNotification(8023).extras.getString("android.text");
	}

	/** The app went to the background more than 5 s ago and comes back. */
	private void backFromBackground(ActivityController<?> tabs) {
		tabs.pause();
		// onPauseTime is rewritten after pause so that it is 10 s in the past, in the yyyy-MM-dd
		// HH:mm:ss.SSS format. The following resume therefore sees a gap longer than 5 s without
		// the test waiting.
		prefs().edit().putString("onPauseTime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() - 10000))).commit();
		tabs.resume();
	}

	@Test
	public void mainTabsOpenOnTheKeypadStartTheServicesOnceAndShowTheNewBadge() {
		// A first start opens the keypad tab and starts CommSaveService and then
		// NetWorkCheckingService; the badge stays hidden until a stored flag is TRUE and the
		// update-badge broadcast arrives.
		login(ALICE, "Alice#1001", "MODE_NONE");
		IFMCMainTabActivity tabs = start(IFMCMainTabActivity.class).get();
		assertEquals("keypad", tabs.getTabHost().getCurrentTabTag());
		MoreTabs.tab(tabs, "keypad", LiteVersionMenu.class);
		assertEquals(CommSaveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(NetWorkCheckingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(View.GONE, tabs.haveNotiBadge.getVisibility());

		dm.setHaveVMNoti("TRUE");
		app.sendBroadcast(new Intent("com.obmemex.mobile.ifmc.intent.updatenotibadge"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tabs.haveNotiBadge.getVisibility());

		// running services are not started again; a voicemail notification opens the voicemail tab
		ActivityManager.RunningServiceInfo commSave = new ActivityManager.RunningServiceInfo();
		ActivityManager.RunningServiceInfo checking = new ActivityManager.RunningServiceInfo();
		commSave.service = new ComponentName(app, CommSaveService.class);
		checking.service = new ComponentName(app, NetWorkCheckingService.class);
		// Both services are now listed as running, and the second start starts neither, as the
		// assertNull below shows.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(commSave, checking));
		// VMIN routes the tabs to the voicemail tab, and the start clears fromNoti back to null.
		StartupActivity.fromNoti = "VMIN";
		dm.setHaveVMNoti("FALSE");
		// Only the fax flag is TRUE now, so the badge asserted visible below is kept up by that
		// flag.
		dm.setHaveFaxNoti("TRUE");
		tabs = start(IFMCMainTabActivity.class).get();
		assertEquals("voicemail", tabs.getTabHost().getCurrentTabTag());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(StartupActivity.fromNoti);
		assertEquals(View.VISIBLE, tabs.haveNotiBadge.getVisibility());
	}

	@Test
	public void anExpiredVersionBlocksAndANewerOneIsPromptedOnceADay() {
		// Set before login so that login stores 2.0.0 as the app version. Each launch then shows a
		// non-cancelable expired alert and finishes the tabs, whichever button is pressed.
		PlatformServer.setProfile(ALICE, "appVerAndroid", "2.0.0");
		login(ALICE, "Alice#1001", "MODE_NONE");
		for (int launch = 0; launch < 2; launch++) {
			IFMCMainTabActivity tabs = start(IFMCMainTabActivity.class).get();
			AlertDialog expired = alert();
			assertEquals(app.getString(R.string.ifmc_version_expired), shadowOf(expired).getMessage().toString());
			assertFalse(shadowOf(expired).isCancelable());
			click(expired, launch == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
			assertTrue(tabs.isFinishing());
		}
		// The first launch's negative button started nothing, since the second start's next found
		// the tabs first. The store link is therefore the positive button's.
		assertEquals("market://details?id=com.obmemex.mobile.ifmc", shadowOf(app).getNextStartedActivity().getDataString());

		// With 1.1.0 the tabs show the update-available alert instead, and dismissing it records
		// the prompt date.
		dm.setAppVerAndroid("1.1.0");
		start(IFMCMainTabActivity.class);
		AlertDialog available = alert();
		assertEquals(app.getString(R.string.ifmc_version_available), shadowOf(available).getMessage().toString());
		click(available, AlertDialog.BUTTON_NEGATIVE);
		// Dialogs shown so far; the next start, on the same day, adds none.
		int shown = ShadowDialog.getShownDialogs().size();
		start(IFMCMainTabActivity.class);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// Moves the prompt date back 90,000,000 ms, which is 25 hours, so the next start prompts
		// again and adds one dialog.
		dm.setUpdatePromptDate(new SimpleDateFormat(IFMCMainTabActivity.dateFormat).format(new Date(System.currentTimeMillis() - 90000000L)));
		start(IFMCMainTabActivity.class);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backFromTheBackgroundCategory3ForcesVoicemailMode() {
		login(BOB, "Bob#1002", "MODE_INTERNET_CALL");
		// Autostart is turned on here, so the false value read below was written by the forced
		// switch to voicemail.
		DialPadActivity.turnAutoStartOn(app, true);
		// the splash opens the main tabs after a login that kept the mode
		ActivityController<IFMCMainTabActivity> tabs = Robolectric.buildActivity(IFMCMainTabActivity.class).setup();
		// Changed on the server after login, so only the category refresh on resume can bring the
		// value into dm.
		PlatformServer.setProfile(BOB, "bizCategory", "3");
		backFromBackground(tabs);
		// The menu raises forceTurnOffMode once it has applied the forced voicemail mode; the
		// assertions below wait on it.
		until(() -> LiteVersionMenu.forceTurnOffMode);
		assertEquals("keypad", tabs.get().getTabHost().getCurrentTabTag());
		assertEquals("MODE_VOICEMAIL", dm.getCurrentMode());
		assertEquals("3", dm.getBizCategory());
		// The default here is true, so false shows the preference was written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_AUTOSTART", true));
		assertEquals(app.getString(R.string.cs_mode_noti_mode_turnoff), notification());
	}

	@Test
	public void internetCallTabsHostTheDialPadAndMakeTheSameChecksOnResume() {
		// The internet-call tabs also open on the keypad tag, but with DialPadActivity there, and
		// they start CommSaveService too.
		login(BOB, "Bob#1002", "MODE_INTERNET_CALL");
		ActivityController<IFMCInternetCallTabActivity> tabs = start(IFMCInternetCallTabActivity.class);
		assertEquals("keypad", tabs.get().getTabHost().getCurrentTabTag());
		MoreTabs.tab(tabs.get(), "keypad", DialPadActivity.class);
		assertEquals(CommSaveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		PlatformServer.setProfile(BOB, "bizCategory", "3");
		backFromBackground(tabs);
		until(() -> tabs.get().isFinishing());
		// The tabs finish and bring the main tabs forward with exactly the reorder-to-front flag
		// instead of opening a new instance.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next(IFMCMainTabActivity.class).getFlags());
		assertTrue(LiteVersionMenu.forceTurnOffMode);
		assertEquals("MODE_VOICEMAIL", dm.getCurrentMode());

		// On a resume that is not back from the background, the force-logout flag alone sends the
		// user to LoginActivity.
		dm.setNeedForceLogout("TRUE");
		tabs.pause().resume();
		next(LoginActivity.class);
	}

	@Test
	public void tabsLeftDuringTheCategoryRefreshLeaveNoLoadingDialog() {
		login(BOB, "Bob#1002", "MODE_INTERNET_CALL");
		// Queued AsyncTasks are dropped, so the refresh started on resume never finishes and its
		// progress dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the refresh still waits on the network
		for (Class<? extends TabActivity> type : Arrays.asList(IFMCMainTabActivity.class, IFMCInternetCallTabActivity.class)) {
			ActivityController<? extends TabActivity> tabs = Robolectric.buildActivity(type).setup();
			backFromBackground(tabs);
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading instanceof ProgressDialog && loading.isShowing());
			// For both tab types, destroying the activity dismisses the loading dialog.
			tabs.pause().stop().destroy();
			assertFalse(loading.isShowing());
		}
	}

	@Test
	public void internetCallTakesASmartlineAccountOutOfTownThenOpensTheInternetCallTabs() {
		login(BOB, "Bob#1002", "MODE_NONE");
		LiteVersionMenu menu = menu();
		// Internet call starts out gray for this account.
		assertEquals(R.drawable.indi_gray, light(menu, R.id.indi_internet_call));
		menu.findViewById(R.id.list_internet_call).performClick();
		until(menu::isFinishing);
		next(IFMCInternetCallTabActivity.class);
		// After the switch the server shows featureGroup 3, dm holds the SIP password from the
		// server, and DialPadActivity reports SIP registration.
		Map<String, String> bob = PlatformServer.state(BOB);
		assertEquals("3", bob.get("featureGroup"));
		assertEquals(bob.get("sipPwd"), dm.getSipPwd());
		assertTrue(DialPadActivity.alreadySipReg);
	}

	@Test
	public void callBackOpensTheInternetCallTabs() {
		login(ALICE, "Alice#1001", "MODE_NONE");
		LiteVersionMenu menu = menu();
		menu.findViewById(R.id.list_call_back).performClick();
		until(menu::isFinishing);
		next(IFMCInternetCallTabActivity.class);
		// No sca value is stored for ALICE, so call back opened the tabs without writing that
		// server field.
		assertNull(PlatformServer.state(ALICE).get("sca"));
	}

	@Test
	public void voicemailTurnsIncomingCallsOffAndRestoresTheOfficeSetup() {
		login(BOB, "Bob#1002", "MODE_NONE");
		// The same number is activated on the server and stored in dm, so the call-back light
		// starts green.
		PlatformAPI.actPhoneWithDevicePin(dm.getPID(), dm.getUID(), dm.getPwd(), "", "", "", "91234567", "active", dm.getDevicePin());
		dm.setActivePhone("91234567");
		LiteVersionMenu menu = menu();
		assertEquals(R.drawable.indi_green, light(menu, R.id.indi_call_back));
		assertEquals(app.getString(R.string.ifmc_dialpad_incoming_call_off_success_sl_user), tap(menu, R.id.list_voicemail));
		assertEquals("MODE_VOICEMAIL", dm.getCurrentMode());
		// Voicemail clears the active phone to NA both locally and on the server, sets category 3
		// and shows the voicemail notice.
		assertEquals("NA", dm.getActivePhone());
		assertEquals(app.getString(R.string.cs_mode_noti_mode_turnoff), notification());
		Map<String, String> bob = PlatformServer.state(BOB);
		assertEquals("NA", bob.get("activePhone"));
		assertEquals("3", bob.get("bizCategory"));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.notice_voicemail).getVisibility());

		// The home button brings back the menu layout, where the lights now show voicemail on and
		// call back off.
		menu.findViewById(R.id.btn_home_menu).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lite_ver_menu_layout).getVisibility());
		assertEquals(R.drawable.indi_green, light(menu, R.id.indi_voicemail));
		assertEquals(R.drawable.indi_gray, light(menu, R.id.indi_call_back));
	}

	@Test
	public void theStepsOfOutOfTownAndReachMeAtOfficeOnTheServers() {
		login(BOB, "Bob#1002", "MODE_NONE");
		// The flags are set directly to select the internet-call branch without tapping the menu.
		LiteVersionMenu.directedFromInternetCallInLiteMenu = true;
		LiteVersionMenu.directedFromCallBackInLiteMenu = false;
		// On success the result is the string "TRUE". The server then holds sca active,
		// simRingCriteria and CFA disactive, CFBCFNA ON, VM OFF and featureGroup 3, and the Xsi
		// document has an inactive entry with the address shown.
		assertEquals("TRUE", LiteVersionMenu.ableToContinueAction(true, dm, app, true));
		Map<String, String> bob = PlatformServer.state(BOB);
		assertEquals("active|disactive|disactive|ON|OFF|3", String.join("|", bob.get("sca"), bob.get("simRingCriteria"),
				bob.get("CFA"), bob.get("CFBCFNA"), bob.get("VM"), bob.get("featureGroup")));
		assertTrue(XsiServer.document("bob1002").contains("<active>false</active>"));
		assertTrue(XsiServer.document("bob1002").contains("<address>23001002</address>"));

		// With call forwarding stored as disactive, forcing back to the office returns 0 and
		// leaves CFA, CFB, CFNA and sca disactive, CFBCFNA and VM OFF, category 3 and featureGroup
		// 5.
		dm.setIdapEnableCallForward("disactive");
		assertEquals(0, LiteVersionMenu.forceChangeToReachMeAtOffice(dm));
		assertTrue(XsiServer.document("bob1002").contains("<active>true</active>"));
		bob = PlatformServer.state(BOB);
		assertEquals("disactive|disactive|disactive|disactive|OFF|OFF|3|5", String.join("|", bob.get("sca"), bob.get("CFA"),
				bob.get("CFB"), bob.get("CFNA"), bob.get("CFBCFNA"), bob.get("VM"), bob.get("bizCategory"), bob.get("featureGroup")));

		// failing steps report their number: the Xsi server refuses a stale BroadWorks password, the
		// platform a SIP number that is not the account's
		String bwPassword = prefs().getString("bwPassword", "");
		// A stale password fails step 2 of ableToContinueAction, returned as a string, and step 1
		// of forceChangeToReachMeAtOffice, returned as an int.
		dm.setBwPassword("stale");
		assertEquals("2", LiteVersionMenu.ableToContinueAction(true, dm, app, true));
		assertEquals(1, LiteVersionMenu.forceChangeToReachMeAtOffice(dm));
		// The real password is put back so that only the SIP number mismatch is tested next, which
		// fails step 6.
		dm.setBwPassword(bwPassword);
		dm.setSipNumber("85239999999");
		assertEquals(6, LiteVersionMenu.forceChangeToReachMeAtOffice(dm));

		// a profile answered without a status goes on as an active one ("FALSE": no out-of-town asked)
		PlatformServer.setProfile(BOB, "status", null);
		assertEquals("FALSE", LiteVersionMenu.ableToContinueAction(true, dm, app, false));
	}

	@Test
	public void aFailingStepShowsItsNumber() {
		login(BOB, "Bob#1002", "MODE_NONE");
		dm.setBwPassword("stale");
		LiteVersionMenu menu = menu();
		// The voicemail row shows step 1 through a format argument, yet the mode is still switched
		// to voicemail.
		assertEquals(app.getString(R.string.cssl_force_reach_me_anywhere_office_stage_2_fail_manual, 1), tap(menu, R.id.list_voicemail));
		assertEquals("MODE_VOICEMAIL", dm.getCurrentMode());
		menu.findViewById(R.id.btn_home_menu).performClick();
		// The internet-call row reports the failing step as the string "2" in the call-forward
		// message.
		assertEquals(app.getString(R.string.call_forward_fail, "2"), tap(menu, R.id.list_internet_call));
	}

	@Test
	public void accountDialogs() {
		login(BOB, "Bob#1002", "MODE_NONE");
		LiteVersionMenu menu = menu();
		network(-1);
		// With no network, the internet-call row shows the no-connection error.
		assertEquals(app.getString(R.string.ifmc_no_connction_error), tap(menu, R.id.list_internet_call));
		network(ConnectivityManager.TYPE_MOBILE);
		// On mobile data, a FALSE 3G VoIP flag blocks internet call, and allow3GClient NO blocks
		// voicemail with the Wi-Fi-required message.
		dm.setAllow3GVoip("FALSE");
		assertEquals(app.getString(R.string.ifmc_not_allow_3g_voip), tap(menu, R.id.list_internet_call));
		dm.setAllow3GClient("NO");
		assertEquals(app.getString(R.string.ifmc_wifi_connction_required), tap(menu, R.id.list_voicemail));
		network(ConnectivityManager.TYPE_WIFI);
		// Back on Wi-Fi, the server status decides: suspended only shows an alert, while
		// terminated also sends the user to LoginActivity with the login id and sets IS_LOGIN to
		// NO.
		PlatformServer.setProfile(BOB, "status", "suspended");
		assertEquals(app.getString(R.string.login_account_suspended), tap(menu, R.id.list_call_back));
		PlatformServer.setProfile(BOB, "status", "terminated");
		assertEquals(app.getString(R.string.login_account_terminated), tap(menu, R.id.list_internet_call));
		assertEquals(BOB, next(LoginActivity.class).getStringExtra("LOGIN_ID"));
		assertEquals("NO", dm.getIsLogin());
	}

	@Test
	public void aWrongPasswordOrDevicePinForcesALogout() {
		login(BOB, "Bob#1002", "MODE_NONE");
		// The password changes on the server while dm keeps the old one, so the next row fails
		// authentication and sets needForceLogout.
		PlatformAPI.changeUserPasswordWithDevicePin(dm.getPID(), dm.getUID(), "Bob#1002", "Bob#2024", dm.getDevicePin());
		assertEquals(app.getString(R.string.account_auth_fail_pwd), tap(menu(), R.id.list_internet_call));
		next(LoginActivity.class);
		assertEquals("TRUE", dm.getNeedForceLogout());

		login(BOB, "Bob#2024", "MODE_NONE");
		// After a fresh login with the new password, a stale device PIN fails instead and sets
		// needForceChangeDevicePin.
		dm.setDevicePin("stale");
		assertEquals(app.getString(R.string.account_auth_fail_dpin), tap(menu(), R.id.list_voicemail));
		next(LoginActivity.class);
		assertEquals("TRUE", dm.getNeedForceChangeDevicePin());
	}

	@Test
	public void statusBroadcastsChangeTheLightsOrOpenTheNativeCallAlert() {
		login(ALICE, "Alice#1001", "MODE_NONE");
		ActivityController<IFMCMainTabActivity> tabs = start(IFMCMainTabActivity.class);
		ActivityController<LiteVersionMenu> menu = MoreTabs.tab(tabs.get(), "keypad", LiteVersionMenu.class);
		DialPadActivity.isTurnOnContinue = true; // a turn-on waiting for the SIP registration
		// Because a turn-on is pending, registrationsuccess shows the success alert with the
		// number, turns the light green and stores the internet-call mode with incoming calls YES.
		app.sendBroadcast(new Intent("com.obmemex.mobile.ifmc.intent.registrationsuccess"));
		assertEquals(app.getString(R.string.ifmc_dialpad_incoming_call_success, "85230001001"), text(alert()));
		assertEquals(R.drawable.indi_green, light(menu.get(), R.id.indi_internet_call));
		assertEquals("MODE_INTERNET_CALL", dm.getCurrentMode());
		assertEquals("YES", dm.getIncomingInternetCallStatus());

		// A disconnect turns the light yellow, and a registration failure after a pause and resume
		// turns it red and sets the incoming-call status to NO.
		app.sendBroadcast(new Intent("com.obmemex.mobile.ifmc.intent.logindisconnected"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.indi_yellow, light(menu.get(), R.id.indi_internet_call));
		menu.pause().resume();
		app.sendBroadcast(new Intent("com.obmemex.mobile.ifmc.intent.registrationfail"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.indi_red, light(menu.get(), R.id.indi_internet_call));
		assertEquals("NO", dm.getIncomingInternetCallStatus());

		app.sendBroadcast(new Intent("com.obmemex.mobile.ifmc.intent.nativeincall"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent alertIntent = next(TransparentActivityAlertNativeIncall.class);
		// The alert activity is started from a broadcast receiver rather than an activity, which
		// Android only allows with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((alertIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity incall = Robolectric.buildActivity(TransparentActivityAlertNativeIncall.class, alertIntent).setup().get();
		// Both alert calls return the same dialog; it cannot be cancelled, and its OK button
		// finishes the transparent activity.
		assertFalse(shadowOf(alert()).isCancelable());
		assertEquals(app.getString(R.string.ifmc_native_incall), text(alert()));
		assertTrue(incall.isFinishing());
	}

	@Test
	public void aLaterMenuGetsTheStatusBroadcasts() {
		login(ALICE, "Alice#1001", "MODE_NONE");
		IFMCMainTabActivity first = start(IFMCMainTabActivity.class).get();
		// Receivers registered once the tabs are up; destroying the menu must bring the count back
		// to this number.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		MoreTabs.tab(first, "keypad", LiteVersionMenu.class).pause().stop().destroy();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size()); // it leaves no receiver behind
		dm.setCurrentMode("MODE_INTERNET_CALL"); // the splash opens the main tabs after a login that kept the mode
		IFMCMainTabActivity tabs = Robolectric.buildActivity(IFMCMainTabActivity.class).setup().get();
		LiteVersionMenu menu = MoreTabs.tab(tabs, "keypad", LiteVersionMenu.class).get();
		// A new menu shows yellow for the stored internet-call mode and still turns red on a later
		// registrationfail broadcast.
		assertEquals(R.drawable.indi_yellow, light(menu, R.id.indi_internet_call));
		app.sendBroadcast(new Intent("com.obmemex.mobile.ifmc.intent.registrationfail"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.indi_red, light(menu, R.id.indi_internet_call));
	}

	@Test
	public void backInHongKongYesTurnsIncomingCallsOffFromTheMenu() {
		login(BOB, "Bob#1002", "MODE_NONE");
		start(IFMCMainTabActivity.class);
		// Skips CommSaveService; the next started service is NetWorkCheckingService, which is
		// created so that it can receive the broadcast.
		shadowOf(app).getNextStartedService();
		ServiceController<NetWorkCheckingService> service = Robolectric.buildService(NetWorkCheckingService.class,
				shadowOf(app).getNextStartedService()).create();
		// An overseas last location makes the withinhongkong broadcast open the back-home alert
		// activity.
		dm.setLastRegLocation("Overseas");
		app.sendBroadcast(new Intent("com.obmemex.mobile.ifmc.intent.withinhongkong"));
		shadowOf(Looper.getMainLooper()).idle();
		Activity backHK = Robolectric.buildActivity(TransparentActivityAlertBackHK.class, next(TransparentActivityAlertBackHK.class))
				.setup().get();
		AlertDialog dialog = alert();
		assertEquals(app.getString(R.string.arrive_hk_alert), shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(backHK.isFinishing());
		// The flag stays set after the alert finishes, and it is the menu that acts on it later.
		assertTrue(TransparentActivityAlertBackHK.isDirectFromBackHKAlert);

		// the launcher intent starts the app again, and its menu turns incoming calls off by itself
		Robolectric.buildActivity(StartupActivity.class, next(StartupActivity.class)).setup();
		IFMCMainTabActivity tabs = Robolectric.buildActivity(IFMCMainTabActivity.class, next(IFMCMainTabActivity.class)).setup().get();
		assertEquals("keypad", tabs.getTabHost().getCurrentTabTag());
		MoreTabs.tab(tabs, "keypad", LiteVersionMenu.class);
		// The menu clears the flag as it handles it, then turns incoming calls off and switches to
		// voicemail.
		assertFalse(TransparentActivityAlertBackHK.isDirectFromBackHKAlert);
		assertEquals(app.getString(R.string.ifmc_dialpad_incoming_call_off_success_sl_user), text(alert()));
		assertEquals("MODE_VOICEMAIL", dm.getCurrentMode());
		// Destroyed at the end so the service does not outlive this test.
		service.destroy();
	}
}
