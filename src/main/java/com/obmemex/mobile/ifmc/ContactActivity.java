/*
 * Shows the device contacts that have a phone number, with a name search and options to add, view,
 * edit or delete a contact. One shared cursor, groupCursor, holds the current query: onResume
 * (when the search text is blank) and searchContacts each close the old cursor, query the Contacts
 * provider, and give the result to a single ContactAdapter. That adapter is created on the first
 * query and afterwards only has its cursor swapped. ContactAdapter.bindView adds a photo and click
 * handlers to each row. Opening a contact starts ContactDetailsActivity for a result, and
 * onActivityResult hands an OK result on to this activity's caller before finishing.
 */
package com.obmemex.mobile.ifmc;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obmemex.mobile.ifmc.util.Constants;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

public class ContactActivity extends ListActivity {
	/**
	 * Created by the first query that returns a cursor; later queries only swap its cursor.
	 */
	private ContactAdapter mcontactAdapter = null;

	private Button mSearchBtn;
	private EditText mSearchEdit;

	private ListView list;

	/**
	 * Never assigned, so it holds 0; both launches of the details screen use it, and
	 * onActivityResult compares against it.
	 */
	private static int PICK_CONTACT_REQUEST;

	/**
	 * Cursor currently shown in the list; it is closed before each replacement and again in
	 * onDestroy.
	 */
	private Cursor groupCursor = null;
	/**
	 * _ID and LOOKUP_KEY are read per row in bindView; DISPLAY_NAME is the only column shown.
	 */
	private String groupProjection[] = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.LOOKUP_KEY };
	private Button addContactButton = null;

	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts_list);
		list = this.getListView();

		mSearchEdit = (EditText) findViewById(R.id.SearchEdit);
		mSearchEdit.setText("");

		addContactButton = (Button) findViewById(R.id.contact_list_add);
		addContactButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(Contacts.CONTENT_TYPE);
				// Request code 1009 marks the add-contact screen. Its result is ignored, and
				// onResume reloads the list when the user returns.
				startActivityForResult(intent, 1009);
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Every character change runs a new provider query using the field's whole text.
				searchContacts(mSearchEdit.getText().toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (groupCursor != null) {
			synchronized (groupCursor) {
				if (!groupCursor.isClosed()) {
					groupCursor.close();
				}
			}
		}
		// Cleared so no later code reaches the closed cursor through this field.
		groupCursor = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Blank text (empty or only whitespace) shows every contact with a phone number. Otherwise
		// the current search is run again, so the list still matches the field after returning
		// from another screen.
		if (StringUtils.isBlank(mSearchEdit.getText().toString())) {

			if (groupCursor != null) {
				synchronized (groupCursor) {
					if (!groupCursor.isClosed()) {
						groupCursor.close();
					}
				}
			}

			// Sorts case-insensitively through lower(DISPLAY_NAME), while the search query sorts
			// by DISPLAY_NAME as stored.
			groupCursor = this.getContentResolver().query(Contacts.CONTENT_URI, groupProjection,
					Contacts.HAS_PHONE_NUMBER + " = 1", null, "lower(" + Contacts.DISPLAY_NAME + ")");

			if (groupCursor != null) {
				if (mcontactAdapter == null) {
					mcontactAdapter = new ContactAdapter(this, R.layout.contacts_list_row, groupCursor, new String[] {
							Contacts.DISPLAY_NAME, }, new int[] { R.id.contact_name });
					list.setAdapter(mcontactAdapter);
				} else {
					mcontactAdapter.changeCursor(groupCursor);
					synchronized (mcontactAdapter) {
						// Object.notifyAll needs the caller to hold the adapter's monitor, hence
						// the synchronized block.
						mcontactAdapter.notifyAll();
					}
				}
			}
		} else {
			searchContacts(mSearchEdit.getText().toString());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1009:
			break;
		default:
			// An OK result carrying data is forwarded to this activity's caller. Without data the
			// activity just finishes, and the caller gets RESULT_CANCELED because no result was
			// set.
			if (requestCode == PICK_CONTACT_REQUEST) {
				if (resultCode == RESULT_OK) {

					if (data == null) {
						finish();

					} else {
						setResult(RESULT_OK, data);
						finish();
					}

				}
			}
			break;
		}
	}

	private void searchContacts(String query) {
		if (query != null) {
			if (groupCursor != null) {
				synchronized (groupCursor) {
					if (!groupCursor.isClosed()) {
						groupCursor.close();
					}
				}
			}

			// The text is bound as a parameter wrapped in %, so "an" matches any name containing
			// "an"; a % or _ typed by the user keeps its LIKE meaning.
			groupCursor = this.getContentResolver().query(Contacts.CONTENT_URI, groupProjection,
					Contacts.DISPLAY_NAME + " LIKE ? AND " + Contacts.HAS_PHONE_NUMBER + " = 1",
					new String[] { "%" + query + "%" }, Contacts.DISPLAY_NAME);

			if (groupCursor != null) {
				if (mcontactAdapter == null) {
					mcontactAdapter = new ContactAdapter(this, R.layout.contacts_list_row, groupCursor, new String[] {
							Contacts.DISPLAY_NAME, }, new int[] { R.id.contact_name });
					list.setAdapter(mcontactAdapter);
				} else {
					mcontactAdapter.changeCursor(groupCursor);
					synchronized (mcontactAdapter) {
						mcontactAdapter.notifyAll();
					}
				}
			}
		}
	}

	/**
	 * Adds each contact's photo and its tap and long-press handlers on top of the name binding
	 * that SimpleCursorAdapter does.
	 */
	private class ContactAdapter extends SimpleCursorAdapter {
		public ContactAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			synchronized (cursor) {

				// When the contact has no photo stream this is null, and the contacts_unknown
				// drawable is shown instead.
				Bitmap contactPhoto = loadContactPhoto(context.getContentResolver(),
						cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)));

				ImageButton bit = (ImageButton) view.findViewById(R.id.contact_icon);

				bit.setBackgroundResource(android.R.color.transparent);

				if (contactPhoto != null) {
					bit.setImageBitmap(contactPhoto);
				} else {
					bit.setImageResource(R.drawable.contacts_unknown);
				}

				cursor.getInt(0);
				// Copied into finals so each row's listeners keep that row's contact after the
				// shared cursor moves on to bind other rows.
				final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				final String lookupKey = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
				final String[] PHONE_PROJECTION = new String[] { ContactsContract.Data._ID, Phone.NUMBER, Phone.TYPE };

				view.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// The menu is only offered on Android 2.2 (API 8) or newer
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
							return false;

						AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);

						// The value of which is the item's index in the items array built below: 0
						// view, 1 edit, 2 delete.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// View
								if (which == 0) {
									Intent intent = new Intent(ContactActivity.this, ContactDetailsActivity.class);
									intent.putExtra("CONTACT_CONTACT_ID", contactId);
									intent.putExtra("CONTACT_LOOKUP_KEY", lookupKey);
									startActivityForResult(intent, PICK_CONTACT_REQUEST);
								}

								// Edit
								else if (which == 1) {
									// Set the intent to Android default Contacts Application
									Intent intent = new Intent(Intent.ACTION_EDIT);
									Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
									// Contacts.lookupContact resolves the stored lookup key to a
									// current contact URI before the system editor opens it.
									intent.setData(Contacts.lookupContact(getContentResolver(), contactUri));
									startActivity(intent);
								}

								// Delete
								else if (which == 2) {

									AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this)
											.setMessage(R.string.common_delete_prompt	);
									builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
										

										@Override
										public void onClick(DialogInterface dialog, int which) {
											ContentResolver cr = getContentResolver();
											Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
											if (!Constants.release)
												Log.d("IFMC", "The delete uri is " + uri.toString());
											cr.delete(uri, null, null);
											// Calls onResume directly so the list is queried again
											// and the deleted contact disappears.
											onResume();
										}
									});

									builder.setNegativeButton(R.string.common_no, null);
									AlertDialog alertDialog = builder.create();
									alertDialog.show();

								}

							}
						};

						// Build up the dialog
						String[] items = new String[] { getString(R.string.common_view_details), getString(R.string.ifmc_edit),
								getString(R.string.ifmc_delete) };
						builder.setItems(items, listener);

						// Show the dialog.
						builder.show();

						// Returning true consumes the long press, so the plain click handler does
						// not also fire.
						return true;
					}
				});

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// A plain tap opens the same details screen as the dialog's view item.
						Intent intent = new Intent(ContactActivity.this, ContactDetailsActivity.class);
						intent.putExtra("CONTACT_CONTACT_ID", contactId);
						intent.putExtra("CONTACT_LOOKUP_KEY", lookupKey);
						startActivityForResult(intent, PICK_CONTACT_REQUEST);
					}
				});
			}
		}
	}

	/**
	 * Returns null when the contact has no photo; otherwise decodes the photo stream into a
	 * Bitmap.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);

		if (input == null) {
			return null;
		}

		return BitmapFactory.decodeStream(input);
	}
}
