package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.service.CommSaveService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.PlatformServer;

/** The user's and the host's part in the way-in tests: taps and typing, the activities the app starts, its dialogs. */
final class Way {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
	}

	/** A phone on mobile data that has READ_PHONE_STATE and lets the app ignore battery optimisation; the terms accepted when asked. */
	static void phone(boolean termsAccepted) {
		PlatformServer.reset();
		CommSaveService.alertStatusPrompt = 0; // no terminated-account alert left over from another test
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		if (termsAccepted) {
			prefs().edit().putBoolean("firstTimeStartCS", false).commit();
		}
	}

	/** Taps the launcher icon: StartupActivity, then the screen it opens. */
	static Activity launch() {
		Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		return open(next());
	}

	/** The next activity the app asked for. */
	static Intent next() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void assertStarted(Class<?> cls) {
		assertEquals(cls.getName(), next().getComponent().getClassName());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done (background tasks and the replacement servers answer meanwhile). */
	static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the next alert (not a progress spinner) and returns its message. */
	static String awaitDialog() {
		until(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	static String string(int id) {
		return app().getString(id);
	}

	static void enter(LoginActivity login, String id, String pw) {
		type(login, R.id.login_id, id);
		type(login, R.id.login_pwd, pw);
		click(login, R.id.login_login_btn);
	}

	/** On the PIN screen opened by request: enters the PIN, taps Login and hands the result back to the login screen. */
	static void pin(LoginActivity login, Intent request, String pin) {
		pin(login, request, (DevicePinActivity) open(request), pin);
	}

	static void pin(LoginActivity login, Intent request, DevicePinActivity screen, String pin) {
		type(screen, R.id.ifmc_device_pin_input, pin);
		click(screen, R.id.ifmc_device_pin_login_btn);
		until(screen::isFinishing);
		shadowOf(login).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** A first login from this phone: the login, the PIN mail's dialog and the PIN screen with the PIN the server sent. */
	static LoginActivity signIn(String id, String pw) {
		LoginActivity login = (LoginActivity) launch();
		enter(login, id, pw);
		assertEquals(string(R.string.ifmc_device_pin_sent_okay), awaitDialog());
		press(AlertDialog.BUTTON_POSITIVE);
		pin(login, next(), PlatformServer.devicePin(id));
		return login;
	}
}
