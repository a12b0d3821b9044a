/*
 * Checks the logo splash over two launches after a sign-in that stored a company logo URL. With
 * needDownloadLogo set to TRUE, the first splash shows the app's built-in 48-pixel-wide image,
 * starts DownloadLogoService and writes the flag back as FALSE. The test then runs that service by
 * hand until it stops itself, after which the saved file name is "companyLogo" and the splash
 * moves on to the main tabs. A second splash shows the 64 by 32 company bitmap.
 */
package com.obmemex.mobile.ifmc.activity;

import static com.obmemex.mobile.ifmc.activity.Way.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.service.DownloadLogoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import replacement.Host;

/** The splash after a login: DownloadLogoService fetches the company logo when flagged, the next splash shows it. */
@RunWith(Host.class)
public class LogoActivityTest {

	@Before
	public void setUp() {
		phone(true);
	}

	/**
	 * The casts throw ClassCastException unless the logo view holds a BitmapDrawable, so each size
	 * check also confirms the drawable type.
	 */
	private static Bitmap logo(LogoActivity splash) {
		return ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.logo_img)).getDrawable()).getBitmap();
	}

	@Test
	public void downloadsTheFlaggedLogoShowsTheSavedOneAndOpensTheTabs() {
		until(signIn("alex@altlogin.example", "Alex#1007")::isFinishing);
		assertTrue(prefs().getString("companyLogoUrl", "").startsWith("https://api.example:7002/companyLogo/"));
		prefs().edit().putString("needDownloadLogo", "TRUE").commit();

		LogoActivity splash = (LogoActivity) open(next());
		assertEquals(48, logo(splash).getWidth()); // the app's own, no company logo yet
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals(DownloadLogoService.class.getName(), download.getComponent().getClassName());
		assertEquals("FALSE", prefs().getString("needDownloadLogo", ""));
		// Robolectric only records the start request, so the service is built from the recorded
		// intent and its start command is driven here with flags 0 and start id 1.
		ServiceController<DownloadLogoService> service = Robolectric.buildService(DownloadLogoService.class, download).create();
		service.startCommand(0, 1);
		until(() -> shadowOf((Service) service.get()).isStoppedBySelf());
		assertEquals("companyLogo", prefs().getString("COMPANY_LOGO_FILE_NAME", ""));
		until(splash::isFinishing);
		assertStarted(IFMCMainTabActivity.class);

		splash = (LogoActivity) open(new Intent(app(), LogoActivity.class));
		assertEquals(64, logo(splash).getWidth()); // the company's (replacement.CompanyLogo)
		assertEquals(32, logo(splash).getHeight());
		// No second download starts, because the first splash already reset the flag to FALSE.
		assertEquals(null, shadowOf(app()).getNextStartedService());
	}
}
