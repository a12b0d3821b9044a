/*
 * Shows one contact's details from the system contacts provider, lets the user mark or unmark it
 * as a favourite in a local database, and hands a chosen phone number back to the calling
 * activity. onResume starts a SetupViewTask. Its background step, setupViewHelper, loads the
 * contact, photo, organisation text, favourite state and a phone-number cursor, and onPostExecute
 * binds them to the views and to a PhoneAdapter. When a phone row is bound, the adapter records
 * its data row ID and formatted number in parallel lists, so a tap can find the row to update. A
 * tap runs an IDD-prefix check that can lead through yes/no prompts and an optional contact update
 * before selectedNumberForCall returns the number and finishes. The favourite count lives in
 * shared preferences: it is read in onCreate, written in onDestroy and checked against
 * FavoritesActivity.maxNumOfFav before each add.
 */
package com.obmemex.mobile.ifmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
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

import com.obmemex.mobile.ifmc.activity.FavoritesActivity;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.sqlite.FavoritesDBAdapter;
import com.obmemex.mobile.ifmc.util.Constants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class ContactDetailsActivity extends Activity {

    private ListView phoneList;
    private ImageView photoView;
    private ImageButton favButton;
    private TextView displayNameView;
    private TextView orgInfoView;
    /**
     * Phone rows of the shown contact. setupViewHelper assigns it on the background thread and
     * onPause closes it, taking a lock on the cursor object itself, the same lock bindView holds
     * while reading.
     */
    private Cursor mPhoneCursor = null;
    private PhoneAdapter mPhoneAdapter = null;
    private SetupViewTask setupViewTask = null;
    /**
     * Stays -1 until setupViewHelper resolves the contact, after which it holds the provider's
     * _ID; it is the ID stored with a new favourite.
     */
    private long currentContactId = -1;
    /**
     * Lookup key of the shown contact, used to find its favourites row and to build the edit and
     * delete URIs in the options menu.
     */
    private String currentLookupKey = null;
    /**
     * Set by setupViewHelper and flipped by the favourite button; it decides whether a tap deletes
     * or inserts.
     */
    private boolean currentIsFav = false;
    private FavoritesDBAdapter mFavoritesDBAdapter = null;
    /**
     * IDD prefixes to check, beyond the built-in "0060", in the order they appear in the stored
     * comma-separated string.
     */
    private ArrayList<String> iddPrefixes = null;
    private DataManipulate dataStorage = null;
    /**
     * Data._ID of the phone row the user last tapped. The click handler sets it before any prompt,
     * and iddPrefixAlertAgree uses it to choose the row to rewrite.
     */
    private long select_temp_id;
    /**
     * temp_id and temp_num are parallel lists: index j in one matches index j in the other, and
     * bindView appends one pair per distinct row ID.
     */
    private ArrayList<Long> temp_id = new ArrayList<Long>();
    private ArrayList<String> temp_num = new ArrayList<String>();
    /**
     * Row count of the phone cursor at the last bind; the click handler also uses it as the bound
     * of its search over temp_num.
     */
    private int numOfPhoneNum = 0;
    /**
     * Number of pairs recorded so far; recording stops once it reaches numOfPhoneNum.
     */
    private int numOfRecordedPhoneNum = 0;

    /**
     * This is a short hand for the level of favourite image to signify "isn't
     * marked as favourite".
     */
    public static final int FAV_LEVEL_NOTSET = 1;
    /**
     * This is a short hand for the level of favourite image to signify "is
     * marked as favourite".
     */
    public static final int FAV_LEVEL_SET = 0;

    /**
     * Intent extra keys. The lookup key must be present or nothing loads; the contact ID is
     * optional and defaults to -1.
     */
    public static final String CONTACT_DETAILS_INTENT_CONTACT_ID = "CONTACT_CONTACT_ID";
    public static final String CONTACT_DETAILS_INTENT_LOOKUP_KEY = "CONTACT_LOOKUP_KEY";
    /**
     * Key of the result extra that carries the chosen number back to the caller.
     */
    public static final String CONTACT_DETAILS_RESULT_NUMBER = "CONTACT_RESULT_NUMBER";

    /**
     * numOfFavContact is the running favourite count shared with other screens through these
     * preferences.
     */
    SharedPreferences sp = null;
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
        // Shows "not favourite" until the setup task reports the stored state.
        favButton.setImageLevel(FAV_LEVEL_NOTSET);

        // The adapter gets the application context, so it is not tied to this activity's lifetime;
        // it is closed in onDestroy.
        mFavoritesDBAdapter = new FavoritesDBAdapter(this.getApplicationContext());
        // open favList database adapter
        mFavoritesDBAdapter.open();

        sp = getSharedPreferences("com.obmemex.mobile.ifmc",Activity.MODE_PRIVATE);
        // Defaults to 0 when the count has never been saved.
        numOfFavContact = sp.getInt("numOfFavContact",0);

        dataStorage = new DataManipulate(this);
        iddPrefixes = new ArrayList<String>();
        // The stored string is comma-separated, so "00,011" becomes ["00", "011"]. A null or empty
        // string leaves the list empty, and then only the built-in "001" and "0060" checks apply.
        String iddPrefixString = dataStorage.getIddPrefix();
        if ((iddPrefixString != null) && (!"".equals(iddPrefixString))) {
            if(!Constants.release)Log.d("IFMC", "iddPrefixString = " + iddPrefixString);
            Collections.addAll(iddPrefixes, iddPrefixString.split(","));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancelling without interrupting lets an earlier task's background work finish, but its
        // onPostExecute then does nothing. A fresh task is started on every resume, so data edited
        // elsewhere is reloaded.
        if (setupViewTask != null) if (!setupViewTask.isCancelled())
            setupViewTask.cancel(false);
        setupViewTask = new SetupViewTask();
        setupViewTask.execute();

        // The listener is set again on each resume and replaces the earlier one.
        favButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentIsFav) {
                    // Removing favourite data
                    Cursor favCursor = mFavoritesDBAdapter.fetchByLookupKey(currentLookupKey);
                    long favId = -1;
                    if ((favCursor != null) && favCursor.moveToFirst()) {
                        favId = favCursor.getLong(favCursor.getColumnIndex("_id"));
                    }
                    favCursor.close();
                    // favId stays -1 when no row matches; nothing is deleted and the button keeps
                    // its state.
                    if (favId != -1) {
                        // Lock on the adapter so these writes do not overlap other blocks that
                        // lock the same object.
                        synchronized (mFavoritesDBAdapter) {
                            if (mFavoritesDBAdapter.deleteData(favId)) {
                                currentIsFav = false;
                                favButton.setImageLevel(FAV_LEVEL_NOTSET);

                                // update # of fav contact
                                numOfFavContact--;
                                if(!Constants.release)Log.d("IFMC", "Num of Favourite = "+numOfFavContact);
                            }
                        }
                    }
                } else {

                    // Adding is refused once the count reaches the limit; the dialog is shown and
                    // no row is inserted.
                    if(numOfFavContact >= FavoritesActivity.maxNumOfFav){

                        AlertDialog.Builder dialog = new AlertDialog.Builder(ContactDetailsActivity.this);
                        dialog.setMessage(R.string.favorite_reach_maximum);
                        dialog.setPositiveButton(R.string.ok, null);
                        dialog.create().show();
                        return;
                    }

                    // Adding favourite data
                    long insertId = -1;
                    synchronized (mFavoritesDBAdapter) {
                        try {
                            // insertId stays -1 when SQLException is thrown, and the code below
                            // treats -1 from insertData the same way: as no insert.
                            insertId = mFavoritesDBAdapter.insertData(currentContactId,
                                    currentLookupKey,
                                    displayNameView.getText().toString());
                        } catch (SQLException e) {
                            if(!Constants.release)e.printStackTrace();
                        }
                    }
                    // State, icon and count change only for a successful insert.
                    if (insertId != -1) {
                        currentIsFav = true;
                        favButton.setImageLevel(FAV_LEVEL_SET);

                        // update # of fav contact
                        numOfFavContact++;
                        if(!Constants.release)Log.d("IFMC", "Num of Favourite = "+numOfFavContact);
                    }
                }
            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing under the cursor's own lock keeps a bindView that is reading it from seeing it
        // closed part way through.
        if (mPhoneCursor != null) {
            synchronized (mPhoneCursor) {
                if (!mPhoneCursor.isClosed())
                    mPhoneCursor.close();
            }
        }
        // Cleared so a later onPostExecute or onCancelled does not use a closed cursor.
        mPhoneCursor = null;

        // After the task is cancelled and its reference cleared, onCancelled treats the null
        // reference as a sign that no newer setup has started.
        if (setupViewTask != null) {
            if (!setupViewTask.isCancelled())
                setupViewTask.cancel(false);
        }
        setupViewTask = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(!Constants.release)Log.d("IFMC", "ContactsDetailActivity: close the database adapter");

        // The count is saved once, when the activity is destroyed; commit writes it synchronously.
        SharedPreferences.Editor e = sp.edit();
        e.putInt("numOfFavContact", numOfFavContact);
        e.commit();

        // The database adapter opened in onCreate is closed last, after the count is saved.
        mFavoritesDBAdapter.close();
    }

    /**
     * Runs setupViewHelper off the main thread and applies its DetailViewInfo on the main thread;
     * a null result means there is nothing to show.
     */
    private class SetupViewTask extends AsyncTask<Void, Void, DetailViewInfo> {

        @Override
        protected DetailViewInfo doInBackground(Void... params) {
            return setupViewHelper();
        }

        @Override
        protected void onCancelled() {
            // Cancelled by onPause and no newer setup started: nothing binds the cursor it loaded.
            if (setupViewTask == null && mPhoneCursor != null)
                mPhoneCursor.close();
        }

        @Override
        protected void onPostExecute(DetailViewInfo result) {
            // Results of a cancelled task are dropped. A null result, from a missing lookup key or
            // a contact not found, only clears the phone list.
            if (!isCancelled() && (result != null)) {
                if (result.isFav)
                    favButton.setImageLevel(FAV_LEVEL_SET);
                else
                    favButton.setImageLevel(FAV_LEVEL_NOTSET);
                // Null fields fall back to the "unknown" text, a hidden organisation line and the
                // default photo.
                if (result.displayName != null)
                    displayNameView.setText(result.displayName);
                else
                    displayNameView.setText(R.string.unknown);
                if (result.orgInfo != null) {
                    orgInfoView.setVisibility(View.VISIBLE);
                    orgInfoView.setText(result.orgInfo);
                } else
                    orgInfoView.setVisibility(View.GONE);
                if (result.photo != null)
                    photoView.setImageDrawable(result.photo);
                else
                    photoView.setImageDrawable(getResources().getDrawable(
                            R.drawable.contacts_unknown));

                // mPhoneCursor was set by the background step. An existing adapter gets it through
                // changeCursor, which also closes the cursor the adapter held before.
                if (mPhoneCursor != null) {
                    if (mPhoneAdapter != null)
                        mPhoneAdapter.changeCursor(mPhoneCursor);
                    else {
                        // from and to are empty, so the base class binds no columns itself; all
                        // row binding happens in PhoneAdapter.bindView.
                        mPhoneAdapter = new PhoneAdapter(ContactDetailsActivity.this,
                                R.layout.contacts_list_item,
                                mPhoneCursor, new String[] {},
                                new int[] {});
                        phoneList.setAdapter(mPhoneAdapter);
                    }
                } else {
                    mPhoneAdapter = null;
                    phoneList.setAdapter(null);
                }
            } else if (result == null) {
                mPhoneAdapter = null;
                phoneList.setAdapter(null);
            }
        }

    }

    /**
     * Asks the user whether the found IDD prefix should be replaced by "+".
     * For "0060" declining calls the number as it is, otherwise a second
     * prompt follows.
     */
    private void iddPrefixAlertOne(final String iddPrefix, final String formattedNumber) {

        // formatting the to-be number
        final String passing2Number = "+" + formattedNumber.substring(iddPrefix.length());

        AlertDialog.Builder alert = new AlertDialog.Builder(ContactDetailsActivity.this);
        // The prompt text is a format string filled with the proposed "+" number.
        alert.setMessage(String.format(getString(R.string.idd_prefix_alert_one), passing2Number));
        alert.setPositiveButton("Yes", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                iddPrefixAlertAgree(passing2Number, formattedNumber);
            }
        });
        alert.setNegativeButton("No", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining for "0060" calls the number unchanged; any other prefix moves on to
                // the second prompt.
                if (iddPrefix.equalsIgnoreCase("0060")) {
                    selectedNumberForCall(formattedNumber);
                } else {
                    iddPrefixAlertTwo(passing2Number, formattedNumber);
                }

            }
        });
        alert.create().show();
    }

    /**
     * Second prompt about replacing the IDD prefix; declining leads to the
     * third prompt.
     */
    private void iddPrefixAlertTwo(final String passing2Number, final String formattedNumber) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ContactDetailsActivity.this);
        alert.setMessage(String.format(getString(R.string.idd_prefix_alert_two), passing2Number));
        // Agreeing at any of the three prompts leads to the same iddPrefixAlertAgree dialog with
        // the same two numbers.
        alert.setPositiveButton("Yes", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                iddPrefixAlertAgree(passing2Number, formattedNumber);
            }
        });
        alert.setNegativeButton("No", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iddPrefixAlertThree(passing2Number, formattedNumber);
            }
        });
        alert.create().show();
    }

    /**
     * Last prompt about replacing the IDD prefix; declining calls the number
     * as it is.
     */
    private void iddPrefixAlertThree(final String passing2Number, final String formattedNumber) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ContactDetailsActivity.this);
        alert.setMessage(String.format(getString(R.string.idd_prefix_alert_three), passing2Number));
        alert.setPositiveButton("Yes", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                iddPrefixAlertAgree(passing2Number, formattedNumber);
            }
        });
        alert.setNegativeButton("No", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedNumberForCall(formattedNumber);
            }
        });
        alert.create().show();
    }

    /**
     * Asks the user whether the phone book entry should be updated to the
     * number without IDD prefix, then calls the chosen number.
     */
    private void iddPrefixAlertAgree(final String passing2Number, final String formattedNumber) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ContactDetailsActivity.this);
        alert.setMessage(String.format(getString(R.string.idd_prefix_alert_agree), passing2Number));
        alert.setPositiveButton("Yes", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    ArrayList<ContentProviderOperation> operations =
                            new ArrayList<ContentProviderOperation>();

                    // Rewrites the NUMBER column of the Data row whose _ID is select_temp_id, the
                    // phone row that was tapped, replacing it with the "+" form.
                    operations.add(ContentProviderOperation
                            .newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data._ID + "=?",
                                    new String[] {
                                        String.valueOf(select_temp_id)
                                    })
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            passing2Number)
                                            .build());
                    // A batch of one operation. Failures are only printed, and the call below
                    // still goes ahead.
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                            operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                // The "+" number is returned whether or not the update went through.
                selectedNumberForCall(passing2Number);
            }
        });
        alert.setNegativeButton("No", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining keeps the phone book entry as it is and returns the original formatted
                // number.
                selectedNumberForCall(formattedNumber);
            }
        });
        alert.create().show();
    }

    /**
     * Runs on the task's background thread. It returns null when the intent has no lookup key or
     * the lookup query finds no row. On success it also sets currentContactId, currentLookupKey,
     * currentIsFav and mPhoneCursor as side effects, which onPostExecute and the click handlers
     * read later.
     */
    private DetailViewInfo setupViewHelper() {

        final String[] PROJECTION_LOOKUP = {
                Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME
        };

        final String[] PROJECTION_ORG = {
                Data._ID, ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT
        };

        final String[] PROJECTION_PHONE = {
                Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL
        };

        Intent intent = getIntent();
        if (intent.hasExtra(CONTACT_DETAILS_INTENT_LOOKUP_KEY)) {
            long contactId = -1;
            String lookUpKey = intent.getStringExtra(CONTACT_DETAILS_INTENT_LOOKUP_KEY);
            Uri uri = null;
            if (intent.hasExtra(CONTACT_DETAILS_INTENT_CONTACT_ID))
                contactId = intent.getLongExtra(CONTACT_DETAILS_INTENT_CONTACT_ID, -1);
            // The URI is built from both the lookup key and the contact ID, which may be -1. After
            // the query, contactId is replaced by the _ID in the returned row, and every later
            // query uses that value.
            uri = Contacts.getLookupUri(contactId, lookUpKey);

            Cursor cursor = getContentResolver().query(uri, PROJECTION_LOOKUP, null, null, null);

            if ((cursor != null) && cursor.moveToFirst()) {
                    contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                    String displayName = cursor.getString(cursor
                        .getColumnIndex(Contacts.DISPLAY_NAME));

                    if (cursor != null)
                        cursor.close();

                    currentContactId = contactId;
                    currentLookupKey = lookUpKey;

                    // openContactPhotoInputStream returns null when the contact has no photo;
                    // drawable then stays null and the default image is shown.
                    Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

                    boolean photoFound = false;
                    InputStream photoIs = Contacts.openContactPhotoInputStream(
                            getContentResolver(), photoUri);
                    if (photoIs != null) {
                        photoFound = true;
                    }
                    Drawable drawable = null;
                    if (photoFound) {
                        drawable = Drawable.createFromStream(photoIs, "");
                    }

                    // Only organisation rows of this contact are selected, by matching the MIME
                    // type of the Data row.
                    cursor = getContentResolver().query(Data.CONTENT_URI, PROJECTION_ORG,
                            Data.CONTACT_ID + "=? AND "
                            + Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
                            new String[] {
                                    String.valueOf(contactId)
                            }, null);
                    String orgInfo = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // After the first row, only primary rows are used. For example, title
                            // "Engineer", department "R&D" and company "Acme" give "Engineer, R&D,
                            // Acme". A later primary row with a title starts the text over from
                            // that title; one without a title appends its parts to the text so
                            // far.
                            boolean firstTitle = false;
                            while (!cursor.isAfterLast()) {
                                boolean isPrimary = cursor
                                        .getInt(cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.IS_PRIMARY)) != 0;
                                // after the first row only primary rows are used
                                if (firstTitle && !isPrimary) {
                                    cursor.moveToNext();
                                    continue;
                                }
                                String title = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                                String department = cursor
                                    .getString(cursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                                String company = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                // Values that are empty or only whitespace are skipped, and values
                                // that are used are trimmed.
                                if ((title != null) && (!StringUtils.isBlank(title.trim()))) {
                                    orgInfo = title.trim();
                                }
                                if ((department != null)
                                        && (!StringUtils.isBlank(department.trim()))) {
                                    if (orgInfo == null)
                                        orgInfo = department.trim();
                                    else
                                        orgInfo = orgInfo + ", " + department.trim();
                                }
                                if ((company != null) && (!StringUtils.isBlank(company.trim()))) {
                                    if (orgInfo == null)
                                        orgInfo = company.trim();
                                    else
                                        orgInfo = orgInfo + ", " + company.trim();
                                }
                                if (!firstTitle)
                                    firstTitle = true;
                                cursor.moveToNext();
                            }
                        }
                    }

                    if (cursor != null)
                        cursor.close();

                    boolean isFav = false;

                    // Checking existing fav data
                    cursor = mFavoritesDBAdapter.fetchByLookupKey(lookUpKey);
                    if ((cursor != null) && cursor.moveToFirst()) {
                        isFav = true;
                    }
                    if (cursor != null)
                        cursor.close();


                    currentIsFav = isFav;

                    // phone number data
                    if ((mPhoneCursor != null) && (!mPhoneCursor.isClosed()))
                        mPhoneCursor.close();
                    // No sort order is given, so rows come back in the provider's default order.
                    mPhoneCursor = getContentResolver().query(Phone.CONTENT_URI, PROJECTION_PHONE,
                        Phone.CONTACT_ID + "=?",
                        new String[] {
                                String.valueOf(contactId)
                        }, null);
                    DetailViewInfo result = new DetailViewInfo();
                    result.displayName = displayName;
                    result.orgInfo = orgInfo;
                    result.photo = drawable;
                    result.isFav = isFav;
                    return result;
                } else {
                    if (cursor != null)
                        cursor.close();
                    return null;
                }
        } else
            return null;
    }

    /**
     * Carries the loaded values from the background thread to onPostExecute; a null field means
     * the default should be shown.
     */
    private class DetailViewInfo {
        public boolean isFav;
        public String displayName;
        public String orgInfo;
        public Drawable photo;
    }

    /**
     * Only the modes "MODE_CALL_BACK" and "MODE_INTERNET_CALL" allow a number to be returned. The
     * default, "MODE_NONE", or any other value shows a message and leaves the activity open.
     */
    private void selectedNumberForCall(String number) {
        SharedPreferences sp = getSharedPreferences("com.obmemex.mobile.ifmc",Activity.MODE_PRIVATE);
        String selectedMode = sp.getString("modeOfSelection", "MODE_NONE");

        if (selectedMode.equals("MODE_CALL_BACK") || selectedMode.equals("MODE_INTERNET_CALL")) {
            // We have already selected on mode
            Intent data = new Intent();
            // The caller gets the number as passed in, either formatted or rewritten with "+".
            data.putExtra(CONTACT_DETAILS_RESULT_NUMBER, number);
            if(!Constants.release)Log.d("IFMC", "Formatted Number:  "+
                PhoneNumberUtils.stripSeparators(number).toString());
            setResult(RESULT_OK, data);
            finish();
            return;
        }

        // Without a chosen mode, the activity stays open so the user can pick again.
        new AlertDialog.Builder(this).setMessage(R.string.imap_call_not_in_mode)
            .setPositiveButton(R.string.common_ok, null).create().show();

    }

    /**
     * Binds each phone row by hand, shows its number and type label, records its ID and number,
     * and attaches the tap handler that starts the IDD-prefix flow.
     */
    private class PhoneAdapter extends SimpleCursorAdapter {

        public PhoneAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void bindView(final View view, Context context, Cursor c) {
            if (c != null) {
                // Holds the cursor's lock for the whole bind, the same lock onPause takes before
                // closing it.
                synchronized (c) {
                    // get the Phone Number at the column after cursor moving
                    TextView numberLabel = (TextView) view.findViewById(R.id.number);
                    // Keypad letters become digits, the dialable network part is kept, and then
                    // formatting separators are stripped. For example, "(03) 1234-5678" ends as
                    // "0312345678".
                    final String formattedNumber = PhoneNumberUtils.stripSeparators(
                        PhoneNumberUtils.formatNumber(PhoneNumberUtils.extractNetworkPortion(
                            PhoneNumberUtils.convertKeypadLettersToDigits(
                                c.getString(c.getColumnIndex(Phone.NUMBER))))))
                        .toString();
                    numberLabel.setText(formattedNumber);
                    if(!Constants.release)Log.d("IFMC", "Formatted number = " + formattedNumber);

                    // get the current num.of phone number and its ID
                    numOfPhoneNum = c.getCount();
                    // IDs are deduplicated with a linear scan, so rebinding a row while scrolling
                    // does not add it twice. Recording stops once the lists hold as many entries
                    // as the cursor has rows.
                    if((numOfPhoneNum > 0) && (numOfRecordedPhoneNum < numOfPhoneNum)){
                        long id = c.getLong(c.getColumnIndex(Phone._ID));

                        Boolean isNewId = true;
                        for(int j = 0; j < temp_id.size(); j++){
                            // The Long from the list is unboxed, so this is a numeric comparison.
                            if(temp_id.get(j) == id)
                                isNewId = false;
                        }

                        if(isNewId){

                            temp_id.add(id);
                            temp_num.add(formattedNumber);
                            numOfRecordedPhoneNum++;
                            if((numOfRecordedPhoneNum == numOfPhoneNum) && (!Constants.release))
                            Log.d("IFMC", "----------REACH THE MAX. OF PHONE NUMBER");
                        }
                    }

                    TextView labelText = (TextView) view.findViewById(R.id.line1);
                    int type = c.getInt(c.getColumnIndex(Phone.TYPE));
                    // A custom type with a label shows that label; any other type shows the system
                    // string for it.
                    if ((type == Phone.TYPE_CUSTOM) && (c.getString(c.getColumnIndex(Phone.LABEL)) != null))
                        labelText.setText(c.getString(c.getColumnIndex(Phone.LABEL)));
                    else {
                        int resId = Phone.getTypeLabelResource(type);
                        labelText.setText(getString(resId));
                    }

                    // The listener keeps this row's formattedNumber, so each row's tap knows its
                    // own number.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The first recorded entry with the same formatted number supplies the
                            // row ID, so two rows with equal numbers both resolve to the first one
                            // recorded.
                            for(int j = 0; j < numOfPhoneNum;j++ ){
                                if(temp_num.get(j).equals(formattedNumber)){
                                    select_temp_id = temp_id.get(j);
                                    if(!Constants.release)Log.d("IFMC", "User Select ID = "+select_temp_id);
                                    break;
                                }
                            }

                            // numbers starting with "001" are called as they are
                            if (formattedNumber.startsWith("001")) {
                                selectedNumberForCall(formattedNumber);
                            }
                            // "0060" is always treated as an IDD prefix
                            else if (formattedNumber.startsWith("0060")) {
                                if(!Constants.release)Log.d("IFMC", "Checked and Found IDD Prefix = 0060");

                                // alert the user if he/she wants to remove the
                                // IDD
                                iddPrefixAlertOne("0060", formattedNumber);
                            }
                            // the other extracted IDD prefixes are checked with
                            // the untrimmed formatted number
                            else {
                                // Configured prefixes are tried in list order; the first one the
                                // number starts with opens the prompts, and the handler returns.
                                Iterator<String> iterator = iddPrefixes.iterator();
                                String eachIddPrefix = "";
                                while (iterator.hasNext()) {
                                    eachIddPrefix = iterator.next();
                                    if (formattedNumber.startsWith(eachIddPrefix)) {
                                        if(!Constants.release)
                                            Log.d("IFMC", "Checked and Found IDD Prefix = "
                                                + eachIddPrefix);

                                        // alert the user if he/she wants to
                                        // remove the IDD
                                        iddPrefixAlertOne(eachIddPrefix, formattedNumber);
                                        return;
                                    }
                                }

                                // no known IDD prefix, so the number is called directly
                                selectedNumberForCall(formattedNumber);
                            }
                        }

                    });
                }
            }
        }

    }

    /**
     * This method adds the edit and delete items to the options menu.
     *
     * @return Returns false for SDK versions below 8, otherwise
     *         super.onCreateOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false before any item is added means no menu is shown below API level 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return false;

        MenuItem menuItem;

        menuItem = menu.add(R.string.ifmc_edit);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // lookupContact resolves the lookup URI to a contact URI for the editor. The
                // activity finishes, so returning from the editor does not come back to stale
                // details.
                Intent intent = new Intent(android.content.Intent.ACTION_EDIT);
                Uri selectedContactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI,
                        currentLookupKey);
                intent.setData(Contacts.lookupContact(getContentResolver(), selectedContactUri));
                startActivity(intent);
                finish();
                return false;
            }

        });
        menuItem = menu.add(R.string.ifmc_delete);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new AlertDialog.Builder(ContactDetailsActivity.this)
                    .setMessage(R.string.common_delete_prompt)
                    .setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The contact is deleted through its lookup URI after the user
                                    // confirms, and the activity then closes.
                                    getContentResolver().delete(Uri
                                        .withAppendedPath(Contacts.CONTENT_LOOKUP_URI,
                                                currentLookupKey),
                                        null, null);
                                    finish();
                                }

                            }).setNegativeButton(R.string.common_no, null).create().show();
                return false;
            }

        });
        return super.onCreateOptionsMenu(menu);
    }
}
