/*
 * Covers the saved-number screens opened from the More tab. Each test logs in, opens the list from
 * the number-list row, and drives the add and edit forms through save(). save() fills the fields,
 * taps save and answers the alert, returning its message so each rule can be matched against a
 * string resource. row() cycles the list through pause and resume so it reloads from
 * PhoneNoDbHelper before a row view is built.
 */
package com.obmemex.mobile.ifmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.model.PhoneNo;
import com.obmemex.mobile.ifmc.sqlite.PhoneNoDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import replacement.Host;

/** Saved numbers from the More tab: list, add with its checks, edit, delete. */
@RunWith(Host.class)
public class PhoneNoActivitiesTest {
	/**
	 * Kept so row() can reload the list after other screens have changed the database.
	 */
	private ActivityController<PhoneNoListActivity> list;

	@Before
	public void setUp() {
		// This must run before the login and before any screen touches the database.
		ReflectionHelpers.setStaticField(PhoneNoDbHelper.class, "databaseHelper", null); // the last test's app is gone
		MoreTabs.login("alice@corp.example", "Alice#1001"); // profile IDD prefixes 001,002,1678
		MoreTabs.inTab(MoreActivity.class).findViewById(R.id.relativeLayout_number_list).performClick();
		list = MoreTabs.open(PhoneNoListActivity.class);
	}

	/**
	 * typed[0] is the number and an optional typed[1] the description. A missing description is
	 * set to "" so text from the previous save does not carry over. Every call answers a dialog
	 * with the positive button, so each save must raise one.
	 */
	private static String save(View screen, int number, int description, int saveButton, String... typed) {
		((EditText) screen.findViewById(number)).setText(typed[0]);
		((EditText) screen.findViewById(description)).setText(typed.length > 1 ? typed[1] : "");
		screen.findViewById(saveButton).performClick();
		return answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * The looper is idled before reading, so the dialog posted by the click is showing. It is
	 * idled again after the button, so its handler (finishing a screen, deleting a row) has run
	 * before the caller asserts.
	 */
	private static String answer(int button) {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return message;
	}

	/**
	 * Pause then resume makes the list reload; getView with a null convertView builds a new row
	 * for that position.
	 */
	private View row(int position) {
		list.pause().resume();
		ListView view = list.get().findViewById(R.id.phone_no_list_listview);
		return view.getAdapter().getView(position, null, view);
	}

	@Test
	public void addEditAndDelete() {
		list.get().findViewById(R.id.phone_no_list_add).performClick();
		PhoneNoAddActivity add = MoreTabs.open(PhoneNoAddActivity.class).get();
		View form = add.getWindow().getDecorView();
		int n = R.id.phone_no_add_phone_number, d = R.id.phone_no_add_description, ok = R.id.phone_no_add_save_btn;
		assertEquals(add.getString(R.string.phone_no_add_phone_number_empty), save(form, n, d, ok, ""));
		// A refused number leaves the form open, so the following saves reuse the same screen.
		assertEquals(add.getString(R.string.idd_prefix_activePhone_alert), save(form, n, d, ok, "0028613800138000"));
		assertEquals(add.getString(R.string.idd_prefix_activePhone_alert), save(form, n, d, ok, "0060312345678"));
		assertEquals(add.getString(R.string.phone_no_add_succeeded_msg), save(form, n, d, ok, "91234567", "Office"));
		assertTrue(add.isFinishing());

		View row = row(0);
		assertEquals("91234567", ((TextView) row.findViewById(R.id.phone_no_list_item_phone_number)).getText().toString());
		assertEquals("Office", ((TextView) row.findViewById(R.id.phone_no_list_item_description)).getText().toString());
		row.performClick();
		PhoneNoEditActivity edit = MoreTabs.open(PhoneNoEditActivity.class).get();
		form = edit.getWindow().getDecorView();
		n = R.id.phone_no_edit_phone_number;
		d = R.id.phone_no_edit_description;
		ok = R.id.phone_no_edit_save_btn;
		assertEquals("91234567", ((EditText) form.findViewById(n)).getText().toString());
		assertEquals(edit.getString(R.string.idd_prefix_activePhone_alert), save(form, n, d, ok, "1678123"));
		// Only the number is passed, so the description is saved empty and the list shows "---"
		// for it.
		assertEquals(edit.getString(R.string.phone_no_add_succeeded_msg), save(form, n, d, ok, "98765432"));
		assertTrue(edit.isFinishing());
		row = row(0);
		assertEquals("98765432", ((TextView) row.findViewById(R.id.phone_no_list_item_phone_number)).getText().toString());
		assertEquals("---", ((TextView) row.findViewById(R.id.phone_no_list_item_description)).getText().toString());

		// delete from the list's long-press menu
		row.performLongClick();
		// Item 1 of the long-press menu is delete; it raises a confirmation whose positive button
		// removes the row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(list.get().getString(R.string.common_delete_prompt), answer(DialogInterface.BUTTON_POSITIVE));
		// queryAll returns null, not an empty list, once no numbers remain.
		assertNull(PhoneNoDbHelper.queryAll(list.get()));
		// The list does not consume volume keys and returns false.
		assertFalse(list.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void deleteFromTheEditScreenAndAtMostTen() {
		// Inserts 90000000 to 90000009 directly, skipping the add form's checks.
		for (int i = 0; i < 10; i++) {
			PhoneNo phoneNo = new PhoneNo();
			phoneNo.setPhoneNumber("9000000" + i);
			assertTrue(PhoneNoDbHelper.insert(list.get(), phoneNo));
		}
		// Row 9 holds 90000009, as the delete message shows, so rows are listed in insertion
		// order.
		row(9).findViewById(R.id.phone_no_list_item_phone_edit_btn).performClick();
		MoreTabs.open(PhoneNoEditActivity.class).get().findViewById(R.id.phone_no_edit_delete).performClick();
		assertEquals("Phone number 90000009 is deleted.", answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(9, PhoneNoDbHelper.getTotalCount(list.get()));

		PhoneNo tenth = new PhoneNo();
		tenth.setPhoneNumber("90000010");
		// Nine rows remain after the delete; this brings the count back to ten.
		PhoneNoDbHelper.insert(list.get(), tenth);
		// Called only to reload the list with ten rows before add is tapped.
		row(0);
		list.get().findViewById(R.id.phone_no_list_add).performClick();
		// With ten saved numbers, add shows the maximum alert instead of opening the add screen,
		// and no activity is started.
		assertEquals(list.get().getString(R.string.phone_number_list_maximum), answer(DialogInterface.BUTTON_POSITIVE));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
