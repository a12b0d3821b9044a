/*
 * Checks MoreActivity as a tab child under a MoreTabs host. Each row click is read back from the
 * shadow's queue of activities started for a result. A result fed back as if it came from the
 * voicemail screen must pass its number to DialPadActivity and switch the host to the keypad tab.
 */
package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;

import com.obmemex.mobile.ifmc.ConferenceActivity;
import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import replacement.Host;

/** The More tab's rows and what it does with the results of the screens it opens (logout: SettingActivityTest). */
@RunWith(Host.class)
public class MoreActivityTest {

	@Test
	public void eachRowOpensItsScreen() {
		MoreActivity more = MoreTabs.inTab(MoreActivity.class);
		// rows and screens are parallel arrays, so a new row needs its screen added at the same
		// index in both.
		int[] rows = {R.id.relativeLayout_number_list, R.id.relativeLayout_setting, R.id.relativeLayout_help,
				R.id.relativeLayout_tutorial, R.id.relativeLayout_aboutus, R.id.relativeLayout_voicemail,
				R.id.relativeLayout_conference, R.id.relativeLayout_user_guide};
		Class<?>[] screens = {PhoneNoListActivity.class, SettingActivity.class, HelpActivity.class,
				TutorialActivity.class, AboutUsActivity.class, VoicemailActivityLite.class, ConferenceActivity.class,
				UserGuideActivity.class};
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			IntentForResult started = shadowOf(more).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			// Only Settings at index 1 (REQUEST_LOGOUT) and voicemail at index 5 (1001) carry a
			// request code; every other row is recorded with -1.
			assertEquals(i == 1 ? MoreActivity.REQUEST_LOGOUT : i == 5 ? 1001 : -1, started.requestCode);
		}
	}

	@Test
	public void aNumberPickedFromVoicemailIsDialledOnTheKeypad() {
		MoreActivity more = MoreTabs.inTab(MoreActivity.class);
		TabActivity tabs = (TabActivity) more.getParent();
		more.findViewById(R.id.relativeLayout_voicemail).performClick();
		Intent voicemail = shadowOf(more).getNextStartedActivityForResult().intent;
		// resumeBundle is static, so it is cleared first; a bundle left by an earlier test could
		// otherwise satisfy the asserts below.
		DialPadActivity.resumeBundle = null;
		// This delivers the result to the More tab under the voicemail request, with the picked
		// number in CONTACT_RESULT_NUMBER.
		shadowOf(more).receiveResult(voicemail, Activity.RESULT_OK, new Intent().putExtra("CONTACT_RESULT_NUMBER", "85230001002"));
		assertEquals("dial", DialPadActivity.resumeBundle.getString("action"));
		assertEquals("85230001002", DialPadActivity.resumeBundle.getString("number"));
		assertEquals("keypad", tabs.getTabHost().getCurrentTabTag());

	}
}
