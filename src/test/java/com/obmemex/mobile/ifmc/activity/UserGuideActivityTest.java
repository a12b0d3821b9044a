/*
 * Checks that UserGuideActivity loads the guide HTML from the app's assets into its WebView with
 * built-in zoom enabled. It then reads that same asset to confirm it holds the user guide heading.
 */
package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obmemex.mobile.ifmc.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import replacement.Host;

@RunWith(Host.class)
public class UserGuideActivityTest {

	@Test
	public void loadsTheBundledGuide() throws Exception {
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		WebView web = guide.findViewById(R.id.user_guide_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/user_guide/UserGuide.html", url);
		assertTrue(web.getSettings().getBuiltInZoomControls());
		try (InputStream page = guide.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>IFMC User Guide</h2>"));
		}
	}
}
