/*
 * Drives DialPadActivity by itself: key entry, dial requests left in its static resumeBundle, the
 * internet-call and call-back turn-on flows started from LiteVersionMenu's static flags, calls in
 * each mode, and the contact and country code pickers. The SIP side runs through the
 * MobileSipService singleton and ServiceHost, whose until() waits for background work to reach a
 * condition. The platform side goes through PlatformServer, with the device PIN and IDs saved as
 * LoginActivity saves them. Because the singleton and the static flags outlive a test, setUp
 * resets them and tearDown stops the SIP backend. Outcomes are read from dialogs, view texts, the
 * ongoing notification, the platform's stored state and the call history database.
 */
package com.obmemex.mobile.ifmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.model.PhoneNo;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.ServiceHost;
import com.obmemex.mobile.ifmc.sqlite.PhoneNoDbHelper;
import com.obmemex.mobile.ifmc.util.CallHistoryUtil;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.InCallScreen;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.Host;
import replacement.PlatformServer;

/** The keypad tab on its own, as LiteVersionMenu and the other tabs leave it to be resumed. */
@RunWith(Host.class)
public class DialPadActivityTest {
	private static final String ALICE = "alice@corp.example";
	private static final String ALICE_PW = "Alice#1001";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One MobileSipService instance is shared by every test, which is why setUp clears its handler
	 * and login status.
	 */
	private final MobileSipService sip = MobileSipService.getInstance();
	/**
	 * Waits for background conditions with until() and stops the SIP backend after each test.
	 */
	private final ServiceHost host = new ServiceHost(app);
	private final DataManipulate data = new DataManipulate(app);

	@Before
	public void setUp() {
		sip.backendHandler = null; // a new backend thread: the last test's looper is gone
		// Clears the login status saved by an earlier test.
		sip.resetLoginStatus(app);
		DialPadActivity.resumeBundle = null;
		// These statics are read by the keypad and LiteVersionMenu and survive between tests, so
		// each test starts with no pending turn-on, no failure count and no mode.
		DialPadActivity.isTurnOnContinue = false;
		DialPadActivity.failToShow = 0;
		LiteVersionMenu.directedFromInternetCallInLiteMenu = false;
		LiteVersionMenu.directedFromCallBackInLiteMenu = false;
		LiteVersionMenu.MODE_OF_SELECTION = LiteVersionMenu.MODE_NONE;
	}

	@After
	public void tearDown() throws Exception {
		// Stops the SIP backend the test started, so the next setUp can start a new backend
		// thread.
		host.stopAllAfterSipBackend();
	}

	private static DialPadActivity keypad() {
		// setup() runs create, start and resume, so whatever resume does with resumeBundle has
		// already happened when this returns.
		return Robolectric.buildActivity(DialPadActivity.class).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(DialPadActivity dial, String number) {
		((TextView) dial.findViewById(R.id.digits)).setText(number);
	}

	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private String notificationText() {
		// Reads the text of the notification posted under ID 8023, where the tests expect the
		// current mode's message.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8023);
		return n.extras.getString(Notification.EXTRA_TEXT);
	}

	/** The numbers called under a connection code of the call history, newest first. */
	private List<String> history(int connection) {
		CallHistoryUtil util = new CallHistoryUtil(app).open();
		// Rows come newest first; the receiver column holds the dialled number.
		Cursor cursor = util.fetchLastestCallHistory(connection, 50);
		List<String> numbers = new ArrayList<String>();
		while (cursor.moveToNext()) {
			numbers.add(cursor.getString(cursor.getColumnIndex(CallHistoryUtil.KEY_RECEIVER_ID)));
		}
		cursor.close();
		util.close();
		return numbers;
	}

	/** Alice logged in at the platform with her device PIN, kept as LoginActivity keeps it. */
	private void loggedIn() {
		PlatformServer.reset();
		// The first login without a PIN comes before PlatformServer.devicePin is read; the second
		// login passes that PIN and returns the PID and UID.
		PlatformAPI.manualLoginWithDevicePin(ALICE, ALICE_PW, null, "Pixel", "15", "");
		String pin = PlatformServer.devicePin(ALICE);
		LoginInfo li = PlatformAPI.manualLoginWithDevicePin(ALICE, ALICE_PW, pin, "Pixel", "15", "");
		data.setDevicePin(pin);
		data.setPID(li.getPid());
		data.setUID(li.getUid());
		// The password is stored AES-encrypted with the master key.
		data.setPwd(CryptoServices.aesEncryptedByMasterKey(ALICE_PW));
	}

	@Test
	public void keysAndDeleteEditTheNumber() {
		DialPadActivity dial = keypad();
		int[] keys = { R.id.ifmc_one, R.id.ifmc_two, R.id.ifmc_three, R.id.ifmc_four, R.id.ifmc_five, R.id.ifmc_six,
				R.id.ifmc_seven, R.id.ifmc_eight, R.id.ifmc_nine, R.id.ifmc_zero, R.id.star, R.id.pound, R.id.ifmc_plus };
		for (int key : keys) {
			dial.findViewById(key).performClick();
		}
		// Thirteen keys in layout order give the thirteen characters "1234567890*#+".
		assertEquals("1234567890*#+", text(dial, R.id.digits));
		dial.findViewById(R.id.ifmc_delete2).performClick();
		assertEquals("1234567890*#", text(dial, R.id.digits));
		// Twelve characters are left but thirteen deletes are pressed, so a delete on an empty
		// field must leave it empty.
		for (int i = 0; i < 13; i++) {
			dial.findViewById(R.id.ifmc_delete2).performClick();
		}
		assertEquals("", text(dial, R.id.digits));
	}

	@Test
	public void aDialRequestFromAnotherTabFillsTheNumberOnce() {
		DialPadActivity.resumeBundle = new Bundle();
		DialPadActivity.resumeBundle.putString("from", "RecentsActivity");
		DialPadActivity.resumeBundle.putString("action", "dial");
		DialPadActivity.resumeBundle.putString("number", "23001004");
		DialPadActivity dial = keypad();
		// The keypad takes the number from the request and clears resumeBundle, so the number is
		// not filled in again.
		assertEquals("23001004", text(dial, R.id.digits));
		assertNull(DialPadActivity.resumeBundle);
	}

	@Test
	public void internetCallTurnOnLogsInToSipAndShowsItsStatus() throws Exception {
		// A SIP profile is stored before the keypad opens, and the flag marks arrival from the
		// internet-call menu choice.
		ServiceHost.storeSipProfile(app, "s85230001111", "carrier-sip-1111");
		LiteVersionMenu.directedFromInternetCallInLiteMenu = true;
		DialPadActivity dial = keypad();
		// Right after setup the turn-on has begun: isTurnOnContinue and auto-start are set, the
		// flag has been consumed and the status reads connecting.
		assertTrue(DialPadActivity.isTurnOnContinue);
		assertTrue(sip.isAutoStart(app));
		assertFalse(LiteVersionMenu.directedFromInternetCallInLiteMenu);
		assertEquals(app.getString(R.string.dial_internet_call_status_connecting), text(dial, R.id.dial_internet_call_status_text));

		String connected = app.getString(R.string.dial_internet_call_status_connected);
		// until waits for the SIP registration on the backend thread to reach connected.
		host.until(() -> connected.equals(text(dial, R.id.dial_internet_call_status_text)));
		assertTrue(sip.isConnected());
		// LiteVersionMenu's receiver ends the turn-on (isTurnOnContinue) with the platform
		assertEquals(app.getString(R.string.cs_mode_noti_mode_internet), notificationText());
	}

	@Test
	public void aFailedSipRegistrationGoesBackToTheMenuWithTheFailure() throws Exception {
		// Empty credentials make the SIP registration fail.
		ServiceHost.storeSipProfile(app, "", "");
		LiteVersionMenu.directedFromInternetCallInLiteMenu = true;
		DialPadActivity dial = keypad();
		host.until(dial::isFinishing);
		// The failure is counted once in failToShow, the keypad starts the main tabs and finishes,
		// and auto-start is switched off.
		assertEquals(1, DialPadActivity.failToShow);
		assertEquals(IFMCMainTabActivity.class.getName(), shadowOf(dial).getNextStartedActivity().getComponent().getClassName());
		assertFalse(sip.isAutoStart(app));
		host.until(() -> !DialPadActivity.isTurnOnContinue); // cleared by the quiet close
	}

	@Test
	public void callBackTurnOnActivatesThePickedSavedNumber() throws Exception {
		loggedIn();
		String pin = data.getDevicePin();
		// Two saved numbers make the list popup show two rows, and the click on index 1 picks the
		// second.
		for (String number : new String[] { "+447700900123", "+61290000000" }) {
			PhoneNo phoneNo = new PhoneNo();
			phoneNo.setPhoneNumber(number);
			phoneNo.setDescription("");
			PhoneNoDbHelper.insert(app, phoneNo);
		}
		LiteVersionMenu.directedFromCallBackInLiteMenu = true;
		DialPadActivity dial = keypad();

		// refused by the platform (a stale device PIN): the failure, then the list again
		data.setDevicePin(pin + "0");
		// The popup shown at setup lists the saved numbers; index 1 is picked while the stored PIN
		// is wrong.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		((LinearLayout) list.findViewById(R.id.popup_phone_no_list_number_panel)).getChildAt(1).performClick();
		String fail = app.getString(R.string.ifmc_activation_fail_message);
		host.until(() -> fail.equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The refused activation leaves the platform's active phone at "NA".
		assertEquals("NA", PlatformServer.state(ALICE).get("activePhone"));

		data.setDevicePin(pin);
		// Dismissing the failure brings the list back for a second try with the right PIN.
		list = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout panel = (LinearLayout) list.findViewById(R.id.popup_phone_no_list_number_panel);
		assertEquals(2, panel.getChildCount());
		panel.getChildAt(1).performClick();
		// until waits for the activation task to store "YES"; after that the platform, the stored
		// phone, the mode, the notification and the status line all reflect the picked number.
		host.until(() -> "YES".equals(data.getActivePhoneStatus()));
		assertEquals("+61290000000", PlatformServer.state(ALICE).get("activePhone"));
		assertEquals("+61290000000", data.getActivePhone());
		assertEquals(LiteVersionMenu.MODE_CALL_BACK, data.getCurrentMode());
		assertFalse(LiteVersionMenu.directedFromCallBackInLiteMenu);
		assertEquals(app.getString(R.string.cs_mode_noti_mode_callback), notificationText());
		assertEquals(String.format(app.getString(R.string.dialpad_active_call_status), "+61290000000"),
				text(dial, R.id.dial_active_call_number));
	}

	/** Hangs up on the in-call screen the last call opened. */
	private static void hangUp(DialPadActivity dial) {
		Intent incall = shadowOf(dial).getNextStartedActivity();
		// The last started activity must be the in-call screen that the call opened.
		assertEquals(InCallScreen.class.getName(), incall.getComponent().getClassName());
		InCallScreen screen = Robolectric.buildActivity(InCallScreen.class, incall).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The last child of the in-call layout is clicked as the hang-up button; afterwards the
		// Linphone core has no call.
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		assertFalse(LinphoneService.getLc().isIncall());
	}

	@Test
	public void internetCallsGoThroughTheSipEngineAndAreRecorded() throws Exception {
		ServiceHost.storeSipProfile(app, "s85230001111", "carrier-sip-1111");
		data.setCurrentMode(LiteVersionMenu.MODE_INTERNET_CALL);
		// Logs in to SIP first and waits for the connection, so the keypad opens with
		// internet-call mode already connected.
		sip.httpsLogin(app, new Handler(Looper.getMainLooper()));
		host.until(sip::isConnected);
		DialPadActivity dial = keypad();

		// a "001" IDD number goes out as "0060" (MobileSipService.shouldMapPhoneNumber), shown as dialled
		type(dial, "0012125550100");
		dial.findViewById(R.id.dial_btn_call).performClick();
		LinphoneCall call = LinphoneService.getLc().getCurrentCall();
		assertEquals("00602125550100", call.getRemoteAddress().getUserName());
		// getPhoneNumber returns the number as typed, not the mapped one that was sent out.
		assertEquals("0012125550100", sip.getPhoneNumber(call));
		// The call button places a voice call; the video button further down places one with
		// video.
		assertFalse(call.getCurrentParamsCopy().getVideoEnabled());
		hangUp(dial);

		dial.findViewById(R.id.dial_btn_video).performClick();
		assertTrue(LinphoneService.getLc().getCurrentCall().getCurrentParamsCopy().getVideoEnabled());
		hangUp(dial);
		// Both calls are recorded under connection code 1007 with the typed number.
		assertEquals(Arrays.asList("0012125550100", "0012125550100"), history(1007));
	}

	@Test
	public void callBackModeOffersCallBackOrIddAndRefusesEmptyAndBarredNumbers() throws Exception {
		loggedIn();
		data.setCurrentMode(LiteVersionMenu.MODE_CALL_BACK);
		data.setActivePhone("+447700900123");
		DialPadActivity dial = keypad();
		dial.findViewById(R.id.dial_btn_call).performClick();
		// With no digits the call button shows the empty message; "999" is then refused with the
		// barred message.
		assertEquals(app.getString(R.string.empty), message());
		type(dial, "999");
		dial.findViewById(R.id.dial_btn_call).performClick();
		assertEquals(app.getString(R.string.bar_phone_no), message());

		type(dial, "23001002");
		dial.findViewById(R.id.dial_btn_call).performClick();
		// A valid number offers two items: 0 for a call-back through the platform and 1 for a
		// direct IDD call.
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] { app.getString(R.string.dial_select_call_dialog_callback),
				app.getString(R.string.dial_select_call_dialog_hkidd) }, choice.getItems());
		choice.clickOnItem(0);
		String success = String.format(app.getString(R.string.ifmc_click_2_call_success_message), "+447700900123", "23001002");
		host.until(() -> success.equals(message()));
		// The platform records the click-to-call as active phone, ">", dialled number.
		assertEquals("+447700900123>23001002", PlatformServer.state(ALICE).get("clickToCall"));

		dial.findViewById(R.id.dial_btn_call).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent idd = shadowOf(dial).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, idd.getAction());
		// The IDD choice starts ACTION_CALL with a tel: URI of the typed digits.
		assertEquals("tel:23001002", idd.getDataString());

		// the platform refuses (a stale device PIN): the fail message and nothing recorded
		data.setDevicePin(data.getDevicePin() + "0");
		dial.findViewById(R.id.dial_btn_call).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String fail = String.format(app.getString(R.string.ifmc_click_2_call_fail_message), "23001002");
		host.until(() -> fail.equals(message()));
		// The failed call-back adds no entry, so there is exactly one entry under each of 1006 and
		// 1003.
		assertEquals(Arrays.asList("23001002"), history(1006));
		assertEquals(Arrays.asList("23001002"), history(1003));
	}

	@Test
	public void contactsAndCountryCodesFillTheNumber() {
		DialPadActivity dial = keypad();
		dial.findViewById(R.id.dial_pad_contacts).performClick();
		ShadowActivity.IntentForResult contacts = shadowOf(dial).getNextStartedActivityForResult();
		assertEquals(ContactActivity.class.getName(), contacts.intent.getComponent().getClassName());
		// The contact picker's result carries the number under CONTACT_DETAILS_RESULT_NUMBER,
		// which replaces the digits.
		shadowOf(dial).receiveResult(contacts.intent, Activity.RESULT_OK,
				new Intent().putExtra(ContactDetailsActivity.CONTACT_DETAILS_RESULT_NUMBER, "23001003"));
		assertEquals("23001003", text(dial, R.id.digits));

		dial.findViewById(R.id.dial_pad_international).performClick();
		ShadowActivity.IntentForResult country = shadowOf(dial).getNextStartedActivityForResult();
		CountryCodeActivity picker = Robolectric.buildActivity(CountryCodeActivity.class, country.intent).setup().get();
		// Idling lets pending main-looper work run before a list row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(picker.getListView()).performItemClick(1); // Australia, 61
		assertTrue(picker.isFinishing());
		// The picker's result gives the keypad "+" followed by the country code.
		shadowOf(dial).receiveResult(country.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("+61", text(dial, R.id.digits));

		// no data fills area codes in the first commit: the area code screen opens empty
		AreaCodeActivity area = Robolectric.buildActivity(AreaCodeActivity.class, new Intent().putExtra("prefix", "86")).setup().get();
		assertFalse(area.isFinishing());
		((EditText) area.findViewById(R.id.area_code_search_box)).setText("1");
		// Typing in the search box creates no adapter, so the list stays without one.
		assertNull(area.getListAdapter());
	}

	@Test
	public void theHomeMenuButtonGoesBackToTheModeMenu() {
		DialPadActivity dial = keypad();
		dial.findViewById(R.id.dial_btn_home_menu).performClick();
		// The home button starts the main tabs and finishes the keypad.
		assertEquals(IFMCMainTabActivity.class.getName(), shadowOf(dial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dial.isFinishing());
	}
}
