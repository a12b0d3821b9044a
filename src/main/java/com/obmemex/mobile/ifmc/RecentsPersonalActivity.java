/*
 * Shows a detail screen for one phone number: the matching local contact's name and photo, a
 * favorite toggle, an add-to-contacts button for unknown numbers, and up to 50 recent calls with
 * that number. onCreate reads the "number" and "from" intent extras, opens the favorites database
 * and loads the favorite count from shared preferences. onResume rebuilds the whole screen from
 * those values each time the screen comes back. Tapping the photo or name opens
 * ContactDetailsActivity with request code 1001, and onActivityResult passes its result on and
 * finishes. The call button and that passed-on result both hand a number back to the starting
 * activity through setResult, and onDestroy saves the favorite count and closes the database.
 */
package com.obmemex.mobile.ifmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.sqlite.FavoritesDBAdapter;
import com.obmemex.mobile.ifmc.util.CallHistory;
import com.obmemex.mobile.ifmc.util.CallHistoryUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.ContactUtilBridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RecentsPersonalActivity extends Activity {

	/**
	 * Both values come from the starting intent; onResume calls methods on number without a null
	 * check, so the intent must supply it.
	 */
	String number = null, from = null;
	private FavoritesDBAdapter mFavoritesDBAdapter = null;
	private ImageButton favButton = null;
	ImageView personalImage = null;
	TextView displayNameView = null;
	LinearLayout historyListLayout = null;
	private String currentLookupKey = null;
	private boolean currentIsFav = false;
	/**
	 * Stays -1 when the number matches no local contact, which makes the view-contact listener do
	 * nothing; currentIsFav mirrors whether the favorites table has a row for currentLookupKey.
	 */
	private long currentContactId = -1;
	private Button callButton = null;
	SharedPreferences sp = null;
	/**
	 * Running favorite count: read from preferences in onCreate, changed by each successful add or
	 * remove, and written back in onDestroy.
	 */
	int numOfFavContact = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ifmc_recents_personal);
		personalImage = (ImageView) findViewById(R.id.personal_photo);
		favButton = (ImageButton) findViewById(R.id.personal_fav_icon);
		displayNameView = (TextView) findViewById(R.id.personal_display_name);
		historyListLayout = (LinearLayout) findViewById(R.id.personal_history_list);
		callButton = (Button) findViewById(R.id.recents_personal_call_button);
		sp = this.getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
		numOfFavContact = sp.getInt("numOfFavContact", 0);
		// open the favorite database for read and write
		mFavoritesDBAdapter = new FavoritesDBAdapter(getApplicationContext());
		// The database stays open for the activity's whole lifetime because the favorite listener
		// uses it on each tap; onDestroy closes it.
		mFavoritesDBAdapter.open();
		Intent intent = this.getIntent();
		number = intent.getStringExtra("number");
		from = intent.getStringExtra("from");
		if (!Constants.release)
			Log.d("IFMC", "number is " + number);
		if (!Constants.release)
			Log.d("IFMC", "from is " + from);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!Constants.release)
			Log.d("IFMC", "RecentsPersonalAct OnResume---");
		// onResume runs on every return to this screen, so the history rows added last time are
		// removed first to avoid showing them twice.
		historyListLayout.removeAllViewsInLayout();
		// The click handler below also returns early for "anonymous", so that number can never
		// produce a result.
		if ((from != null && from.equalsIgnoreCase("VM")) || number.equalsIgnoreCase("anonymous"))
			callButton.setVisibility(Button.INVISIBLE);
		String localName = ContactUtilBridge.getInstance().getLocalDisplayName(this, number);
		if (!Constants.release)
			Log.d("IFMC", "RecentsPersonalAct OnResume---" + localName);
		if (localName == null) {
			displayNameView.setText(number);
			// Numbers over 20 characters show their first 19 plus "..."; shorter ones get two
			// spaces per missing character, e.g. a 12-character number gets (20-12)*2 = 16 spaces.
			if (number.length() > 20) {
				displayNameView.setText(number.substring(0, 19) + "...");
			} else {
				String GapString = number;
				int GapStringLength = (20 - number.length()) * 2;
				for (int Gap = 0; Gap < GapStringLength; Gap++)
					GapString += " ";

				displayNameView.setText(GapString);

			}
			favButton.setVisibility(Button.GONE);

			// Offered for any unknown number except "anonymous"; it opens the system contact
			// insert screen with the number filled in.
			Button Add_to_contacts = (Button) findViewById(R.id.ifmc_recents_btn_add_to_contact);
			if (number.equalsIgnoreCase("anonymous"))
				Add_to_contacts.setVisibility(Button.GONE);
			else
				Add_to_contacts.setVisibility(Button.VISIBLE);

			Add_to_contacts.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// open the contacts page for addition
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
					startActivity(intent);

				}
			});

		} else {
			displayNameView.setText(localName);
			// Names up to 36 characters are kept whole, but the padding is still counted from 20:
			// a 25-character name gives (20-25)*2 = -10, so the loop adds nothing.
			if (localName.length() > 36) {
				displayNameView.setText(localName.substring(0, 35) + "...");
			} else {
				String GapString = localName;
				int GapStringLength = (20 - localName.length()) * 2;
				for (int Gap = 0; Gap < GapStringLength; Gap++)
					GapString += " ";

				displayNameView.setText(GapString);
			}
			favButton.setVisibility(Button.VISIBLE);
			Button Add_to_contacts = (Button) findViewById(R.id.ifmc_recents_btn_add_to_contact);
			Add_to_contacts.setVisibility(Button.GONE);
		}
		String contactId = ContactUtilBridge.getInstance().getLocalContactID(this, number);
		if (!Constants.release)
			Log.d("IFMC", "contactId is " + contactId);
		Bitmap photo = null;
		// When no contact matches, id 0 is passed to get the placeholder photo.
		if (contactId != null) {
			photo = ContactUtilBridge.getInstance().loadContactPhoto(this, Long.parseLong(contactId));
		} else {
			// load anonymous photo
			photo = ContactUtilBridge.getInstance().loadContactPhoto(this, 0);
		}
		personalImage.setImageBitmap(photo);
		// The favorite state and its tap handler are set up only when a contact id exists.
		if (contactId != null) {
			String lookUpKey = ContactUtilBridge.getInstance().getLocalContactLookupkey(this, number);
			currentContactId = Long.parseLong(contactId);
			currentLookupKey = lookUpKey;
			boolean isFav = false;
			// Any row at all for the lookup key counts as a favorite.
			Cursor cursor = mFavoritesDBAdapter.fetchByLookupKey(lookUpKey);
			if (cursor != null && cursor.moveToFirst()) {
				isFav = true;
			}
			if (cursor != null)
				cursor.close();
			currentIsFav = isFav;
			if (currentIsFav) {
				favButton.setImageLevel(ContactDetailsActivity.FAV_LEVEL_SET);
			} else {
				favButton.setImageLevel(ContactDetailsActivity.FAV_LEVEL_NOTSET);
			}

			favButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removal first reads the row's _id by lookup key and then deletes that row;
					// the flag, icon and count change only if the delete reports success.
					if (currentIsFav) {
						long favId = -1;
						Cursor cursor = mFavoritesDBAdapter.fetchByLookupKey(currentLookupKey);
						if (cursor != null && cursor.moveToFirst()) {
							int index = cursor.getColumnIndex("_id");
							favId = cursor.getLong(index);
						}
						cursor.close();
						// remove from favorite
						if (favId != -1) {
							synchronized (mFavoritesDBAdapter) {
								if (mFavoritesDBAdapter.deleteData(favId)) {
									currentIsFav = false;
									favButton.setImageLevel(ContactDetailsActivity.FAV_LEVEL_NOTSET);
									numOfFavContact--;
									if (!Constants.release)
										Log.d("IFMC", "Num of Favourite = " + numOfFavContact);
								}
							}
						}
					} else {
						// The insert stores the contact id, the lookup key and the name text as
						// displayed, including any padding spaces; an SQLException leaves favId at
						// -1, so nothing changes.
						long favId;
						synchronized (mFavoritesDBAdapter) {
							favId = -1;
							try {
								favId = mFavoritesDBAdapter.insertData(currentContactId, currentLookupKey, displayNameView.getText().toString());
							} catch (SQLException e) {
								if (!Constants.release)
									e.printStackTrace();
							}
						}
						if (favId != -1) {
							currentIsFav = true;
							favButton.setImageLevel(ContactDetailsActivity.FAV_LEVEL_SET);
							numOfFavContact++;
							if (!Constants.release)
								Log.d("IFMC", "Num of Favourite = " + numOfFavContact);
						}
					}

				}
			});
		}
		OnClickListener viewContactListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
			
					if (currentContactId >= 0) {
						Intent intent = new Intent(RecentsPersonalActivity.this, ContactDetailsActivity.class);
						intent.putExtra("CONTACT_CONTACT_ID", currentContactId);
						intent.putExtra("CONTACT_LOOKUP_KEY", currentLookupKey);
						// The request code 1001 is the only one onActivityResult acts on.
						startActivityForResult(intent, 1001);
					}
				

			}
		};

		personalImage.setOnClickListener(viewContactListener);
		displayNameView.setOnClickListener(viewContactListener);

		// fill in history
		if (from == null) {
			CallHistoryUtil historyUtil = new CallHistoryUtil(this);
			historyUtil.open();
			// Fetches at most 50 entries for this number and closes the helper before the rows are
			// built.
			ArrayList<CallHistory> recentCallsList = historyUtil.getHistoryByNumber(50, number);
			historyUtil.close();
			for (CallHistory c : recentCallsList) {
				LayoutInflater layoutInflater;
				layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// use specified layout
				View recentsRow = layoutInflater.inflate(R.layout.ifmc_recents_row, null);

				TextView connectionModeView = (TextView) recentsRow.findViewById(R.id.recents_row_connection_mode);
				TextView dataModeView = (TextView) recentsRow.findViewById(R.id.recents_row_data_mode);
				TextView durationView = (TextView) recentsRow.findViewById(R.id.recents_row_duration);
				ImageView inOutView = (ImageView) recentsRow.findViewById(R.id.recents_row_inout);
				TextView nameView = (TextView) recentsRow.findViewById(R.id.recents_row_name);
				TextView numberView = (TextView) recentsRow.findViewById(R.id.recents_row_number);
				TextView timeView = (TextView) recentsRow.findViewById(R.id.recents_row_time);

				// Any connection type not matched here falls back to the internet label.
				if (c.getConnection() == Constants.LOCAL_OUTGOING_CALL) {
					connectionModeView.setText(getResources().getString(R.string.recents_idd_connection));
				} else if (c.getConnection() == Constants.INTERNET_CALL) {
					connectionModeView.setText(getResources().getString(R.string.recents_internet_connection));
				} else if(c.getConnection() == Constants.CALLBACK_CALL ||
						c.getConnection() == Constants.CALLBACK_CALL_SMS ){
					connectionModeView.setText(getResources().getString(R.string.recents_callback_connection));
				}else {
					connectionModeView.setText(getResources().getString(R.string.recents_internet_connection));
				}
				// Incoming calls show the caller id and outgoing calls the receiver id; ids over
				// 15 characters become the first 14 plus "...", and shorter ones get (15-length)*2
				// spaces.
				if (c.isIncoming()) {
					inOutView.setImageResource(R.drawable.sym_call_incoming);
					numberView.setText(c.getCallerID());
					if (c.getCallerID().length() > 15) {
						numberView.setText(c.getCallerID().substring(0, 14) + "...");
					} else {
						String GapString = c.getCallerID();
						int GapStringLength = (15 - c.getCallerID().length()) * 2;
						for (int Gap = 0; Gap < GapStringLength; Gap++)
							GapString += " ";

						numberView.setText(GapString);
					}
				} else {
					inOutView.setImageResource(R.drawable.sym_call_outgoing);
					numberView.setText(c.getReceiverID());
					if (c.getReceiverID().length() > 15) {
						numberView.setText(c.getReceiverID().substring(0, 14) + "...");
					} else {
						String GapString = c.getReceiverID();
						int GapStringLength = (15 - c.getReceiverID().length()) * 2;
						for (int Gap = 0; Gap < GapStringLength; Gap++)
							GapString += " ";

						numberView.setText(GapString);
					}
				}
				if (localName != null) {
					nameView.setText(localName);
					if (!Constants.release)
						Log.d("IFMC", "local Name length = " + localName.length());
					// Names over 12 characters are cut, e.g. a 15-character name shows its first
					// 11 plus "...".
					if (localName.length() > 12) {
						nameView.setText(localName.substring(0, 11) + "...");
					} else {
						String GapString = localName;
						int GapStringLength = (12 - localName.length()) * 2;
						for (int Gap = 0; Gap < GapStringLength; Gap++)
							GapString += " ";

						nameView.setText(GapString);
					}
					if (!Constants.release)
						Log.d("IFMC", "local Name show = " + nameView.getText());
				} else {
					nameView.setVisibility(TextView.GONE);
				}
				// Local outgoing calls show no data mode; other modes show 3G or WIFI and leave an
				// unknown value unset.
				if (c.getConnection() == Constants.LOCAL_OUTGOING_CALL) {
					dataModeView.setText("");
				} else {
					if (c.getDataMode() == Constants.DATA_3G) {
						dataModeView.setText("3G");
					} else if (c.getDataMode() == Constants.DATA_WIFI) {
						dataModeView.setText("WIFI");
					}
				}
					// Runs after the mode check, so SMS callbacks always show "SMS" whatever their
					// data mode.
					if(c.getConnection() == Constants.CALLBACK_CALL_SMS){
					dataModeView.setText("SMS");
				}
				// Callback calls show no duration.
				if (c.getConnection() == Constants.CALLBACK_CALL || c.getConnection() == Constants.CALLBACK_CALL_SMS) {
					durationView.setText(""); } else {
						 durationView.setText(this.getDurationString(c.getDuration()));
					}
				
				timeView.setText(this.getDateString(c.getStartTime()));
				historyListLayout.addView(recentsRow);
				if (!Constants.release)
					Log.d("IFMC", "caller = " + c.getCallerID());
				if (!Constants.release)
					Log.d("IFMC", "receiver = " + c.getReceiverID());
			}
		}
		// add call button lister
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A call can only be placed in internet call or callback mode
				if (number.equalsIgnoreCase("anonymous"))
					return;
				// The mode is read from preferences at tap time, so a mode chosen elsewhere
				// applies without reopening this screen.
				SharedPreferences sp = RecentsPersonalActivity.this.getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
				String modeSelected = sp.getString("modeOfSelection", "MODE_NONE");
				if (modeSelected.equalsIgnoreCase("MODE_INTERNET_CALL") || modeSelected.equalsIgnoreCase("MODE_CALL_BACK")) {
				} else {
					new AlertDialog.Builder(RecentsPersonalActivity.this).setMessage(R.string.imap_call_not_in_mode).setPositiveButton(
							R.string.common_ok, null).create().show();
					return;
				}

				// The caller reads the number from CONTACT_DETAILS_RESULT_NUMBER in the result
				// intent.
				Intent intent = new Intent();
				intent.putExtra(CONTACT_DETAILS_RESULT_NUMBER, number);
				RecentsPersonalActivity.this.setResult(RESULT_OK, intent);
				RecentsPersonalActivity.this.finish();
			}
		});

	}

	/**
	 * This method is used to get the duration string
	 * 
	 * @param duration
	 *            : durations in second
	 * @return String: "min:ss" format
	 */
	public String getDurationString(int duration) {
		// A negative value gives an empty string and zero gives "00:00". Minutes are not wrapped
		// into hours: 3725 seconds gives minute 62 and second 5, shown as "62:05".
		if (duration < 0) {
			return "";
		} else if (duration == 0) {
			return "00:00";
		}
		int second = duration % 60;
		int minute = duration / 60;
		int hour = duration / 3600;
		String minuteString = minute < 10 ? "0" + minute : String.valueOf(minute);
		String secondString = second < 10 ? "0" + second : String.valueOf(second);

		return "" + minuteString + ":" + secondString;
	}

	/**
	 * This method is used to convert date to HH:mm for today or dd MMM otherwise
	 * 
	 * @param date
	 *            : the date to format
	 * @return the formatted date
	 */
	public String getDateString(Date date) {
		Calendar nowC = Calendar.getInstance();
		Date now = nowC.getTime();

		// Compares year, month and day of month in local time. Today's calls show 24-hour time;
		// older ones show a two-digit day and a US English short month name.
		if (now.getYear() == date.getYear() && now.getMonth() == date.getMonth() && now.getDate() == date.getDate()) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			return sdf.format(date);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.US);
			return sdf.format(date);
		}
	}

	// retrieve phone number return by contact details page
	// using for pass phone number from contact details page to IMAP view.
	public static final String CONTACT_DETAILS_RESULT_NUMBER = "CONTACT_RESULT_NUMBER";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			// With RESULT_OK and no data, the screen finishes without setting its own result.
			// Otherwise the returned intent is passed on as it is, so its number reaches this
			// screen's caller.
			if (resultCode == RESULT_OK) {
				if (null == data) {
					finish();
				} else {
					if (!Constants.release)
						Log.d("IFMC", "RPA data returned is " + data.getStringExtra(CONTACT_DETAILS_RESULT_NUMBER));
					// pass the number back to the caller
					this.setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the count changed by the favorite taps so the next onCreate reads it back; commit
		// writes it synchronously.
		Editor edit = sp.edit();
		edit.putInt("numOfFavContact", numOfFavContact);
		edit.commit();
		if (mFavoritesDBAdapter != null)
			mFavoritesDBAdapter.close();
	}
}
