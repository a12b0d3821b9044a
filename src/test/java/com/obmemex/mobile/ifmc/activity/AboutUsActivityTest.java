/*
 * Runs AboutUsActivity through its full setup and checks the version label reads "Version 1.0.0",
 * so this expectation must change whenever the app's version does.
 */
package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obmemex.mobile.ifmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import replacement.Host;

@RunWith(Host.class)
public class AboutUsActivityTest {

	@Test
	public void showsTheManifestVersion() {
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.aboutus_app_version_id)).getText().toString());
	}
}
