/*
 * Shows recent call history inside a tab host, filtered by the connection type picked in a radio
 * group. On each resume it checks the contacts permission, then updateList reads entries through
 * CallHistoryUtil and binds them with CallHistoryAdapter. The adapter resolves local contact names
 * and phone labels and formats duration and time. A tap on a row opens RecentsPersonalActivity for
 * that number. Its result is written into DialPadActivity's static resumeBundle before the parent
 * tab switches to the keypad. The back key also switches to the keypad tab instead of leaving.
 */
package com.obmemex.mobile.ifmc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.util.CallHistory;
import com.obmemex.mobile.ifmc.util.CallHistoryUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.ContactUtilBridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecentsActivity extends Activity implements View.OnClickListener{

	ListView callHistoryList = null;
	ArrayList<CallHistory> historyList = null;
	LayoutInflater inflater;
	RadioGroup connectionTypeRadio = null;
	List<HashMap<String, String>> fillMaps = null;
	String from [] = {"connection_mode", "name", "number", "data_mode", "duration", "time"};
	int to [] = {R.id.recents_row_connection_mode, R.id.recents_row_name, R.id.recents_row_number, R.id.recents_row_data_mode, R.id.recents_row_duration, R.id.recents_row_time };

	/**
	 * Set on each resume and read by updateList and getView, so their logged times are
	 * milliseconds since the last resume and getView's figure keeps growing as the user scrolls.
	 */
	long start_time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ifmc_recents);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		callHistoryList = (ListView) findViewById(R.id.recents_call_history_list);
		connectionTypeRadio = (RadioGroup) findViewById(R.id.recents_connection_type);
		// Any change of filter reloads the rows from storage.
		connectionTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateList();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume because the permission can change in settings while the screen
		// is away. When it is denied, the list is not reloaded and the dialog's button opens this
		// app's details page in settings.
		int hasReadContactsPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_CONTACTS);
		if (hasReadContactsPermission == PackageManager.PERMISSION_DENIED) {
			new AlertDialog.Builder(this)
					.setMessage("To enable contact list , permission to access your read contact is required.\n \nTo allow this app to read your contact, please go to Phone Settings->BizTraveler->App permissions->Contacts and update the setting.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
							// The settings screen is started in a new task, and the package URI
							// selects this app's details page.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
							startActivity(intent);
						}
					})
					.show();
			return;

		}
		start_time = System.nanoTime();
		updateList();
	}

	/**
	 * Reloads rows for the checked filter, opening the history store only around the single query.
	 * Each call sets a new adapter and re-registers both click listeners. If no filter button is
	 * checked, historyList keeps its previous contents.
	 */
	public void updateList(){
		if (fillMaps == null)
			fillMaps = new ArrayList<HashMap<String, String>>();
		else
			fillMaps.clear();
		CallHistoryUtil util = new CallHistoryUtil(this);
		util.open();
		// The all filter queries without a type. The callback, IDD and internet filters pass
		// CALLBACK_CALL, LOCAL_OUTGOING_CALL and INTERNET_CALL respectively, and every branch
		// passes the same 50 to CallHistoryUtil.
		switch(connectionTypeRadio.getCheckedRadioButtonId()){
			case R.id.recents_all_connection:
				historyList = util.getHistory(50);
				break;
			case R.id.recents_callback_connection:
				historyList = util.getHistory(Constants.CALLBACK_CALL, 50);
				break;
			case R.id.recents_idd_connection:
				historyList = util.getHistory(Constants.LOCAL_OUTGOING_CALL, 50);
				break;
			case R.id.recents_internet_connection:
				historyList = util.getHistory(Constants.INTERNET_CALL, 50);
				break;
		}
		util.close();

		// getView inflates its own row layout, so the id handed to the ArrayAdapter constructor is
		// never used to create rows.
		CallHistoryAdapter adapter = new CallHistoryAdapter(this, R.id.recents_row_layout, historyList);
		callHistoryList.setAdapter(adapter);
		callHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
									long id) {

				// The receiver ID is used first; when it is null or empty the caller ID takes its
				// place, which covers incoming rows.
				String receiverID = historyList.get(pos).getReceiverID();
				if (receiverID == null || receiverID.equals("")) {
					receiverID = historyList.get(pos).getCallerID();
				}
				TextView localName = (TextView)arg1.findViewById(R.id.recents_row_name);
				if (localName.getVisibility() == View.GONE) {
					if(!Constants.release) Log.d("IFMC","No Local Contact Name");
				}
				else
				{
					if(!Constants.release) Log.d("IFMC","Local Contact Name = "+ localName.getText());
				}

				Intent personalIntent = new Intent(RecentsActivity.this, RecentsPersonalActivity.class);
				personalIntent.putExtra("number", receiverID);
				// Request code 1001 is the only one onActivityResult acts on.
				startActivityForResult(personalIntent, 1001);
			}
		});
		// A long press offers a single View details item that does the same as a tap. Returning
		// true consumes the press so the tap listener does not fire as well.
		callHistoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, final View arg1 , final int pos,long id) {

				new AlertDialog.Builder(RecentsActivity.this)
						.setItems(new CharSequence[]{getResources().getString(R.string.common_view_details)}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == 0){
									String receiverID = historyList.get(pos).getReceiverID();
									if (receiverID == null || receiverID.equals("")) {
										receiverID = historyList.get(pos).getCallerID();
									}
									TextView localName = (TextView)arg1.findViewById(R.id.recents_row_name);
									if (localName.getVisibility() == View.GONE) {
										if(!Constants.release) Log.d("IFMC","No Local Contact Name");
									}
									else
									{
										if(!Constants.release) Log.d("IFMC","Local Contact Name = "+ localName.getText());
									}

									Intent personalIntent = new Intent(RecentsActivity.this, RecentsPersonalActivity.class);
									personalIntent.putExtra("number", receiverID);
									startActivityForResult(personalIntent, 1001);
								}
							}
						}).create().show();

				return true;
			}

		});
		long end_time = System.nanoTime();
		if(!Constants.release) Log.d("IFMC", "elapsed time(refresh) = " + (end_time - start_time)/1000/1000 + "ms");
	}

	private class CallHistoryAdapter
			extends ArrayAdapter<CallHistory>{

		public CallHistoryAdapter(Context context,
								  int tvrID, List<CallHistory> historyList) {
			super(context, tvrID, historyList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The ListView hands back earlier rows for reuse, so inflation happens only when there
			// is no row to recycle.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.ifmc_recents_row, null);
			}
			CallHistory history = getItem(position);
			if (history != null) {
				TextView connectionMode = (TextView) convertView
						.findViewById(R.id.recents_row_connection_mode);
				TextView dataMode = (TextView) convertView
						.findViewById(R.id.recents_row_data_mode);
				TextView duration = (TextView) convertView
						.findViewById(R.id.recents_row_duration);
				ImageView inout = (ImageView) convertView
						.findViewById(R.id.recents_row_inout);
				TextView name = (TextView) convertView
						.findViewById(R.id.recents_row_name);
				TextView number = (TextView) convertView
						.findViewById(R.id.recents_row_number);
				TextView time = (TextView) convertView
						.findViewById(R.id.recents_row_time);
				// CALLBACK_CALL_SMS shares the callback label, and any connection value not listed
				// falls back to the internet label.
				if(history.getConnection() == Constants.LOCAL_OUTGOING_CALL){
					connectionMode.setText(getResources().getString(R.string.recents_idd_connection));
				}
				else if(history.getConnection() == Constants.INTERNET_CALL){
					connectionMode.setText(getResources().getString(R.string.recents_internet_connection));
				}
				else if(history.getConnection() == Constants.CALLBACK_CALL || history.getConnection() == Constants.CALLBACK_CALL_SMS){
					connectionMode.setText(getResources().getString(R.string.recents_callback_connection));
				}
				else
					connectionMode.setText(getResources().getString(R.string.recents_internet_connection));
				String localName = null;
				String localPhoneType = null;
				// Incoming calls are looked up and shown by caller ID and outgoing calls by
				// receiver ID.
				if (history.isIncoming()) {
					inout.setImageResource(R.drawable.sym_call_incoming);
					localName = ContactUtilBridge.getInstance().getLocalDisplayName(RecentsActivity.this, history.getCallerID());
					localPhoneType = ContactUtilBridge.getInstance().getPhoneLabel(RecentsActivity.this, history.getCallerID());
					if(!Constants.release) Log.d("IFMC","Phone Type Integer = "+ localPhoneType);

					number.setText(history.getCallerID());
				} else {
					inout.setImageResource(R.drawable.sym_call_outgoing);
					localName = ContactUtilBridge.getInstance().getLocalDisplayName(RecentsActivity.this, history.getReceiverID());
					if(!Constants.release) Log.d("IFMC","Local Name = "+ localName);
					localPhoneType = ContactUtilBridge.getInstance().getPhoneLabel(RecentsActivity.this, history.getReceiverID());

					if(!Constants.release) Log.d("IFMC","Phone Type Integer = "+ localPhoneType);

					number.setText(history.getReceiverID());
				}

				// A known contact shows its name and the phone type label in place of the number
				if(localName != null)
				{
					name.setVisibility(View.VISIBLE);
					name.setText(localName);
					// The label arrives as text holding the platform phone type. For example "2"
					// (TYPE_MOBILE) maps through getTypeLabelResource to the Mobile string, which
					// then replaces the number under the contact name.
					int phoneTypeInt = Integer.parseInt(localPhoneType);
					int stringId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneTypeInt);
					number.setText(getString(stringId));
				}

				else
					name.setVisibility(View.GONE);

				// IDD calls show no data mode, and other calls show 3G or WIFI. The SMS check
				// comes after this, so an SMS callback always ends up showing SMS.
				if(history.getConnection() == Constants.LOCAL_OUTGOING_CALL) {
					dataMode.setText("");
				} else {
					if (history.getDataMode() == Constants.DATA_3G)
						dataMode.setText("3G");
					else if (history.getDataMode() == Constants.DATA_WIFI)
						dataMode.setText("WIFI");
				}

				if (history.getConnection() == Constants.CALLBACK_CALL_SMS)
					dataMode.setText("SMS");

				// Callback calls, SMS or not, show no duration.
				if (history.getConnection() == Constants.CALLBACK_CALL || history.getConnection() == Constants.CALLBACK_CALL_SMS)
					duration.setText("");
				else
					duration.setText(getDurationString(history.getDuration()));
				time.setText(getDateString(history.getStartTime()));
			}
			long endTime = System.nanoTime();
			if(!Constants.release) Log.d("IFMC", "elapsed time(getView) = " + (endTime - start_time)/1000/1000 + "ms");
			return convertView;
		}

	}
	/**
	 * A negative value gives an empty string and zero gives 00:00. Otherwise minutes are total
	 * minutes and are not split into hours: 65 gives 01:05 and 3725 gives 62:05.
	 */
	public String getDurationString(int duration){
		if(duration < 0)
			return "";
		else if(duration == 0)
			return "00:00";

		int seconds = duration % 60;
		int minutes = duration / 60;
		int hours = duration / (60 * 60);
		return "" + (minutes < 10 ? ("0" + minutes) : minutes) + ":" + (seconds < 10 ? ("0" + seconds) : seconds);
	}
	/**
	 * Compares year, month and day of month in the default time zone. A time on today's date is
	 * shown as 24-hour HH:mm, for example 14:07. Any other day is shown as day and short English
	 * month, for example 05 Mar.
	 */
	public String getDateString(Date time)
	{
		Date today = Calendar.getInstance().getTime();
		if( today.getYear() == time.getYear() && today.getMonth() == time.getMonth() && today.getDate() == time.getDate())
		{
			SimpleDateFormat sdfs = new SimpleDateFormat("HH:mm");
			return sdfs.format(time);
		}
		else
		{
			SimpleDateFormat sdfs = new SimpleDateFormat("dd MMM", Locale.US);
			return sdfs.format(time);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){

		}
	}

	/**
	 * Only request 1001 with RESULT_OK is handled, and an OK result with no data closes this
	 * activity. The internet, IDD and callback actions pass their action and number extra along
	 * unchanged. Any other action becomes a dial of CONTACT_RESULT_NUMBER tagged with this class's
	 * name. The bundle is filled before the tab switch so it is in place when the keypad tab
	 * shows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1001){
			if(resultCode == RESULT_OK) {
				if (data == null) {
					finish();
					return;
				}
				if("internet_call".equals(data.getAction())) {
					DialPadActivity.resumeBundle = new Bundle();
					DialPadActivity.resumeBundle.putString("action", "internet_call");
					DialPadActivity.resumeBundle.putString("number", data.getStringExtra("number"));
					// getParent is cast to TabActivity, so this activity must be hosted inside a
					// TabActivity.
					TabActivity tabActivity = ((TabActivity) getParent());
					tabActivity.getTabHost().setCurrentTabByTag("keypad");
				}
				else if("idd_call".equals(data.getAction())) {
					DialPadActivity.resumeBundle = new Bundle();
					DialPadActivity.resumeBundle.putString("action", "idd_call");
					DialPadActivity.resumeBundle.putString("number", data.getStringExtra("number"));
					TabActivity tabActivity = ((TabActivity) getParent());
					tabActivity.getTabHost().setCurrentTabByTag("keypad");
				}
				else if("callback_call".equals(data.getAction())) {
					DialPadActivity.resumeBundle = new Bundle();
					DialPadActivity.resumeBundle.putString("action", "callback_call");
					DialPadActivity.resumeBundle.putString("number", data.getStringExtra("number"));
					TabActivity tabActivity = ((TabActivity) getParent());
					tabActivity.getTabHost().setCurrentTabByTag("keypad");
				}
				else
				{
					DialPadActivity.resumeBundle = new Bundle();
					DialPadActivity.resumeBundle.putString("from", RecentsActivity.class.getSimpleName());
					DialPadActivity.resumeBundle.putString("action", "dial");
					DialPadActivity.resumeBundle.putString("number", data.getStringExtra("CONTACT_RESULT_NUMBER"));
					if (!Constants.release)
						Log.d("IFMC", "data returned is " + data.getStringExtra("CONTACT_RESULT_NUMBER"));
					TabActivity tabActivity = ((TabActivity) getParent());
					tabActivity.getTabHost().setCurrentTabByTag("keypad");
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and moves to the keypad tab; every other key goes to the default
		// handling.
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
				if(!Constants.release) Log.d("IFMC","KEYCODE_BACK Pressed");
				((TabActivity)getParent()).getTabHost().setCurrentTabByTag("keypad");
				return true;

		}
		return super.onKeyDown(keyCode, event);
	}
}
