/*
 * Runs the address book, contact details, favourites, recents and personal history screens against
 * ContactsProvider, the favourites table and the call history database, following each screen's
 * intents and results by hand. standIns prepares the shared environment, and it and the other
 * helpers are public static and use no test-instance state. Screens that live inside the main tabs
 * are built with tabs() and tab() so that their getParent().getTabHost() works, and screens
 * started for a result are built with open() from the recorded intent. Results are handed back
 * with callOnActivityResult, so a chain such as details to book to favourites is replayed one hop
 * at a time, ending in DialPadActivity.resumeBundle and the keypad tab.
 */
package com.obmemex.mobile.ifmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.activity.FavoritesActivity;
import com.obmemex.mobile.ifmc.sqlite.FavoritesDBAdapter;
import com.obmemex.mobile.ifmc.util.CallHistoryUtil;

import dalvik.system.CloseGuard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import replacement.Host;
import standin.ContactsProvider;

/** The address book, contact details, favourites' dial request and recents, on the contacts stand-in. */
@RunWith(Host.class)
public class ContactsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ContentResolver cr;

	@Before
	public void setUp() {
		standIns();
		// The resolver the tests add contacts through; standIns registers ContactsProvider before
		// it is used.
		cr = app.getContentResolver();
	}

	/** The contacts provider, background tasks run at once, internet-call mode, READ_CONTACTS granted. */
	public static void standIns() {
		Application app = RuntimeEnvironment.getApplication();
		CloseGuard.setEnabled(false); // the screens leave cursors to be collected; keep the report readable
		// Runs AsyncTask background work inline; the results still need the main looper to be
		// idled, as press does.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ContactsProvider.register();
		// clear() wipes keys an earlier test left, such as numOfFavContact, before internet-call
		// mode is set.
		app.getSharedPreferences("com.obmemex.mobile.ifmc", 0).edit().clear()
				.putString("modeOfSelection", "MODE_INTERNET_CALL").commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// resumeBundle is static and outlives a test, so a dial request from an earlier test would
		// otherwise still look pending.
		DialPadActivity.resumeBundle = null;
	}

	/** The main tabs as far as their children use them: getParent().getTabHost(). */
	public static TabActivity tabs() {
		// The three tags are the ones the screens switch between; tests check that
		// getCurrentTabTag() is "keypad" after a dial request. An empty Intent serves as each
		// tab's content, which addTab requires.
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		TabHost host = tabs.getTabHost();
		for (String tag : new String[] { "favourite", "recents", "keypad" })
			host.addTab(host.newTabSpec(tag).setIndicator(tag).setContent(new Intent()));
		return tabs;
	}

	public static <T extends Activity> T tab(Class<T> c, TabActivity tabs) {
		T child = Robolectric.buildActivity(c).setup().get();
		// setParent makes the child's getParent() return tabs, which is where the child looks up
		// the tab host.
		shadowOf(child).setParent(tabs);
		return child;
	}

	public static <T extends Activity> T open(Class<T> c, IntentForResult started) {
		// Builds the requested screen with the very Intent passed to startActivityForResult, so
		// extras such as CONTACT_LOOKUP_KEY arrive as sent.
		return Robolectric.buildActivity(c, started.intent).setup().get();
	}

	public static View row(ListView list, int i) {
		// Each call inflates a new row view for position i with no recycled view, so it reflects
		// the adapter's data at that moment; the view is not attached to the list.
		return list.getAdapter().getView(i, null, list);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	public static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void menu(Activity a, int item) {
		RoboMenu menu = new RoboMenu(a);
		// Builds the menu the activity would show and clicks the item at position item, for
		// example 0 for the first entry.
		a.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(item)).click();
	}

	public static int level(Activity a, int id) {
		// The star's state is read as its drawable level and compared with FAV_LEVEL_SET and
		// FAV_LEVEL_NOTSET.
		return ((ImageView) a.findViewById(id)).getDrawable().getLevel();
	}

	/** Rows the contacts provider has at uri. */
	public static int count(Uri uri) {
		// For a deleted contact's lookup URI the query returns no rows, so count gives 0.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Whether the favourites table holds the contact of this lookup URI. */
	public static boolean favourite(Uri contact) {
		FavoritesDBAdapter favourites = new FavoritesDBAdapter(RuntimeEnvironment.getApplication());
		favourites.open();
		// A lookup URI's path is contacts/lookup/<key>/<id>, so segment 2 is the lookup key the
		// favourites table is searched by.
		Cursor c = favourites.fetchByLookupKey(contact.getPathSegments().get(2));
		boolean found = c.getCount() > 0;
		c.close();
		favourites.close();
		return found;
	}

	@Test
	public void addressBookListsSearchesAddsViewsEditsAndDeletes() {
		// Phones are passed as "type:number"; type 2 is Phone.TYPE_MOBILE, which the screens later
		// label "Mobile".
		Uri ann = ContactsProvider.addContact(cr, "Ann Lee", null, "2:91234567");
		ContactsProvider.addContact(cr, "Bob Tam", null);
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
		ContactActivity book = controller.get();
		ListView list = book.getListView();
		assertEquals(1, list.getAdapter().getCount()); // Bob has no phone
		assertEquals("Ann Lee", text(row(list, 0), R.id.contact_name));
		EditText search = book.findViewById(R.id.SearchEdit);
		// Typing filters the list at once: "zz" matches no name, and clearing the box restores the
		// full list.
		search.setText("zz");
		assertEquals(0, list.getAdapter().getCount());
		search.setText("");

		book.findViewById(R.id.contact_list_add).performClick();
		IntentForResult add = shadowOf(book).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_INSERT, add.intent.getAction());
		assertEquals(Contacts.CONTENT_TYPE, add.intent.getType());
		// The ACTION_INSERT intent is not run; the contact is written straight to the provider, as
		// if the contacts app had saved it.
		ContactsProvider.addContact(cr, "Cid Wong", null, "1:22223333"); // saved in the contacts app
		// Going through restart and resume makes the screen query again, so the new contact
		// appears: two rows, since the contact with no phone is still left out.
		controller.pause().stop().restart().start().resume();
		assertEquals(2, list.getAdapter().getCount());

		// In the long-press menu, item 0 opens details for a result with the contact ID and lookup
		// key, item 1 starts ACTION_EDIT on the contact URI, and item 2 asks before deleting.
		row(list, 0).performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent view = shadowOf(book).getNextStartedActivityForResult().intent;
		assertEquals(ContactDetailsActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(ContentUris.parseId(ann), view.getLongExtra("CONTACT_CONTACT_ID", -1));
		assertEquals(ann.getPathSegments().get(2), view.getStringExtra("CONTACT_LOOKUP_KEY"));
		row(list, 0).performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent edit = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, ContentUris.parseId(ann)), edit.getData());
		row(list, 0).performLongClick();
		shadowOf(dialog()).clickOnItem(2);
		press(AlertDialog.BUTTON_POSITIVE);
		// After the positive button the contact is gone from the provider and from the list,
		// leaving only the one added later.
		assertEquals(0, count(ann));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Cid Wong", text(row(list, 0), R.id.contact_name));
	}

	@Test
	public void contactDetailsShowPhonesAndOrganisationToggleTheFavouriteEditAndDelete() {
		// An organisation and a custom "Office" label are added too; the phone list keeps the
		// order the phones were given in.
		Uri ann = ContactsProvider.addContact(cr, "Ann Lee", "North Co", "2:91234567", "Office:22223333");
		Intent intent = new Intent(app, ContactDetailsActivity.class).putExtra("CONTACT_LOOKUP_KEY",
				ann.getPathSegments().get(2)).putExtra("CONTACT_CONTACT_ID", ContentUris.parseId(ann));
		// With the stored favourite count at 50, tapping the star shows the maximum message and
		// leaves it unset; the count is then lowered to 3 so that adding succeeds.
		app.getSharedPreferences("com.obmemex.mobile.ifmc", 0).edit().putInt("numOfFavContact", 50).commit();
		ActivityController<ContactDetailsActivity> full = Robolectric.buildActivity(ContactDetailsActivity.class, intent)
				.setup();
		full.get().findViewById(R.id.fav_icon).performClick();
		assertEquals(app.getString(R.string.favorite_reach_maximum), message());
		assertEquals(ContactDetailsActivity.FAV_LEVEL_NOTSET, level(full.get(), R.id.fav_icon));
		// Destroyed before the second screen is built, so only one details screen is alive.
		full.pause().stop().destroy();

		app.getSharedPreferences("com.obmemex.mobile.ifmc", 0).edit().putInt("numOfFavContact", 3).commit();
		ContactDetailsActivity d = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
		assertEquals("Ann Lee", text(d.getWindow().getDecorView(), R.id.display_name));
		assertEquals("North Co", text(d.getWindow().getDecorView(), R.id.org_info));
		ListView phones = d.findViewById(R.id.phone_list);
		assertEquals("Mobile", text(row(phones, 0), R.id.line1));
		assertEquals("91234567", text(row(phones, 0), R.id.number));
		assertEquals("Office", text(row(phones, 1), R.id.line1));
		d.findViewById(R.id.fav_icon).performClick();
		// Each tap flips both the star's level and the favourites row for the contact's lookup
		// key.
		assertEquals(ContactDetailsActivity.FAV_LEVEL_SET, level(d, R.id.fav_icon));
		assertTrue(favourite(ann));
		d.findViewById(R.id.fav_icon).performClick();
		assertEquals(ContactDetailsActivity.FAV_LEVEL_NOTSET, level(d, R.id.fav_icon));
		assertFalse(favourite(ann));

		// Item 0 starts editing and finishes the screen, so a new screen is built for item 1,
		// which deletes after confirmation.
		menu(d, 0);
		Intent edit = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, ContentUris.parseId(ann)), edit.getData());
		assertTrue(d.isFinishing());
		d = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
		menu(d, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(ann));
		assertTrue(d.isFinishing());
	}

	@Test
	public void pickedNumberGoesThroughFavouritesToTheKeypadAfterTheIddPrompts() {
		// The stored number carries a prefix and a dash, and the details screen turns it into
		// "+123456" before dialling.
		Uri ann = ContactsProvider.addContact(cr, "Ann Lee", null, "Office:0060-123456");
		TabActivity tabs = tabs();
		FavoritesActivity favourites = tab(FavoritesActivity.class, tabs);
		favourites.findViewById(R.id.favorite_go_addrbook).performClick();
		IntentForResult toBook = shadowOf(favourites).getNextStartedActivityForResult();
		ContactActivity book = open(ContactActivity.class, toBook);
		row(book.getListView(), 0).performClick();
		IntentForResult toDetails = shadowOf(book).getNextStartedActivityForResult();
		ContactDetailsActivity details = open(ContactDetailsActivity.class, toDetails);

		// Tapping the phone row shows two prompts in turn, both with the converted number; each is
		// accepted with its positive button.
		row((ListView) details.findViewById(R.id.phone_list), 0).performClick();
		assertEquals(String.format(app.getString(R.string.idd_prefix_alert_one), "+123456"), message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(String.format(app.getString(R.string.idd_prefix_alert_agree), "+123456"), message());
		press(AlertDialog.BUTTON_POSITIVE);
		// The converted number is also written back to the contact, so the provider now holds
		// "+123456".
		Cursor phone = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + "=?",
				new String[] { String.valueOf(ContentUris.parseId(ann)) }, null);
		phone.moveToFirst();
		assertEquals("+123456", phone.getString(0));
		phone.close();

		assertTrue(details.isFinishing());
		// Each finished screen's result code and intent go to the screen that started it: details
		// to book, then book to favourites.
		shadowOf(book).callOnActivityResult(toDetails.requestCode, shadowOf(details).getResultCode(),
				shadowOf(details).getResultIntent());
		assertTrue(book.isFinishing());
		shadowOf(favourites).callOnActivityResult(toBook.requestCode, shadowOf(book).getResultCode(),
				shadowOf(book).getResultIntent());
		// Favourites leaves the dial request in DialPadActivity.resumeBundle and switches the tabs
		// to the keypad.
		assertEquals("dial", DialPadActivity.resumeBundle.getString("action"));
		assertEquals("+123456", DialPadActivity.resumeBundle.getString("number"));
		assertEquals("keypad", tabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void recentsFilterTheKeypadsCallsAndAPersonalHistoryCallsBack() {
		Uri ann = ContactsProvider.addContact(cr, "Ann Lee", null, "2:91234567");
		long now = System.currentTimeMillis();
		CallHistoryUtil log = new CallHistoryUtil(app).open();
		// Three calls one second apart, each under a different connection code; the first goes to
		// the contact's mobile number with duration "65".
		log.createCallHistory(1007, "65", String.valueOf(now - 3000), false, "85230001001", "91234567");
		log.createCallHistory(1006, "0", String.valueOf(now - 2000), false, "85230001001", "22223333");
		log.createCallHistory(1003, "125", String.valueOf(now - 1000), true, "001442071234567", "85230001001");
		log.close();
		TabActivity tabs = tabs();
		RecentsActivity recents = tab(RecentsActivity.class, tabs);
		ListView list = recents.findViewById(R.id.recents_call_history_list);
		// All three show unfiltered, newest first, so row 0 is the call made 1000 ms ago.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("001442071234567", text(row(list, 0), R.id.recents_row_number));
		RadioGroup filters = recents.findViewById(R.id.recents_connection_type);
		int[] ids = { R.id.recents_idd_connection, R.id.recents_callback_connection, R.id.recents_internet_connection };
		String[] modes = { "IDD", "Call back", "Internet call" };
		// Each filter keeps one row; the loop ends on the internet filter, whose single row is the
		// call to the contact.
		for (int i = 0; i < ids.length; i++) {
			filters.check(ids[i]);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(modes[i], text(row(list, 0), R.id.recents_row_connection_mode));
		}
		View call = row(list, 0);
		assertEquals("Ann Lee", text(call, R.id.recents_row_name));
		// For a number in the contacts, the row shows the name, and the number line shows the
		// phone's type label instead of the digits.
		assertEquals("Mobile", text(call, R.id.recents_row_number));
		// 65 seconds is shown as minutes and seconds: 65 = 1×60 + 5, so "01:05".
		assertEquals("01:05", text(call, R.id.recents_row_duration));
		// The screen does not consume a volume key, which leaves it to the system.
		assertFalse(recents.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// The click starts the personal history screen for a result, passing the row's number.
		list.performItemClick(call, 0, 0);
		IntentForResult toPersonal = shadowOf(recents).getNextStartedActivityForResult();
		assertEquals("91234567", toPersonal.intent.getStringExtra("number"));
		RecentsPersonalActivity personal = open(RecentsPersonalActivity.class, toPersonal);
		assertEquals("Ann Lee", text(personal.getWindow().getDecorView(), R.id.personal_display_name).trim());
		assertNotNull(((ImageView) personal.findViewById(R.id.personal_photo)).getDrawable());
		// Only one of the three calls was with this number, so the history holds one entry; the
		// add-to-contact button is hidden because the number belongs to a contact.
		assertEquals(1, ((LinearLayout) personal.findViewById(R.id.personal_history_list)).getChildCount());
		assertEquals(View.GONE, personal.findViewById(R.id.ifmc_recents_btn_add_to_contact).getVisibility());
		personal.findViewById(R.id.personal_fav_icon).performClick();
		// After the tap the star's level is 0, while the favourites table now holds the contact.
		assertEquals(0, level(personal, R.id.personal_fav_icon));
		assertTrue(favourite(ann));

		// The call button ends the screen with a result that recents turns into a dial request for
		// the keypad tab.
		personal.findViewById(R.id.recents_personal_call_button).performClick();
		shadowOf(recents).callOnActivityResult(toPersonal.requestCode, shadowOf(personal).getResultCode(),
				shadowOf(personal).getResultIntent());
		assertEquals("dial", DialPadActivity.resumeBundle.getString("action"));
		assertEquals("91234567", DialPadActivity.resumeBundle.getString("number"));
		assertEquals("keypad", tabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void unknownNumberOffersAddingAContactAndRecentsAskForReadContacts() {
		RecentsPersonalActivity personal = Robolectric.buildActivity(RecentsPersonalActivity.class,
				new Intent(app, RecentsPersonalActivity.class).putExtra("number", "22223333")).setup().get();
		// For a number not in the contacts the star is hidden, and the add button starts
		// ACTION_INSERT with the number in the "phone" extra.
		assertEquals(View.GONE, personal.findViewById(R.id.personal_fav_icon).getVisibility());
		personal.findViewById(R.id.ifmc_recents_btn_add_to_contact).performClick();
		Intent add = shadowOf(personal).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("22223333", add.getStringExtra("phone"));

		// With READ_CONTACTS denied, building recents shows the prompt; its neutral button opens
		// the app's details settings, and recents stays open.
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		RecentsActivity recents = tab(RecentsActivity.class, tabs());
		assertTrue(message().startsWith("To enable contact list"));
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent settings = shadowOf(recents).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertFalse(recents.isFinishing());
	}
}
