/*
 * Calls PlatformAPI's static methods against PlatformServer and checks the result codes and the
 * server state they leave, with the server reset before each test. Logging in takes two calls.
 * Without a PIN the server answers 0008 and issues a device PIN, which PlatformServer.devicePin
 * reads back; the same call with that PIN then logs in. loggedIn repeats this and stores the
 * returned ids, the encrypted password, the PIN and the profile's bw credentials in
 * DataManipulate, and the call and conference tests pass these to each request.
 */
package com.obmemex.mobile.ifmc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmemex.mobile.ifmc.model.CommonXmlResult;
import com.obmemex.mobile.ifmc.model.ConferenceInfo;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import replacement.Host;
import replacement.PlatformServer;

/** PlatformAPI against the replacement of the platform server (stubs/servers/replacement). */
@RunWith(Host.class)
public class PlatformAPITest {
	/**
	 * An account PlatformServer holds after reset; ALICE_PW is its password.
	 */
	private static final String ALICE = "alice@corp.example";
	private static final String ALICE_PW = "Alice#1001";

	@Before
	public void freshAccounts() {
		// Issued PINs, calls and changed passwords live in PlatformServer's state, so each test
		// starts again from fresh accounts.
		PlatformServer.reset();
	}

	private static LoginInfo login(String id, String pw, String pin) {
		// Fixed device model, OS version and device identifier. A different identifier with the
		// same PIN fails with 1008 in loginOutcomes.
		return PlatformAPI.manualLoginWithDevicePin(id, pw, pin, "GOOGLE-Pixel", "15", "359000000000001");
	}

	/** Logs in through the device PIN step and keeps the account as LoginActivity does. */
	private static DataManipulate loggedIn(String id, String pw) {
		// The PIN-less call must report 0008 before there is a PIN to read.
		assertEquals("0008", login(id, pw, null).getResultCode());
		String pin = PlatformServer.devicePin(id);
		LoginInfo li = login(id, pw, pin);
		DataManipulate dm = new DataManipulate(RuntimeEnvironment.getApplication());
		dm.setDevicePin(pin);
		dm.setPID(li.getPid());
		dm.setUID(li.getUid());
		// Stored encrypted with the master key, the form in which the call APIs below receive
		// dm.getPwd().
		dm.setPwd(CryptoServices.aesEncryptedByMasterKey(pw));
		UserProfile up = PlatformAPI.manualRetrieveUserProfileWithDevicePin(li.getPid(), li.getUid(), pw, pin);
		dm.setBwUsername(up.getBwUsername());
		dm.setBwPassword(up.getBwPassword());
		return dm;
	}

	@Test
	public void loginOutcomes() {
		LoginInfo sent = login(ALICE, ALICE_PW, null);
		assertEquals("0008", sent.getResultCode());
		assertEquals(ALICE, sent.getEmail());
		String pin = PlatformServer.devicePin(ALICE);

		// Picks a PIN certain to differ from the real one: 000000, or 111111 if that was the PIN
		// issued.
		LoginInfo wrongPin = login(ALICE, ALICE_PW, "000000".equals(pin) ? "111111" : "000000");
		assertEquals(Constants.CODE_AUTH_FAIL_DEVICE_PIN, wrongPin.getResultCode());
		assertTrue(wrongPin.getMessage().contains(Constants.KEY_AUTH_FAIL_DEVICE_PIN));
		LoginInfo otherDevice = PlatformAPI.manualLoginWithDevicePin(ALICE, ALICE_PW, pin, "GOOGLE-Pixel", "15", "359000000000002");
		assertEquals("1008", otherDevice.getResultCode());
		assertTrue(otherDevice.getMessage().contains("No Such Object"));
		LoginInfo wrongPw = login(ALICE, "Alice#1000", pin);
		assertEquals(Constants.CODE_AUTH_FAIL_PASSWORD, wrongPw.getResultCode());
		assertTrue(wrongPw.getMessage().contains(Constants.KEY_AUTH_FAIL_PASSWORD));
		// An unknown account must not be reported as a wrong password.
		assertFalse(login("nobody@corp.example", "x", pin).getMessage().contains(Constants.KEY_AUTH_FAIL_PASSWORD));

		LoginInfo ok = login(ALICE, ALICE_PW, pin);
		assertEquals("0", ok.getResultCode());
		assertEquals("P1001", ok.getPid());
		assertEquals("u1001", ok.getUid());
		assertEquals("user", ok.getRole());
		// dave gets 0007 on the PIN-less call, not the 0008 alice gets.
		assertEquals("0007", login("dave@corp.example", "Dave#1004", null).getResultCode());

		// ForgetPassword takes the client credentials encrypted with the master key. An unknown
		// email or an unencrypted value both fail.
		String authen = CryptoServices.aesEncryptedByMasterKey("YOUR_CLIENT_ID,YOUR_CLIENT_PASSWORD");
		assertEquals("0", PlatformAPI.ForgetPassword(ALICE, authen).getResultCode());
		assertNotEquals("0", PlatformAPI.ForgetPassword("nobody@corp.example", authen).getResultCode());
		assertNotEquals("0", PlatformAPI.ForgetPassword(ALICE, "junk").getResultCode());
	}

	@Test
	public void mustChangePasswordThenProfileChangeAndLoginWithTheNewOne() {
		String carol = "carol@corp.example";
		assertEquals("0008", login(carol, "Carol#1003", null).getResultCode());
		String pin = PlatformServer.devicePin(carol);
		LoginInfo li = login(carol, "Carol#1003", pin);
		// carol's PIN login gives 0001, and her profile's must-change flag is TRUE.
		assertEquals("0001", li.getResultCode());

		UserProfile up = PlatformAPI.manualRetrieveUserProfileWithDevicePin(li.getPid(), li.getUid(), "Carol#1003", pin);
		assertEquals("0", up.getResultCode());
		assertEquals("TRUE", up.getMustChange());
		assertEquals("85230001003", up.getSipNumber());
		assertEquals("mail.example", up.getNetServerAddr());
		assertEquals("1.0.0", up.getAppVerAndroid());
		assertEquals("NA", up.getActivePhone());
		DataManipulate dm = new DataManipulate(RuntimeEnvironment.getApplication());
		// The round trip through DataManipulate must return the same bw password.
		dm.setBwPassword(up.getBwPassword());
		assertEquals("bwCarol1003", dm.getBwPassword());
		// Automatic retrieval without a PIN is rejected with 1016.
		assertEquals("1016", PlatformAPI.autoRetrieveUserProfileWithDevicePin(li.getPid(), li.getUid(), "Carol#1003", null).getResultCode());

		CommonXmlResult changed = PlatformAPI.changeUserPasswordWithDevicePin(li.getPid(), li.getUid(), "Carol#1003", "Carol#2024", pin);
		assertEquals("0", changed.getResultCode());
		// After the change the old password fails and the new one works with the same PIN.
		assertEquals("1008", login(carol, "Carol#1003", pin).getResultCode());
		assertEquals("0", login(carol, "Carol#2024", pin).getResultCode());
	}

	@Test
	public void dialHoldAndDrop() {
		DataManipulate dm = loggedIn(ALICE, ALICE_PW);
		// callDial returns the call id that the hold, drop and talk calls below use.
		ConferenceInfo dialled = PlatformAPI.callDial(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(),
				"23456789", dm.getDevicePin());
		assertEquals("0", dialled.getResultCode());
		String callid = dialled.getCallid();

		assertEquals("0", PlatformAPI.callHold(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(), callid,
				dm.getDevicePin()).getResultCode());
		// The server keeps each call's state under the key call.<id>.
		assertEquals("held", PlatformServer.state(ALICE).get("call." + callid));
		assertEquals("0", PlatformAPI.callDrop(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(), callid,
				dm.getDevicePin()).getResultCode());
		// Once dropped, the call id is no longer accepted, so talk fails.
		assertNotEquals("0", PlatformAPI.callTalk(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(), callid,
				dm.getDevicePin()).getResultCode());
	}

	@Test
	public void conferenceStartAddAndDropAParticipant() {
		DataManipulate dm = loggedIn(ALICE, ALICE_PW);
		String first = PlatformAPI.callDial(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(), "23456789",
				dm.getDevicePin()).getCallid();
		String second = PlatformAPI.callDial(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(), "98765432",
				dm.getDevicePin()).getCallid();

		assertEquals("0", PlatformAPI.confStart(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(), first,
				dm.getDevicePin()).getResultCode());
		assertEquals("0", PlatformAPI.confAddPart(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(), second,
				dm.getDevicePin()).getResultCode());
		// Participants are stored as call ids joined by ';' in the order they joined. Dropping the
		// second leaves only the first, and dropping the conference removes the key.
		assertEquals(first + ";" + second, PlatformServer.state(ALICE).get("conferenceCalls"));
		assertEquals("talking", PlatformServer.state(ALICE).get("conferenceState"));
		assertEquals("0", PlatformAPI.confDropPart(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(), second,
				dm.getDevicePin()).getResultCode());
		assertEquals(first, PlatformServer.state(ALICE).get("conferenceCalls"));
		assertEquals("0", PlatformAPI.confDrop(dm.getPID(), dm.getUID(), dm.getPwd(), dm.getBwUsername(), dm.getBwPassword(),
				dm.getDevicePin()).getResultCode());
		assertNull(PlatformServer.state(ALICE).get("conferenceCalls"));
	}

	@Test
	public void unreachableServerStillGivesACode() {
		// URL_LOGIN is a static field, so the original is saved and restored in finally to keep
		// later tests off the changed address.
		String url = Constants.URL_LOGIN;
		Constants.URL_LOGIN = "https://api.example:1/ifmcServices_v2/ifmcServlet?action=reqLogin4";
		try {
			// With the login URL unreachable, the API still returns a LoginInfo flagged as
			// connect-failed, with CODE_CONNECT_SERVER_FAILED and a non-empty message.
			LoginInfo li = login(ALICE, ALICE_PW, null);
			assertTrue(li.isConnectServerFailedFlag());
			assertEquals(CommonXmlResult.CODE_CONNECT_SERVER_FAILED, li.getResultCode());
			assertTrue(li.getMessage().length() > 0);
		} finally {
			Constants.URL_LOGIN = url;
		}
	}
}
