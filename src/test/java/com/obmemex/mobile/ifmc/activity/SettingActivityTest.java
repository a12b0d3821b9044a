/*
 * Tests SettingActivity as reached from the More tab. Each outcome is read through DataManipulate
 * and through the drawable resource behind each checkbox. setUp resets the platform server, the
 * SIP login status, the NetworkManager connecting flag and background data, so tests do not depend
 * on one another. Each test then logs in with an account whose profile sets its case: full rights,
 * an alternative login without 3G, or a suspended status. The logout test follows stopped
 * services, cancelled notifications, the removed push token and the More tab's handling of the
 * result.
 */
package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertNotNull;

import replacement.PushServer;

import org.robolectric.Robolectric;

import com.obmemex.mobile.ifmc.MyInstanceIDListenerService;

import com.google.firebase.iid.FirebaseInstanceIdService;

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
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.service.DownloadLogoService;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;

import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.NetworkManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import replacement.Host;
import replacement.PlatformServer;

/** Settings opened from the More tab: the switches, the account status check, password change and logout. */
@RunWith(Host.class)
public class SettingActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reads back what a tap saved, and presets values before a screen opens.
	 */
	private final DataManipulate data = new DataManipulate(app);
	/**
	 * Set by settings() and by the logout test, which later feeds the Settings result back to it.
	 */
	private MoreActivity more;

	@Before
	public void setUp() {
		PlatformServer.reset();
		MobileSipService.getInstance().resetLoginStatus(app);
		// CHANGE_TO_CONNECTING is static, so a value left by another test is cleared here.
		NetworkManager.CHANGE_TO_CONNECTING = false;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
	}

	/** Opens Settings from the More tab. */
	private SettingActivity settings() {
		more = MoreTabs.inTab(MoreActivity.class);
		more.findViewById(R.id.relativeLayout_setting).performClick();
		return MoreTabs.open(SettingActivity.class).get();
	}

	/**
	 * The looper is idled after the click so any dialog or posted work exists before the caller
	 * asserts.
	 */
	private static void click(SettingActivity s, int id) {
		s.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The message of the dialog shown last; answers it with the given button. */
	private String answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog keeps returning the last dialog created even after it closes, so
		// this guards against reading a stale one.
		assertTrue(dialog.isShowing());
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return message;
	}

	private static int image(SettingActivity s, int id) {
		// getCreatedFromResId gives the resource the drawable was loaded from, which tells
		// checked, unchecked and disabled states apart.
		return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theFourSwitchesWithTheirConfirmations() {
		MoreTabs.login("alice@corp.example", "Alice#1001");
		SettingActivity s = settings();
		assertEquals("85230001001", ((TextView) s.findViewById(R.id.setting_commsave_number)).getText().toString());
		// 3G: off at once while the SIP session is not kept up, on after a confirmation
		click(s, R.id.setting_allow3g);
		// Turning 3G off asks nothing while auto-start is off; turning it back on asks first.
		assertEquals("NO", data.getAllow3GClient());
		assertEquals(R.drawable.white_checkbox, image(s, R.id.setting_allow3g));
		click(s, R.id.setting_allow3g);
		assertEquals(s.getString(R.string.setting_allow3g_confirm_msg), answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("YES", data.getAllow3GClient());
		assertEquals(R.drawable.white_checkbox_select, image(s, R.id.setting_allow3g));
		// with the session kept up on mobile data, turning it off asks first
		DialPadActivity.turnAutoStartOn(app, true);
		click(s, R.id.setting_allow3g);
		assertEquals(s.getString(R.string.setting_allow3g_turn_off_confirm_msg), answer(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("YES", data.getAllow3GClient());

		click(s, R.id.setting_private_call);
		assertEquals(s.getString(R.string.setting_private_call_confirm_msg), answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("YES", data.getPrivateCall());
		click(s, R.id.setting_private_call);
		assertEquals("NO", data.getPrivateCall());

		click(s, R.id.setting_force_tunnel);
		assertEquals(s.getString(R.string.setting_force_tunnel_enable_prompt), answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("YES", data.getForceTunnelIn3G());
		click(s, R.id.setting_force_tunnel);
		assertEquals(s.getString(R.string.setting_force_tunnel_cancel_prompt), answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("NO", data.getForceTunnelIn3G());

		// mobile call forward needs the number and the PIN; they are kept when the screen pauses
		click(s, R.id.setting_mobile_call_forward_layout);
		assertEquals(s.getString(R.string.setting_mobile_number_pin_empty), answer(DialogInterface.BUTTON_POSITIVE));
		assertFalse("YES".equals(data.getMobileCallForward()));
		((EditText) s.findViewById(R.id.setting_mobile_number)).setText("91234567");
		((EditText) s.findViewById(R.id.setting_remote_call_forward_pin)).setText("4321");
		click(s, R.id.setting_mobile_call_forward);
		assertEquals("YES", data.getMobileCallForward());
		assertEquals(R.drawable.white_checkbox_select, image(s, R.id.setting_mobile_call_forward));
		// onPause is called directly because the number and PIN are checked as stored once the
		// screen pauses.
		s.onPause();
		assertEquals("91234567", data.getMobileNo());
		assertEquals("4321", data.getMobilePwd());
	}

	@Test
	public void switchesTheProfileDoesNotAllow() {
		MoreTabs.login("alex@altlogin.example", "Alex#1007");
		// Both values are stored before settings() so the screen reads them when it is created.
		data.setAllow3GServer("FALSE"); // as a profile without 3G would have stored it
		data.setAllow3GClient("NO");
		SettingActivity s = settings();
		// alternative-login ids always call privately
		assertEquals("YES", data.getPrivateCall());
		assertFalse(s.findViewById(R.id.setting_private_call).isEnabled());
		assertEquals(R.drawable.white_checkbox_select_disabled, image(s, R.id.setting_private_call));
		// no 3G, so neither 3G nor the forced tunnel can be turned on
		assertEquals(R.drawable.white_checkbox_disabled, image(s, R.id.setting_allow3g));
		assertEquals(R.drawable.white_checkbox_disabled, image(s, R.id.setting_force_tunnel));
		assertFalse(s.findViewById(R.id.setting_force_tunnel).isEnabled());
		click(s, R.id.setting_allow3g);
		// A tap on the disabled 3G switch raises no dialog and changes nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("NO", data.getAllow3GClient());
	}

	@Test
	public void theAccountStatusIsCheckedFirst() {
		MoreTabs.login("sam@corp.example", "Sam#1008");
		SettingActivity s = settings();
		// The suspended status is checked before the switch acts, so private call stays NO after
		// the alert.
		click(s, R.id.setting_private_call);
		assertEquals(s.getString(R.string.login_account_suspended), answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("NO", data.getPrivateCall());
		click(s, R.id.setting_change_pwd);
		// Change password is blocked by the same check and opens no screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		// terminated (as a profile refresh stores it): OK logs out to the login screen
		data.setStatus("terminated");
		click(s, R.id.setting_allow3g);
		assertEquals(s.getString(R.string.login_account_terminated), answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("NO", data.getIsLogin());
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("sam@corp.example", login.getStringExtra("LOGIN_ID"));
		assertTrue(s.isFinishing());
		// The 3G switch is not toggled by this tap, so its stored value stays YES.
		assertEquals("YES", data.getAllow3GClient());
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		MoreTabs.login("alice@corp.example", "Alice#1001");
		SettingActivity s = settings();
		click(s, R.id.setting_change_pwd);
		ChangePasswordActivity change = MoreTabs.open(ChangePasswordActivity.class).get();
		((EditText) change.findViewById(R.id.change_password_newpwd)).setText("Alice2024");
		((EditText) change.findViewById(R.id.change_password_newpwd_re_enter)).setText("Alice2024");
		change.findViewById(R.id.change_password_ok).performClick();
		// The password change finishes off the main thread, so the looper is run until an alert
		// other than the progress dialog is the latest. ProgressDialog is itself an AlertDialog,
		// so it is excluded.
		MoreTabs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The progress dialog must be dismissed before the result alert shows.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals(change.getString(R.string.change_password_success2), answer(DialogInterface.BUTTON_POSITIVE));
		assertTrue(change.isFinishing());
		// The new password must be on the platform server and in local storage.
		assertEquals("Alice2024", PlatformServer.state("alice@corp.example").get("password"));
		assertEquals("Alice2024", data.getPwd());
	}

	@Test
	public void logoutStopsServicesAndReturnsToTheLogin() throws Exception {
		MoreTabs.login("alice@corp.example", "Alice#1001");
		// the push token the app registered at its start (Firebase's INSTANCE_ID_EVENT)
		Robolectric.buildService(MyInstanceIDListenerService.class, new Intent(FirebaseInstanceIdService.ACTION))
				.create().startCommand(0, 1);
		assertNotNull(PushServer.token("alice@corp.example"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Four notifications are posted so the zero count after logout shows that each was
		// cancelled.
		for (int id : new int[] {1001, 1111, 1115, 8023}) {
			notifications.notify(id, new Notification.Builder(app, "ifmc").setSmallIcon(R.drawable.icon22).build());
		}
		// A non-null timer lets the test see logout clear it.
		CommSaveService.timer = new Timer();
		more = MoreTabs.inTab(MoreActivity.class);
		more.findViewById(R.id.relativeLayout_setting).performClick();
		// The request intent is kept so receiveResult can match it to the More tab's pending
		// request.
		Intent toSettings = shadowOf(more).getNextStartedActivityForResult().intent;
		SettingActivity s = MoreTabs.open(SettingActivity.class).get();

		click(s, R.id.setting_logout_btn);
		assertEquals(s.getString(R.string.setting_logout_confirmation), answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("NO", data.getIsLogin());
		assertNull(CommSaveService.timer);
		assertEquals(0, shadowOf(notifications).size());
		// The push token is removed asynchronously, so the looper is run until it is gone.
		MoreTabs.waitFor(() -> PushServer.token("alice@corp.example") == null);
		ShadowApplication host = shadowOf(app);
		// The services are expected in this exact stop order: network checking, then CommSave,
		// then logo download.
		assertEquals(NetWorkCheckingService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		assertEquals(CommSaveService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		assertEquals(DownloadLogoService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

		// the More tab takes the result to the login screen
		shadowOf(more).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		Intent login = host.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("alice@corp.example", login.getStringExtra("LOGIN_ID"));
	}
}
