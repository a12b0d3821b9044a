package com.obmemex.mobile.ifmc.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obmemex.mobile.ifmc.api.DataManipulate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The host's part for tests: creates and starts the services the app starts, destroys those it stops, runs the main looper. */
public class ServiceHost {
	private final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** The services the app stopped, in order. */
	public final List<String> stopped = new ArrayList<String>();

	public ServiceHost(Application app) {
		this.app = app;
	}

	/** Starts a service afresh, as the app starts it, destroying a running one first. */
	public void restart(Class<? extends Service> type) {
		ServiceController<? extends Service> last = services.remove(type.getName());
		if (last != null) {
			last.destroy();
		}
		services.put(type.getName(), Robolectric.buildService(type).create().startCommand(0, 1));
	}

	/** Hosts until done holds (40 s at most). */
	@SuppressWarnings("unchecked")
	public void until(BooleanSupplier done) throws Exception {
		ShadowApplication shadowApp = shadowOf(app);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			boolean pending = !main.isIdle(); // what is queued now came after the stops below
			for (Intent i; (i = shadowApp.getNextStoppedService()) != null;) {
				stopped.add(i.getComponent().getClassName());
				ServiceController<? extends Service> service = services.remove(i.getComponent().getClassName());
				if (service != null) {
					service.destroy();
				}
			}
			for (Intent i; (i = shadowApp.getNextStartedService()) != null;) {
				String name = i.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), i).create());
				}
				services.get(name).withIntent(i).startCommand(0, 1);
			}
			if (pending) {
				main.runOneTask();
			} else {
				Thread.sleep(10);
			}
		}
	}

	/**
	 * What a stored profile holds for the SIP login, as LoginActivity keeps it, for tests that
	 * start without a login.
	 */
	public static void storeSipProfile(Context context, String sipAuthUser, String sipPwd) {
		DataManipulate data = new DataManipulate(context);
		data.setSipAuthUser(sipAuthUser);
		data.setSipPwd(sipPwd);
		data.setSbcDomain("voice.example");
		data.setSipPort("5060");
		data.setSbcIpG711("sip.carrier.example");
		data.setSbcIpLbc("sip.carrier.example");
		data.setAllowBypass("TRUE");
	}

	/** Lets what MobileSipService's backend thread still has queued (a close) run, then destroys the services. */
	public void stopAllAfterSipBackend() throws Exception {
		CountDownLatch drained = new CountDownLatch(1);
		MobileSipService.getInstance().getBackendHandler().post(drained::countDown);
		until(() -> drained.getCount() == 0);
		stopAll();
	}

	/** Destroys the services still running. */
	public void stopAll() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
	}
}
