/*
 * Drives MyFcmListenerService with Firebase messaging intents and checks everything it leaves
 * behind: the notification posted under each id, the voicemail and fax flags kept by
 * DataManipulate, the running count of badge broadcasts, and the Intent each notification's tap
 * would fire. The helpers chain: deliver starts the service once, notification looks the result up
 * by id, and tapTarget unwraps that notification's PendingIntent. loggedIn resets the login, both
 * flags and the static StartupActivity.fromNoti before every test, because the assertions count
 * from that known state. The last test follows the taps through the handler activities into
 * StartupActivity and the tab activity it starts.
 */
package com.obmemex.mobile.ifmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obmemex.mobile.ifmc.activity.HandleGeneralNotification;
import com.obmemex.mobile.ifmc.activity.HandleMessagingNotification;
import com.obmemex.mobile.ifmc.activity.StartupActivity;
import com.obmemex.mobile.ifmc.api.DataManipulate;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import replacement.Host;

/** Push messages delivered to MyFcmListenerService: notifications, flags, the badge broadcast and the taps. */
@RunWith(Host.class)
public class PushReceivingTest {
	/**
	 * Action carried by the badge broadcasts; badges() counts only intents whose action equals
	 * this exactly.
	 */
	private static final String BADGE = "com.obmemex.mobile.ifmc.intent.updatenotibadge";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final DataManipulate dm = new DataManipulate(app);

	@Before
	public void loggedIn() {
		// A logged-in state is required for anything to be posted: the end of the first test shows
		// a logged-out delivery is dropped.
		dm.setIsLogin("YES");
		dm.setHaveVMNoti("FALSE");
		dm.setHaveFaxNoti("FALSE");
		// fromNoti is static and outlives a test, so it is cleared here to keep one test from
		// seeing a value set by another.
		StartupActivity.fromNoti = null;
	}

	/** Firebase's part: the message to the app's messaging service. */
	private void deliver(String data1, String alert) {
		Intent i = new Intent(FirebaseMessagingService.ACTION).putExtra("data1", data1).putExtra("alert", alert);
		// Each call builds a new service instance, so between deliveries state survives only in
		// prefs, posted notifications and recorded broadcasts.
		Robolectric.buildService(MyFcmListenerService.class, i).create().startCommand(0, 1);
	}

	private Notification notification(int id) {
		// getNotification(id) gives what is currently posted under that id, so a later message
		// with the same id replaces the earlier one here.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private Intent tapTarget(int id) {
		// The saved intent is the Intent the PendingIntent would start when tapped, so its
		// component and extras can be checked.
		return shadowOf(notification(id).contentIntent).getSavedIntent();
	}

	private long badges() {
		// Counts over every broadcast recorded so far in the test, so the table's expected values
		// are running totals rather than per-message counts.
		return shadowApp.getBroadcastIntents().stream().filter(i -> BADGE.equals(i.getAction())).count();
	}

	@Test
	public void eachKindPostsItsNotificationAndFlags() {
		// Rows run in order and their effects accumulate: the VM flag turns "TRUE" at the first
		// row and stays, the fax flag at the second, and the badge count reaches 2 after the fax
		// message and stays there for the three later kinds. Rows with data1 "X" show the kind can
		// be picked from the alert text alone.
		String[][] kinds = { // data1, alert, id, tap target, fromNoti, VM flag, fax flag, badge broadcasts
				{ "VMIN-0001", "New voicemail from 23456789", "1112", "HandleMessagingNotification", "VMIN", "TRUE", "FALSE", "1" },
				{ "X", "You get a fax message from 23456789", "1111", "HandleMessagingNotification", "FAXIN", "TRUE", "TRUE", "2" },
				{ "faxok", "Your fax was sent", "1113", "HandleGeneralNotification", "FAXOK", "TRUE", "TRUE", "2" },
				{ "X", "Your fax failed to arrive at the remote side", "1114", "HandleGeneralNotification", "FAXFAIL", "TRUE", "TRUE", "2" },
				{ "PROMO", "Hello", "1115", "HandleGeneralNotification", "OTHERS", "TRUE", "TRUE", "2" } };
		for (String[] k : kinds) {
			deliver(k[0], k[1]);
			int id = Integer.parseInt(k[2]);
			Notification n = notification(id);
			assertEquals(k[1], n.extras.getString(Notification.EXTRA_TEXT));
			// Id 1112 (voicemail) uses the app's icon_vm, 1115 (general) the platform info icon,
			// and the fax ids 1111, 1113 and 1114 the platform email icon.
			assertEquals(id == 1112 ? R.drawable.icon_vm : id == 1115 ? android.R.drawable.ic_menu_info_details
					: android.R.drawable.ic_dialog_email, n.getSmallIcon().getResId());
			assertEquals("com.obmemex.mobile.ifmc.activity." + k[3], tapTarget(id).getComponent().getClassName());
			assertEquals(k[4], tapTarget(id).getStringExtra("fromNoti"));
			assertEquals(k[5], dm.getHaveVMNoti());
			assertEquals(k[6], dm.getHaveFaxNoti());
			assertEquals(Long.parseLong(k[7]), badges());
		}

		// Logged out, a VMIN message posts nothing, so id 1112 still holds the first voicemail's
		// text.
		dm.setIsLogin("NO"); // logged out: dropped
		deliver("VMIN", "Another voicemail");
		assertEquals("New voicemail from 23456789", notification(1112).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aMessageWithoutData1OrAlertStillNotifies() {
		// With data1 null, the message falls to the general kind, id 1115.
		deliver(null, "Hello");
		assertEquals("Hello", notification(1115).extras.getString(Notification.EXTRA_TEXT));
		// With a null alert, a VMIN message still posts under 1112 and sets the VM flag, leaving
		// the general notification's tap target as it was.
		deliver("VMIN", null);
		assertEquals("TRUE", dm.getHaveVMNoti());
		assertEquals("OTHERS", tapTarget(1115).getStringExtra("fromNoti"));
		assertEquals("VMIN", tapTarget(1112).getStringExtra("fromNoti"));
	}

	@Test
	public void tapsOpenTheTabTheyLeadTo() {
		deliver("VMIN", "New voicemail");
		// Robolectric records started activities instead of running them, so each activity in the
		// chain is taken from the recorded start and created by hand.
		Robolectric.buildActivity(HandleMessagingNotification.class, tapTarget(1112)).create();
		Intent startup = shadowApp.getNextStartedActivity();
		assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
		Robolectric.buildActivity(StartupActivity.class, startup).create();
		assertEquals(IFMCMainTabActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		assertEquals("FAXIN", StartupActivity.fromNoti); // the main tabs open on voicemail

		// a general message tapped with nothing else of the app running relaunches it, here in internet-call mode
		dm.setCurrentMode("MODE_INTERNET_CALL");
		deliver("PROMO", "Hello");
		// A task holding a single activity, the handler itself, stands for the app having nothing
		// else open.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = 1;
		task.topActivity = new ComponentName(app, HandleGeneralNotification.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		Robolectric.buildActivity(HandleGeneralNotification.class, tapTarget(1115)).create();
		startup = shadowApp.getNextStartedActivity();
		assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
		Robolectric.buildActivity(StartupActivity.class, startup).create();
		// The stored mode "MODE_INTERNET_CALL" makes StartupActivity start the internet-call tabs
		// rather than the main tabs.
		assertEquals(IFMCInternetCallTabActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		assertEquals("OTHERS", StartupActivity.fromNoti); // the keypad tab

		task.numActivities = 2; // the app is open behind it: nothing more is started
		Robolectric.buildActivity(HandleGeneralNotification.class, tapTarget(1115)).create();
		// The earlier starts were already taken from the queue, so a null here means this tap
		// started nothing.
		assertNull(shadowApp.getNextStartedActivity());
	}
}
