/*
 * Checks VoicemailContactDetailsActivity on one contact, Ann Lee, who has two numbers. It covers
 * the header and phone labels and the favourite toggle. It then checks that a number is refused
 * while no call mode is on, that three IDD prefix prompts come before a number is returned, and
 * the edit and delete menu items. ContactsTest supplies the helpers that read rows, icon levels,
 * dialogs and menus.
 */
package com.obmemex.mobile.ifmc.activity;

import static com.obmemex.mobile.ifmc.ContactsTest.count;
import static com.obmemex.mobile.ifmc.ContactsTest.favourite;
import static com.obmemex.mobile.ifmc.ContactsTest.level;
import static com.obmemex.mobile.ifmc.ContactsTest.menu;
import static com.obmemex.mobile.ifmc.ContactsTest.message;
import static com.obmemex.mobile.ifmc.ContactsTest.press;
import static com.obmemex.mobile.ifmc.ContactsTest.row;
import static com.obmemex.mobile.ifmc.ContactsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;

import com.obmemex.mobile.ifmc.ContactsTest;
import com.obmemex.mobile.ifmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.Host;
import standin.ContactsProvider;

@RunWith(Host.class)
public class VoicemailContactDetailsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the activity with the extras it reads: the lookup key from segment 2 of the contact
	 * URI and the numeric contact id.
	 */
	private VoicemailContactDetailsActivity open(Uri contact) {
		return Robolectric.buildActivity(VoicemailContactDetailsActivity.class, new Intent(app,
				VoicemailContactDetailsActivity.class).putExtra("CONTACT_LOOKUP_KEY", contact.getPathSegments().get(2))
				.putExtra("CONTACT_CONTACT_ID", ContentUris.parseId(contact))).setup().get();
	}

	@Test
	public void senderDetailsPickANumberAfterThePromptsToggleTheFavouriteEditAndDelete() {
		ContactsTest.standIns();
		SharedPreferences sp = app.getSharedPreferences("com.obmemex.mobile.ifmc", 0);
		// iddPrefix holds two comma-separated prefixes, and MODE_NONE starts the test with no call
		// mode on.
		sp.edit().putString("iddPrefix", "009,1678").putString("modeOfSelection", "MODE_NONE").commit();
		Uri ann = ContactsProvider.addContact(app.getContentResolver(), "Ann Lee", "North Co", "3:0091-23456789",
				"Home line:22223333");
		VoicemailContactDetailsActivity details = open(ann);
		View header = details.getWindow().getDecorView();
		assertEquals("Ann Lee", text(header, R.id.display_name));
		assertEquals("North Co", text(header, R.id.org_info));
		ListView phones = details.findViewById(R.id.phone_list);
		assertEquals("Work", text(row(phones, 0), R.id.line1));
		assertEquals("Home line", text(row(phones, 1), R.id.line1));
		details.findViewById(R.id.fav_icon).performClick();
		// FAV_LEVEL_SET is the star icon's drawable level while the contact is a favourite; the
		// second tap clears the favourite flag in the provider again.
		assertEquals(VoicemailContactDetailsActivity.FAV_LEVEL_SET, level(details, R.id.fav_icon));
		assertTrue(favourite(ann));
		details.findViewById(R.id.fav_icon).performClick();
		assertFalse(favourite(ann));

		row(phones, 1).performClick(); // no call mode on: the number is not taken
		assertEquals(app.getString(R.string.imap_call_not_in_mode), message());
		assertFalse(details.isFinishing());
		sp.edit().putString("modeOfSelection", "MODE_CALL_BACK").commit();
		row(phones, 0).performClick();
		// With call mode on, picking row 0 brings up three prompts in this order, each formatted
		// with +123456789. Answering all three with the negative button returns 009123456789 as
		// the result.
		int[] prompts = { R.string.idd_prefix_alert_one, R.string.idd_prefix_alert_two, R.string.idd_prefix_alert_three };
		for (int prompt : prompts) {
			assertEquals(String.format(app.getString(prompt), "+123456789"), message());
			press(AlertDialog.BUTTON_NEGATIVE);
		}
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		assertEquals("009123456789", shadowOf(details).getResultIntent().getStringExtra("CONTACT_RESULT_NUMBER"));

		// A fresh activity for each menu item, since the previous one has finished; item 0 starts
		// ACTION_EDIT on the contact's Contacts URI.
		details = open(ann);
		menu(details, 0);
		Intent edit = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, ContentUris.parseId(ann)), edit.getData());
		details = open(ann);
		// Item 1 asks for confirmation; the positive button removes the contact, so count gives 0,
		// and the screen closes.
		menu(details, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(ann));
		assertTrue(details.isFinishing());
	}
}
