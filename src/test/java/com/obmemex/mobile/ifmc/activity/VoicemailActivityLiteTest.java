/*
 * Exercises VoicemailActivityLite against MailServer's mailbox and the ContactsProvider, covering
 * the list, its error dialogs, playback, calling back, the sender's contact, adding a contact and
 * deleting. setUp empties the mailbox and fixes the default time zone at UTC. It also adds one
 * sender as a contact, makes AsyncTasks run on the calling thread and copies alice's mail server,
 * address and password from PlatformServer into DataManipulate, where the activity reads them.
 * Tests open the activity through open, which idles the main looper so posted results land before
 * the assertions. tearDown restores the time zone and clears the static
 * DialPadActivity.resumeBundle.
 */
package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import replacement.Host;
import standin.ContactsProvider;
import replacement.MailServer;
import replacement.PlatformServer;

/** The voicemail tab against the mailbox replacement (alice's mailbox: 3 messages, Bob Lee's the oldest). */
@RunWith(Host.class)
public class VoicemailActivityLiteTest {
	/**
	 * Key MailServer.messages takes for alice's mailbox. Its map goes from sender number to a seen
	 * flag, as the playback and delete tests read it.
	 */
	private static final String ALICE_MAILBOX = "alice@mail.example";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DataManipulate data = new DataManipulate(app);
	/**
	 * Saved before setUp changes the default, so tearDown can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/**
	 * Bob Lee's contact URI, set in setUp; the details test takes the lookup key and id from it.
	 */
	private Uri bob;

	@Before
	public void setUp() {
		MailServer.reset();
		// Row dates and times such as 03 Dec 2026 and 18:45 follow the default zone, so UTC keeps
		// them the same on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// the host: the contacts provider, AsyncTasks run in place (their results still wait for the main looper), any recording plays 1 s
		ContactsProvider.register();
		bob = ContactsProvider.addContact(app.getContentResolver(), "Bob Lee", null, "3:23001002");
		// Runs each AsyncTask's background work on the calling thread. Its result is still posted
		// to the main looper, so idle() is needed afterwards.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each data source reports a 1000 ms duration and no preparation delay, so prepare
		// completes at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// alice's mailbox as the login stores it from her profile
		Map<String, String> profile = PlatformServer.state("alice@corp.example");
		data.setNetServerAddr(profile.get("netServerAddr"));
		data.setNetEmail(profile.get("netEmail"));
		data.setNetEmailPwd(profile.get("netEmailPwd"));
		// The activity opens in internet-call mode; tests that need another mode call mode()
		// again.
		mode("MODE_INTERNET_CALL");
	}

	@After
	public void tearDown() {
		// resumeBundle is static and set by the call-back test, so it is cleared to keep it out of
		// other tests.
		DialPadActivity.resumeBundle = null;
		TimeZone.setDefault(zone);
	}

	private void mode(String mode) {
		// Writes the same preferences file and key the activity reads for the selected mode.
		// commit() writes synchronously, so the value is in place before the activity is built.
		app.getSharedPreferences("com.obmemex.mobile.ifmc", 0).edit().putString("modeOfSelection", mode).commit();
	}

	/**
	 * With a parent, the activity runs as a tab inside it; with null it opens on its own.
	 */
	private static VoicemailActivityLite open(Activity parent) {
		ActivityController<VoicemailActivityLite> controller = Robolectric.buildActivity(VoicemailActivityLite.class);
		if (parent != null) {
			// The parent must be set on the unstarted activity, before setup() drives its
			// lifecycle.
			shadowOf(controller.get()).setParent(parent);
		}
		VoicemailActivityLite activity = controller.setup().get();
		// Lets the posted result of the mailbox load fill the list before the caller inspects it.
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.voicemail_list);
	}

	private static View row(Activity a, int position) {
		// Builds the row view straight from the adapter, so rows can be read without a layout
		// pass.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static VoicemailActivityLite openAndSelect(Activity parent, int position) {
		VoicemailActivityLite a = open(parent);
		// Simulates tapping a row, with the position also passed as the item id.
		list(a).performItemClick(row(a, position), position, position);
		return a;
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was shown or the latest one was dismissed, so a test can
		// assert that nothing was reported.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void openingClearsTheNewBadge() {
		// Sets both flags so the test shows that opening clears voicemail and fax badges together
		// and broadcasts the badge-update intent.
		data.setHaveVMNoti("TRUE");
		data.setHaveFaxNoti("TRUE");
		open(null);
		assertEquals("FALSE", data.getHaveVMNoti());
		assertEquals("FALSE", data.getHaveFaxNoti());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> Constants.INTENT_ALERT_UPDATE_NOTI_BADGE.equals(i.getAction())));
	}

	@Test
	public void listsTheMailboxNewestFirstWithContactNamesAndUnreadMarks() {
		VoicemailActivityLite a = open(null);
		// All three messages are listed; row 0 is the newest and row 2 is Bob Lee's, the oldest.
		assertEquals(3, list(a).getAdapter().getCount());
		View newest = row(a, 0);
		// A sender with no contact shows the number as the name and hides the separate number
		// field.
		assertEquals("61234567", text(newest, R.id.voicemail_row_name));
		assertEquals(View.GONE, newest.findViewById(R.id.voicemail_row_number).getVisibility());
		assertEquals("03 Dec 2026", text(newest, R.id.voicemail_row_date));
		assertEquals("18:45", text(newest, R.id.voicemail_row_time));
		// The size format is checked only loosely, e.g. "12.5 KB" or "980B".
		assertTrue(text(newest, R.id.voicemail_row_file_size).matches("[0-9.]+ ?[kK]?B"));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.voicemail_row_unread_indi).getVisibility());
		View bob = row(a, 2);
		assertEquals("Bob Lee", text(bob, R.id.voicemail_row_name));
		assertEquals("23001002", text(bob, R.id.voicemail_row_number));
		// INVISIBLE rather than GONE, so the row keeps the indicator's space.
		assertEquals(View.INVISIBLE, bob.findViewById(R.id.voicemail_row_unread_indi).getVisibility());
		assertEquals(null, dialogMessage());
	}

	@Test
	public void tellsWhyThereIsNoList() {
		// Four failures in turn, each reopening the activity: a wrong password, erin's empty
		// mailbox, an unknown server and no active network. Each shows its own message, and the
		// first also leaves the list empty.
		data.setNetEmailPwd("wrong");
		assertEquals(0, list(open(null)).getAdapter().getCount());
		assertEquals(app.getString(R.string.imap_login_fail), dialogMessage());

		Map<String, String> erin = PlatformServer.state("erin@corp.example");
		data.setNetEmail(erin.get("netEmail"));
		data.setNetEmailPwd(erin.get("netEmailPwd"));
		open(null);
		assertEquals(app.getString(R.string.imap_zero_message), dialogMessage());

		data.setNetServerAddr("nowhere.example");
		open(null);
		assertEquals(app.getString(R.string.imap_connection_server_fail), dialogMessage());

		// Clearing the active network comes last because it stays in effect for the rest of the
		// test.
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(null);
		assertEquals(app.getString(R.string.imap_without_connection), dialogMessage());
	}

	@Test
	public void playsTheRecordingAndMarksItSeen() throws Exception {
		VoicemailActivityLite a = openAndSelect(null, 1);
		// Selecting row 1 shows its sender number in the select panel.
		assertEquals("85291110001", text(a.findViewById(R.id.voicemail_select_panel), R.id.voicemail_select_panel_text));
		a.findViewById(R.id.voicemailButton).performClick();
		idle();
		assertTrue(a.mediaPlayer.isPlaying());
		// The recording is saved into the cache dir before it plays; the test takes the first file
		// found there.
		File saved = a.getCacheDir().listFiles()[0];
		assertEquals(DataSource.toDataSource(saved.getPath()), shadowOf(a.mediaPlayer).getDataSource());
		// The first four bytes must be the RIFF container header.
		assertEquals("RIFF", new String(Arrays.copyOf(Files.readAllBytes(saved.toPath()), 4), "US-ASCII"));
		// Playing marks the message seen on the server as well, and the row drops its unread mark.
		assertTrue(MailServer.messages(ALICE_MAILBOX).get("85291110001"));
		assertEquals(View.INVISIBLE, row(a, 1).findViewById(R.id.voicemail_row_unread_indi).getVisibility());

		// Pressing the same button again stops playback.
		a.findViewById(R.id.voicemailButton).performClick();
		assertFalse(a.mediaPlayer.isPlaying());
	}

	@Test
	public void callsTheSenderBackFromTheKeypadTab() {
		// A bare TabActivity with keypad and voicemail tabs gives the activity a parent whose tab
		// host the call button can switch.
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		TabHost host = tabs.getTabHost();
		for (String tag : new String[] { "keypad", "voicemail" }) {
			host.addTab(host.newTabSpec(tag).setIndicator(tag).setContent(t -> new View(tabs)));
		}
		host.setCurrentTabByTag("voicemail");
		// Already null after tearDown, but cleared here so a value below can only come from this
		// click.
		DialPadActivity.resumeBundle = null;
		openAndSelect(tabs, 1).findViewById(R.id.voicemail_call).performClick();
		assertEquals("dial", DialPadActivity.resumeBundle.getString("action"));
		assertEquals("85291110001", DialPadActivity.resumeBundle.getString("number"));
		// Calling back hands the number to DialPadActivity through the static bundle and switches
		// the parent to the keypad tab.
		assertEquals("keypad", host.getCurrentTabTag());
	}

	@Test
	public void callBackOpenedFromMoreReturnsTheNumberOnlyInACallMode() {
		// With no parent, MODE_VOICEMAIL refuses the call with a dialog and keeps the activity
		// open. After switching to MODE_CALL_BACK, the same click returns the number as a result
		// and finishes.
		mode("MODE_VOICEMAIL");
		VoicemailActivityLite a = openAndSelect(null, 1);
		a.findViewById(R.id.voicemail_call).performClick();
		assertEquals(app.getString(R.string.imap_call_not_in_mode), dialogMessage());
		assertFalse(a.isFinishing());

		mode("MODE_CALL_BACK");
		a.findViewById(R.id.voicemail_call).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The CONTACT_RESULT_NUMBER extra carries the chosen number back to the caller.
		assertEquals("85291110001", shadowOf(a).getResultIntent().getStringExtra("CONTACT_RESULT_NUMBER"));
	}

	@Test
	public void opensTheSendersContactAndDialsThePickedNumber() {
		// Row 2 is Bob Lee, a known contact, so contact info is offered and add contact is hidden.
		VoicemailActivityLite a = openAndSelect(null, 2);
		assertEquals(View.GONE, a.findViewById(R.id.voicemail_addcontact).getVisibility());
		a.findViewById(R.id.voicemail_contact_info).performClick();
		ShadowActivity.IntentForResult details = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(VoicemailContactDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
		// The URI from addContact is read as a lookup URI: segment 2 is the lookup key and the
		// last segment is the id.
		assertEquals(bob.getPathSegments().get(2), details.intent.getStringExtra(VoicemailContactDetailsActivity.CONTACT_DETAILS_INTENT_LOOKUP_KEY));
		assertEquals(ContentUris.parseId(bob), details.intent.getLongExtra(VoicemailContactDetailsActivity.CONTACT_DETAILS_INTENT_CONTACT_ID, -1));

		// Feeds back a details result as if the user picked a number. The activity passes it on as
		// its own result and finishes.
		shadowOf(a).receiveResult(details.intent, Activity.RESULT_OK,
				new Intent().putExtra(VoicemailContactDetailsActivity.CONTACT_DETAILS_RESULT_NUMBER, "+85223001002"));
		assertTrue(a.isFinishing());
		assertEquals("+85223001002", shadowOf(a).getResultIntent().getStringExtra("CONTACT_RESULT_NUMBER"));
	}

	@Test
	public void addsAnUnknownSenderToContacts() {
		// Row 0's sender has no contact, so contact info is hidden and add contact is offered.
		VoicemailActivityLite a = openAndSelect(null, 0);
		assertEquals(View.GONE, a.findViewById(R.id.voicemail_contact_info).getVisibility());
		a.findViewById(R.id.voicemail_addcontact).performClick();
		Intent insert = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
		// The insert intent carries the sender number prefilled as the phone field.
		assertEquals("61234567", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void deletesFromTheMailboxAfterConfirming() throws Exception {
		// Deleting row 1 (85291110001) after confirming leaves the other two messages on the
		// server, in the asserted order, and two rows in the list.
		VoicemailActivityLite a = openAndSelect(null, 1);
		a.findViewById(R.id.voicemail_del).performClick();
		assertEquals(app.getString(R.string.imap_delete_confirm), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("23001002", "61234567"), Arrays.asList(MailServer.messages(ALICE_MAILBOX).keySet().toArray()));
		assertEquals(2, list(a).getAdapter().getCount());
		// The select panel hides because the selected message no longer exists.
		assertEquals(View.GONE, a.findViewById(R.id.voicemail_select_panel).getVisibility());
	}
}
