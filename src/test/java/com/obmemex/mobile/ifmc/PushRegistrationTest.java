/*
 * Checks that the push token reaches PushServer under the login id kept in DataManipulate, both
 * through MyInstanceIDListenerService on a token refresh and through direct
 * GCMServerUtilities.register calls. Whether registration succeeds depends on the stored password,
 * which is kept encrypted with the master key and must match what the platform replacement holds
 * for the account. loggedIn resets both server replacements and stores the id, encrypted password
 * and login flag before every test, so each test starts with no token registered.
 */
package com.obmemex.mobile.ifmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.util.CryptoServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.Host;
import replacement.PlatformServer;
import replacement.PushServer;

/** The push token registered with the push server's replacement (SettingActivityTest shows the logout's unregister). */
@RunWith(Host.class)
public class PushRegistrationTest {
	private static final String ALICE = "alice@corp.example";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DataManipulate dm = new DataManipulate(app);

	@Before
	public void loggedIn() {
		PlatformServer.reset();
		PushServer.reset();
		dm.setLoginID(ALICE); // as LoginActivity keeps it: the password encrypted
		// Stored the way the service expects to read it, encrypted; tests that store the password
		// differently expect registration to fail.
		dm.setPwd(CryptoServices.aesEncryptedByMasterKey("Alice#1001"));
		dm.setIsLogin("YES");
	}

	@Test
	public void tokenRefreshRegisters() throws Exception {
		// Firebase's part: a new token, then the INSTANCE_ID_EVENT to the app's listener service
		FirebaseInstanceId.getInstance().deleteInstanceId();
		Robolectric.buildService(MyInstanceIDListenerService.class, new Intent(FirebaseInstanceIdService.ACTION))
				.create().startCommand(0, 1);
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, MyInstanceIDListenerService.getToken());
		assertEquals(token, PushServer.token(ALICE));
	}

	@Test
	public void aChangedPasswordIsRefused() {
		// A stored password that doesn't match the account, here also left unencrypted, makes
		// register return false and leaves no token for ALICE.
		dm.setPwd("Alice#1000");
		assertFalse(GCMServerUtilities.register(app, "some-token"));
		assertNull(PushServer.token(ALICE));
	}

	@Test
	public void aPasswordWithFormCharactersRegisters() {
		// &, =, + and % all have meaning in form-encoded bodies; registering with them checks the
		// password arrives at the server intact.
		String pw = "Alice&pw=1+2%";
		// A login with a null pin makes the server issue a device pin, which the password change
		// below needs.
		PlatformAPI.manualLoginWithDevicePin(ALICE, "Alice#1001", null, "GOOGLE-Pixel", "15", "359000000000001");
		String pin = PlatformServer.devicePin(ALICE);
		// Result code "0" means the server accepted the change, so the stored password below
		// matches the server's.
		assertEquals("0", PlatformAPI.changeUserPasswordWithDevicePin("P1001", "u1001", "Alice#1001", pw, pin).getResultCode());
		dm.setPwd(CryptoServices.aesEncryptedByMasterKey(pw));
		assertTrue(GCMServerUtilities.register(app, "some-token"));
		assertEquals("some-token", PushServer.token(ALICE));
	}
}
