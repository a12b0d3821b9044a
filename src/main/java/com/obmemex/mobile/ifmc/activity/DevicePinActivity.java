/*
 * Collects a device PIN for an account whose id, password and email arrive as intent extras, and
 * hands them back to the calling activity through setResult. Login returns code 1 with the entered
 * PIN and the three original values, and Cancel returns code 2. The back key is swallowed, so
 * these two buttons are the only exits. Regenerate runs RegenDevicePinAsyncTask, which calls
 * PlatformAPI and, on success, locks its button for a 60-second countdown. The integer constants
 * serve both as task results and as managed dialog ids, so a task result maps straight to
 * showDialog.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;


public class DevicePinActivity extends Activity implements View.OnClickListener {

	/**
	 * Each value is both a RegenDevicePinAsyncTask result and an id handled in onCreateDialog, so
	 * the three must stay distinct.
	 */
	private final int REGEN_SUCCESS = 0;
	private final int REGEN_FAIL = 1;
	private final int NO_INTERNET_CONNECTION = 2;
	private ProgressDialog mProgressDialog;
	/**
	 * Credentials from the launching intent; they are returned unchanged in the login result and
	 * reused for the regenerate request.
	 */
	private String idStr = null;
	private String pwdStr = null;
	private String emailStr = null;
	
	// UI
	private TextView loginEmail = null;
	private TextView sendEmail = null;
	private TextView sendEmailTag = null;
	private TextView trialNotice = null;
	private EditText inputField = null;
	private Button loginBtn = null;
	private Button cancelBtn = null;
	private Button regenBtn = null;
	
	/**
	 * Started only by a successful regeneration; the cancel and login paths stop it before the
	 * activity finishes.
	 */
	private CountDownTimer countdown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.hideTitle(this);
		setContentView(R.layout.ifmc_device_pin_alert);
		
		idStr = getIntent().getStringExtra("idStr");
		pwdStr = getIntent().getStringExtra("pwdStr");
		emailStr = getIntent().getStringExtra("emailStr");
		
		if (!Constants.release) {
			Log.d("IFMC", "idStr from extra = " + idStr);
		}
		if (!Constants.release) {
			Log.d("IFMC", "pwdStr from extra present = " + (pwdStr != null));
		}
		if (!Constants.release) {
			Log.d("IFMC", "emailStr from extra = " + emailStr);
		}
		
		loginEmail = (TextView)findViewById(R.id.ifmc_device_pin_login_email);
		sendEmail = (TextView)findViewById(R.id.ifmc_device_pin_send_email);
		sendEmailTag = (TextView)findViewById(R.id.ifmc_device_pin_send_tag);
		trialNotice = (TextView)findViewById(R.id.ifmc_device_pin_trial_notice);
		inputField = (EditText)findViewById(R.id.ifmc_device_pin_input);
		
		loginBtn = (Button)findViewById(R.id.ifmc_device_pin_login_btn);
		loginBtn.setOnClickListener(this);
		
		cancelBtn = (Button)findViewById(R.id.ifmc_device_pin_cancel_btn);
		cancelBtn.setOnClickListener(this);
		
		regenBtn = (Button)findViewById(R.id.ifmc_device_pin_regen_btn);
		regenBtn.setOnClickListener(this);

		// Regenerate button stays disabled for 60 seconds after a successful regeneration
		countdown = new CountDownTimer(60000,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division gives whole seconds left, so 42,500 ms remaining is shown as
				// 42.
				regenBtn.setText(String.format(getString(R.string.ifmc_device_pin_regen_count_text),millisUntilFinished/1000));
			}
			
			@Override
			public void onFinish() {
				regenBtn.setEnabled(true);
				regenBtn.setBackgroundResource(R.drawable.ifmc_device_pin_regen_bg);
				regenBtn.setText(R.string.ifmc_device_pin_regen_text);
			}
		};
		
		// For ids containing trial.example, the regenerate button and the send-to address views
		// are hidden and the trial notice is shown. INVISIBLE keeps their layout space.
		if (idStr.contains("trial.example")) {
			trialNotice.setVisibility(View.VISIBLE);
			regenBtn.setVisibility(View.INVISIBLE);
			sendEmail.setVisibility(View.INVISIBLE);
			sendEmailTag.setVisibility(View.INVISIBLE);
		} else {
			trialNotice.setVisibility(View.GONE);
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Mask the last four characters of the local part of the address
		String email = "";
		if (emailStr != null && emailStr.contains("@")) {
			String fn = emailStr.split("@")[0];
			if (fn.length() <4) {
				email = "xxxx@" + emailStr.split("@")[1];
			} else {
				email = fn.substring(0, fn.length() - 4) + "xxxx@" + emailStr.split("@")[1];
			}
		} else {
			// Without an email extra that contains @, the same masking is applied to the login id,
			// and this branch reads the part after its @.
			String fn = idStr.split("@")[0];
			if (fn.length() <4) {
				email = "xxxx@" + idStr.split("@")[1];
			} else {
				email = fn.substring(0, fn.length() - 4) + "xxxx@" + idStr.split("@")[1];
			}
		}
		
		loginEmail.setText(idStr);
		sendEmail.setText(email);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ifmc_device_pin_cancel_btn:
			if (!Constants.release) {
				Log.d("IFMC", "Cancel Button Clicked");
			}
			countdown.cancel();
			// Result code 2 tells the caller the user cancelled; no extras are sent.
			setResult(2);
			finish();
			break;
			
		case R.id.ifmc_device_pin_login_btn:
			
			// Only an exactly empty string is rejected; any other text is passed back as typed.
			if (inputField.getText().toString().equals("")) {
				new AlertDialog.Builder(this)
				.setMessage("Device pin cannot be empty. Please enter again.")
				.setPositiveButton(R.string.common_ok, null)
				.create().show();
				return;
			}
			// The connectivity check runs on a worker thread, and the no-connection dialog is
			// posted back to the UI thread because showDialog works on views.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					if (!AppUtil.hasDataConnection(DevicePinActivity.this)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDialog(NO_INTERNET_CONNECTION);
							}
						});
						return;
					}
					
					if (!Constants.release) {
						Log.d("IFMC", "Login Button Clicked");
					}
					if (!Constants.release) {
						Log.d("IFMC", "Passing data: " + idStr);
					}
					
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
						
					
					countdown.cancel();
					Intent intent = new Intent();
					intent.putExtra("devicepin", inputField.getText().toString());
					intent.putExtra("idStr", idStr);
					intent.putExtra("pwdStr", pwdStr);
					intent.putExtra("emailStr", emailStr);
					// Result code 1 carries the PIN plus the original id, password and email, so
					// the caller has everything needed to log in again.
					setResult(1, intent);
					finish();
					
				}
			}).start();
			break;
			
		case R.id.ifmc_device_pin_regen_btn:
			if (!Constants.release) {
				Log.d("IFMC", "Regenerate Button Clicked");
			}
			new RegenDevicePinAsyncTask().execute();
			break;

		default:
			break;
		}
	}
	
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// showDialog calls this once per id and caches the dialog it returns; an unknown id yields
		// null.
		switch (id) {
			case REGEN_SUCCESS:
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.ifmc_device_pin_regen_success)
				.setPositiveButton(R.string.common_ok, null)
				.create();
				break;
				
			case REGEN_FAIL:
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.ifmc_device_pin_regen_fail)
				.setPositiveButton(R.string.common_ok, null)
				.create();
				break;
				
			case NO_INTERNET_CONNECTION:
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.ifmc_device_pin_no_connection)
				.setPositiveButton(R.string.common_ok, null)
				.create();
				break;
				
	
			default:
				break;
		}
		
		return dialog;
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key leaves Cancel and Login as the only ways out, and each of them
		// sets a result code first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		
		return false;
	}

	class RegenDevicePinAsyncTask extends AsyncTask<Void, Void, Integer> {
		
		LoginInfo loginInfo = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Creates a new progress dialog only when none is on screen, so repeated regenerate
			// taps reuse the visible spinner.
			if (mProgressDialog == null || mProgressDialog != null
					&& !mProgressDialog.isShowing()) {
				mProgressDialog = ProgressDialog.show(DevicePinActivity.this,
						null, "Loading...");
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			if (!AppUtil.hasDataConnection(DevicePinActivity.this)) {
				if (!Constants.release) {
					Log.d("IFMC", "Regenerate Return No Internet Connection");
				}
				return NO_INTERNET_CONNECTION;
			}
			
			String deviceModel = AppUtil.getModel(DevicePinActivity.this);
			String deviceOS = AppUtil.getDeviceOS(DevicePinActivity.this);
			String imeiNo = AppUtil.getIMEI(DevicePinActivity.this);
			
			// The PIN argument is null here; the device model, OS and IMEI are sent with the
			// stored id and password.
			loginInfo = PlatformAPI.manualLoginWithDevicePin(idStr, pwdStr, null,deviceModel,deviceOS,imeiNo);
			// Only result code 0008 counts as success; a null code or any other code is reported
			// as a failure.
			if (loginInfo.getResultCode()!=null && loginInfo.getResultCode().equals("0008")) {
				return REGEN_SUCCESS;
			}
			
			
			return REGEN_FAIL;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			if (result.equals(REGEN_SUCCESS)) {
				if (!Constants.release) {
					Log.d("IFMC", "Regenerate Successful");
				}
				showDialog(REGEN_SUCCESS);
				if (!Constants.release) {
					Log.d("IFMC", "Start to countdown and disable button");
				}
				// The button stays disabled until the countdown's onFinish re-enables it 60
				// seconds later.
				regenBtn.setEnabled(false);
				regenBtn.setBackgroundResource(R.drawable.ifmc_device_pin_regen_bg_disable);
				countdown.start();
				
			} else if (result.equals(REGEN_FAIL)) {
				if (!Constants.release) {
					Log.d("IFMC", "Regenerate Failed");
				}
				showDialog(REGEN_FAIL);
			} else if (result.equals(NO_INTERNET_CONNECTION)) {
				if (!Constants.release) {
					Log.d("IFMC", "Regenerate No Internet Connection");
				}
				showDialog(NO_INTERNET_CONNECTION);
			} else {
				// Reached only for a value outside the three codes that doInBackground returns.
				super.onPostExecute(result);
			}
		}
	}
	
}
