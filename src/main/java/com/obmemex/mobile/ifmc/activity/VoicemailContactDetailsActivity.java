/*
 * Shows one contact from the Android contacts provider and lets the user pick one of its phone
 * numbers, mark the contact as a favorite, or edit or delete it. Each onResume starts a
 * SetupViewTask: its background setupViewHelper loads the name, photo, organization, favorite
 * state and a phone cursor, and onPostExecute binds them to the views and hands the cursor to
 * PhoneAdapter. Tapping a number can lead through a chain of dialogs that rewrite an IDD prefix to
 * "+" and may store that number in the contact. selectedNumberForCall then returns the number as
 * the activity result, but only when the stored selection mode allows it. The favorite count is
 * read from shared preferences in onCreate and written back in onDestroy.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.sqlite.FavoritesDBAdapter;
import com.obmemex.mobile.ifmc.util.Constants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class VoicemailContactDetailsActivity extends Activity {

	/**
	 * Intent extra keys. The lookup key is required, because setupViewHelper returns null without
	 * it; the contact id is optional and defaults to -1.
	 */
	public static final String CONTACT_DETAILS_INTENT_LOOKUP_KEY = "CONTACT_LOOKUP_KEY";
	public static final String CONTACT_DETAILS_INTENT_CONTACT_ID = "CONTACT_CONTACT_ID";

	private ListView phoneList;
	private ImageView photoView;
	private ImageButton favButton;
	private TextView displayNameView;
	private TextView orgInfoView;

	/**
	 * Phone rows of the current contact. Each setupViewHelper run replaces it, onPause closes it,
	 * and PhoneAdapter binds it.
	 */
	private Cursor mPhoneCursor = null;
	private PhoneAdapter mPhoneAdapter = null;

	private SetupViewTask setupViewTask = null;

	/**
	 * The current* fields are set by setupViewHelper on the background thread and read by the
	 * favorite button and the menu handlers on the UI thread.
	 */
	private long currentContactId = -1;
	private String currentLookupKey = null;
	private boolean currentIsFav = false;

	private FavoritesDBAdapter mFavoritesDBAdapter = null;

	/**
	 * Filled in onCreate from the stored comma-separated prefix string; stays empty when none is
	 * stored.
	 */
	private ArrayList<String> iddPrefixes = null;
	private DataManipulate dataStorage = null;

	public static final String CONTACT_DETAILS_RESULT_NUMBER = "CONTACT_RESULT_NUMBER";
	/**
	 * temp_id and temp_num are parallel lists, so index i of one matches index i of the other: the
	 * Phone._ID and the formatted number recorded by bindView, looked up again on click.
	 */
	private ArrayList<Long> temp_id = new ArrayList<Long>();
	private ArrayList<String> temp_num = new ArrayList<String>();
	/**
	 * numOfPhoneNum is the row count seen at the last bind, tempCount the number of distinct ids
	 * recorded, and select_temp_id the Phone._ID of the tapped number that iddPrefixAlertAgree
	 * updates.
	 */
	private int numOfPhoneNum = 0;
	private int tempCount = 0;
	private long select_temp_id ;
	
	private int label;

	/**
	 * Image levels passed to favButton's drawable.
	 */
	public static final int FAV_LEVEL_SET = 0;
	public static final int FAV_LEVEL_NOTSET = 1;
	
	SharedPreferences sp = null;
	/**
	 * Compared against FavoritesActivity.maxNumOfFav before adding; changed only after a database
	 * insert or delete succeeds.
	 */
	int numOfFavContact = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_detail_view);

		phoneList = (ListView) findViewById(R.id.phone_list);
		photoView = (ImageView) findViewById(R.id.photo);
		favButton = (ImageButton) findViewById(R.id.fav_icon);
		displayNameView = (TextView) findViewById(R.id.display_name);
		orgInfoView = (TextView) findViewById(R.id.org_info);
		
		// Shown as not favorite until the task reports the stored state.
		favButton.setImageLevel(FAV_LEVEL_NOTSET);

		mFavoritesDBAdapter = new FavoritesDBAdapter(getApplicationContext());
		// Opened here and closed in onDestroy; both the background task and the UI-thread click
		// handler use it in between.
		mFavoritesDBAdapter.open();
		
		sp = getSharedPreferences ("com.obmemex.mobile.ifmc", MODE_PRIVATE);
		// Defaults to 0 when the key has never been written.
		numOfFavContact = sp.getInt("numOfFavContact", 0);
		
		
		dataStorage = new DataManipulate(this);
		iddPrefixes = new ArrayList<String>();
		String iddPrefixString = dataStorage.getIddPrefix();
		// A stored value "x,y" yields the two entries "x" and "y", tried in that order by the
		// click handler.
		if (iddPrefixString != null && ! "".equals(iddPrefixString)) {
			if(!Constants.release){
				Log.d("IFMC", "iddPrefixString = " + iddPrefixString);
			}
			// Split the comma-separated prefixes into the list
			Collections.addAll(iddPrefixes, iddPrefixString.split(","));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cancel any running task, launch a new one
		if (setupViewTask != null && (! setupViewTask.isCancelled())) {
			setupViewTask.cancel(false);
		}
		setupViewTask = new SetupViewTask();
		setupViewTask.execute();
				
		// The listener reads currentIsFav, which the task may have updated since the last resume.
		favButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removing a favorite first looks up its favorites row _id by lookup key; -1 means
				// no row was found, and nothing is deleted.
				if (currentIsFav) {
					Cursor cursor = mFavoritesDBAdapter.fetchByLookupKey(currentLookupKey);
					long id;
					if (cursor != null && cursor.moveToFirst()) {
						id = cursor.getLong(cursor.getColumnIndex("_id"));
					}
					else {
						id = -1;
					}
					cursor.close();

					if (id != -1) {
						// Takes the same lock as the insert branch below, so a delete and an
						// insert never overlap.
						synchronized (mFavoritesDBAdapter) {
							if (mFavoritesDBAdapter.deleteData(id)) {
								currentIsFav = false;
								
								favButton.setImageLevel(FAV_LEVEL_NOTSET);
								
								// The count and the icon change only when the delete reports
								// success.
								numOfFavContact = numOfFavContact - 1;
								if(!Constants.release){
									Log.d("IFMC", "Num of Favourite = " + numOfFavContact);
								}
							}
						}
					}
				}
				else {
					// Adding is refused with a dialog once the count has reached the maximum; no
					// row is inserted then.
					if (numOfFavContact >= FavoritesActivity.maxNumOfFav) {
						AlertDialog.Builder builder = new AlertDialog.Builder(VoicemailContactDetailsActivity.this);
						builder.setMessage(R.string.favorite_reach_maximum);
						builder.setPositiveButton(R.string.ok, null);
						builder.create().show();
					} else {
					
					long id;
					synchronized(mFavoritesDBAdapter) {
						try {
							// The insert returns the new row id. A SQLException is turned into -1,
							// which leaves the favorite state unchanged.
							id = mFavoritesDBAdapter.insertData(currentContactId
							, currentLookupKey, displayNameView.getText().toString());
						} catch (SQLException e) {
							if(!Constants.release){
								e.printStackTrace();
							}
							id = -1;
						}
					}
 
					if (id != -1) {
						currentIsFav = true;
						
						favButton.setImageLevel(FAV_LEVEL_SET);
						
						numOfFavContact = numOfFavContact + 1;
						if(!Constants.release){
							Log.d("IFMC", "Num of Favourite = " + numOfFavContact);
						}
					}
				}
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Closing under the cursor's lock waits for any bindView in progress, since bindView
		// synchronizes on the same cursor.
		if (mPhoneCursor != null) {
			synchronized (mPhoneCursor) {
				if (! mPhoneCursor.isClosed()) {
					mPhoneCursor.close();
				}
			}
		}
		// Cleared so that a task finishing later sees no stale cursor; onCancelled closes whatever
		// that task loaded.
		mPhoneCursor = null;
		
		// Setting the field to null afterwards is what onCancelled checks to know that no newer
		// load took over.
		if (setupViewTask != null && (! setupViewTask.isCancelled())) {
			setupViewTask.cancel(false);
		}
		setupViewTask = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(!Constants.release){
			Log.d("IFMC", "ContactsDetailActivity: close the database adapter");
		}
		// Saves the favorite count so the next onCreate starts from it; commit writes
		// synchronously.
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("numOfFavContact", numOfFavContact);
		editor.commit();
		
		// Closed last, after the preference write, because no handler uses the adapter after this
		// point.
		mFavoritesDBAdapter.close();
		
	}

	/**
	 * Loads on a worker thread and applies the result on the UI thread. The phone cursor travels
	 * through mPhoneCursor rather than through the result.
	 */
	private class SetupViewTask extends AsyncTask<Void, Void, DetailViewInfo> {
		@Override
		protected DetailViewInfo doInBackground(Void... v) {
			// Runs in the background; do not touch any View here
			return setupViewHelper();
		}

		@Override
		protected void onCancelled() {
			// Cancelled by onPause and no newer load started: nothing binds the cursor it loaded.
			if (setupViewTask == null && mPhoneCursor != null) {
				mPhoneCursor.close();
			}
		}
		
		@Override
		protected void onPostExecute(DetailViewInfo result) {
			// A cancelled task leaves the views alone. A null result (no lookup key or no matching
			// contact) clears only the phone list, so the other views keep their previous
			// contents.
			if (isCancelled() || result == null) {
				if (result == null) {
					mPhoneAdapter = null;
					phoneList.setAdapter(null);
				}
				return;
			}
			
			if (result.isFav) {
				favButton.setImageLevel(FAV_LEVEL_SET);
			}
			else {
				favButton.setImageLevel(FAV_LEVEL_NOTSET);
			}

			if (result.displayName != null) {
				displayNameView.setText(result.displayName);
			}
			else {
				displayNameView.setText(R.string.unknown);
			}

			if (result.orgInfo != null) {
				orgInfoView.setVisibility(View.VISIBLE);
				orgInfoView.setText(result.orgInfo);
			}
			else {
				orgInfoView.setVisibility(View.GONE);
			}

			if (result.photo != null) {
				photoView.setImageDrawable(result.photo);
			}
			else {
				photoView.setImageDrawable(getResources().getDrawable(R.drawable.contacts_unknown));
			}

			// changeCursor swaps in the new cursor and closes the old one; a first load creates
			// the adapter.
			if (mPhoneCursor != null) {
				if (mPhoneAdapter != null) {
					mPhoneAdapter.changeCursor(mPhoneCursor);
				}
				else {
					// The from and to arrays are empty, so nothing is bound automatically and
					// bindView fills every row itself.
					mPhoneAdapter = new PhoneAdapter(VoicemailContactDetailsActivity.this
							, R.layout.contacts_list_item, mPhoneCursor
							, new String[] {}, new int[] {});
					phoneList.setAdapter(mPhoneAdapter);
				}
			}
			else {
				mPhoneAdapter = null;
				phoneList.setAdapter(null);
			}
		}
	}

	/**
	 * Carries the loaded values from the worker thread to onPostExecute.
	 */
	private class DetailViewInfo {
		public String displayName;
		public String orgInfo;
		public Drawable photo;
		public boolean isFav;
	}

	/**
	 * Runs on the worker thread. It returns null when the lookup-key extra is missing or the
	 * contact is not found. It also sets currentContactId, currentLookupKey and currentIsFav, and
	 * replaces mPhoneCursor.
	 */
	private DetailViewInfo setupViewHelper() {
		String[] contactsProjection = new String[] {
				ContactsContract.Contacts._ID
				, ContactsContract.Contacts.LOOKUP_KEY
				, ContactsContract.Contacts.DISPLAY_NAME
		};
		String[] orgProjection = new String[] {
				ContactsContract.Data._ID
				, ContactsContract.Data.IS_PRIMARY
				, ContactsContract.CommonDataKinds.Organization.COMPANY
				, ContactsContract.CommonDataKinds.Organization.TITLE
				, ContactsContract.CommonDataKinds.Organization.DEPARTMENT
		};
		String[] phoneProjection = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID
				, ContactsContract.CommonDataKinds.Phone.NUMBER
				, ContactsContract.CommonDataKinds.Phone.TYPE
				, ContactsContract.CommonDataKinds.Phone.LABEL
		};

		Intent intent = getIntent();
		String lookupKey;
		if (intent.hasExtra(CONTACT_DETAILS_INTENT_LOOKUP_KEY)) {
			lookupKey = intent.getStringExtra(CONTACT_DETAILS_INTENT_LOOKUP_KEY);
		}
		else {
			return null;
		}

		long contactId = -1;
		if (intent.hasExtra(CONTACT_DETAILS_INTENT_CONTACT_ID)) {
			contactId = intent.getLongExtra(CONTACT_DETAILS_INTENT_CONTACT_ID, -1);
		}

		// The contact row's own _ID replaces contactId below, so a missing extra (-1) or a
		// different id is corrected before it is used in later queries.
		Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
		Cursor cursor = this.getContentResolver()
			.query(lookupUri, contactsProjection, null, null, null);

		String displayName;
		if (cursor != null && cursor.moveToFirst()) {
			contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}
		else {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		if (cursor != null) {
			cursor.close();
		}

		currentContactId = contactId;
		currentLookupKey = lookupKey;

		// The photo is read by contact id. A null stream leaves photo null, and onPostExecute then
		// shows the default drawable.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(this.getContentResolver(), uri);
		Drawable photo;
		if (photoStream != null) {
			photo = Drawable.createFromStream(photoStream, "");
		}
		else {
			photo = null;
		}

		String orgInfo = null;
		// Organization rows are chosen by contact id, bound as an argument, and by the
		// Organization mimetype constant inlined into the selection.
		cursor = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, orgProjection
				, ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=?"
					+ " AND "
					+ ContactsContract.Data.MIMETYPE + "='"
					+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'"
				, new String[] {
					String.valueOf(contactId),
				}, null);
		// Only the first entry and any primary entries are used
		boolean seen = false;
		if (cursor != null && cursor.moveToFirst()) {
			while (! cursor.isAfterLast()) {
				boolean isPrimary = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.IS_PRIMARY)) != 0;
				// The first row is always used; a later row is used only if it is primary. Within
				// a used row, title, department and company are joined with ", " and blank parts
				// are skipped.
				if (! isPrimary && seen) {
					cursor.moveToNext();
					continue;
				}
				String company = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				String title = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
				String department = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
				// A title overwrites what earlier rows built. For example, a first row with title
				// "A" and company "C" gives "A, C"; a later primary row with title "B" and
				// department "D" then gives "B, D", but one with only company "E" gives "A, C, E".
				if (title != null && (! StringUtils.isBlank(title.trim()))) {
					orgInfo = title.trim();
				}
				if (department != null && (! StringUtils.isBlank(department.trim()))) {
					if (orgInfo == null) {
						orgInfo = department.trim();
					}
					else {
						orgInfo += ", " + department.trim();
					}
				}
				if (company != null && (! StringUtils.isBlank(company.trim()))) {
					if (orgInfo == null) {
						orgInfo = company.trim();
					}
					else {
						orgInfo += ", " + company.trim();
					}
				}
				if (! seen) {
					seen = true;
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// Any favorites row with this lookup key counts as favorite.
		Cursor favCursor = mFavoritesDBAdapter.fetchByLookupKey(lookupKey);
		boolean isFav ;

		if (favCursor != null && favCursor.moveToFirst()){
			isFav = true;
		}else {
			isFav = false;
		}

		if (favCursor != null) favCursor.close();
		
		currentIsFav = isFav;

		// The previous phone cursor is closed before it is replaced, so each run holds only one
		// open phone cursor.
		if (mPhoneCursor != null && (! mPhoneCursor.isClosed())) {
			mPhoneCursor.close();
		}
		mPhoneCursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI
			, phoneProjection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?"
			, new String[] {
				String.valueOf(contactId),
			}, null);

		DetailViewInfo result = new DetailViewInfo();

		result.displayName = displayName;
		result.orgInfo = orgInfo;
		result.photo = photo;
		result.isFav = isFav;

		return result;
	}

	private class PhoneAdapter extends SimpleCursorAdapter {
		public PhoneAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor != null) {
				synchronized (cursor) {
					String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Keypad letters become digits, extractNetworkPortion drops what is not part
					// of the dialable network number, and stripSeparators removes the separators
					// that formatNumber added, leaving a compact dial string.
					final String formattedNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils
							.formatNumber(PhoneNumberUtils
									.extractNetworkPortion(PhoneNumberUtils.convertKeypadLettersToDigits(number)))).toString();
					TextView numberView = (TextView) view.findViewById(R.id.number);
					numberView.setText(formattedNumber);
					if(!Constants.release){
						Log.d("IFMC", "Formatted number = " + formattedNumber);
					}
					
					// bindView runs again whenever rows are redrawn, so each Phone._ID is recorded
					// only once. The id check compares unboxed long values, and recording stops
					// once tempCount reaches the row count; with 3 numbers, the first three
					// bindings add entries and later bindings add none.
					numOfPhoneNum = cursor.getCount();
					if(numOfPhoneNum > 0 && tempCount < numOfPhoneNum ){
						long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
						Boolean noRepeat = true;
						for (int i=0; i<temp_id.size(); i++){
							if(temp_id.get(i) == id){
								noRepeat = false;
							}
						}
						
						if(noRepeat){
							temp_id.add(id);
							temp_num.add(formattedNumber);
							tempCount = tempCount+1;
							if(tempCount == numOfPhoneNum){
								if(!Constants.release){
									Log.d("IFMC", "----------REACH THE MAX. OF PHONE NUMBER");
								}
								
							}
						}
					}
					
					TextView typeView = (TextView) view.findViewById(R.id.line1);
					int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					// A custom type uses the label stored with the number when there is one;
					// otherwise the provider's standard label resource for the type is shown.
					if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
							&& cursor.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)) != null) {
						typeView.setText(cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
					}
					else {
						int typeLabelId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
						typeView.setText(getString(typeLabelId));
					}
					
					
					view.setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									// Finds the first recorded entry with the same formatted
									// number to get the row id for a later update. Two rows with
									// equal numbers both resolve to the first row's id.
									for(int i=0;i<numOfPhoneNum;i++){
										if(temp_num.get(i).equals(formattedNumber)){
											select_temp_id = temp_id.get(i).longValue();
											if(!Constants.release){
												Log.d("IFMC", "User Select ID = " + select_temp_id);
											}
											
											break;
										}
									}
									// Numbers starting with "001" are never offered a conversion.
									// "0060" is checked before the configured prefixes, which are
									// tried in stored order, and the first match wins; with a
									// configured "00", "00123" is offered as "+123".
									if (! formattedNumber.startsWith("001")) {
										if (formattedNumber.startsWith("0060")) {
											if(!Constants.release){
												Log.d("IFMC", "Checked and Found IDD Prefix = 0060");
											}
											iddPrefixAlertOne("0060", formattedNumber);
											return;
										}
										for (String iddPrefix : iddPrefixes) {
											if (formattedNumber.startsWith(iddPrefix)) {
												if(!Constants.release){
													Log.d("IFMC", "Checked and Found IDD Prefix = " + iddPrefix);
												}
												iddPrefixAlertOne(iddPrefix, formattedNumber);
												return;
											}
										}
									}
									selectedNumberForCall(formattedNumber);
								}
						});
				}
			}
		}
	}

	// Offers to replace the IDD prefix with "+"
	private void iddPrefixAlertOne(final String iddPrefix, final String formattedNumber) {
		// Drops the prefix and prepends "+": with prefix "0060", "0060123456" becomes "+123456".
		final String passing2Number = "+" + formattedNumber.substring(iddPrefix.length());
		new AlertDialog.Builder(VoicemailContactDetailsActivity.this)
		.setMessage(String.format(getString(R.string.idd_prefix_alert_one), passing2Number))
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				iddPrefixAlertAgree(passing2Number, formattedNumber);
			} 
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// Declining on "0060" calls the number unchanged; any other prefix leads to two
				// further prompts.
				if (iddPrefix.equalsIgnoreCase("0060")) {
					selectedNumberForCall(formattedNumber);
				} else {
					iddPrefixAlertTwo(passing2Number, formattedNumber);
				}
			} 
		})
		.create().show();
	}

	// Second prompt, shown when the first one is declined
	private void iddPrefixAlertTwo(final String passing2Number, final String formattedNumber) {
		new AlertDialog.Builder(this)
				.setMessage(String.format(getString(R.string.idd_prefix_alert_two), passing2Number))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						iddPrefixAlertAgree(passing2Number, formattedNumber);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining here leads to the third and last prompt.
						iddPrefixAlertThree(passing2Number, formattedNumber);
					}
				})
				.create().show();
	}

	// Last prompt; declining calls the number unchanged
	private void iddPrefixAlertThree(final String passing2Number, final String formattedNumber) {
		new AlertDialog.Builder(this)
				.setMessage(String.format(getString(R.string.idd_prefix_alert_three), passing2Number))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						iddPrefixAlertAgree(passing2Number, formattedNumber);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedNumberForCall(formattedNumber);

					}
				})
				.create().show();
	}

	// Asks whether to store the converted number in the contact before calling it
	private void iddPrefixAlertAgree( final String passing2Number, final String formattedNumber) {
		// Accepting stores the converted number, then calls it; declining calls the original
		// number, and nothing is written.
		new AlertDialog.Builder(this)
				.setMessage(String.format(getString(R.string.idd_prefix_alert_agree), passing2Number))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							// Updates the Data row whose _ID equals select_temp_id, the row
							// recorded when the number was tapped.
							ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
									.withSelection(ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{String.valueOf(select_temp_id)})
									.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, passing2Number)
									.build());
							getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (OperationApplicationException e) {
							e.printStackTrace();
						}
						// The converted number is returned even when the update throws, because
						// both exceptions are only printed.
						selectedNumberForCall(passing2Number);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						selectedNumberForCall(formattedNumber);

					}
				})
				.create().show();
	}


	/**
	 * Reads the selection mode from the same preferences file as onCreate; when the mode is absent
	 * it defaults to "MODE_NONE".
	 */
	private void selectedNumberForCall(String formattedNumber) {
		SharedPreferences sp = getSharedPreferences ("com.obmemex.mobile.ifmc", MODE_PRIVATE);
		String modeOfSelection = sp.getString ("modeOfSelection", "MODE_NONE");
		
		// Only these two modes return a number: the number goes back under
		// CONTACT_DETAILS_RESULT_NUMBER with RESULT_OK, and the activity finishes. Any other mode
		// shows a dialog and the screen stays open.
		if (modeOfSelection.equals("MODE_CALL_BACK") || modeOfSelection.equals("MODE_INTERNET_CALL")) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(CONTACT_DETAILS_RESULT_NUMBER, formattedNumber);
			if(!Constants.release){
				Log.d("IFMC", "Formatted Number:  " + PhoneNumberUtils.stripSeparators(formattedNumber).toString());
			}
			
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(VoicemailContactDetailsActivity.this);
			builder.setMessage(R.string.imap_call_not_in_mode);
			builder.setPositiveButton(R.string.common_ok, null);
			builder.create().show();
		}
	}

  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu on releases older than FROYO.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
		  return false;
		}

		menu.add(R.string.ifmc_edit)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// The lookup URI is resolved to a contact URI for the editor. This screen then
					// finishes, so leaving the editor does not return here.
					Intent intent = new Intent(Intent.ACTION_EDIT);
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, currentLookupKey);
					intent.setData(ContactsContract.Contacts.lookupContact(getContentResolver(), uri));
					startActivity(intent);
					finish();
					return false;
				}
			});
		menu.add(R.string.ifmc_delete)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					new AlertDialog.Builder(VoicemailContactDetailsActivity.this)
						.setMessage(R.string.common_delete_prompt)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Deletes the contact by its lookup URI once the user confirms,
								// then closes this screen.
								getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, currentLookupKey)
									, null, null);
								finish();
							}
						})
						.setNegativeButton(R.string.common_no, null)
						.create().show();
					return false;
				}
			});

		// The two items are added before the superclass result is returned.
		return super.onCreateOptionsMenu(menu);
	}

}
