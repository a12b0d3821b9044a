/*
 * Collects a new password twice, checks it on the device, then runs two background tasks in
 * sequence. checkStatusTask re-fetches the account profile with the stored credentials and maps
 * the account status to a result code. Only a normal result, or the user pressing OK on the IDD
 * result, starts ChangePasswordAsyncTask, which sends the change and, unless opened from settings,
 * reloads the full profile into shared preferences and clears local phone, favorites and
 * call-history data. The "FROM" extra picks several branches, and result codes double as dialog
 * ids for showDialog and onCreateDialog.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.LiteVersionMenu;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.CommonXmlResult;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;
import com.obmemex.mobile.ifmc.sqlite.FavoritesDBAdapter;
import com.obmemex.mobile.ifmc.sqlite.PhoneNoDbHelper;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.CallHistoryUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.CryptoServices;
import com.obmemex.mobile.ifmc.util.SetEchoServerHost;

public class ChangePasswordActivity extends Activity {
	/**
	 * Returned by both tasks when the server cannot be reached; it is shown through
	 * showConnectServerFailDialogAndBackMenu, not through onCreateDialog.
	 */
	private static final int CONNECT_SERVER_FAIL_ID = 2001;
	
	/**
	 * Codes 1 to 9 are both validation outcomes and managed dialog ids, so each one passed to
	 * showDialog needs a matching case in onCreateDialog to show anything.
	 */
	private static final int EITHER_IS_EMPTY = 1;
	private static final int NOT_MATCH = 2;
	private static final int NO_DATA_CONNECTION = 3;
	private static final int FAILED = 4;
	private static final int SUCCESS = 5;
	private static final int INCORRECT_PASSWORD_LENGTH = 6;
	private static final int INCORRECT_PASSWORD_CHARACTER = 7;
	private static final int WIFI_MODE_ONLY = 8;
	private static final int INAPP_3G_CLIENT_OFF = 9;
	/**
	 * These status codes are plain instance fields, not compile-time constants, so they cannot be
	 * case labels; onPostExecute compares them with equals or ==, which unboxes the Integer
	 * result.
	 */
	private int ACCOUNT_NORMAL = 10;
	private int ACCOUNT_SUSPENDED = 11;
	private int ACCOUNT_TOS = 12;
	private int ACCOUNT_TERMINATED = 13;
	private int ACCOUNT_IDD_TIDD = 14;
	private int ACCOUNT_NOT_CHECK = 15;
	
	/**
	 * Being final with constant initializers, these two are constant variables and can be used as
	 * case labels in onCreateDialog.
	 */
	private final int ACCOUNT_INVALID_DEVICE_PIN = 16;
	private final int ACCOUNT_INVALID_PASSWORD = 17;
	
	private Button okButton;
	private Button helpButton;
	private EditText newPwdET;
	private EditText newPwdReenterET;
	/**
	 * Written on the UI thread before either task starts, and read later by
	 * ChangePasswordAsyncTask in the background as the new password.
	 */
	private String newPwdStr;
	private String newPwdReenterStr;
	private ProgressDialog progressDlg;
	/**
	 * "SETTING" means the page was opened from the menu; null or any other value takes the
	 * stricter path (no Cancel, Back disabled, full profile reload after the change).
	 */
	private String from;
	/**
	 * Kept as a field so dialog click handlers can pass it to logout helpers; the click handler
	 * and tasks create their own local instances.
	 */
	private DataManipulate dataManipulate = null;
	private Button cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.hideTitle(this);
		setContentView(R.layout.change_password);
		
    from =  getIntent().getStringExtra("FROM");
		
		okButton = (Button) findViewById(R.id.change_password_ok);
		helpButton = (Button) findViewById(R.id.change_password_help);
		newPwdET = (EditText) findViewById(R.id.change_password_newpwd);
		newPwdReenterET = (EditText) findViewById(R.id.change_password_newpwd_re_enter);
		dataManipulate = new DataManipulate(ChangePasswordActivity.this);
		
		cancelButton = (Button) findViewById(R.id.change_password_cancel);
		
		// Cancel is only offered when opened from the settings
		if(!AppUtil.isNullOrEmpty(from) && from.equals("SETTING")){
			// In settings mode Help is hidden and Cancel closes the page; otherwise Cancel is
			// hidden and Help stays.
			helpButton.setVisibility(View.GONE);
	    	cancelButton.setOnClickListener(new Button.OnClickListener() {

	     		@Override
	     		public void onClick(View v) {
	     			ChangePasswordActivity.this.finish();
	     		}
	    	});
		} else {
	    	cancelButton.setVisibility(View.GONE);
		}
    	helpButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
      	startActivity(new Intent(ChangePasswordActivity.this, HelpActivity.class));
			}
    	});
    	
			okButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Settings mode runs the same input checks as the other path, then adds rules
					// about which network type may be used.
					if(!AppUtil.isNullOrEmpty(from) && from.equals("SETTING")){
						DataManipulate dataManipulate = new DataManipulate(
								ChangePasswordActivity.this);

						newPwdStr = newPwdET.getText().toString().trim();
						newPwdReenterStr = newPwdReenterET.getText().toString()
								.trim();
						
						// Checks run in this order and stop at the first failure: empty, mismatch,
						// length 6 to 20 after trimming, letters and digits only, data connection.
						// For example "abc12" fails on length, and "abc 1234" fails on characters
						// because trim only removes outer spaces.
						if(AppUtil.isNullOrEmpty(newPwdStr) || AppUtil.isNullOrEmpty(newPwdReenterStr))
							showDialog(EITHER_IS_EMPTY);
						else if(!newPwdStr.equals(newPwdReenterStr))
							showDialog(NOT_MATCH);
						else if(newPwdStr.length() < 6 || newPwdStr.length() > 20) {
								showDialog(INCORRECT_PASSWORD_LENGTH);
						} else if(!checkPasswordIsCharater(newPwdStr)) {
							showDialog(INCORRECT_PASSWORD_CHARACTER);
						} else if(!AppUtil.hasDataConnection(ChangePasswordActivity.this))
							showDialog(NO_DATA_CONNECTION);
						else {
								// Always true here, since the branch above already handled a
								// missing connection.
								if(AppUtil.hasDataConnection(ChangePasswordActivity.this)) {
									// Wi-Fi always proceeds. On 3G, allow3GServer equal to "FALSE"
									// in any case blocks the request, then allow3GClient equal to
									// exactly "NO" blocks it. Any other connection type proceeds.
									if(AppUtil.getDataConnectionStatus(ChangePasswordActivity.this) == AppUtil.DATA_CONNECTION_WIFI) {
										new checkStatusTask().execute();
									} else if(AppUtil.getDataConnectionStatus(ChangePasswordActivity.this) == AppUtil.DATA_CONNECTION_3G) {
										if(dataManipulate.getAllow3GServer().equalsIgnoreCase("FALSE")) {
											showDialog(WIFI_MODE_ONLY);
										} else if(AppUtil.getDataConnectionStatus(ChangePasswordActivity.this) == AppUtil.DATA_CONNECTION_3G && 
												dataManipulate.getAllow3GClient().equals("NO")){
											showDialog(INAPP_3G_CLIENT_OFF);
										} else {
											new checkStatusTask().execute();
										}
									} else {
										new checkStatusTask().execute();
									}
								}
						}
					}else{
						// Outside settings mode the network-type rules are skipped, and any data
						// connection is enough.
						newPwdStr = newPwdET.getText().toString().trim();
						newPwdReenterStr = newPwdReenterET.getText().toString().trim();
						
						if(AppUtil.isNullOrEmpty(newPwdStr) || AppUtil.isNullOrEmpty(newPwdReenterStr))
							showDialog(EITHER_IS_EMPTY);
						else if(!newPwdStr.equals(newPwdReenterStr))
							showDialog(NOT_MATCH);
						else if(newPwdStr.length() < 6 || newPwdStr.length() > 20) {
								showDialog(INCORRECT_PASSWORD_LENGTH);
						} else if(!checkPasswordIsCharater(newPwdStr)) {
							showDialog(INCORRECT_PASSWORD_CHARACTER);
						} else if(!AppUtil.hasDataConnection(ChangePasswordActivity.this))
							showDialog(NO_DATA_CONNECTION);
						else
							new checkStatusTask().execute();
					}
				}
			});
		
  }
	  
	/**
	 * Accepts only characters for which Character.isLetter or isDigit is true, which includes
	 * non-ASCII letters and digits. An empty string returns true, but callers reject empty input
	 * before this is reached.
	 */
	public boolean checkPasswordIsCharater(String pw) {
	  for(char c : pw.toCharArray()) {
	  	if(Character.isLetter(c) || Character.isDigit(c)) {
	  		continue;
	  	} else {
	  		return false;
	  	}
	  }
	  return true;
  }
	
	/**
	 * Verifies the account with the currently stored credentials before any change is sent; its
	 * Integer result picks the next step in onPostExecute.
	 */
	private class checkStatusTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDlg();
		}
		
		@Override
  	protected Integer doInBackground(Void... params) {
			
			// Uses the application context because this runs off the UI thread and needs no
			// activity features.
			DataManipulate dataManipulate = new DataManipulate(getApplicationContext());
			
			String pID = dataManipulate.getPID();
			String uID = dataManipulate.getUID();
			String pwd = dataManipulate.getPwd();
			String devicePin = dataManipulate.getDevicePin();

			// Authenticates with the stored, old password, so this checks the current login is
			// still valid.
			UserProfile userProfile = PlatformAPI
					.autoRetrieveUserProfileWithDevicePin(pID, uID, pwd,
							devicePin);
			
			//Check connect server fail issue
			if(userProfile.isConnectServerFailedFlag()){
				// A connection failure returns at once, before result codes or status are looked
				// at.
				return CONNECT_SERVER_FAIL_ID;
			}
			
			if(!Constants.release)
				Log.d("IFMC", "Auto Retrieve Profile Result = " + userProfile.getResultCode());
			
			
			// When bypass_incoming_login is set, the server response is ignored and the account is
			// treated as normal.
			if (!Constants.bypass_incoming_login) {
				if (userProfile != null
						&& "0".equals(userProfile.getResultCode())) {
					if(!Constants.release)
						Log.d("IFMC", "auto retrieve profile success");

					SharedPreferences pref = getSharedPreferences(
							"com.obmemex.mobile.ifmc", 0);
					SharedPreferences.Editor editor = pref.edit();

					// The status is written and then read back. If the profile has a null status,
					// putString with null removes the key, and the read falls back to "active",
					// giving ACCOUNT_NORMAL.
					editor.putString("status", userProfile.getStatus());
					editor.putString("iddstatus", userProfile.getIddStatus());
					
					editor.commit();
						
					//check account status
					String accountStatus=pref.getString("status", "active");
					String iddstatus=pref.getString("iddstatus", "active");
					
					// Matching ignores case: "terminated" maps to terminated, "tos" to TOS, and
					// "suspended" or "suspended-tos" to suspended. Any other value, such as
					// "active", counts as normal.
					if (accountStatus.equalsIgnoreCase("terminated")) {
						return ACCOUNT_TERMINATED;
					} else if (accountStatus.equalsIgnoreCase("tos")){
						return ACCOUNT_TOS;
					} 
					else if (accountStatus.equalsIgnoreCase("suspended") || accountStatus.equalsIgnoreCase("suspended-tos")){
						return ACCOUNT_SUSPENDED;
					} else {
						return ACCOUNT_NORMAL;
					}
				}else if (userProfile.getResultCode() != null && userProfile.getResultCode().equals("1008") && userProfile.getMessage().contains("Matched DN")){
					if(!Constants.release)
						Log.d("IFMC", "auto retrieve profile fail - 1008 - Password incorrect");
					return ACCOUNT_INVALID_PASSWORD;
				} else if (userProfile.getResultCode() != null && userProfile.getResultCode().equals("1016") && userProfile.getMessage().contains("devicePIN")) {
					if(!Constants.release)
						Log.d("IFMC", "auto retrieve profile fail - 1016 - Device Pin Invalid");
					return ACCOUNT_INVALID_DEVICE_PIN;
				} else {
					if(!Constants.release)
						Log.d("IFMC", "auto retrieve profile fail");
					return ACCOUNT_NOT_CHECK;
				}
			} else {
				return ACCOUNT_NORMAL;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			if (!Constants.release)
				Log.d("IFMC", "userProfile.getResultCode = " + result);
			
			// On a normal account the progress dialog stays up; the next task's onPreExecute
			// replaces it through showProgressDlg.
			if(result != null && result.equals(ACCOUNT_NORMAL)) {
				if(!Constants.release)
					Log.d("IFMC", "First Async Task Success");
				
				new ChangePasswordAsyncTask().execute();
			} else if(result == ACCOUNT_INVALID_PASSWORD) {
				dismissProgressDlg();
				showDialog(ACCOUNT_INVALID_PASSWORD);
			} else if(result == ACCOUNT_INVALID_DEVICE_PIN) {
				dismissProgressDlg();
				showDialog(ACCOUNT_INVALID_DEVICE_PIN);
			} else if(result == CONNECT_SERVER_FAIL_ID) {
				dismissProgressDlg();
				showConnectServerFailDialogAndBackMenu();
			}
			else {				
				// The rest are shown in an unmanaged dialog built each time, so the message always
				// reflects this result.
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
				// A missing result or an unverifiable account gets a generic message with a plain
				// OK.
				if (result == null || result.equals(ACCOUNT_NOT_CHECK)) {
					builder.setMessage(R.string.login_account_unknown_problem);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
					dismissProgressDlg();
				} else {
					if (result.equals(ACCOUNT_TERMINATED)) {
						builder.setMessage(R.string.login_account_terminated);
					} else if(result.equals(ACCOUNT_IDD_TIDD)) {
						builder.setMessage(R.string.login_account_iddstatus_not_active);
					} else if ((result.equals(ACCOUNT_SUSPENDED) || result.equals(ACCOUNT_TOS))) {
						builder.setMessage(R.string.login_account_suspended);
					}
					
					// For the IDD result the spinner stays up until OK is pressed, because OK then
					// starts the change task.
					if(!result.equals(ACCOUNT_IDD_TIDD)) {
						dismissProgressDlg();
					}
					
					//this will call ChangePassword Async Task
				    if(result.equals(ACCOUNT_IDD_TIDD)) {
				    builder.setPositiveButton(R.string.ok, 
				    new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
					  	if(!Constants.release)
					  		Log.d("IFMC", "First Async Task Success but TIDD");
					  	new ChangePasswordAsyncTask().execute();
					  }
					 });
				    } 
				     else if (result.equals(ACCOUNT_TERMINATED)){ 
				     // OK on a terminated account signs the user out. It marks the login as NO,
				     // stops the two background services if they are running, shuts down autostart
				     // and SIP in internet-call mode, cancels the notification, opens
				     // LoginActivity with the saved login id and finishes.
				     builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				       @Override
				       public void onClick(DialogInterface dialog, int which) {
				    	 dataManipulate.setIsLogin("NO");
				    	 // 1. stop service
				    	 if (!Constants.release)
				 		   Log.d("NetWorkCheckingService", "stop the NetWorkCheckingService");
				       
				       if (isNetWorkCheckingServiceRunning()){
						    stopService(new Intent(ChangePasswordActivity.this, NetWorkCheckingService.class));
						   }
				       if (isCommSaveServiceRunning()){
						     stopService(new Intent(ChangePasswordActivity.this, CommSaveService.class));
						   }
				       
				       SharedPreferences pref = getSharedPreferences(
								"com.obmemex.mobile.ifmc", 0);
				       String tempMode = pref.getString("modeOfSelection", "MODE_NONE");
				       if(tempMode.equalsIgnoreCase("MODE_INTERNET_CALL")){
				    	   // Stop MNative service
				  			DialPadActivity.turnAutoStartOn(ChangePasswordActivity.this, false);
				  			// Close Sip Service
				  			MobileSipService.getInstance().close(ChangePasswordActivity.this);
				       }
				       
				       LiteVersionMenu.cancelPresMgntNotification(ChangePasswordActivity.this);
				       
				       // 2. put login id
				       Intent retIntent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
				       String loginID = dataManipulate.getLoginID();
				       retIntent.putExtra("LOGIN_ID", loginID);
				       startActivity(retIntent);
				       // 3.return to login page
				       setResult(RESULT_OK,retIntent);
				       finish();
				       }
				      });
				     } else {
				      // Suspended and TOS accounts only get OK, leaving the user on this page.
				      builder.setPositiveButton(R.string.ok,null);
				     }
				   // Not cancelable, so Back cannot skip the terminated-account logout or the IDD
				   // continuation.
				   builder.setCancelable(false);
				   builder.show();
				}
			}
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Sends the password change using the stored credentials and newPwdStr, then either returns
	 * SUCCESS at once (settings mode) or reloads and stores the whole profile first.
	 */
	class ChangePasswordAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) {
				DataManipulate dataManipulate = new DataManipulate(ChangePasswordActivity.this);
				String pid = dataManipulate.getPID();
				String uid = dataManipulate.getUID();
				// The stored password value is sent as the old password in whatever form
				// DataManipulate returns it.
				String oldPw = dataManipulate.getPwd();
				String devicePin = dataManipulate.getDevicePin();
				
				CommonXmlResult result = PlatformAPI.changeUserPasswordWithDevicePin(pid, uid, oldPw, newPwdStr, devicePin);
				
				if(result.isConnectServerFailedFlag()){
					if(!Constants.release)
						Log.e("iFMC", "Connect to server failed");
					return CONNECT_SERVER_FAIL_ID;
				}
				
				// if success, set new password to encrypted 
				if(result.getResultCode() != null && result.getResultCode().equals("0")) {
					// The new password is stored AES-encrypted with the master key as soon as the
					// server accepts it, so later reads use it even if the profile reload below
					// fails.
					dataManipulate.setPwd(CryptoServices.aesEncryptedByMasterKey(newPwdStr));
					// no retrieve when change password from Menu>Change Password
					if (!AppUtil.isNullOrEmpty(from) && from.equals("SETTING")) {
						return SUCCESS;
					}
					
					//retrieve profile
					UserProfile userProfile = PlatformAPI.manualRetrieveUserProfileWithDevicePin(pid, uid, newPwdStr, devicePin);

					//Check connect server fail issue
					if(userProfile.isConnectServerFailedFlag()){
						return CONNECT_SERVER_FAIL_ID;
					}
					
					if(userProfile.getResultCode() != null && userProfile.getResultCode().equals("0")){

						// put profile in share pref
						SharedPreferences pref = getSharedPreferences("com.obmemex.mobile.ifmc",0);
						SharedPreferences.Editor editor = pref.edit();
						// Local flags are reset to defaults before server values overwrite the
						// rest, as after a fresh login.
						editor.putString("IS_LOGIN", "YES");
						editor.putString("IS_FIRSTIME_LOGIN", "NO");
						editor.putString("MOBILE_NO", "");
						editor.putString("MOBILE_PWD", "");
						editor.putString("MOBILE_CALL_FORWARD", "NO");
						editor.putString("allow3GClient", "YES");
						editor.putString("privateCall", "NO");
						// tunnal support
						editor.putString("forceTunnelIn3G", "NO");
						
						editor.putString("validEchoServerHost", "NA");
						
						// Delete phone no that store on device
						PhoneNoDbHelper.deleteAll(ChangePasswordActivity.this);
						FavoritesDBAdapter.deleteAllData(ChangePasswordActivity.this);
						
						editor.putString("sbcIpLbc", userProfile.getSbcIpLbc());
						editor.putString("sbcIpG711", userProfile.getSbcIpG711());
						editor.putString("smsComdDest", userProfile.getSmsComdDest());
						editor.putString("appVerAndroid", userProfile.getAppVerAndroid());
						
						editor.putString("tunalServerIP1", userProfile.getTunalServerIP1());
						editor.putString("tunalServerIP2", userProfile.getTunalServerIP2());
						
						//set active iddPrefix, blocking from the server response
						editor.putString("iddPrefix", userProfile.getIddPrefix());
						editor.putString("blockingPrefix", userProfile.getBlockingPrefix());
						//sms sender id from the server response
						editor.putString("smsGatewayDest",userProfile.getSmsGatewayDest());
						// add for echo server test
						editor.putString("echoServerHostTest", userProfile.getSbcIpG711Tcp());
						editor.putString("echoServerHost", userProfile.getEchoServer());

						editor.putString("bwUsername", userProfile.getBwUsername());
						editor.putString("bwPassword", userProfile.getBwPassword());
						editor.putString("fixedNumber", userProfile.getFixedNumber());
						// store the activePhone with a leading 0060 replaced by +
						String activePhone = userProfile.getActivePhone();
						if (activePhone != null && activePhone.startsWith("0060"))
							activePhone = "+" + activePhone.substring(4);
						editor.putString("activePhone", activePhone);
  					// save the idd0060 + cnd0060
						editor.putString("idd0060", userProfile.getIdd0060());
						editor.putString("cnd0060", userProfile.getCnd0060());
  					// attributes companyDN, companyLogoUrl
						editor.putString("companyDN", userProfile.getCompanyDN());
						editor.putString("companyLogoUrl", userProfile.getCompanyLogoUrl());
						
						editor.putString("allowBypass", userProfile.getAllowBypass());
						
						editor.putString("mustChange", userProfile.getMustChange());
						
						// status and iddstatus
						editor.putString("status", userProfile.getStatus());
						editor.putString("iddstatus", userProfile.getIddStatus());
						
						//Email Server details
						editor.putString("netServerAddr", userProfile.getNetServerAddr());
						editor.putString("netEmail", userProfile.getNetEmail());
						editor.putString("netEmailPwd", userProfile.getNetEmailPwd());
					
					  editor.putString("sbcDomain", userProfile.getSbcDomain());
					  editor.putString("sipPort", userProfile.getSipPort());
					  editor.putString("featureGroup", userProfile.getFeatureGroup());
					  editor.putString("conference", userProfile.getConference());
					  editor.putString("inboundOutbound", userProfile.getInboundOutbound());
					  editor.putString("softphone", userProfile.getSoftphone());
					  editor.putString("recording", userProfile.getRecording());
					  
					  editor.putString("haveVM", userProfile.getHaveVM());
					  editor.putString("clickToCall", userProfile.getClickToCall());
					  editor.putString("intlProfile", userProfile.getIntlProfile());
					  editor.putString("localProfile", userProfile.getLocalProfile());
						editor.putString("allow3G", userProfile.getAllow3G());

						editor.putString("allow3GVoip", userProfile.getAllow3GVoip());
						editor.putString("allowSmsCallBack", userProfile.getAllowSMSCallBack());
						// eFAX
							editor.putString("efaxNum", userProfile.getEfaxNum());
							editor.putString("efaxToEmail", userProfile.getEfaxToEmail());
							editor.putString("efaxClass", userProfile.getEfaxClass());

						editor.putString("personalContactList", userProfile.getPersonalContactList());
						editor.putString("companyContactListUid", userProfile.getCompanyContactListUid());
						editor.putString("iddWhiteList", userProfile.getIDDWhiteList());
						
  					// store the user name
  					editor.putString("name", userProfile.getName());
  					editor.putString("bizCategory", userProfile.getBizCategory());
						
						// commit writes synchronously on this background thread, so all values are
						// saved before SetEchoServerHost runs next.
						editor.commit();
						
						//For Validate Echo Server
						SetEchoServerHost.setEchoServerHost(ChangePasswordActivity.this);

						// open and delete call history
						CallHistoryUtil callHistoryUtil = new CallHistoryUtil(ChangePasswordActivity.this);
						// Local call history is cleared as the last step before SUCCESS is
						// reported.
						callHistoryUtil.open().deleteAllCallHistory();
						return SUCCESS;
					}
					// change password fail
					else {
						// Reached when the password change succeeded but the profile reload did
						// not, so FAILED can be shown after the new password is already stored.
						return FAILED;
					}
				} else {
					return FAILED;
				}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// The spinner is dismissed before any outcome, and result codes other than these three
			// show nothing more.
			dismissProgressDlg();

			if (result.intValue() == SUCCESS) {
				showDialog(SUCCESS);
			} else if (result.intValue() == FAILED) {
				showDialog(FAILED);
			} else if(result.intValue() == CONNECT_SERVER_FAIL_ID) {
				showConnectServerFailDialogAndBackMenu();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDlg();

		}

	}

	/**
	 * Dismisses any existing spinner first, so chained tasks replace the dialog instead of
	 * stacking a second one.
	 */
	public void showProgressDlg() {
		dismissProgressDlg();
		progressDlg = new ProgressDialog(this);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setMessage(getResources().getString(R.string.common_processing_msg));
		progressDlg.setProgress(100);
		progressDlg.setIndeterminate(false);
		progressDlg.setCancelable(false);
		progressDlg.show();
	}

	public void dismissProgressDlg() {
		if (progressDlg != null) {
			progressDlg.dismiss();
		}
	}

	/**
	 * Managed dialogs are built once per id and reused by later showDialog calls with that id, so
	 * each builder here runs only the first time its id is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case EITHER_IS_EMPTY:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.change_password_newpwd_or_newpwd_re_enter_empty).setPositiveButton(R.string.common_ok, null).create();
				break;
			case NOT_MATCH:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.change_password_newpwd_or_newpwd_re_enter_not_match).setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								newPwdET.setText("");
								newPwdReenterET.setText("");
							}
						}).create();
				break;
			case NO_DATA_CONNECTION:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.common_no_data_connection).setPositiveButton(R.string.common_ok, null).setNegativeButton(
						R.string.common_help, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
         								startActivity(new Intent(ChangePasswordActivity.this, HelpActivity.class));
							}
						}).create();
				break;
			case WIFI_MODE_ONLY:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.ifmc_req_change_pwd_wifi_only).setPositiveButton(R.string.common_ok, null).setNegativeButton(
						R.string.common_help, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
         								startActivity(new Intent(ChangePasswordActivity.this, HelpActivity.class));
							}
						}).create();
				break;
			case INAPP_3G_CLIENT_OFF:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.ifmc_req_change_pwd_3g_not_allow).setPositiveButton(R.string.common_ok, null).setNegativeButton(
						R.string.common_help, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
         								startActivity(new Intent(ChangePasswordActivity.this, HelpActivity.class));
							}
						}).create();
				break;
			case FAILED:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.change_password_failed).setPositiveButton(R.string.common_ok, null).setNegativeButton(
						R.string.common_help,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
         								startActivity(new Intent(ChangePasswordActivity.this, HelpActivity.class));
							}
						}
						).setNeutralButton("Exit", 
								new DialogInterface.OnClickListener() {
			  
			    @Override 
			    public void onClick(DialogInterface dialog, int which) {
			     
			    	// Outside settings mode, Exit also marks the user logged out in preferences
			    	// and DataManipulate and cancels the notification before closing.
			    	if ( !"SETTING".equals(from) ) {
				     SharedPreferences pref = getSharedPreferences(
				       "com.obmemex.mobile.ifmc", 0);
				     SharedPreferences.Editor editor = pref.edit();
				    //set the login status to no
				     editor.putString("IS_LOGIN", "NO");
				     editor.commit();
				     dataManipulate.setIsLogin("NO");
				     LiteVersionMenu.cancelPresMgntNotification(ChangePasswordActivity.this);
			    	} 
		       
			     finish();
			    }
			   }
					).create();
				break;
			case SUCCESS:
				// Outside settings mode, success opens LogoActivity and finishes without building
				// a dialog. The null return means showDialog then shows nothing.
				if(AppUtil.isNullOrEmpty(from) || 
						!from.equals("SETTING")){
					Intent intent = new Intent(this, LogoActivity.class);
					startActivity(intent);
					finish();
				}else {
					dialog = new AlertDialog.Builder(this).setMessage(
							R.string.change_password_success2).setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ChangePasswordActivity.this.finish();
								}
							}).create();
				}
				break;
			case INCORRECT_PASSWORD_CHARACTER:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.incorrect_password_character).setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								newPwdET.setText("");
								newPwdReenterET.setText("");
							}
						}).create();
				break;

			case INCORRECT_PASSWORD_LENGTH:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.incorrect_password_length).setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								newPwdET.setText("");
								newPwdReenterET.setText("");
							}
						}).create();
				break;
			
			case ACCOUNT_INVALID_DEVICE_PIN:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.account_auth_fail_dpin).setCancelable(false)
						.setPositiveButton(R.string.common_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										// Both auth failures log the user out through AppUtil with
										// a reason tag, then close this page.
										AppUtil.AccountAuthenIncorrectLogout(ChangePasswordActivity.this, dataManipulate, "AUTH_FAIL_DEVICE_PIN");
										ChangePasswordActivity.this.finish();
									}
								}).create();
                break;
			case ACCOUNT_INVALID_PASSWORD:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.account_auth_fail_pwd).setCancelable(false)
						.setPositiveButton(R.string.common_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										AppUtil.AccountAuthenIncorrectLogout(ChangePasswordActivity.this, dataManipulate, "AUTH_FAIL_PASSWORD");
										ChangePasswordActivity.this.finish();
									}
								}).create();
                break;
		}

		return dialog;
	}

	/**
	 * Scans every running service for an exact class-name match. It and
	 * isNetWorkCheckingServiceRunning only gate stopService in the terminated-account path.
	 */
	private boolean isCommSaveServiceRunning(){
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			 for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			   if ("com.obmemex.mobile.ifmc.service.CommSaveService".equals(service.service.getClassName())) {
			        return true;
			    }
			 }
			 return false;
	}
	private boolean isNetWorkCheckingServiceRunning(){
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			 for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			  if ("com.obmemex.mobile.ifmc.service.NetWorkCheckingService".equals(service.service.getClassName())) {
			        return true;
			    }
			 }
			 return false;
	}
	
	/* Back key is disabled unless this page was opened from the settings */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside settings mode Back is consumed, so the user must finish or exit through the
		// dialogs. From settings it works normally.
		if (!"SETTING".equals(from) &&
				keyCode == KeyEvent.KEYCODE_BACK) {
	    return true; 
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows a non-cancelable message whose OK only closes the dialog, leaving the activity on the
	 * current page.
	 */
	private void showConnectServerFailDialogAndBackMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.common_fail_connect_to_server_msg);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		builder.setCancelable(false);
		
		builder.create().show();
	}
}
