/*
 * Seeds three contacts, stores a favourite for each with a placeholder name, then deletes one
 * contact and opens FavoritesActivity as a tab. The list shows only the contacts that still exist,
 * with names and companies taken from the contacts rather than from the stored rows, and hides the
 * company line when there is none, even in a recycled row. The test then taps a row to open
 * ContactDetailsActivity, removes a favourite through the long-click dialog without touching its
 * contact, and opens the address book. Finally it checks that a volume key is not consumed.
 */
package com.obmemex.mobile.ifmc.activity;

import static com.obmemex.mobile.ifmc.ContactsTest.count;
import static com.obmemex.mobile.ifmc.ContactsTest.dialog;
import static com.obmemex.mobile.ifmc.ContactsTest.press;
import static com.obmemex.mobile.ifmc.ContactsTest.row;
import static com.obmemex.mobile.ifmc.ContactsTest.tab;
import static com.obmemex.mobile.ifmc.ContactsTest.tabs;
import static com.obmemex.mobile.ifmc.ContactsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.obmemex.mobile.ifmc.ContactActivity;
import com.obmemex.mobile.ifmc.ContactDetailsActivity;
import com.obmemex.mobile.ifmc.ContactsTest;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.sqlite.FavoritesDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import replacement.Host;
import standin.ContactsProvider;

@RunWith(Host.class)
public class FavoritesActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void favouritesFollowTheContactsShowCompaniesViewDeleteAndOpenTheAddressBook() {
		ContactsTest.standIns();
		ContentResolver cr = app.getContentResolver();
		Uri ann = ContactsProvider.addContact(cr, "Ann Lee", "North Co", "2:91234567");
		Uri bob = ContactsProvider.addContact(cr, "Bob Tam", null, "2:98765432");
		Uri cid = ContactsProvider.addContact(cr, "Cid Wong", null, "2:22223333");
		FavoritesDBAdapter stored = new FavoritesDBAdapter(app);
		stored.open();
		for (Uri contact : new Uri[] { ann, bob, cid }) // names as they were when they were added
			stored.insertData(ContentUris.parseId(contact), contact.getPathSegments().get(2), "old name");
		stored.close();
		// Cid is deleted after being stored as a favourite, so the list must leave him out and
		// show 2 rows.
		cr.delete(cid, null, null);

		FavoritesActivity favourites = tab(FavoritesActivity.class, tabs());
		ListView list = favourites.findViewById(R.id.favorite_listview);
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("Ann Lee", text(first, R.id.favorite_name));
		assertEquals("North Co", text(first, R.id.favorite_company_name));
		assertEquals(View.VISIBLE, first.findViewById(R.id.favorite_company_name).getVisibility());
		assertEquals("Bob Tam", text(row(list, 1), R.id.favorite_name));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.favorite_company_name).getVisibility());
		// Passing Ann's row, whose company line is visible, as the row to reuse checks that the
		// adapter hides the line again for Bob.
		View reused = list.getAdapter().getView(1, row(list, 0), list); // Bob in Ann's row
		assertEquals(View.GONE, reused.findViewById(R.id.favorite_company_name).getVisibility());
		// The stored favourite count matches the rows listed, 2, not the 3 stored.
		assertEquals(2, app.getSharedPreferences("com.obmemex.mobile.ifmc", 0).getInt("numOfFavContact", 0));

		first.performClick();
		IntentForResult view = shadowOf(favourites).getNextStartedActivityForResult();
		assertEquals(ContactDetailsActivity.class.getName(), view.intent.getComponent().getClassName());
		assertEquals(ContentUris.parseId(ann), view.intent.getLongExtra("CONTACT_CONTACT_ID", -1));
		row(list, 1).performLongClick();
		// The second item of the long-click dialog, confirmed with the positive button, removes
		// the favourite.
		shadowOf(dialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, count(bob)); // the contact stays

		favourites.findViewById(R.id.favorite_go_addrbook).performClick();
		IntentForResult book = shadowOf(favourites).getNextStartedActivityForResult();
		assertEquals(ContactActivity.class.getName(), book.intent.getComponent().getClassName());
		// False means the activity leaves volume keys to the system.
		assertFalse(favourites.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}
}
