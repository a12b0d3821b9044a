/*
 * Drives the conference screen's per-row call, hold, talk and drop buttons and its conference
 * buttons, checking each result dialog and the call state PlatformServer keeps for the test
 * account. setUp logs the account in at PlatformServer and stores the IDs, the encrypted password,
 * the profile's Bw username and password and the device PIN in DataManipulate before the activity
 * is built. Every click goes through press, which runs the task, reads the dialog and dismisses
 * it, so the test stops at the first step that shows the wrong message. The single test is one
 * ordered scenario: later steps depend on the calls and the conference that earlier steps set up.
 */
package com.obmemex.mobile.ifmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import replacement.Host;
import replacement.PlatformServer;

/** The conference screen's call and conference buttons against the platform replacement. */
@RunWith(Host.class)
public class ConferenceActivityTest {
	private static final String ALICE = "alice@corp.example";
	/**
	 * The arrays are indexed by row: index i of NUM, CALL, HOLD, TALK and DROP are the views of
	 * on-screen participant row i+1.
	 */
	private static final int[] NUM = {R.id.parti1_num, R.id.parti2_num, R.id.parti3_num, R.id.parti4_num};
	private static final int[] CALL = {R.id.parti1_call, R.id.parti2_call, R.id.parti3_call, R.id.parti4_call};
	private static final int[] HOLD = {R.id.parti1_hold, R.id.parti2_hold, R.id.parti3_hold, R.id.parti4_hold};
	private static final int[] TALK = {R.id.parti1_talk, R.id.parti2_talk, R.id.parti3_talk, R.id.parti4_talk};
	private static final int[] DROP = {R.id.parti1_drop, R.id.parti2_drop, R.id.parti3_drop, R.id.parti4_drop};
	private ConferenceActivity activity;

	@Before
	public void setUp() {
		// Clears PlatformServer so call and conference keys from an earlier test do not show up in
		// calls().
		PlatformServer.reset();
		// the tasks' network step runs at once; their results still come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// what LoginActivity keeps after the device PIN step and the profile read
		PlatformAPI.manualLoginWithDevicePin(ALICE, "Alice#1001", null, "GOOGLE-Pixel", "15", "");
		// The first login has no PIN; the PIN is read from PlatformServer afterwards, and the
		// second login and the profile read pass it.
		String pin = PlatformServer.devicePin(ALICE);
		LoginInfo li = PlatformAPI.manualLoginWithDevicePin(ALICE, "Alice#1001", pin, "GOOGLE-Pixel", "15", "");
		UserProfile up = PlatformAPI.manualRetrieveUserProfileWithDevicePin(li.getPid(), li.getUid(), "Alice#1001", pin);
		DataManipulate data = new DataManipulate(RuntimeEnvironment.getApplication());
		data.setPID(li.getPid());
		data.setUID(li.getUid());
		data.setPwd(CryptoServices.aesEncryptedByMasterKey("Alice#1001"));
		data.setBwUsername(up.getBwUsername());
		data.setBwPassword(up.getBwPassword());
		data.setDevicePin(pin);
		// Built last, after the stored login data is in place.
		activity = Robolectric.buildActivity(ConferenceActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Restores the default AsyncTask executor so the inline one set in setUp does not carry
		// over to other test classes.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Clicks, lets the task finish and answers the dialog it shows, which must be the expected one. */
	private void press(int button, int expected) {
		activity.findViewById(button).performClick();
		// Idling runs the task's result on the main looper, which is what shows the dialog;
		// without it getLatestAlertDialog would return an older dialog or null.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(expected), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second idle lets the dismissal go through before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Sets the row's number, then expects the call button to report a successful dial.
	 */
	private void dial(int row, String number) {
		((EditText) activity.findViewById(NUM[row])).setText(number);
		press(CALL[row], R.string.conference_dial_successful);
	}

	private static List<String> calls() {
		List<String> ids = new ArrayList<String>();
		// Collects call IDs from keys of the form "call.<id>"; substring(5) strips the five
		// characters of "call.", so "call.7" gives "7".
		for (String key : PlatformServer.state(ALICE).keySet()) {
			if (key.startsWith("call.")) {
				ids.add(key.substring(5));
			}
		}
		return ids;
	}

	@Test
	public void participantsThenConference() {
		for (int i = 0; i < 4; i++) {
			dial(i, "2345678" + i);
		}
		List<String> ids = calls();
		// Four dials leave four calls; the test then takes ids.get(i) as row i's call, relying on
		// the order in which the state map yields its keys.
		assertEquals(4, ids.size());
		for (int i = 0; i < 4; i++) {
			press(HOLD[i], R.string.conference_hold_successful);
			assertEquals("held", PlatformServer.state(ALICE).get("call." + ids.get(i)));
			press(TALK[i], R.string.conference_talk_successful);
			assertEquals("talking", PlatformServer.state(ALICE).get("call." + ids.get(i)));
		}
		press(DROP[3], R.string.conference_drop_successful);
		// Once dropped, row 3's call can no longer be dropped, held or talked to, so each of these
		// three presses expects its fail message.
		press(DROP[3], R.string.conference_drop_fail);
		press(HOLD[3], R.string.conference_hold_fail);
		press(TALK[3], R.string.conference_talk_fail);
		// the dropped call's id stays in its row, so the conference cannot start until it is dialled again
		press(R.id.btn_start_conf, R.string.conference_start_conf_fail);
		press(R.id.btn_hold_conf, R.string.conference_hold_conf_fail);
		dial(3, "23456783");
		// Re-read because redialling row 3 gives that row a new call ID.
		ids = calls();
		press(R.id.btn_start_conf, R.string.conference_start_conf_successful);
		Map<String, String> state = PlatformServer.state(ALICE);
		// The platform keeps the conference's members as call IDs joined with ";", for example
		// "a;b;c;d" for four calls.
		assertEquals(String.join(";", ids), state.get("conferenceCalls"));

		press(R.id.btn_hold_conf, R.string.conference_hold_conf_successful);
		assertEquals("held", PlatformServer.state(ALICE).get("conferenceState"));
		press(R.id.btn_talk_conf, R.string.conference_talk_conf_successful);
		assertEquals("talking", PlatformServer.state(ALICE).get("conferenceState"));

		// adding and dropping a participant both take row 1's call
		press(R.id.btn_drop_conf_part, R.string.conference_drop_conf_part_successful);
		assertEquals(String.join(";", ids.subList(1, 4)), PlatformServer.state(ALICE).get("conferenceCalls"));
		press(R.id.btn_add_conf_part, R.string.conference_add_conf_part_fail);
		dial(0, "23456780");
		// After the drop, the call redialled on row 0 is expected as the fourth call key, and it
		// is appended at the end of conferenceCalls.
		String again = calls().get(3);
		press(R.id.btn_add_conf_part, R.string.conference_add_conf_part_successful);
		assertEquals(String.join(";", ids.subList(1, 4)) + ";" + again, PlatformServer.state(ALICE).get("conferenceCalls"));

		press(R.id.btn_drop_conf, R.string.conference_drop_conf_successful);
		// Dropping the conference removes both the member list and every call key.
		assertNull(PlatformServer.state(ALICE).get("conferenceCalls"));
		assertEquals(0, calls().size());
		press(R.id.btn_drop_conf, R.string.conference_drop_conf_fail);
		press(R.id.btn_talk_conf, R.string.conference_talk_conf_fail);
		press(R.id.btn_drop_conf_part, R.string.conference_drop_conf_part_fail);
		// Row 1's number field still holds its earlier number, so dialling it works again after
		// the conference is gone.
		press(CALL[1], R.string.conference_dial_successful);
	}
}
