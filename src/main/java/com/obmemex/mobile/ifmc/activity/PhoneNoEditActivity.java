/*
 * Lets the user change or delete one stored phone number whose row id, number and description
 * arrive as intent extras. onCreate fills the two fields and loads two prefix lists from
 * DataManipulate: prefixes that block a save, with a resource fallback, and country codes allowed
 * after a leading "+". Saving rereads the fields and refuses empty input, numbers starting with
 * "0060" or any blocked prefix. When Constants.useWhiteList is on, it also refuses "+" numbers
 * whose code is not allowed. Only then does it update the row through PhoneNoDbHelper. The save
 * outcomes and the empty case go through showDialog and onCreateDialog, while delete builds its
 * own alert; leaving always ends in finish().
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.model.PhoneNo;
import com.obmemex.mobile.ifmc.sqlite.PhoneNoDbHelper;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PhoneNoEditActivity extends Activity{	

	private EditText phoneNumber;
	private EditText description;
	private Button deleteBtn;
	private Button saveBtn;
	private Button backBtn;
	private Button cancelBtn;
	/**
	 * Source of the stored comma-separated prefix and white-list strings read once in onCreate.
	 */
	private DataManipulate dataStorage = null;

	/**
	 * Start as the intent values; the save handler overwrites both strings with the current field
	 * text.
	 */
	private String phoneNumberStr;
	private String descriptionStr;
	private int	id;
	private Resources mResources;
	/**
	 * Kept so the anonymous click listeners can build alerts, since inside them "this" is the
	 * listener, not the activity.
	 */
	Context context=this;
	/**
	 * Any number starting with one of these is refused on save.
	 */
	private ArrayList<String> iddPrefixes = null;
	/**
	 * Codes accepted after a leading "+"; left null rather than empty when nothing is stored,
	 * which makes the save handler skip the white-list test.
	 */
	private ArrayList<String> whiteListCode = null;
	
	/**
	 * Ids handed to showDialog and matched in onCreateDialog; they only need to differ from each
	 * other.
	 */
	private static final int PHONE_NUMBER_EMPTY = 1;
	private static final int ACTION_SUCCEEDED = 2;
	private static final int ACTION_FAILED = 3;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.hideTitle(this);
		this.setContentView(R.layout.phone_no_edit);
		phoneNumber = (EditText) this.findViewById(R.id.phone_no_edit_phone_number);
		description = (EditText) this.findViewById(R.id.phone_no_edit_description);
		deleteBtn = (Button) this.findViewById(R.id.phone_no_edit_delete);
		saveBtn =(Button) this.findViewById(R.id.phone_no_edit_save_btn);
		backBtn = (Button) this.findViewById(R.id.phone_no_edit_back);
		cancelBtn = (Button) this.findViewById(R.id.phone_no_edit_cancel_btn);
		
		// The list screen puts phone_number, description and id; getInt yields 0 if id is absent,
		// and that 0 is then the row updated or deleted.
		Bundle bundle = getIntent().getExtras();
		phoneNumberStr = bundle.getString("phone_number");
		descriptionStr = bundle.getString("description");
		id = bundle.getInt("id");
		phoneNumber.setText(phoneNumberStr);
		description.setText(descriptionStr);
		dataStorage = new DataManipulate(PhoneNoEditActivity.this);
		mResources = this.getResources();	
		
		iddPrefixes = new ArrayList<String>();
		String iddPrefixString = dataStorage.getIddPrefix();
		// A stored list wins over R.array.idd_prefix; "A,B" becomes the two prefixes "A" and "B",
		// and any spaces around commas stay part of a prefix.
		if (iddPrefixString!=null && !"".equals(iddPrefixString)){
			if( !Constants.release )
				Log.d("IFMC","iddPrefixString = " + iddPrefixString);
			Collections.addAll(iddPrefixes,iddPrefixString.split(","));
		}
		else{
			Collections.addAll(iddPrefixes,mResources.getStringArray(R.array.idd_prefix));
		}
		
		whiteListCode = new ArrayList<String>();
		String whiteListCodeString = dataStorage.getIddWhiteList();
		if (whiteListCodeString!=null && !"".equals(whiteListCodeString)){
			if( !Constants.release )
				Log.d("IFMC","white List Code String = " + whiteListCodeString);
			Collections.addAll(whiteListCode,whiteListCodeString.split(","));
		}
		else{
			if( !Constants.release )
				Log.d("IFMC","white List Code String is empty.");
			// With null here the white-list check below is skipped entirely, so every "+" number
			// passes it.
			whiteListCode = null;
		}		
		

		cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				goBackToPhoneNoList();	
			}
		});
		
		backBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				goBackToPhoneNoList();		
			}
		});
		
		saveBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Hides the keyboard before any dialog appears over the form.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phoneNumber.getWindowToken(), 0);
				
				// Reread from the fields so the user's edits, not the intent values, are validated
				// and saved.
				phoneNumberStr = phoneNumber.getText().toString();
				descriptionStr = description.getText().toString();

				if(AppUtil.isNullOrEmpty(phoneNumberStr)){
					showDialog(PHONE_NUMBER_EMPTY);
					
				}else{
					// Tested on its own so it is refused even when the configured prefix list
					// lacks it; the same alert as a listed prefix is shown.
					if(phoneNumberStr.startsWith("0060")){
						AlertDialog alert = new AlertDialog.Builder(context)
							.setMessage(R.string.idd_prefix_activePhone_alert).setPositiveButton("OK", null).create();
						alert.show();
						return;
					}
					// Stops at the first matching prefix; order does not matter since every match
					// shows the same alert and aborts.
					Iterator<String> iterator = iddPrefixes.iterator();
					while(iterator.hasNext()){
						if(phoneNumberStr.startsWith(iterator.next())){
							AlertDialog alert = new AlertDialog.Builder(context)
								.setMessage(R.string.idd_prefix_activePhone_alert).setPositiveButton("OK", null).create();
							alert.show();
							return;
						}
					}
					
				
					if (Constants.useWhiteList){
						
						// Only numbers written with "+" are checked; tmpStr drops the sign, so
						// "+852123" is tested as "852123" against each code by prefix.
						if (phoneNumberStr.startsWith("+")){
							String tmpStr = phoneNumberStr.substring(1);
							boolean whiteListFound = false;
							if (whiteListCode != null){
								Iterator<String> whiteListIter = whiteListCode.iterator();
								while(whiteListIter.hasNext()){
									String st = whiteListIter.next();
									if (tmpStr.startsWith(st)){
										if( !Constants.release )
											Log.d("IFMC","White List Code found: " + st);
										whiteListFound = true;
									}
								}
							
								// "852" is accepted regardless of the stored codes, but only when
								// a stored list exists, because this test sits inside the null
								// check.
								if (tmpStr.startsWith("852")){
									if( !Constants.release )
										Log.d("IFMC","White List Code found: 852");
									whiteListFound = true;
								}			
								
								// block from the call
								if (!whiteListFound){
									if( !Constants.release )
										Log.d("IFMC","No White List is Found, block from calling");
									AlertDialog alert = new AlertDialog.Builder(context)
										.setMessage(R.string.ifmc_blocking_countrycode_message).setPositiveButton("OK", null).create();
									alert.show();
									return;							
								}
								
							}
						}
					}
					
					// The id from the intent selects which row the update changes.
					PhoneNo phoneNo = new PhoneNo();
					phoneNo.setPhoneNumber(phoneNumberStr);
					phoneNo.setDescription(descriptionStr);
					phoneNo.setId(id);
					
					// On success the dialog's OK finishes the screen; on failure the user stays to
					// retry.
					if(PhoneNoDbHelper.update(PhoneNoEditActivity.this, phoneNo)){
						showDialog(ACTION_SUCCEEDED);
					}else{
						showDialog(ACTION_FAILED);
					}
				}
	
			}
		});
		
		deleteBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Deletes at once without a confirmation step; if delete returns false no message
				// appears and the screen stays open.
				if(PhoneNoDbHelper.delete(PhoneNoEditActivity.this, id)){

					// After a save attempt phoneNumberStr holds the field text, otherwise the
					// number received in the intent.
					String noti = "Phone number "+phoneNumberStr+" is deleted.";
					
					AlertDialog alert = new AlertDialog.Builder(PhoneNoEditActivity.this).setMessage(noti)
		               .setPositiveButton(R.string.common_ok,new DialogInterface.OnClickListener() {    
		                   @Override    
		                   public void onClick(DialogInterface dialog, int which) {    
		                	   
		                	   goBackToPhoneNoList();		
		                	   
		                   }    
		               }).show();
				}
			}
		});
		

	}
	
	/**
	 * Finishing returns to the list screen, whose onResume requeries the table so the update or
	 * deletion shows.
	 */
	public void goBackToPhoneNoList() {
		finish();
	}
	
	/**
	 * Activity keeps each dialog created here by id and reuses it on later showDialog calls, so
	 * each case is built at most once while the activity lives.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
			case PHONE_NUMBER_EMPTY:
				dialog = new AlertDialog.Builder(this).setMessage(R.string.phone_no_add_phone_number_empty)
									.setPositiveButton(R.string.common_ok, null).create();
				break;
			case ACTION_SUCCEEDED:	
				
				dialog = new AlertDialog.Builder(this).setMessage(R.string.phone_no_add_succeeded_msg)
		               .setPositiveButton(R.string.common_ok,new DialogInterface.OnClickListener() {    
		                   @Override    
		                   public void onClick(DialogInterface dialog, int which) {    
		                	   
		                	   goBackToPhoneNoList();		
		                	   
		                   }    
		               }).create();
				break;
			case ACTION_FAILED:
				dialog = new AlertDialog.Builder(this).setMessage(R.string.phone_no_add_failed_msg)
									.setPositiveButton(R.string.common_ok, null).create();
				break;
		}
		return dialog;
	}

}
