/*
 * Form for adding a phone number with a description to the local SQLite list. onCreate loads
 * blocked IDD prefixes and an optional whitelist of country codes from DataManipulate, then wires
 * three buttons. Save checks, in order: an empty number, a "0060" or listed IDD prefix, then the
 * country code of a "+" number when Constants.useWhiteList is on; the first failure shows an alert
 * and stops. A passing number is inserted through PhoneNoDbHelper, and Back, Cancel and the
 * success dialog's OK all leave through goBackToPhoneNoList.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.model.PhoneNo;
import com.obmemex.mobile.ifmc.sqlite.PhoneNoDbHelper;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneNoAddActivity extends Activity {
	private static final int PHONE_NUMBER_EMPTY = 1;
	private static final int ACTION_SUCCEEDED = 2;
	private static final int ACTION_FAILED = 3;

	private EditText phoneNumber;
	private EditText description;

	private Button backBtn;
	private Button saveBtn;
	private Button cancelBtn;

	private String phoneNumberStr;
	private String descriptionStr;

	private Resources mResources;
	
	/**
	 * Filled from the stored comma-separated string, or from the idd_prefix resource array when
	 * nothing is stored; a stored list replaces the defaults rather than extending them.
	 */
	private ArrayList<String> iddPrefixes = null;
	/**
	 * Null rather than empty when no whitelist is stored; the save check then skips the whitelist
	 * step, so every "+" number passes it.
	 */
	private ArrayList<String> whiteListCode =  null;
	private DataManipulate dataStorage = null;
	/**
	 * Lets the anonymous click listener build alerts against this activity.
	 */
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtil.hideTitle(this);
		setContentView(R.layout.phone_no_add);

		phoneNumber = (EditText) findViewById(R.id.phone_no_add_phone_number);
		description = (EditText) findViewById(R.id.phone_no_add_description);

		backBtn = (Button) findViewById(R.id.phone_no_add_back);
		saveBtn = (Button) findViewById(R.id.phone_no_add_save_btn);
		cancelBtn = (Button) findViewById(R.id.phone_no_add__cancel_btn);
	
		dataStorage = new DataManipulate(this);
        mResources = getResources();
			
		// IDD prefixes that may not be added as a phone number
		iddPrefixes = new ArrayList<String>();
		String iddPrefixString = dataStorage.getIddPrefix();
		if((iddPrefixString != null) && !("".equals(iddPrefixString)))
		{
			if(!Constants.release){
				Log.d("IFMC", "iddPrefixString = " + iddPrefixString);
			}
			// split(",") turns a stored "00,001" into the two prefixes "00" and "001", each later
			// matched with startsWith.
			Collections.addAll(iddPrefixes, iddPrefixString.split(","));
		}
		else{
			Collections.addAll(iddPrefixes, mResources.getStringArray(R.array.idd_prefix));
		}

		//======== white list =========================
		whiteListCode = new ArrayList<String>();
		String whiteListCodeStr = dataStorage.getIddWhiteList();
		if((whiteListCodeStr != null) && !("".equals(whiteListCodeStr))){
			if(!Constants.release){
				Log.d("IFMC", "white List Code String = " + whiteListCodeStr);
			}

			Collections.addAll(whiteListCode, whiteListCodeStr.split(","));
		}else{
			if(!Constants.release){
				Log.d("IFMC", "white List Code String is empty.");
			}
			whiteListCode =  null;
		}
		
		
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phoneNumber.getWindowToken(), 0);
				
				phoneNumberStr = phoneNumber.getText().toString();
				descriptionStr = description.getText().toString();
				// Only the number is required; the description may be empty.
				if (AppUtil.isNullOrEmpty(phoneNumberStr)) {
					showDialog(PHONE_NUMBER_EMPTY);
				}
				else{
					// disallow 0060 and the other IDD prefixes
					if(phoneNumberStr.startsWith("0060")){
						new AlertDialog.Builder(context)
						.setMessage( R.string.idd_prefix_activePhone_alert )
						.setPositiveButton("OK", null)
						.create().show();
						
						return;
					}else{//check other country code, 
						// Any single prefix match blocks the number, on top of the fixed "0060"
						// check above.
						for(String idd: iddPrefixes){
							if(phoneNumberStr.startsWith(idd)){
								new AlertDialog.Builder(context)
								.setMessage( R.string.idd_prefix_activePhone_alert )
								.setPositiveButton("OK", null)
								.create().show();
								
								return;
							}
						}
					}
					//=====  National White List check ==========
					boolean whiteListFound = false;
					
					if(Constants.useWhiteList){//if it is needed to check white list
						// get the number after the "+"
						if(phoneNumberStr.startsWith("+")){
							// Only numbers written with a leading "+" reach this check. For
							// "+85291234567" the plus is dropped and "85291234567" is matched
							// against each code.
							String toCheck = phoneNumberStr.substring(1);
							
							if(whiteListCode != null){
								// The loop does not stop at the first hit; any matching code sets
								// the flag.
								for(String code: whiteListCode){
									if(toCheck.startsWith(code)){//for it there is a matched code
										if(!Constants.release){
											Log.d("IFMC", "White List Code found: " + code);
										}
										whiteListFound = true;
									}
								}
								
								// 852 is accepted even when the stored list omits it, so "+852..."
								// numbers are never blocked here.
								if(toCheck.startsWith("852")){//For 852 this can always have the white code
									if(!Constants.release){
										Log.d("IFMC", "White List Code found: 852");
									}
									whiteListFound = true;
								}
								
								// With a whitelist present, "+44..." is blocked unless "44" or a
								// code that is a prefix of "44..." is listed.
								if(whiteListFound == false){//if it is not found in the white list, block it
									if(!Constants.release){
										Log.d("IFMC", "No White List is Found, block from calling");
									}
									new AlertDialog
										.Builder(context)
										.setMessage(R.string.ifmc_blocking_countrycode_message)
										.setPositiveButton("OK", null)
										.create()
										.show();
									
									return;
								}
							}
						}
					}
					PhoneNo phoneNo = new PhoneNo();
					phoneNo.setPhoneNumber(phoneNumberStr);
					phoneNo.setDescription(descriptionStr);
					// insert reports success as a boolean. On failure the form stays open with its
					// input for another try.
					if (PhoneNoDbHelper.insert(PhoneNoAddActivity.this, phoneNo)) {
						showDialog(ACTION_SUCCEEDED);
					} else {
						showDialog(ACTION_FAILED);
					}					
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackToPhoneNoList();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackToPhoneNoList();
			}
		});
	}
	
	/**
	 * When TutorialActivity.addAndBackToKeypad is set, the main tab screen is started and the flag
	 * cleared, so later exits only finish. Either way this screen is closed.
	 */
	public void goBackToPhoneNoList(){
		if (TutorialActivity.addAndBackToKeypad){
			Intent intent = new Intent(this, IFMCMainTabActivity.class);
			startActivity(intent);
			TutorialActivity.addAndBackToKeypad = false;
			PhoneNoAddActivity.this.finish();
		}else{
			PhoneNoAddActivity.this.finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by the framework the first time showDialog uses an id; that dialog is then kept
		// and reused for the id. An unknown id returns null.
		Dialog dialog = null;

		switch (id) {
			case PHONE_NUMBER_EMPTY:
				dialog = new AlertDialog.Builder(PhoneNoAddActivity.this)
					.setMessage(R.string.phone_no_add_phone_number_empty)
					.setPositiveButton(R.string.common_ok, null).create();
				break;
			case ACTION_SUCCEEDED:
				dialog = new AlertDialog.Builder(PhoneNoAddActivity.this)
					.setMessage(R.string.phone_no_add_succeeded_msg)
					.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goBackToPhoneNoList();
						}
					}).create();
				break;
			case ACTION_FAILED:
				dialog = new AlertDialog.Builder(PhoneNoAddActivity.this)
					.setMessage(R.string.phone_no_add_failed_msg)
					.setPositiveButton(R.string.common_ok, null).create();
				break;
		}

		return dialog;
	}

}
