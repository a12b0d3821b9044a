/*
 * Shows the user's saved favorite contacts in a list and lets them open a contact's details,
 * delete a favorite, or pick a contact from the address book to dial. The favorites database
 * adapter is opened in onCreate and closed in onDestroy. Each onResume starts an
 * UpdateAdapterTask, which reads all rows off the UI thread, stores the row count in shared
 * preferences, and then on the UI thread installs the new cursor in myCursor behind a fresh
 * MyCursorAdapter. onPause cancels any pending task and closes the cursor, so the list is reloaded
 * on every return. A number picked from the address book goes to the keypad tab through a static
 * bundle on DialPadActivity.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.ContactActivity;
import com.obmemex.mobile.ifmc.ContactDetailsActivity;
import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.RecentsActivity;
import com.obmemex.mobile.ifmc.sqlite.FavoritesDBAdapter;
import com.obmemex.mobile.ifmc.util.Constants;

/**
 * Runs as a tab inside a TabActivity: both the Back handling and the contact-pick result cast
 * getParent() to TabActivity to switch tabs.
 */
public class FavoritesActivity extends Activity {
	private Button goAddrBook;
	private ListView favListView;
	private FavoritesDBAdapter mFavoritesDBAdapter;
	/**
	 * Row count of the most recently installed cursor, set in onPostExecute.
	 */
	private int count;
	/**
	 * Application preferences; the loader writes the current favorite count here under
	 * "numOfFavContact".
	 */
	SharedPreferences sp = null;
	public static int maxNumOfFav = 50;
	/**
	 * Used both for address-book picks and for detail screens, so onActivityResult treats any
	 * RESULT_OK carrying CONTACT_RESULT_NUMBER from either one as a number to dial.
	 */
	static final int PICK_CONTACT_REQUEST = 0;

	/**
	 * The latest loader, replaced by UpdateAdapter and cancelled in onPause.
	 */
	private UpdateAdapterTask updateAdapterTask = null;
	
	// cursor
	private Cursor myCursor = null;

	final static String debug_tag = "Favorites";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		goAddrBook = (Button) findViewById(R.id.favorite_go_addrbook);
		favListView = (ListView) findViewById(R.id.favorite_listview);

		sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);

		goAddrBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent addrBook = new Intent(FavoritesActivity.this,
						ContactActivity.class);
				// The chosen number comes back through onActivityResult with PICK_CONTACT_REQUEST.
				startActivityForResult(addrBook, PICK_CONTACT_REQUEST);
			}

		});

		if (!Constants.release) {
			Log.e(debug_tag, "call oncreate");
		}

		// initialize favorites database
		mFavoritesDBAdapter = new FavoritesDBAdapter(getApplicationContext());

		// Must be opened here, because onResume, which always follows onCreate, starts the task
		// that queries this adapter.
		mFavoritesDBAdapter.open();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on every resume picks up favorites added or removed while this tab was hidden.
		UpdateAdapter();

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (updateAdapterTask != null) {
			if (!updateAdapterTask.isCancelled()) {
				// cancel(false) does not interrupt doInBackground; the task then gets onCancelled
				// instead of onPostExecute and closes its own cursor there.
				updateAdapterTask.cancel(false);
			}
		}
		updateAdapterTask = null;
		if (myCursor != null) {
			// Locks on the same cursor object that setChildView synchronizes on while binding
			// rows.
			synchronized (myCursor) {
				if (!myCursor.isClosed())
					myCursor.close();
			}
		}
		// Cleared so that the next onPostExecute does not close an already closed cursor.
		myCursor = null;
	}

	public void UpdateAdapter() {
		// Cancelling the previous task means only the newest query is shown, because a cancelled
		// task returns early from onPostExecute.
		if (updateAdapterTask != null) {
			updateAdapterTask.cancel(false);
		}
		updateAdapterTask = new UpdateAdapterTask();
		updateAdapterTask.execute();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back switches the parent tab host to the keypad tab instead of leaving. Other keys get
		// their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((TabActivity) getParent()).getTabHost()
					.setCurrentTabByTag("keypad");
			// Returning true consumes Back, so the activity is not finished.
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A contact number returned here is dialed from the keypad tab
		if (requestCode == PICK_CONTACT_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Checking if return Intent has Bundle with contact number
				if (data != null
						&& data.hasExtra("CONTACT_RESULT_NUMBER") != false
						&& data.getStringExtra("CONTACT_RESULT_NUMBER") != null) {

					String num = data.getStringExtra("CONTACT_RESULT_NUMBER");

					// dial the selected contact
					DialPadActivity.resumeBundle = new Bundle();
					// The bundle is filled in before the tab switch below, so it is already set
					// when the keypad tab comes forward.
					DialPadActivity.resumeBundle.putString("from",
							RecentsActivity.class.getSimpleName());
					DialPadActivity.resumeBundle.putString("action", "dial");
					DialPadActivity.resumeBundle.putString("number", num);

					((TabActivity) getParent()).getTabHost()
							.setCurrentTabByTag("keypad");

				}
			}
		}

	}

	/**
	 * Loads the favorites cursor in the background and hands it to the activity on the UI thread.
	 * If cancelled, the task closes the cursor itself.
	 */
	private class UpdateAdapterTask extends AsyncTask<Void, Void, Void> {
		private Cursor cursor = null;

		@Override
		protected Void doInBackground(Void... unused) {

			// Kept in a field so that either onPostExecute or onCancelled can take ownership of
			// it.
			cursor = mFavoritesDBAdapter.fetchAllData(FavoritesActivity.this);

			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("numOfFavContact", cursor.getCount());
			// commit() writes synchronously, which is acceptable here because this runs off the UI
			// thread.
			edit.commit();

			return null;
		}

		@Override
		protected void onCancelled() {
			// When cancelled, onCancelled runs in place of onPostExecute, so this is the only
			// place this task's cursor gets closed.
			if (cursor != null)
				cursor.close();
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (isCancelled()) {
				return;
			}
			// The previous cursor is closed before the new one replaces it.
			if (myCursor != null)
				myCursor.close();
			myCursor = cursor;

			// A null cursor leaves the current list adapter in place.
			if (myCursor == null || myCursor.getCount() < 0) {
			} else {// update cursor
				count = myCursor.getCount();

				if (!Constants.release)
					Log.i("IFMC", "total favorites is: " + String.valueOf(count));
				// A new adapter is built for each load, wrapping the cursor that was just
				// installed.
				favListView
						.setAdapter(new MyCursorAdapter(
								FavoritesActivity.this, myCursor));
			}
		}

	}

	/**
	 * Binds favorite rows to favorite_item views. It adds the contact's organization from the
	 * contacts provider, a click to open details, and a long-press menu to view or delete.
	 */
	public class MyCursorAdapter extends CursorAdapter {
		private LayoutInflater mLayoutInflater;

		public MyCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Recycled views are refilled here. newView also fills its view, so both paths call
		 * setChildView.
		 */
		public void bindView(View view, Context context, Cursor cursor) {

			setChildView(view, cursor);
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// set the layout of each list element of favorites to be view
			View list_element_layout = mLayoutInflater.inflate(
					R.layout.favorite_item, null);
			setChildView(list_element_layout, cursor);

			return list_element_layout;
		}

		private void setChildView(final View view, Cursor cursor) {

			// Locks on the cursor, the same object onPause locks on before closing it.
			synchronized (cursor) {
				// set name
				((TextView) view.findViewById(R.id.favorite_name))
						.setText(cursor.getString(cursor
								.getColumnIndex("name")));

				// set organization name

				final long _id = cursor.getLong(cursor
						.getColumnIndex(BaseColumns._ID));
				// "fav_id" holds the contacts-provider contact id and is used as CONTACT_ID in the
				// organization query below; _id is the favorites table row used for deletion.
				final long contactId = cursor.getLong(cursor
						.getColumnIndex("fav_id"));

				final String lookupKey = cursor.getString(cursor
						.getColumnIndex("fav_lookup_key"));

				String orgName = null;

				// Which columns to return (all columns)
				String[] projection = null;

				// Which rows to return (organization rows of the contact)
				String selection = ContactsContract.Data.CONTACT_ID + " = ? AND "
						+ ContactsContract.Data.MIMETYPE + " = ?";

				// Selection arguments (contact id and organization mimetype)
				String[] selectionArgs = { contactId + "",
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

				// No sort order
				String orderBy = null;

				// Query the organization of the contact
				Cursor orgCursor = getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, projection,
						selection, selectionArgs, orderBy);

				// This is one provider query per bound row, run on the UI thread. The first
				// organization row's COMPANY is used, and with no rows orgName stays null.
				if (orgCursor.moveToFirst()) {
					orgName = orgCursor
							.getString(orgCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				}
				orgCursor.close();

				// With no company the field is hidden, so a recycled view does not keep showing
				// the previous row's company.
				if (orgName != null) {
					TextView org_name = ((TextView) view
							.findViewById(R.id.favorite_company_name));
					org_name.setText(orgName);
					org_name.setVisibility(View.VISIBLE);

				} else
					view.findViewById(R.id.favorite_company_name).setVisibility(View.GONE);

				// Listeners are recreated on each bind, so they capture this row's contactId,
				// lookupKey and _id, not a recycled row's.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent detailIntent = new Intent(FavoritesActivity.this,
								ContactDetailsActivity.class);
						detailIntent.putExtra("CONTACT_CONTACT_ID", contactId);
						detailIntent.putExtra("CONTACT_LOOKUP_KEY", lookupKey);

						FavoritesActivity.this.startActivityForResult(
								detailIntent, PICK_CONTACT_REQUEST);
					}

				});
				view.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						new AlertDialog.Builder(FavoritesActivity.this)
								.setTitle(
										((TextView) view
												.findViewById(R.id.favorite_name))
												.getText())
								.setItems(
										new CharSequence[] {
												FavoritesActivity.this
														.getResources()
														.getString(
																R.string.common_view_details),
												FavoritesActivity.this
														.getResources()
														.getString(
																R.string.favorite_delete) },
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// which is the position in the item array above: 0
												// is view details and 1 is delete.
												switch (which) {
												case 0:// view details
													Intent detailIntent = new Intent(
															FavoritesActivity.this,
															ContactDetailsActivity.class);
													detailIntent
															.putExtra(
																	"CONTACT_CONTACT_ID",
																	contactId);
													detailIntent
															.putExtra(
																	"CONTACT_LOOKUP_KEY",
																	lookupKey);

													FavoritesActivity.this
															.startActivityForResult(
																	detailIntent,
																	PICK_CONTACT_REQUEST);
													break;

												case 1:// delete
													new AlertDialog.Builder(
															FavoritesActivity.this)
															.setMessage(
																	R.string.favorite_delete_prompt)
															.setPositiveButton(
																	R.string.common_ok,
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			// Deletes by favorites row id, then reloads the list
																			// through a new task.
																			mFavoritesDBAdapter
																					.deleteData(_id);
																			UpdateAdapter();
																		}

																	})
															.setNegativeButton(
																	R.string.common_no,
																	null)
															.create().show();
													break;
												default:
													break;
												}
											}

										}).create().show();
						// Returning true consumes the long press, so the plain click listener does
						// not also fire.
						return true;
					}

				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// close the database connection

		if (!Constants.release) {
			Log.i(debug_tag, "close the database adapter");
		}
		// Matches the open() in onCreate.
		mFavoritesDBAdapter.close();
	}

}
