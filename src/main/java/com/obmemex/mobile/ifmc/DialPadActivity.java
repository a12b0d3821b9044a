package com.obmemex.mobile.ifmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.activity.PhoneNoAddActivity;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.ActiveOrDeactiveResult;
import com.obmemex.mobile.ifmc.model.CommonXmlResult;
import com.obmemex.mobile.ifmc.model.PhoneNo;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.sqlite.PhoneNoDbHelper;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.CallHistoryUtil;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.List;

import org.linphone.NetworkCallBack;

/**
 * The keypad tab of the internet-call tabs. Its statics are shared with the other screens and
 * services. It finishes a mode turn-on begun in LiteVersionMenu (SIP login for internet call, the
 * active number for call-back) and places calls in the current mode.
 */
public class DialPadActivity extends Activity implements View.OnClickListener {
	/** A request from another tab ("action", "number", "from"), handled when the keypad resumes. */
	public static Bundle resumeBundle = null;
	/** Set while the connectivity listener below is registered. */
	public static boolean alreadySipReg = false;
	/** Failure to show on the mode menu: 1 incoming internet call, 2 make internet call, 0 none. */
	public static int failToShow = 0;
	/** A turn-on of internet-call mode waiting for the SIP registration to finish it. */
	public static boolean isTurnOnContinue = false;
	/** The SIP session was opened only to place one internet call. */
	public static boolean isOnDemandInternetCallIndicator = false;
	/** Connectivity listener below API 21. */
	public static BroadcastReceiver mBroadcastreceiver = null;
	/** Connectivity listener from API 21. */
	public static NetworkCallBack mNetworkCallBack = null;

	/** The keys in the order of KEY_CHARS. */
	private static final int[] KEYS = { R.id.ifmc_zero, R.id.ifmc_one, R.id.ifmc_two, R.id.ifmc_three,
			R.id.ifmc_four, R.id.ifmc_five, R.id.ifmc_six, R.id.ifmc_seven, R.id.ifmc_eight, R.id.ifmc_nine,
			R.id.star, R.id.pound, R.id.ifmc_plus };
	private static final String KEY_CHARS = "0123456789*#+";
	private static final int PICK_CONTACT = 1001;
	private static final int PICK_COUNTRY_CODE = 1002;

	private EditText digits = null;
	private TextView internetCallStatus = null;
	private TextView activeCallNumber = null;
	private View videoButton = null;
	private DataManipulate dataStorage = null;
	private SharedPreferences sp = null;
	private ProgressDialog mProgressDialog = null;
	private AlertDialog numberListDialog = null;
	private SipStatusReceiver sipStatusReceiver = null;

	/** Stores whether the SIP session is to be kept up (PREF_AUTOSTART in the default preferences). */
	public static void turnAutoStartOn(Context context, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
				.putBoolean("PREF_AUTOSTART", on).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ifmc_dialpad);
		dataStorage = new DataManipulate(this);
		sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);

		digits = (EditText) findViewById(R.id.digits);
		internetCallStatus = (TextView) findViewById(R.id.dial_internet_call_status_text);
		activeCallNumber = (TextView) findViewById(R.id.dial_active_call_number);
		videoButton = findViewById(R.id.dial_btn_video);
		for (int key : KEYS) {
			findViewById(key).setOnClickListener(this);
		}
		findViewById(R.id.ifmc_delete2).setOnClickListener(this);
		findViewById(R.id.dial_btn_call).setOnClickListener(this);
		videoButton.setOnClickListener(this);
		findViewById(R.id.dial_pad_contacts).setOnClickListener(this);
		findViewById(R.id.dial_pad_international).setOnClickListener(this);
		findViewById(R.id.dial_btn_home_menu).setOnClickListener(this);

		sipStatusReceiver = new SipStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.INTENT_ALERT_REGISTRAION_SUCCESS);
		filter.addAction(Constants.INTENT_ALERT_REGISTRAION_FAIL);
		filter.addAction(Constants.INTENT_ALERT_LOGIN_DISCONNECTED);
		registerReceiver(sipStatusReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A dial request from another tab is taken once; left set, LiteVersionMenu would jump back
		// to these tabs on each of its resumes.
		if (resumeBundle != null) {
			if (!Constants.release) Log.d("IFMC", "DialPad onResume action = " + resumeBundle.getString("action"));
			if ("dial".equals(resumeBundle.getString("action"))) {
				digits.setText(resumeBundle.getString("number"));
				digits.setSelection(digits.getText().length());
			}
			resumeBundle = null;
		}

		if (LiteVersionMenu.directedFromInternetCallInLiteMenu) {
			// The registration broadcast finishes the turn-on (LiteVersionMenu's receiver) or
			// fails it (SipStatusReceiver below).
			LiteVersionMenu.directedFromInternetCallInLiteMenu = false;
			isTurnOnContinue = true;
			turnAutoStartOn(this, true);
			MobileSipService.getInstance().httpsLogin(this, new Handler());
		} else if (LiteVersionMenu.directedFromCallBackInLiteMenu) {
			showNumberList();
		}
		showStatus(MobileSipService.getInstance().isConnected());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sipStatusReceiver != null) {
			unregisterReceiver(sipStatusReceiver);
			sipStatusReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < KEYS.length; i++) {
			if (v.getId() == KEYS[i]) {
				digits.getText().append(KEY_CHARS.charAt(i));
				return;
			}
		}
		switch (v.getId()) {
		case R.id.ifmc_delete2:
			int length = digits.getText().length();
			if (length > 0) {
				digits.getText().delete(length - 1, length);
			}
			break;
		case R.id.dial_btn_call:
			placeCall(false);
			break;
		case R.id.dial_btn_video:
			placeCall(true);
			break;
		case R.id.dial_pad_contacts:
			startActivityForResult(new Intent(this, ContactActivity.class), PICK_CONTACT);
			break;
		case R.id.dial_pad_international:
			startActivityForResult(new Intent(this, CountryCodeActivity.class), PICK_COUNTRY_CODE);
			break;
		case R.id.dial_btn_home_menu:
			backToMenu();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == PICK_CONTACT) {
			digits.setText(data.getStringExtra(ContactDetailsActivity.CONTACT_DETAILS_RESULT_NUMBER));
		} else if (requestCode == PICK_COUNTRY_CODE) {
			// The country code is dialled in "+" form, as the app stores numbers.
			digits.setText("+" + data.getStringExtra("prefix"));
		}
		digits.setSelection(digits.getText().length());
	}

	/** The mode menu is the keypad tab of the main tabs; finishing this tab finishes its TabActivity. */
	private void backToMenu() {
		startActivity(new Intent(this, IFMCMainTabActivity.class));
		finish();
	}

	private boolean isCallBackMode() {
		return sp.getString("modeOfSelection", LiteVersionMenu.MODE_NONE).equalsIgnoreCase(LiteVersionMenu.MODE_CALL_BACK)
				&& !isTurnOnContinue;
	}

	/** Call-back mode shows the active number; otherwise the SIP session's state is shown. */
	private void showStatus(boolean connected) {
		if (isCallBackMode()) {
			internetCallStatus.setVisibility(View.GONE);
			videoButton.setVisibility(View.GONE);
			activeCallNumber.setVisibility(View.VISIBLE);
			activeCallNumber.setText(String.format(getString(R.string.dialpad_active_call_status), dataStorage.getActivePhone()));
		} else {
			activeCallNumber.setVisibility(View.GONE);
			videoButton.setVisibility(View.VISIBLE);
			internetCallStatus.setVisibility(View.VISIBLE);
			if (connected) {
				internetCallStatus.setText(R.string.dial_internet_call_status_connected);
			} else if (MobileSipService.getInstance().isAutoStart(this)) {
				internetCallStatus.setText(R.string.dial_internet_call_status_connecting);
			} else {
				internetCallStatus.setText(R.string.dial_internet_call_status_disconnected);
			}
		}
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	private void placeCall(boolean isVideoCall) {
		String number = digits.getText().toString();
		if (number.length() == 0) {
			showMessage(getString(R.string.empty));
			return;
		}
		if (MobileSipService.getInstance().shouldBarPhoneNumber(number)) {
			showMessage(getString(R.string.bar_phone_no));
			return;
		}
		if (sp.getString("modeOfSelection", LiteVersionMenu.MODE_NONE).equalsIgnoreCase(LiteVersionMenu.MODE_INTERNET_CALL)) {
			if (MobileSipService.getInstance().call(number, this, isVideoCall)) {
				writeCallHistory(Constants.INTERNET_CALL, dataStorage.getSipNumber(), number);
			}
		} else {
			selectCallType(number);
		}
	}

	/** Call-back (the platform rings the active phone, then the number) or IDD from this phone. */
	private void selectCallType(final String number) {
		String[] items = new String[] { getString(R.string.dial_select_call_dialog_callback),
				getString(R.string.dial_select_call_dialog_hkidd) };
		new AlertDialog.Builder(this).setTitle(R.string.dial_select_call_dialog_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new clickToCallTask().execute(number);
						} else {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))));
							writeCallHistory(Constants.LOCAL_OUTGOING_CALL, dataStorage.getActivePhone(), number);
						}
					}
				})
				.setNegativeButton(R.string.common_cancel, null).show();
	}

	private void writeCallHistory(int connection, String callerId, String number) {
		CallHistoryUtil callHistoryUtil = new CallHistoryUtil(this);
		callHistoryUtil.open().createCallHistory(connection, "0", String.valueOf(System.currentTimeMillis()),
				false, callerId, number);
		callHistoryUtil.close();
	}

	/** The saved numbers to pick the call-back number from; cancelling goes back to the menu. */
	private void showNumberList() {
		if (numberListDialog != null && numberListDialog.isShowing()) {
			return;
		}
		View popup = getLayoutInflater().inflate(R.layout.ifmc_number_list_popup, null);
		LinearLayout panel = (LinearLayout) popup.findViewById(R.id.popup_phone_no_list_number_panel);
		List<PhoneNo> list = PhoneNoDbHelper.queryAll(this);
		if (list != null) {
			for (final PhoneNo phoneNo : list) {
				View item = getLayoutInflater().inflate(R.layout.popup_phone_no_list_item, panel, false);
				((TextView) item.findViewById(R.id.popup_phone_no_list_item_phone_number)).setText(phoneNo.getPhoneNumber());
				((TextView) item.findViewById(R.id.popup_phone_no_list_item_description)).setText(
						AppUtil.isNullOrEmpty(phoneNo.getDescription()) ? "---" : phoneNo.getDescription());
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						numberListDialog.dismiss();
						new activatePhoneTask().execute(phoneNo.getPhoneNumber());
					}
				});
				panel.addView(item);
			}
		}
		popup.findViewById(R.id.popup_phone_no_list_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is shown again when this tab resumes.
				numberListDialog.dismiss();
				startActivity(new Intent(DialPadActivity.this, PhoneNoAddActivity.class));
			}
		});
		numberListDialog = new AlertDialog.Builder(this).setTitle(R.string.dial_active_number_select_below_text)
				.setView(popup)
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LiteVersionMenu.directedFromCallBackInLiteMenu = false;
						backToMenu();
					}
				})
				.setCancelable(false).create();
		numberListDialog.show();
	}

	private void showProgress() {
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.cssl_loading));
		}
	}

	private void dismissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/** Activates the picked number as the active phone and switches to call-back mode. */
	class activatePhoneTask extends AsyncTask<String, Void, ActiveOrDeactiveResult> {
		String apNumber;

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected ActiveOrDeactiveResult doInBackground(String... params) {
			apNumber = params[0];
			return PlatformAPI.actPhoneWithDevicePin(dataStorage.getPID(), dataStorage.getUID(), dataStorage.getPwd(),
					"", "", "", apNumber, "active", dataStorage.getDevicePin());
		}

		@Override
		protected void onPostExecute(ActiveOrDeactiveResult result) {
			dismissProgress();
			if (!Constants.release) Log.d("IFMC", "DialPad activate phone result = " + result.getResultCode());
			if ("0".equals(result.getResultCode())) {
				LiteVersionMenu.directedFromCallBackInLiteMenu = false;
				boolean wasInternetCall = dataStorage.getCurrentMode().equalsIgnoreCase(LiteVersionMenu.MODE_INTERNET_CALL);
				// Set before the SIP close, which then ends quietly.
				LiteVersionMenu.MODE_OF_SELECTION = LiteVersionMenu.MODE_CALL_BACK;
				if (wasInternetCall) {
					dataStorage.setIncomingInternetCallStatus("NO");
					turnAutoStartOn(DialPadActivity.this, false);
					MobileSipService.getInstance().close(DialPadActivity.this);
				}
				dataStorage.setCurrentMode(LiteVersionMenu.MODE_CALL_BACK);
				dataStorage.setActivePhone(apNumber);
				dataStorage.setActivePhoneStatus("YES");
				LiteVersionMenu.generatePresMgntNotification(DialPadActivity.this, LiteVersionMenu.NotiType.MODE_CALLBACK);
				showMessage(String.format(getString(R.string.dial_activated_default_number), dataStorage.getActivePhone()));
				showStatus(false);
			} else {
				new AlertDialog.Builder(DialPadActivity.this).setMessage(R.string.ifmc_activation_fail_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showNumberList();
							}
						})
						.setCancelable(false).show();
			}
		}
	}

	/** Asks the platform to ring the active phone and connect it to the number. */
	class clickToCallTask extends AsyncTask<String, Void, CommonXmlResult> {
		String number;

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected CommonXmlResult doInBackground(String... params) {
			number = params[0];
			return PlatformAPI.clickToCallWithDevicePin(dataStorage.getPID(), dataStorage.getUID(), dataStorage.getPwd(),
					dataStorage.getActivePhone(), number, dataStorage.getDevicePin());
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			dismissProgress();
			if (!Constants.release) Log.d("IFMC", "DialPad click to call result = " + result.getResultCode());
			if ("0".equals(result.getResultCode())) {
				writeCallHistory(Constants.CALLBACK_CALL, dataStorage.getActivePhone(), number);
				showMessage(String.format(getString(R.string.ifmc_click_2_call_success_message), dataStorage.getActivePhone(), number));
			} else {
				showMessage(String.format(getString(R.string.ifmc_click_2_call_fail_message), number));
			}
		}
	}

	/**
	 * Follows the SIP session. A failed registration during a turn-on closes the session (quietly,
	 * since isTurnOnContinue is still set), leaves the failure for the mode menu and goes back to it.
	 */
	private class SipStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Constants.release) Log.d("IFMC", "DialPad " + action + " isTurnOnContinue=" + isTurnOnContinue);
			if (Constants.INTENT_ALERT_REGISTRAION_SUCCESS.equals(action) && isTurnOnContinue) {
				LiteVersionMenu.generatePresMgntNotification(DialPadActivity.this, LiteVersionMenu.NotiType.MODE_INTERNET);
			} else if (Constants.INTENT_ALERT_REGISTRAION_FAIL.equals(action) && isTurnOnContinue) {
				failToShow = 1;
				turnAutoStartOn(DialPadActivity.this, false);
				MobileSipService.getInstance().close(DialPadActivity.this);
				backToMenu();
				return;
			}
			// The registration is reported before MobileSipService marks itself connected.
			showStatus(Constants.INTENT_ALERT_REGISTRAION_SUCCESS.equals(action) || MobileSipService.getInstance().isConnected());
		}
	}
}
