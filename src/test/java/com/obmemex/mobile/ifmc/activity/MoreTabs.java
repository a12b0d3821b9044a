package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import replacement.PlatformServer;

/**
 * The host's part for the tab tests: a tab host like the main tabs (keypad and more), the
 * activity of a tab under its host, the platform login LoginActivity does with what it stores,
 * and the main looper run while the app's background work finishes.
 */
public class MoreTabs extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost host = getTabHost();
		for (String tag : new String[] {"keypad", "more"}) {
			host.addTab(host.newTabSpec(tag).setIndicator(tag).setContent(t -> new View(this)));
		}
		host.setCurrentTabByTag("more");
	}

	/** The tab host's part (Robolectric starts no tab content): the activity of a tab, with the host as its parent. */
	public static <T extends Activity> ActivityController<T> tab(TabActivity host, String tag, Class<T> type) {
		Intent content = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(type.getName(), content.getComponent().getClassName());
		ActivityController<T> child = Robolectric.buildActivity(type, content);
		shadowOf(child.get()).setParent(host);
		return child.setup();
	}

	/** A tab child under a MoreTabs parent (Robolectric cannot launch children through LocalActivityManager). */
	static <T extends Activity> T inTab(Class<T> type) {
		ActivityController<T> child = Robolectric.buildActivity(type);
		shadowOf(child.get()).setParent(Robolectric.buildActivity(MoreTabs.class).setup().get());
		return child.setup().get();
	}

	/** Opens the next screen the app started, with the intent it was started with. */
	static <T extends Activity> ActivityController<T> open(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Logs in on the platform replacement with the device PIN step and stores what LoginActivity stores on a repeat login. */
	static void login(String id, String pw) {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("0008", PlatformAPI.manualLoginWithDevicePin(id, pw, null, "m", "15", "").getResultCode());
		String pin = PlatformServer.devicePin(id);
		LoginInfo li = PlatformAPI.manualLoginWithDevicePin(id, pw, pin, "m", "15", "");
		UserProfile up = PlatformAPI.manualRetrieveUserProfileWithDevicePin(li.getPid(), li.getUid(), pw, pin);
		assertEquals("0", up.getResultCode());
		app.getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE).edit()
				.putString("LOGIN_ID", id).putString("PID", li.getPid()).putString("UID", li.getUid())
				.putString("PWD", CryptoServices.aesEncryptedByMasterKey(pw)).putString("devicePin", pin)
				.putString("IS_LOGIN", "YES").putString("IS_FIRSTIME_LOGIN", "NO").putString("allow3GClient", "YES")
				.putString("privateCall", "NO").putString("forceTunnelIn3G", "NO").putString("sipNumber", up.getSipNumber())
				.putString("allowBypass", up.getAllowBypass()).putString("status", up.getStatus())
				.putString("iddPrefix", up.getIddPrefix()).putString("iddWhiteList", up.getIDDWhiteList())
				.putString("allow3G", up.getAllow3G()).putString("allow3GVoip", up.getAllow3GVoip())
				.putString("modeOfSelection", "MODE_NONE").commit();
	}

	/** Runs the main looper until done (AsyncTasks work on background threads). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
