/*
 * Runs the sign-in screen: it checks the typed id and password, checks whether the device has a
 * connection, and then either signs in over the network or accepts the credentials saved from the
 * last session when offline. The login button starts checkConnection, whose result starts
 * LoginAsyncTask, which calls PlatformAPI, turns server result codes into the integer dialog ids,
 * fetches the user profile and writes it into shared preferences. onPostExecute then shows a
 * dialog built by onCreateDialog, or opens the logo or change-password screen. Device-pin prompts
 * go through DevicePinActivity with request code 1001 and come back into LoginAsyncTask from
 * onActivityResult. The fields idStr, pwdStr and emailStr belong to the attempt in progress and
 * are shared by the tasks and dialogs.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.CommonXmlResult;
import com.obmemex.mobile.ifmc.model.LoginInfo;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.sqlite.FavoritesDBAdapter;
import com.obmemex.mobile.ifmc.sqlite.PhoneNoDbHelper;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.CallHistoryUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.CryptoServices;
import com.obmemex.mobile.ifmc.util.HttpDownloader;
import com.obmemex.mobile.ifmc.util.SetEchoServerHost;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.linphone.NetworkManager;

public class LoginActivity extends Activity {
	
	/**
	 * These ids are passed to showDialog and matched in onCreateDialog. The same values are also
	 * returned as results from the AsyncTasks' doInBackground, so each value must stay unique
	 * across both uses.
	 */
	private static final int ID_OR_PWD_EMPTY = 1;
	private static final int NO_DATA_CONNECTION = 2;
	private static final int LOGIN_INCORRECT = 3;
	private static final int LOGIN_SUCCESS = 4;
	private static final int CHANGING_USER = 5;
	private static final int MUST_CHANGE_PASSWORD = 6;
	private static final int FIRST_3G_LOGIN = 7;
	private static final int DEVICE_PIN_REQUIRED = 8;
	private static final int DEVICE_PIN_INVALID = 9;
	private static final int ACCOUNT_SUSPEND = 10;
	private static final int ACCOUNT_TOS = 11;
	private static final int ACCOUNT_SUSPEND_TOS = 12;
	private static final int ACCOUNT_TERMINATED = 13;
	private static final int NON_FIRST_3G_LOGIN = 14;
	private static final int LOGIN_WITH_LANDING_PAGE = 15;
	private static final int ID_EMPTY = 16;
	private static final int PWD_EMPTY = 17;
	private static final int ACCOUNT_IDD_TIDD = 18;
	private static final int ID_INVALID = 19;
	private static final int USING_WIFI_LOGIN = 20;
	private static final int USING_DATA_LOGIN = 21;
	private static final int OFFLINE_LOGIN_SUCCESS = 22;
	private static final int LOGIN_FAIL_SERVER = 23;
	private static final int LOGIN_PASSWORD_INCORRECT = 24;
	private static final int NO_PERMISSION=26;
	private static final int FORGET_PWD_INVALID_EMAIL = 40;
	private static final int FORGET_PWD_SUCCESS = 41;
	private static final int FORGET_PWD_FAIL = 42;
	private static final int FORGET_PWD_NO_INTERNET = 43;
	
	private TextView forgetPwdBtn=null;
	private EditText idET, pwdET;
	private Button loginButton;
	private Button clearButton;
	private Button helpButton;
	/**
	 * idStr, pwdStr and emailStr are the credentials of the current attempt. The login click sets
	 * them from the text fields, or onActivityResult sets them from DevicePinActivity. The
	 * background tasks read them, and so do the device-pin dialogs when they relaunch
	 * DevicePinActivity.
	 */
	private String idStr, pwdStr, emailStr;
	private ProgressDialog progressDlg;
	/**
	 * LoginAsyncTask.onPostExecute sets this to true when the login result code is 0001.
	 * startActivityToNext reads it so that, after an account-status dialog is acknowledged, it
	 * opens the change-password screen instead of the logo screen.
	 */
	private boolean loginSuccessWithMustChangePwd = false;
	DataManipulate dataStorage = null;
	/**
	 * This is true after DevicePinActivity returns a pin. It makes LoginAsyncTask send the stored
	 * device pin even when the typed id differs from the saved login id.
	 */
	boolean newDevicePin = false;
	/**
	 * This is a separate preferences file that LoginAsyncTask clears completely when a different
	 * or first-time user signs in.
	 */
	SharedPreferences sp_vm=null;
	/**
	 * LogoName is the base name handed to the downloader. targetFile holds the stored logo file
	 * name read in onCreate, and checkAndDeleteCompanyLogo resets it after deleting the logo.
	 */
	private String LogoName= "";
	private String targetFile= "";
	/**
	 * This is public and static so other screens can set it. checkConnection reads it only when
	 * offline with a different id, and resets it to false the first time it produces
	 * LOGIN_WITH_LANDING_PAGE.
	 */
	public static boolean isUsingWifiLandingPage;
	private static String prevIdStr;
	
	/**
	 * This holds the id that came back from DevicePinActivity. If a later attempt uses a different
	 * id, LoginAsyncTask clears the stored device pin and logs in without one.
	 */
	private String tempCheckingLoginId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.hideTitle(this);
		setContentView(R.layout.login);
		
		// dataStorage is created first because the logo file name, the saved login id and every
		// later step read from it.
		dataStorage = new DataManipulate(this);
		sp_vm=getSharedPreferences("com.obmemex.mobile.ifmc.vm", Activity.MODE_PRIVATE);
		
		targetFile = dataStorage.getCompanyLogoFileName();
		LogoName = "companyLogo";
		
		loginButton = (Button) findViewById(R.id.login_login_btn);
		clearButton = (Button) findViewById(R.id.login_clear_btn);
		helpButton = (Button) findViewById(R.id.login_help_btn);
		idET = (EditText) findViewById(R.id.login_id);
		pwdET = (EditText) findViewById(R.id.login_pwd);
		forgetPwdBtn=(TextView) findViewById(R.id.login_forget_pwd);
		forgetPwdBtn.setPaintFlags(forgetPwdBtn.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		
		forgetPwdBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEnterEmailAlert(idET.getText().toString());
			}
		});
		
		// The id field is prefilled with the saved login id only when it contains "@", the same
		// test the login button applies. Any other saved value, or none, leaves the field empty.
		prevIdStr="";
		String id = dataStorage.getLoginID();
		if(!Constants.release){
			Log.d("IFMC", "loginID is = " + id);
		}
		
		if(!AppUtil.isNullOrEmpty(id)){
			if(id.contains("@")){
				prevIdStr=id;
			}
		}
		
		idET.setText(prevIdStr);
			
		idET.setFocusable(true);
		pwdET.setFocusable(true);
		
		// This listener is assigned here, before any dialog can be created, because onCreateDialog
		// attaches it as the OK action of the suspended, TOS and IDD status dialogs. It reads
		// loginSuccessWithMustChangePwd at click time, not at creation time.
		startActivityToNext = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	if (!loginSuccessWithMustChangePwd) {
            		goToLogoActivity();
            	} else {
            		goToChangePwdActivity();
            	}
            }
        };
        
        clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				idET.setText("");
				pwdET.setText("");
				prevIdStr="";
			}
		});
		
		helpButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, HelpActivity.class));
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Both values are trimmed, so an id of only spaces counts as empty in the checks
				// below.
				idStr = idET.getText().toString().trim();
				pwdStr = pwdET.getText().toString().trim();
				
				// The checks run in order: both empty gives ID_OR_PWD_EMPTY, then an empty id,
				// then an empty password, then an id without "@". For example, id "a@b" with an
				// empty password shows PWD_EMPTY. An id like "@" passes the format check, because
				// only the presence of "@" is tested.
				if (AppUtil.isNullOrEmpty(idStr) && AppUtil.isNullOrEmpty(pwdStr)) {
					showDialog(ID_OR_PWD_EMPTY);
				} else if (AppUtil.isNullOrEmpty(idStr)) {
					showDialog(ID_EMPTY);
				} else if (AppUtil.isNullOrEmpty(pwdStr)) {
					showDialog(PWD_EMPTY);
				} else {
					if ((idStr.contains("@"))==false) {
						if(!Constants.release){
							Log.d("IFMC", "Invalid email format");
						}
						showDialog(ID_INVALID);
					} else {
						// On Android 6 and later, the attempt stops before any network work while
						// phone-state permission is denied. The NO_PERMISSION dialog then points
						// the user to the app's system settings.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								&& ContextCompat.checkSelfPermission(LoginActivity.this , android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
							showDialog(NO_PERMISSION);
							return ;
						}
						// checkConnection decides between the online path (LoginAsyncTask) and the
						// offline path that uses cached credentials.
						new checkConnection().execute();
					}
				}
			}
		});
		
		// The runtime permissions are requested once per onCreate, and only those still denied.
		// The list is sent to the system only when it is non-empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> permissionList=new ArrayList<>();
			if (ContextCompat.checkSelfPermission(LoginActivity.this , android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
				permissionList.add(android.Manifest.permission.READ_CONTACTS);
				permissionList.add(android.Manifest.permission.WRITE_CONTACTS);
			}

			if (ContextCompat.checkSelfPermission(LoginActivity.this , android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(LoginActivity.this , android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
				permissionList.add(android.Manifest.permission.SEND_SMS);
				permissionList.add(android.Manifest.permission.SEND_SMS);
			}

			if (ContextCompat.checkSelfPermission(LoginActivity.this , android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
				permissionList.add(android.Manifest.permission.READ_PHONE_STATE);
			}

			if (ContextCompat.checkSelfPermission(LoginActivity.this , android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
				permissionList.add(android.Manifest.permission.CALL_PHONE);
			}

			if (ContextCompat.checkSelfPermission(LoginActivity.this , android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
				permissionList.add(android.Manifest.permission.RECORD_AUDIO);
			}

			if(permissionList.size() != 0) {
				ActivityCompat.requestPermissions(LoginActivity.this, permissionList.toArray(new String[permissionList.size()]), 1000);
			}

			// While the app is not exempt from battery optimisation, every onCreate opens the
			// system prompt that asks the user to exempt this package.
			Intent intent = new Intent();
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				startActivity(intent);
			}
		}
			if (!Constants.release){
				Log.d("IFMC", "(Login) Last Reg Location is = " + dataStorage.getLastRegLocation());
			}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The force-logout flag is cleared each time this screen becomes visible.
		dataStorage.setNeedForceLogout("FALSE");
		
		// The flag is cleared before DevicePinActivity is launched, so coming back to this screen
		// does not reopen it. The saved id, password and pin email are passed along, and the
		// result arrives in onActivityResult under request code 1001.
		if (dataStorage.getNeedForceChangeDevicePin().equals("TRUE")) {
			dataStorage.setNeedForceChangeDevicePin("FALSE");
			Intent intent = new Intent(LoginActivity.this, DevicePinActivity.class);
	  		intent.putExtra("idStr", dataStorage.getLoginID());
	  		intent.putExtra("pwdStr", dataStorage.getPwd());
	  		intent.putExtra("emailStr", dataStorage.getEmailDevicePin());
	  		startActivityForResult(intent, 1001);
		}
				
		// When the service's alertStatusPrompt equals 4, the terminated-account message is shown.
		// Pressing OK sets it back to 0, so the message appears only once for that value.
		if (CommSaveService.alertStatusPrompt == 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
 			builder.setMessage(R.string.login_account_terminated);
 			builder.setCancelable(false);
 			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
 				@Override
 				public void onClick(DialogInterface dialogInterface, int i) {
 					CommSaveService.alertStatusPrompt = 0;
 				}
 			});
 			builder.create().show();
		}
    }
	
	/**
	 * A new progress dialog is created only when none is showing, so calling this twice does not
	 * stack dialogs.
	 */
	public void showProgressDlg() {
		if (progressDlg == null || (progressDlg != null && !progressDlg.isShowing())) {
			progressDlg = ProgressDialog.show(LoginActivity.this, null, getString(R.string.common_processing_msg));
		}
	}
	
	/**
	 * The field is set to null after dismissing, so the next showProgressDlg builds a fresh
	 * dialog.
	 */
	public void dismissProgressDlg() {
		if (progressDlg != null) {
			if (progressDlg.isShowing()) {
				progressDlg.dismiss();
				progressDlg = null;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Result code 1 from DevicePinActivity means a pin was entered. The returned id is
		// remembered in tempCheckingLoginId, and the pin is stored before LoginAsyncTask starts,
		// because the task reads it back through dataStorage.getDevicePin.
		if ((requestCode == 1001) && (resultCode == 1)) {
			String dp = intent.getStringExtra("devicepin");
			if(!Constants.release){
				Log.d("IFMC", "Do LoginAsyncTask w/ device pin");
			}
			newDevicePin = true;
			idStr = intent.getStringExtra("idStr");
			tempCheckingLoginId=idStr;
			pwdStr = intent.getStringExtra("pwdStr");
			emailStr = intent.getStringExtra("emailStr");
			dataStorage.setDevicePin(dp);
			new LoginAsyncTask().execute();
		} else if ((requestCode == 1001) && (resultCode == 2)){
			if(!Constants.release){
				Log.d("IFMC", "User clicked cancel, erase password");
			}
			newDevicePin = false;
			pwdET.setText("");
			idET.setText("");
			emailStr = null;
			idET.requestFocusFromTouch();
		}
	}
	
	/**
	 * This is reached only when the device is offline and the cached id and password match.
	 * IS_LOGIN is committed as YES before LogoActivity starts, and finish() removes the login
	 * screen from the back stack.
	 */
	private void loginAlertOfflineMode() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
		builder1.setMessage(R.string.login_inapp_without_data);
		builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences sp = LoginActivity.this.getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
				SharedPreferences.Editor spEditor = sp.edit();
				spEditor.putString("IS_LOGIN", "YES");
				spEditor.commit();
				
				startActivity(new Intent(LoginActivity.this, LogoActivity.class));
				finish();
			}
		});
		
		AlertDialog alertDialog1 = builder1.create();
		alertDialog1.show();
	}
	
	/**
	 * finish() keeps the Back button from returning to the login screen after the user leaves it.
	 */
	private void goToLogoActivity() {
		startActivity(new Intent(LoginActivity.this, LogoActivity.class));
		finish();
	}
	
	private void goToChangePwdActivity() {
		startActivity(new Intent(LoginActivity.this, ChangePasswordActivity.class));
		finish();
	}
	
	/**
	 * This method only decides whether the logo needs downloading, by setting NeedDownloadLogo to
	 * "TRUE"; it does not download anything itself. An empty or "NA" logo URL deletes the local
	 * logo. With a URL, a download is flagged when no file name is stored, the saved URL differs,
	 * or the file is missing. When the file is present, checkSavedLogoLatest decides. It runs
	 * inside LoginAsyncTask.doInBackground, so the network check stays off the UI thread.
	 */
	private void loadCompanyLogo(){
		if(!Constants.release) {
			Log.d("IFMC", "CompanyLogoURL = " + dataStorage.getCompanyLogoUrl());
		}
        
        if((dataStorage.getCompanyLogoUrl().equalsIgnoreCase("")==false)&&(dataStorage.getCompanyLogoUrl().equalsIgnoreCase("NA")==false)){
    		
    		if(targetFile.equalsIgnoreCase("") == true){
    			if(!Constants.release) {
    				Log.d("IFMC", "Company Logo File Name is empty, no saved Logo");
    			}
    			
    			dataStorage.setNeedDownloadLogo("TRUE");
    		} else {
    			if(dataStorage.getSavedCompanyLogoUrl().equalsIgnoreCase(dataStorage.getCompanyLogoUrl())) { 
    				File tempFile = getBaseContext().getFileStreamPath(targetFile);
    				if(tempFile.exists()) {
    					if(!Constants.release) {
    						Log.d("IFMC", "Company Logo File Exist, check latest");
    					}
    					if(checkSavedLogoLatest(tempFile) == true) {
    						if(!Constants.release) {
    							Log.d("IFMC", "Downloaded Logo is the latest, no need to download again");
    						}
    					} else {
    						dataStorage.setNeedDownloadLogo("TRUE");
    					}
    				} else {
    					if(!Constants.release) {
    						Log.d("IFMC", "Company Logo File Not exist, need to Download");
    					}
    					dataStorage.setNeedDownloadLogo("TRUE");
    				}
    			 } else {
 					if(!Constants.release) {
 						Log.d("IFMC", "Company Logo URL is different, redownlaod"); 
 					}
 					dataStorage.setNeedDownloadLogo("TRUE");
 				}	
    			
    		}  
 
        } else {
			checkAndDeleteCompanyLogo();
		}
	}
	

	/**
	 * This first logs the MD5 of the saved file, then opens the logo URL and prints its headers.
	 * It returns false (redownload) unless Content-Length equals the saved file's size and the
	 * saved date is not earlier than Last-Modified. If any step throws, such as Long.parseLong on
	 * a missing Content-Length header, the catch falls through to return true and the saved logo
	 * is kept.
	 */
	private boolean checkSavedLogoLatest(File tempFile) {

		checkSum();
		if(!Constants.release) {
			Log.d("IFMC", "Checking if the Logo is the latest version");
		}
		try {
			URL url = new URL(dataStorage.getCompanyLogoUrl());
			URLConnection urlConnection = url.openConnection();
			
			Iterator it=urlConnection.getHeaderFields().entrySet().iterator();
			
			while(it.hasNext()) {
				System.out.println("The Data is :"+it.next());
			}
			
			String httpCtLenStr = urlConnection.getHeaderField("Content-Length");
			if(!Constants.release) {
				Log.d("IFMC", "HTTP Content Length Str: " + httpCtLenStr);
			}
				long httpCtLenLong = Long.parseLong (httpCtLenStr);
			if(!Constants.release) {
				Log.d("IFMC", "HTTP Content Length long: " + httpCtLenLong);
			}
			
			long savedImgCtLenLong = tempFile.length();
			if(!Constants.release) {
				Log.d("IFMC", "Saved Image Content Length long: " + savedImgCtLenLong);
			}
		
			// The file size must be non-zero and match the header. For example, header 2048 with a
			// 2048-byte file goes on to the date check, while a 1900-byte file returns false.
			if(savedImgCtLenLong != 0 && httpCtLenLong == savedImgCtLenLong){
				String tempLastModHeader = urlConnection.getHeaderField("Last-Modified");
                if(!Constants.release) {
                	Log.d("IFMC", "HTTP Last-Modified Header : " + tempLastModHeader);
                }
                // The deprecated Date(String) constructor parses the HTTP date text of the
                // Last-Modified header.
                Date headerDate = new Date(tempLastModHeader);
                if(!Constants.release) {
                	Log.d("IFMC", "HTTP Last-Modified Header in HK Time : " + headerDate);
                }
				
				String savedLogoDate = dataStorage.getSavedCompanyLogoDate();
				
				// The saved date is compared only when it is non-empty and not "null", "NA" or
				// "0". Any of those values returns false and triggers a redownload.
				if(savedLogoDate.equals(null) == false && savedLogoDate.equalsIgnoreCase("null") == false && savedLogoDate.equalsIgnoreCase("") == false
				   && savedLogoDate.equalsIgnoreCase("NA") == false
				   && savedLogoDate.equalsIgnoreCase("0") == false){
					 Date tempSavedDate = new Date(dataStorage.getSavedCompanyLogoDate());
 	                 if(!Constants.release) {
 	                	 Log.d("IFMC", "Saved Logo Last Modified = " + tempSavedDate);
 	                 }
                	 // This is true only when the saved date is strictly before the header date.
                	 // An equal or later saved date counts as up to date.
                	 if(!tempSavedDate.after(headerDate) && !tempSavedDate.equals(headerDate)){
						if(!Constants.release) {
							Log.d("IFMC", "Saved File is Not Update");
						}
						return false;
					} else {
						if(!Constants.release) {
							Log.d("IFMC", "Saved File is Latest"); 
						}
						return true;
					}
				} else {
					if(!Constants.release) {	
						Log.d("IFMC", "Saved File data cannot be checked, redownload"); 
					}
					return false;
				}
				
			} else {
				if(!Constants.release) {
					Log.d("IFMC", "Saved File content length not match, need to redownload");
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * The new file name and the source URL are stored only when the downloader returns a name. A
	 * null return leaves the previously stored name and URL unchanged.
	 */
	private void downloadLogo(){
		String tempTargetFileName = HttpDownloader.downloadFileAndSaveInternal(dataStorage.getCompanyLogoUrl(), LogoName, LoginActivity.this);
		if(tempTargetFileName != null){
			
			if(!Constants.release) {
				Log.d("IFMC", "Successfully download and named: " + tempTargetFileName);
			}
			dataStorage.setCompanyLogoFileName(tempTargetFileName);
			dataStorage.setSavedCompanyLogoUrl(dataStorage.getCompanyLogoUrl());
		} else {
			if(!Constants.release) {
				Log.d("IFMC", "Failed download");
			}
		}
	}
	
	// Logs the MD5 of the saved logo file
	private void checkSum(){
		
	    MessageDigest md;
	    // The file is read in 1024-byte chunks. Each digest byte is appended with
	    // Integer.toHexString without zero padding, so a byte like 0x0A adds "a" and the logged
	    // string can be shorter than 32 characters.
	    File tempFile = getBaseContext().getFileStreamPath(targetFile);
		try {
			md 	 = MessageDigest.getInstance("MD5");
		    FileInputStream fis = new FileInputStream(tempFile);
		    BufferedInputStream bis = new BufferedInputStream(fis);
		    
		    byte[] buffer = new byte[1024];
		    int read;
		    while((read = bis.read(buffer)) > 0) {
		    	md.update(buffer, 0, read);
		    }
		    bis.close();
		    byte[] digest= md.digest();
		    
		    StringBuffer sb = new StringBuffer();
		    for(int i = 0; i < digest.length; i++){
		    	sb.append(Integer.toHexString(digest[i] & 0xFF));
		    }

		    String md5 = sb.toString();
		    if(!Constants.release) {
		    	Log.d("IFMC", "md5 = " + md5);
		    }
		} catch (Exception e) {

			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * When a file name is stored and the file exists, the file is deleted. Only a successful
	 * delete clears the stored name, URL and date, and re-reads targetFile so later checks see
	 * that there is no logo.
	 */
	private void checkAndDeleteCompanyLogo(){
		
		if(targetFile == ""){
			if(!Constants.release) {
				Log.d("IFMC", "Company Logo File Name is empty");
			}
		} else {
			if(!Constants.release) {
				Log.d("IFMC", "File to be deleted is : " + targetFile);
			}
			File tempFile = getBaseContext().getFileStreamPath(targetFile);
			if(tempFile.exists()){
				boolean deleted = tempFile.delete();
				if(deleted){
					if(!Constants.release) {
						Log.d("IFMC", "Company Logo Successfully deleted.");
					}
					dataStorage.setCompanyLogoFileName("");
					targetFile = dataStorage.getCompanyLogoFileName();
					dataStorage.setSavedCompanyLogoUrl("");
					dataStorage.setSavedCompanyLogoDate("");
				}else {
					if(!Constants.release) {
						Log.d("IFMC", "Company Logo delete Failed.");
					}
				}
			}
		}
	}

	/**
	 * li is kept as a field so that onPostExecute can test for result code 0001 after
	 * doInBackground returns.
	 */
	class LoginAsyncTask extends AsyncTask<Void , Void, Integer> {
		LoginInfo li = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDlg();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			if(!Constants.release) {
				Log.d("IFMC", "Logging in with account = " + idStr);
			}

			// The model, OS and IMEI from AppUtil are sent with every login request.
			String model = AppUtil.getModel(LoginActivity.this);
			String deviceOS = AppUtil.getDeviceOS(LoginActivity.this);
			String imei = AppUtil.getIMEI(LoginActivity.this);

			if(!Constants.release) {
				Log.d("IFMC", "Use v1.5 api w/ devicePIN Login");
			}

			// The device pin is chosen in three cases. After a pin flow for a@x, if the user then
			// types b@y, the stored pin is cleared and null is sent. Without that, an id different
			// from the saved login id sends null but keeps the stored pin, unless newDevicePin is
			// set. Every other case sends the stored pin.
			if(tempCheckingLoginId!=null&&!idStr.equalsIgnoreCase(tempCheckingLoginId)){
				if(!Constants.release) {
					Log.d("IFMC", "previous account login failed, Using different account to login, devicePIN set to null");
				}

				dataStorage.setDevicePin(null);
				li = PlatformAPI.manualLoginWithDevicePin(idStr, pwdStr, null, model, deviceOS, imei);
			} else {
				if (!idStr.equals(dataStorage.getLoginID()) && newDevicePin == false) {
					if(!Constants.release) {
						Log.d("IFMC", "Using different account to login, devicePIN set to null");
					}
					li = PlatformAPI.manualLoginWithDevicePin(idStr, pwdStr, null, model, deviceOS, imei);
				} else {
					li = PlatformAPI.manualLoginWithDevicePin(idStr, pwdStr, dataStorage.getDevicePin(), model, deviceOS, imei);
				}
			}

			// A connection failure is checked before the result code, so it always shows the
			// server-failure dialog.
			if (li.isConnectServerFailedFlag()) {
				if(!Constants.release) Log.e("iFMC", "Connect to server failed");
				return LOGIN_FAIL_SERVER;
			}
			if(!Constants.release) {
				Log.d("IFMC", "Login result is " + li.getResultCode());
			}

			// The specific codes must be tested before the startsWith("0") success branch, because
			// 0007 and 0008 also start with "0". Code 0008 saves the returned email so the
			// device-pin dialog can pass it to DevicePinActivity.
			if (li.getResultCode() != null && li.getResultCode().equals("0007")) {
				if(!Constants.release) {
					Log.d("IFMC", "Login result Terminated with result " + li.getResultCode());
				}
				return ACCOUNT_TERMINATED;
			} else if (li.getResultCode() != null && li.getResultCode().equals("0008")) {
				if(!Constants.release) {
					Log.d("IFMC", "Login result 0008 " + li.getMessage() + " with Email " + li.getEmail());
				}
				emailStr = li.getEmail();
				dataStorage.setEmailDevicePin(emailStr);
				return DEVICE_PIN_REQUIRED;
			} else if (li.getResultCode() != null && li.getResultCode().equals("1016")) {
				if(!Constants.release) {
					Log.d("IFMC", "Login result 1016 " + li.getMessage());
				}
				// For codes 1016 and 1008, the message text decides the outcome. "devicePIN" or
				// "No Such Object" gives DEVICE_PIN_INVALID, "Matched DN" gives
				// LOGIN_PASSWORD_INCORRECT, and anything else gives LOGIN_INCORRECT.
				if (li.getMessage().contains("devicePIN")) {
					return DEVICE_PIN_INVALID;
				} else {
					return LOGIN_INCORRECT;
				}
			} else if (li.getResultCode() != null && li.getResultCode().equals("1008")) {
				if(!Constants.release) {
					Log.d("IFMC", "Login result 1008 " + li.getMessage());
				}
				if (li.getMessage().contains("No Such Object")) {
					return DEVICE_PIN_INVALID;
				} else if(li.getMessage().contains("Matched DN")){
					return LOGIN_PASSWORD_INCORRECT;
				} else {
					return LOGIN_INCORRECT;
				}
			} else if (li.getResultCode() != null && li.getResultCode().startsWith("0")) {
				if(!Constants.release) {
					Log.d("IFMC", "Login result is start with 0 and result is " + li.getResultCode());
				}
				if(!Constants.release) {
					Log.d("IFMC", "Login PID is " + li.getPid());
				}
				if(!Constants.release) {
					Log.d("IFMC", "Login UID is " + li.getUid());
				}
				if(!Constants.release) {
					Log.d("IFMC", "Login Role is " + li.getRole());
				}

				CommSaveService.updateLastLoginTime(LoginActivity.this);

				// The profile request needs the pid and uid from the login result. If its result
				// code is not "0", control drops to the final return and the attempt shows
				// LOGIN_INCORRECT.
				UserProfile up = PlatformAPI.manualRetrieveUserProfileWithDevicePin(li.getPid(), li.getUid(), pwdStr, dataStorage.getDevicePin());
				if(!Constants.release) {
					Log.d("IFMC", "UserProfile Result Code = " + up.getResultCode());
				}
				if (up.getResultCode() != null && up.getResultCode().equals("0")) {
					if(!Constants.release) {
						Log.d("IFMC", "Enter w/ result code = 0");
					}
					SharedPreferences sp = getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
					String savedLoginID = sp.getString("LOGIN_ID", "");
					// IS_FIRSTIME_LOGIN defaults to "YES" here, so a fresh install always takes
					// the wipe branch below.
					String isFirstTimeLogin = sp.getString("IS_FIRSTIME_LOGIN", "YES");

					SharedPreferences.Editor spEditor = sp.edit();
					// Same user as last time: keep local data and only refresh the profile
					if (idStr.equals(savedLoginID) && isFirstTimeLogin.equals("NO")) {
						spEditor.putString("LOGIN_ID", idStr);
						spEditor.putString("PID", li.getPid());
						spEditor.putString("UID", li.getUid());
						spEditor.putString("accountRole", li.getRole());
						// The password is stored AES-encrypted with the master key.
						// checkConnection and the NON_FIRST_3G_LOGIN dialog decrypt it to compare
						// it against an offline attempt.
						String encryptedPwd = CryptoServices.aesEncryptedByMasterKey(pwdStr);
						spEditor.putString("PWD", encryptedPwd);
						if (li.getResultCode().equals("0001")) {
							spEditor.putString("IS_LOGIN", "NO");
						} else {
							spEditor.putString("IS_LOGIN", "YES");
						}
						spEditor.putString("IS_FIRSTIME_LOGIN", "NO");
						// validEchoServerHost is reset to "NA" on every successful login, before
						// SetEchoServerHost is called after the commit.
						spEditor.putString("validEchoServerHost", "NA");

						spEditor.putString("sbcIpLbc", up.getSbcIpLbc());
						spEditor.putString("sbcIpG711", up.getSbcIpG711());
						spEditor.putString("smsComdDest", up.getSmsComdDest());
						spEditor.putString("appVerAndroid", up.getAppVerAndroid());
						spEditor.putString("tunalServerIP1", up.getTunalServerIP1());
						spEditor.putString("tunalServerIP2", up.getTunalServerIP2());
						spEditor.putString("iddPrefix", up.getIddPrefix());
						spEditor.putString("blockingPrefix", up.getBlockingPrefix());
						spEditor.putString("smsGatewayDest", up.getSmsGatewayDest());
						spEditor.putString("echoServerHostTest", up.getSbcIpG711Tcp());
						spEditor.putString("echoServerHost", up.getEchoServer());
						spEditor.putString("bwUsername", up.getBwUsername());
						spEditor.putString("bwPassword", up.getBwPassword());
						spEditor.putString("sipNumber", up.getSipNumber());
						spEditor.putString("sipAuthUser", up.getSipAuthUser());
						spEditor.putString("sipPwd", up.getSipPwd());
						spEditor.putString("fixedNumber", up.getFixedNumber());
						String activePhoneNo = up.getActivePhone();
						// A leading "0060" is replaced by "+". For example, "0060123456789"
						// becomes "+123456789", while a null number is stored as null.
						if(activePhoneNo!=null && activePhoneNo.startsWith("0060"))
							activePhoneNo = "+" + activePhoneNo.substring(4);
						spEditor.putString("activePhone", activePhoneNo);
						spEditor.putString("idd0060", up.getIdd0060());
						spEditor.putString("cnd0060", up.getCnd0060());
						spEditor.putString("companyDN", up.getCompanyDN());
						spEditor.putString("companyLogoUrl", up.getCompanyLogoUrl());
						spEditor.putString("allowBypass", up.getAllowBypass());
						spEditor.putString("mustChange", up.getMustChange());
						spEditor.putString("status", up.getStatus());
						spEditor.putString("iddstatus", up.getIddStatus());
						spEditor.putString("netServerAddr", up.getNetServerAddr());
						spEditor.putString("netEmail", up.getNetEmail());
						spEditor.putString("netEmailPwd", up.getNetEmailPwd());
						spEditor.putString("sbcDomain", up.getSbcDomain());
						spEditor.putString("sipPort", up.getSipPort());
						spEditor.putString("featureGroup", up.getFeatureGroup());
						spEditor.putString("conference", up.getConference());
						spEditor.putString("inboundOutbound", up.getInboundOutbound());
						spEditor.putString("softphone", up.getSoftphone());
						spEditor.putString("recording", up.getRecording());
						spEditor.putString("haveVM", up.getHaveVM());
						spEditor.putString("clickToCall", up.getClickToCall());
						spEditor.putString("intlProfile", up.getIntlProfile());
						spEditor.putString("localProfile", up.getLocalProfile());
						spEditor.putString("allow3G", up.getAllow3G());
						spEditor.putString("allow3GVoip", up.getAllow3GVoip());
						spEditor.putString("allowSmsCallBack", up.getAllowSMSCallBack());
						spEditor.putString("efaxNum", up.getEfaxNum());
						spEditor.putString("efaxToEmail", up.getEfaxToEmail());
						spEditor.putString("efaxClass", up.getEfaxClass());
						spEditor.putString("personalContactList", up.getPersonalContactList());
						spEditor.putString("companyContactListUid", up.getCompanyContactListUid());
						spEditor.putString("iddWhiteList", up.getIDDWhiteList());
						spEditor.putString("name", up.getName());
						spEditor.putString("bizCategory", up.getBizCategory());
						spEditor.putString("idapEnableCallForward", up.getIdapStatus());
						// commit() writes synchronously, so the profile is saved before the logo
						// check and echo-server setup that follow.
						spEditor.commit();

						if(Constants.useWhiteLabel)
							loadCompanyLogo();

						SetEchoServerHost.setEchoServerHost(LoginActivity.this);

						try {
							// deleteInstanceId blocks, which is allowed here because
							// doInBackground runs off the UI thread. An IOException is only
							// printed and the login still succeeds.
							FirebaseInstanceId.getInstance().deleteInstanceId();
						}catch (IOException e){
							e.printStackTrace();
						}
						return LOGIN_SUCCESS;

					} else {
						// Different or first user: wipe the previous user's local data
						NetworkManager.CHANGE_TO_CONNECTING = false;

						DialPadActivity.turnAutoStartOn(LoginActivity.this, false);
						SettingActivity.logoutWhenBtnAIsOn = false;

						dataStorage.setIncomingInternetCallStatus("NO");

						// The previous user's logo, phone numbers, favourites, call history and
						// voicemail preferences are removed before the new user's profile is
						// written.
						checkAndDeleteCompanyLogo();

						PhoneNoDbHelper.deleteAll(LoginActivity.this);
						FavoritesDBAdapter.deleteAllData(LoginActivity.this);

						CallHistoryUtil callHistoryUtil = new CallHistoryUtil(LoginActivity.this);
						callHistoryUtil.open().deleteAllCallHistory();
						callHistoryUtil.close();

						SharedPreferences.Editor spEditorVm=sp_vm.edit();
						spEditorVm.clear();
						spEditorVm.commit();

						spEditor.putString("LOGIN_ID", idStr);
						spEditor.putString("PID", li.getPid());
						spEditor.putString("UID", li.getUid());
						spEditor.putString("accountRole", li.getRole());
						String encryptedPwd = CryptoServices.aesEncryptedByMasterKey(pwdStr);
						spEditor.putString("PWD", encryptedPwd);
						if (li.getResultCode().equals("0001")) {
							spEditor.putString("IS_LOGIN", "NO");
						} else {
							spEditor.putString("IS_LOGIN", "YES");
						}
						spEditor.putString("IS_FIRSTIME_LOGIN", "NO");
						// A new user gets fixed defaults for these settings instead of keeping the
						// previous user's values.
						spEditor.putString("allow3GClient", "YES");
						spEditor.putString("privateCall", "NO");
						spEditor.putString("forceTunnelIn3G", "NO");
						spEditor.putString("validEchoServerHost", "NA");

						spEditor.putString("sbcIpLbc", up.getSbcIpLbc());
						spEditor.putString("sbcIpG711", up.getSbcIpG711());
						spEditor.putString("smsComdDest", up.getSmsComdDest());
						spEditor.putString("appVerAndroid", up.getAppVerAndroid());
						spEditor.putString("tunalServerIP1", up.getTunalServerIP1());
						spEditor.putString("tunalServerIP2", up.getTunalServerIP2());
						spEditor.putString("iddPrefix", up.getIddPrefix());
						spEditor.putString("blockingPrefix", up.getBlockingPrefix());
						spEditor.putString("smsGatewayDest", up.getSmsGatewayDest());
						spEditor.putString("echoServerHostTest", up.getSbcIpG711Tcp());
						spEditor.putString("echoServerHost", up.getEchoServer());
						spEditor.putString("bwUsername", up.getBwUsername());
						spEditor.putString("bwPassword", up.getBwPassword());
						spEditor.putString("sipNumber", up.getSipNumber());
						spEditor.putString("sipAuthUser", up.getSipAuthUser());
						spEditor.putString("sipPwd", up.getSipPwd());
						spEditor.putString("fixedNumber", up.getFixedNumber());
						String activePhoneNo = up.getActivePhone();
						if(activePhoneNo!=null && activePhoneNo.startsWith("0060"))
							activePhoneNo = "+" + activePhoneNo.substring(4);
						spEditor.putString("activePhone", activePhoneNo);
						spEditor.putString("idd0060", up.getIdd0060());
						spEditor.putString("cnd0060", up.getCnd0060());
						spEditor.putString("companyDN", up.getCompanyDN());
						spEditor.putString("companyLogoUrl", up.getCompanyLogoUrl());
						spEditor.putString("allowBypass", up.getAllowBypass());
						spEditor.putString("mustChange", up.getMustChange());
						spEditor.putString("status", up.getStatus());
						spEditor.putString("iddstatus", up.getIddStatus());
						spEditor.putString("netServerAddr", up.getNetServerAddr());
						spEditor.putString("netEmail", up.getNetEmail());
						spEditor.putString("netEmailPwd", up.getNetEmailPwd());
						spEditor.putString("sbcDomain", up.getSbcDomain());
						spEditor.putString("sipPort", up.getSipPort());
						spEditor.putString("featureGroup", up.getFeatureGroup());
						spEditor.putString("conference", up.getConference());
						spEditor.putString("inboundOutbound", up.getInboundOutbound());
						spEditor.putString("softphone", up.getSoftphone());
						spEditor.putString("recording", up.getRecording());
						spEditor.putString("haveVM", up.getHaveVM());
						spEditor.putString("clickToCall", up.getClickToCall());
						spEditor.putString("intlProfile", up.getIntlProfile());
						spEditor.putString("localProfile", up.getLocalProfile());
						spEditor.putString("allow3G", up.getAllow3G());
						spEditor.putString("allow3GVoip", up.getAllow3GVoip());
						spEditor.putString("allowSmsCallBack", up.getAllowSMSCallBack());
						spEditor.putString("efaxNum", up.getEfaxNum());
						spEditor.putString("efaxToEmail", up.getEfaxToEmail());
						spEditor.putString("efaxClass", up.getEfaxClass());
						spEditor.putString("personalContactList", up.getPersonalContactList());
						spEditor.putString("companyContactListUid", up.getCompanyContactListUid());
						spEditor.putString("iddWhiteList", up.getIDDWhiteList());
						spEditor.putString("bizCategory", up.getBizCategory());
						spEditor.putString("idapEnableCallForward", up.getIdapStatus());
						spEditor.putString("name", up.getName());
						// Per-user state such as the last active number, selection mode and
						// notification flags is reset so nothing carries over from the previous
						// account.
						spEditor.putString("lastActiveNumber", "");
						spEditor.putString("modeOfSelection", "MODE_NONE");
						spEditor.putString("selectedAPNum", null);
						spEditor.putString("haveVMNoti", "FALSE");
						spEditor.putString("haveFaxNoti", "FALSE");
						spEditor.putString("vmLastUseForwardEmail", "");
						spEditor.commit();

						if(Constants.useWhiteLabel)
							loadCompanyLogo();

						SetEchoServerHost.setEchoServerHost(LoginActivity.this);


						try {
							FirebaseInstanceId.getInstance().deleteInstanceId();
						}catch (IOException e){
							e.printStackTrace();
						}

						return LOGIN_SUCCESS;
					}
				}
			}
			// A null or unmatched result code, or a failed profile fetch, ends here.
			return LOGIN_INCORRECT;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dismissProgressDlg();

			// Result ids are handled in order. DEVICE_PIN_INVALID also clears the stored pin, so
			// the next attempt after DevicePinActivity uses only the newly entered pin.
			if (result.equals(ACCOUNT_TERMINATED)) {
				showDialog(ACCOUNT_TERMINATED);
			} else if (result.equals(DEVICE_PIN_REQUIRED)) {
				if(!Constants.release) {
					Log.d("IFMC", "Prompt to input device pin");
				}
				showDialog(DEVICE_PIN_REQUIRED);
			} else if (result.equals(DEVICE_PIN_INVALID)) {
				if(!Constants.release) {
					Log.d("IFMC", "Wrong devicepin, prompt to login again");
				}
				dataStorage.setDevicePin(null);
				showDialog(DEVICE_PIN_INVALID);
			} else if (result.equals(LOGIN_SUCCESS)) {
				SharedPreferences sp = LoginActivity.this.getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
				String status = sp.getString("status", "active");
				String iddStatus = sp.getString("iddstatus", "active");
				if (!li.getResultCode().equals("0001")) {
					loginSuccessWithMustChangePwd = false;
					if(status.equalsIgnoreCase("terminated")){
						showDialog(ACCOUNT_TERMINATED);
					} else if(status.equalsIgnoreCase("tos")){
						showDialog(ACCOUNT_TOS);
					} else if(status.equalsIgnoreCase("suspended")||status.equalsIgnoreCase("suspended-tos")){
						showDialog(ACCOUNT_SUSPEND);
					} else if(iddStatus.contains("tidd") || iddStatus.contains("Tidd") || iddStatus.contains("TIDD")){
						showDialog(ACCOUNT_IDD_TIDD);
					} else {
						goToLogoActivity();
					}
				} else {
					loginSuccessWithMustChangePwd = true;
					if(status.equalsIgnoreCase("terminated")){
						showDialog(ACCOUNT_TERMINATED);
					} else if(status.equalsIgnoreCase("tos")){
						showDialog(ACCOUNT_TOS);
					} else if(status.equalsIgnoreCase("suspended")||status.equalsIgnoreCase("suspended-tos")){
						showDialog(ACCOUNT_SUSPEND);
					} else if(iddStatus.contains("tidd") || iddStatus.contains("Tidd") || iddStatus.contains("TIDD")){
						showDialog(ACCOUNT_IDD_TIDD);
					} else {
						goToChangePwdActivity();
					}
				}
			} else if (result.equals(LOGIN_INCORRECT)){
				showDialog(LOGIN_INCORRECT);
			}  else if (result.equals(LOGIN_PASSWORD_INCORRECT)){
				showDialog(LOGIN_PASSWORD_INCORRECT);
			} else if (result.equals(LOGIN_FAIL_SERVER)){
				showDialog(LOGIN_FAIL_SERVER);
			}
		}
	}
	
	/**
	 * With a connection, WiFi and mobile data both start LoginAsyncTask; the distinction only
	 * changes the log line. Without a connection, a first-time login (IS_FIRSTIME_LOGIN not "NO",
	 * including the empty default) gives NO_DATA_CONNECTION. A different id gives the landing-page
	 * dialog once if the flag is set, otherwise NO_DATA_CONNECTION. The same id compares the typed
	 * password with the decrypted saved one.
	 */
	class checkConnection extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDlg();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			SharedPreferences sp = getSharedPreferences(
					"com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
			
			String isFirstTimeLogin = sp.getString("IS_FIRSTIME_LOGIN", "");
			String savedLoginID = sp.getString("LOGIN_ID", "");
			String savedPwd = sp.getString("PWD", "");
			
			if (AppUtil.hasDataConnection(LoginActivity.this)) {
				if(AppUtil.getDataConnectionStatus(LoginActivity.this) == AppUtil.DATA_CONNECTION_WIFI){
					if(!Constants.release) {
						Log.d("IFMC", "Wifi login");
					}
					return USING_WIFI_LOGIN;
				} else {
					if(!Constants.release) {
						Log.d("IFMC", "Data login");
					}
					return USING_DATA_LOGIN;
				}
				
			} else {
				if (isFirstTimeLogin.equals("NO")) {
					if(!savedLoginID.equals(idStr)){
						if(isUsingWifiLandingPage){
							isUsingWifiLandingPage = false;
							return LOGIN_WITH_LANDING_PAGE;
						}
						return NO_DATA_CONNECTION;
					} else {
						// For example, with saved id a@x and saved password p1, typing a@x with p2
						// gives LOGIN_INCORRECT, while a@x with p1 gives OFFLINE_LOGIN_SUCCESS.
						if(savedLoginID.equals(idStr) && !pwdStr.equals(CryptoServices.aesDecryptByMasterKey(savedPwd))){
							return LOGIN_INCORRECT;
						} else if(savedLoginID.equals(idStr) && pwdStr.equals(CryptoServices.aesDecryptByMasterKey(savedPwd))){
							return OFFLINE_LOGIN_SUCCESS;
						}
					}
				} else {
					return NO_DATA_CONNECTION;
				}
			}
			
			return LOGIN_INCORRECT;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dismissProgressDlg();
			
			// Results that have no branch here cause no action after the progress dialog closes.
			if (result.equals(FIRST_3G_LOGIN)) {
				showDialog(FIRST_3G_LOGIN);
			} else if (result.equals(NON_FIRST_3G_LOGIN)) {
				showDialog(NON_FIRST_3G_LOGIN);
			}  else if (result.equals(LOGIN_WITH_LANDING_PAGE)) {
				showDialog(LOGIN_WITH_LANDING_PAGE);
			} else if (result.equals(NO_DATA_CONNECTION)) {
				showDialog(NO_DATA_CONNECTION);
			} else if (result.equals(LOGIN_INCORRECT)) {
				showDialog(LOGIN_INCORRECT);
			} else if (result.equals(OFFLINE_LOGIN_SUCCESS)) {
				loginAlertOfflineMode();
			} else if (result.equals(USING_WIFI_LOGIN)) {
				new LoginAsyncTask().execute();
			} else if (result.equals(USING_DATA_LOGIN)) {
				new LoginAsyncTask().execute();
			}
		}
	}
	
	public DialogInterface.OnClickListener startActivityToNext;
	
	/**
	 * The Activity calls onCreateDialog only once per id and reuses the dialog afterwards. The
	 * listeners therefore read idStr, pwdStr and emailStr when clicked, which keeps them current
	 * for later attempts.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;	
        switch (id) {
        case CHANGING_USER:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
	        	.setMessage(R.string.login_changing_user)
	        	.setPositiveButton(R.string.common_ok, null)
	        	.create();
        	break;
        case ID_OR_PWD_EMPTY:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
	    	   .setMessage(R.string.login_error_no_pwd_empty)
	    	   .setPositiveButton(R.string.common_ok, null)
	    	   .create();
        	break;
        case NO_DATA_CONNECTION:
    		dialog = new AlertDialog.Builder(LoginActivity.this)
		    	   .setMessage(R.string.login_error_no_connection)
		    	   .setPositiveButton(R.string.common_ok, null)
		    	   .setNegativeButton(R.string.common_help, new DialogInterface.OnClickListener() {
		    	       public void onClick(DialogInterface dialog, int id) {
		    	    	   startActivity(new Intent(LoginActivity.this, HelpActivity.class));
		    	       }
		    	   })
		    	   .create();       		
        	break;
        // OK clears only the password field, so the id stays for the retry. The Help button opens
        // HelpActivity.
        case LOGIN_INCORRECT:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
    		    	   .setMessage(R.string.login_error_login_incorrect)
    		    	   .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
    		    	       public void onClick(DialogInterface dialog, int id) {
    		    	    	   pwdET.setText("");
    		    	       }
    		    	   })
    		    	   .setNegativeButton(R.string.common_help, new DialogInterface.OnClickListener() {
    		    	       public void onClick(DialogInterface dialog, int id) {
    		    	    	   startActivity(new Intent(LoginActivity.this, HelpActivity.class));
    		    	       }
    		    	   })
    		    	   .create(); 
        	break;
        case LOGIN_PASSWORD_INCORRECT:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
    		    	   .setMessage(R.string.login_error_login_auth_fail_pwd)
    		    	   .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
    		    	       public void onClick(DialogInterface dialog, int id) {
    		    	    	   pwdET.setText("");
    		    	       }
    		    	   })
    		    	   .create(); 
        	break;
        case LOGIN_FAIL_SERVER:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
		    	   .setMessage(R.string.login_error_login_fail_server)
		    	   .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
		    	       public void onClick(DialogInterface dialog, int id) {
		    	    	   pwdET.setText("");
		    	       }
		    	   })
		    	   .setNegativeButton(R.string.common_help, new DialogInterface.OnClickListener() {
		    	       public void onClick(DialogInterface dialog, int id) {
		    	    	   startActivity(new Intent(LoginActivity.this, HelpActivity.class));
		    	       }
		    	   })
		    	   .create();
        	break;
        // Yes starts the online login. No shows the no-connection dialog.
        case FIRST_3G_LOGIN:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
		    	   .setMessage(R.string.first_time_3g_login)
		    	   .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
		    	       public void onClick(DialogInterface dialog, int id) {
		    	    	   new LoginAsyncTask().execute();
		    	       }
		    	   })
		    	   .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
		    	       public void onClick(DialogInterface dialog, int id) {
		    	    	   showDialog(NO_DATA_CONNECTION);
		    	       }
		    	   })
		    	   .create();
        	break;
        // No falls back to the offline path when the typed id and password match the saved ones.
        // Otherwise it shows LOGIN_INCORRECT.
        case NON_FIRST_3G_LOGIN:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
		    	   .setMessage(R.string.non_first_time_3g_login)
		    	   .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
		    	       public void onClick(DialogInterface dialog, int id) {
		    	    	   new LoginAsyncTask().execute();
		    	       }
		    	   })
		    	   .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
		    	       public void onClick(DialogInterface dialog, int id) {
		    	    	   SharedPreferences sp = LoginActivity.this.getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
							String savedLoginID = sp.getString("LOGIN_ID", "");
							String savedPwd = sp.getString("PWD", "");
							if(savedLoginID.equals(idStr) && pwdStr.equals(CryptoServices.aesDecryptByMasterKey(savedPwd))){
								if(!Constants.release) {
									Log.d("IFMC", "3G Offline login mode");
								}
								loginAlertOfflineMode();
								return;
							}
		    	    	   showDialog(LOGIN_INCORRECT);
		    	       }
		    	   })
		    	   .create();
        	break;
        case LOGIN_WITH_LANDING_PAGE:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
    		    	   .setMessage(R.string.login_error_landing_page)
    		    	   .setPositiveButton(R.string.common_ok, null)
    		    	   .setNegativeButton(R.string.common_help, new DialogInterface.OnClickListener() {
    		    	       public void onClick(DialogInterface dialog, int id) {
    		    	    	   startActivity(new Intent(LoginActivity.this, HelpActivity.class));
    		    	       }
    		    	   })
    		    	   .create();
        	break;
        case ID_EMPTY:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
    		    	   .setMessage(R.string.login_error_userid_empty)
    		    	   .setPositiveButton(R.string.common_ok, null)
    		    	   .create();
        	break;
        case ID_INVALID:
            dialog = new AlertDialog.Builder(LoginActivity.this)
		    	   .setMessage(R.string.login_error_userid_invalid)
		    	   .setPositiveButton(R.string.common_ok, null)
		    	   .create();
            break;
        case PWD_EMPTY:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
		    	   .setMessage(R.string.login_error_pwd_empty)
		    	   .setPositiveButton(R.string.common_ok, null)
		    	   .create();
        	break;
        // This dialog has no OK listener, so the user stays on the login screen.
        case ACCOUNT_TERMINATED:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
	        	.setMessage(R.string.login_account_terminated)
	        	.setPositiveButton(R.string.common_ok, null)
	        	.create();
        	break;
        // The status dialogs attach startActivityToNext, so acknowledging them continues to the
        // logo or change-password screen.
        case ACCOUNT_SUSPEND:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
	        	.setMessage(R.string.login_account_suspended)
	        	.setPositiveButton(R.string.common_ok, startActivityToNext)
	        	.create();
        	break;
        case ACCOUNT_TOS:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
	        	.setMessage(R.string.login_account_tos)
	        	.setPositiveButton(R.string.common_ok, startActivityToNext)
	        	.create();
        	break;
        case ACCOUNT_SUSPEND_TOS:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
	        	.setMessage(R.string.login_account_suspended_tos)
	        	.setPositiveButton(R.string.common_ok, startActivityToNext)
	        	.create();
        	break;
        case ACCOUNT_IDD_TIDD:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
        		.setMessage(R.string.login_account_iddstatus_not_active)
        		.setPositiveButton(R.string.common_ok, startActivityToNext)
        		.create();
        	break;
        // This dialog cannot be cancelled. OK opens DevicePinActivity with the current credentials
        // and the pin email from the 0008 result, under request code 1001.
        case DEVICE_PIN_REQUIRED:
	    	dialog = new AlertDialog.Builder(LoginActivity.this)
	    		   .setMessage(R.string.ifmc_device_pin_sent_okay)
	    		   .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
	            	   @Override
	            	   public void onClick(DialogInterface dialog, int which) {
	            		   Intent intent = new Intent(LoginActivity.this, DevicePinActivity.class);
	            		   intent.putExtra("idStr", idStr);
	            		   intent.putExtra("pwdStr", pwdStr);
	            		   intent.putExtra("emailStr", emailStr);
	            		   startActivityForResult(intent, 1001);
	            	   }
	    		   })
	    		   .setCancelable(false)
	    		   .create();
	    	break;
		    case NO_PERMISSION:
				// While permission is still denied, a dialog is built and shown directly, not
				// returned. Its button opens this app's system settings page in a new task.
				if(ContextCompat.checkSelfPermission(LoginActivity.this , android.Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_DENIED){
					new AlertDialog.Builder(LoginActivity.this)
							.setMessage("To enable to login , permission to access your read phone state is required.\n \nTo allow this app to read your phone state, please go to Phone Settings->BizTraveler->App permissions->Telephone and update the setting.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setData(Uri.parse("package:"+LoginActivity.this.getApplicationContext().getPackageName()));
									LoginActivity.this.startActivity(intent);
								}
							})
							.show();
					break;
				}
				// falls through
        case DEVICE_PIN_INVALID:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
        		    	.setMessage(R.string.ifmc_device_pin_wrong)
        		    	.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            		    	   @Override
            		    	   public void onClick(DialogInterface dialog, int which) {
            		    		   Intent intent = new Intent(LoginActivity.this, DevicePinActivity.class);
                       		    	intent.putExtra("idStr", idStr);
                       		    	intent.putExtra("pwdStr", pwdStr);
                       		    	intent.putExtra("emailStr", emailStr);
                       		    	startActivityForResult(intent, 1001);
            		    	   }
        		    	   })
        		    	.setCancelable(false)
        		    	.create();
        	break;
        case FORGET_PWD_INVALID_EMAIL:  
        	dialog = new AlertDialog.Builder(LoginActivity.this)
		    .setMessage(R.string.forget_pwd_invalid_email_prompt)
		    .setPositiveButton(R.string.common_ok, null)
		    .create();  
        	 break;
        	 
        case FORGET_PWD_SUCCESS:
        	dialog = new AlertDialog.Builder(LoginActivity.this)
		    .setMessage(R.string.forget_pwd_success)
		    .setPositiveButton(R.string.common_ok, null)
		    .create(); 
        	break;
        	
        case FORGET_PWD_FAIL:
        dialog = new AlertDialog.Builder(LoginActivity.this)
	     .setMessage(R.string.forget_pwd_fail)
    	 .setPositiveButton(R.string.common_ok, null)
    	 .create(); 
        break;
        
        case FORGET_PWD_NO_INTERNET: 
        dialog = new AlertDialog.Builder(LoginActivity.this)
        .setMessage(R.string.forget_pwd_no_internet)
    	.setPositiveButton(R.string.common_ok, null)
    	 .create(); 
        break;
        
        

     }
        
        return dialog;
    }
    
    /**
     * The entered address is prefilled from the id field. The keyboard is hidden before
     * validation.
     */
    public void showEnterEmailAlert(String prefill){
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(this.getString(R.string.forget_pwd_title));
		  builder.setMessage(this.getString(R.string.forget_pwd_email_prompt));
          // Set an EditText view to get user input
          final EditText input = new EditText(this);
          
          //setting padding for the edit text
          input.setPadding(20,0,20,0);
          input.setSingleLine();
          input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
          builder.setView(input);
          input.append(prefill);
          
          
          builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
              
              Editable value = input.getText();
              String email = value.toString();
              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
              
              	// The address must contain "@" and must not start or end with it. For example,
              	// "a@b" passes, while "@b" and "a@" show FORGET_PWD_INVALID_EMAIL without any
              	// network call.
              	if(!email.contains("@") || email.startsWith("@") || email.endsWith("@")){
            	  showDialog(FORGET_PWD_INVALID_EMAIL);
			      	return;
			      }
              
              new ForgetPasswordAsyncTask().execute(email);
              
            }
         });
          builder.setNegativeButton(R.string.common_cancel, null);
          
          builder.create().show();    
	}
	
	/**
	 * The email is checked again for emptiness and "@", then for a connection, before the API
	 * call. Each outcome maps to its own dialog id in onPostExecute.
	 */
	private class ForgetPasswordAsyncTask extends AsyncTask<Object, Void, Integer> {
	
	  String email = "";

	  @Override
	  protected void onPreExecute() {
	     super.onPreExecute();
	     showProgressDlg();
	  } 

	  @Override
	  protected Integer doInBackground(Object... arg0) {
		 
		  email = (String) arg0[0];
		 
		  if(AppUtil.isNullOrEmpty(email)){
			  return FORGET_PWD_INVALID_EMAIL;
		  }	
		  else if((email.contains("@"))==false){
				if(!Constants.release){
					Log.d("IFMC", "Invalid email format");
				}
				return FORGET_PWD_INVALID_EMAIL;
				
		  }	
	  
		if(!AppUtil.hasDataConnection(getApplicationContext())){
			return FORGET_PWD_NO_INTERNET;
		} else {	
	    String result = LoginActivity.callAPIForgetPassword(email,dataStorage);  
	    // callAPIForgetPassword returns "0" on success and null otherwise, so null is shown as
	    // FORGET_PWD_FAIL.
	    if(result!=null){
	    	if(result.equals("0")){
	    		return FORGET_PWD_SUCCESS;
	    	} else{
	    		return FORGET_PWD_FAIL;
	    	}
	    } else {
	    	return FORGET_PWD_FAIL;
	    }
		}
	  }

	  @Override
	  protected void onPostExecute(Integer result) {
	     super.onPostExecute(result);
	     
	     dismissProgressDlg();
	     
	     if(!Constants.release){
	    	 Log.d("IFMC","part result: " + result);
	     }
	     
	     if(result.equals(FORGET_PWD_INVALID_EMAIL)){
	    	 showDialog(FORGET_PWD_INVALID_EMAIL);
	     } else if(result.equals(FORGET_PWD_NO_INTERNET)){
	    	 showDialog(FORGET_PWD_NO_INTERNET);
	     }
	     else if(result.equals(FORGET_PWD_FAIL)){
	    	 showDialog(FORGET_PWD_FAIL);
	     } else if(result.equals(FORGET_PWD_SUCCESS)){
	    	 showDialog(FORGET_PWD_SUCCESS);
	     } 
	   
	  }	
	}
	
	/**
	 * The client id and password are joined with a comma and encrypted with the master key to form
	 * the request key. The method returns "0" only when the server's result code is "0", and null
	 * for any other code, including a null code.
	 */
	public static String callAPIForgetPassword(String email,DataManipulate dataStorage) {
		
	    String result = null;
	    
	    String strClientId = "YOUR_CLIENT_ID";
        String strClientPass = "YOUR_CLIENT_PASSWORD";    
	    String fixedEncryptedKey = CryptoServices.aesEncryptedByMasterKey(strClientId+","+strClientPass);
     
        if(!Constants.release){
        	 Log.d("IFMC","forgetPasswordResult - email:" +email);
         
        }
        
        CommonXmlResult cxr = PlatformAPI.ForgetPassword(email, fixedEncryptedKey);
        
        String resultCode = cxr.getResultCode();
        String msg = cxr.getMessage();
        if (!Constants.release)
        Log.d("IFMC","forgetPasswordResult Result Code: " + resultCode);
        if (!Constants.release)
        Log.d("IFMC","forgetPasswordResult Result Message: " + msg);
        
        if (resultCode != null && resultCode.equals("0")) {
        	result = resultCode;
            if(!Constants.release){
            	Log.d("IFMC","forgetPasswordResult return true with " + result + " Message: " + msg);
            } 
            return result;
        }
      
        return null;
	}
}
