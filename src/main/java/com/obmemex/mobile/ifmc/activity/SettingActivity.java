/*
 * Shows and edits the signed-in account's call settings. Stored values are read through
 * DataManipulate and shown as checkbox images, and each tap writes a "YES" or "NO" string back.
 * Each toggle and the password button first pass isActiveAccount, which can raise the suspended or
 * terminated dialog built in onCreateDialog. Turning 3G off, or changing the force-tunnel setting,
 * can close the SIP service on a background thread. Logout unregisters the push token, removes the
 * dial pad's network listener, stops services and clears notifications, then returns RESULT_OK
 * with the login id to the caller. The mobile number and PIN are saved in onPause, and only when
 * both are non-empty.
 */
package com.obmemex.mobile.ifmc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.GCMServerUtilities;
import com.obmemex.mobile.ifmc.LiteVersionMenu;
import com.obmemex.mobile.ifmc.MyInstanceIDListenerService;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.service.DownloadLogoService;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;

import org.linphone.NetworkManager;

import java.util.List;

public class SettingActivity extends Activity{
	
	private Button backButton;
	private Button logoutButton;
	private Button changePwdButton;
	private LinearLayout allow3GLayout;
	private LinearLayout privateCallLayout;
	private LinearLayout forceTunnelIn3GLayout;
	private LinearLayout mobileCallForwardLayout;

	private ImageView allow3GImg;
	private ImageView privateCallImg;
	private ImageView forceTunnelIn3GImg;
	private ImageView mobileCallForwardImg;
	
	private TextView commSaveNumber;
	private EditText mobileNumberET;
	private EditText mobilePinET;
	
	private String uid;
	private String fixedLineNumber;
	private String sipNumber;
	private String loginId;
	
	private String mobileNumberStr;
	private String mobilePINStr;
	
	/**
	 * Set to true by performLogout only when the SIP service was connected or connecting at
	 * logout; nothing in this class resets it.
	 */
	public static Boolean		logoutWhenBtnAIsOn = false;
	private ProgressDialog progressDlg;
	
	/**
	 * Ids passed to showDialog; onCreateDialog builds a dialog only for ACCOUNT_SUSPENDED and
	 * ACCOUNT_TERMINATED and returns null for any other id.
	 */
	private final int ACCOUNT_NORMAL 		= 10;
	private final int ACCOUNT_SUSPENDED 	= 11;
	private final int ACCOUNT_TOS 			= 12;
	private final int ACCOUNT_TERMINATED	= 13;
	private final int ACCOUNT_IDD_TIDD 	= 14;
	private final int ACCOUNT_NOT_CHECK 	= 15;
	
	DataManipulate dataManipulate;
	/**
	 * Same preferences file that reconnectSipReg reads the "modeOfSelection" key from.
	 */
	private SharedPreferences sp;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.hideTitle(this);
		setContentView(R.layout.setting);
		dataManipulate = new DataManipulate(this);
		sp = getSharedPreferences("com.obmemex.mobile.ifmc", Context.MODE_PRIVATE);
		backButton 					= (Button)		findViewById(R.id.setting_back);
		logoutButton 				= (Button) 		findViewById(R.id.setting_logout_btn);
		changePwdButton 			= (Button) 		findViewById(R.id.setting_change_pwd);
		allow3GLayout 				= (LinearLayout)findViewById(R.id.setting_allow3g_layout);
		allow3GImg 					= (ImageView) 	findViewById(R.id.setting_allow3g);
		privateCallLayout 			= (LinearLayout)findViewById(R.id.setting_private_call_layout);
		privateCallImg 				= (ImageView) 	findViewById(R.id.setting_private_call);
		forceTunnelIn3GLayout 		= (LinearLayout)findViewById(R.id.setting_force_tunnel_layout);
		forceTunnelIn3GImg 			= (ImageView) 	findViewById(R.id.setting_force_tunnel);
		mobileCallForwardLayout 	= (LinearLayout)findViewById(R.id.setting_mobile_call_forward_layout);
		mobileCallForwardImg 		= (ImageView)	findViewById(R.id.setting_mobile_call_forward);
		mobileNumberET 				= (EditText)	findViewById(R.id.setting_mobile_number);
		mobilePinET 				= (EditText)	findViewById(R.id.setting_remote_call_forward_pin);
		commSaveNumber 				= (TextView)	findViewById(R.id.setting_commsave_number);
		
		// Values loaded once per create; the mobile number and PIN prefill the edit fields below
		// and are replaced by the trimmed field text on every pause.
		uid 				= dataManipulate.getUID();
		fixedLineNumber 	= dataManipulate.getFixedNumber();
		sipNumber 			= dataManipulate.getSipNumber();
		loginId 			= dataManipulate.getLoginID();
		mobileNumberStr 	= dataManipulate.getMobileNo();
		mobilePINStr 		= dataManipulate.getMobilePwd();
		
		// The 3G box has three looks: disabled whenever the server flag is not exactly "TRUE",
		// whatever the client choice is, otherwise selected only when the client value is "YES".
		// Only the image changes here; the click handler checks the server flag again before it
		// allows turning 3G on.
		if(!dataManipulate.getAllow3GServer().equals("TRUE")){
			allow3GImg.setImageResource(R.drawable.white_checkbox_disabled);
		}else {
			if(dataManipulate.getAllow3GClient().equals("YES")){
				allow3GImg.setImageResource(R.drawable.white_checkbox_select);
			}else{
				allow3GImg.setImageResource(R.drawable.white_checkbox);
			}
		}
		
		if(dataManipulate.getPrivateCall().equals("YES")){
			privateCallImg.setImageResource(R.drawable.white_checkbox_select);
		}else{
			privateCallImg.setImageResource(R.drawable.white_checkbox);
		}
		
		if(dataManipulate.getForceTunnelIn3G().equals("YES")){
			forceTunnelIn3GImg.setImageResource(R.drawable.white_checkbox_select);
		}else{
			forceTunnelIn3GImg.setImageResource(R.drawable.white_checkbox);
		}
		
		if(dataManipulate.getMobileCallForward().equals("YES")){
			mobileCallForwardImg.setImageResource(R.drawable.white_checkbox_select);
		}else{
			mobileCallForwardImg.setImageResource(R.drawable.white_checkbox);
		}
		
		// Runs after the force-tunnel image was set above, so it overrides it: unless the server
		// 3G, 3G VoIP and bypass flags are all "TRUE", the box is shown disabled. A disabled view
		// does not deliver clicks, so the listener attached later does nothing in this state.
		if(!dataManipulate.getAllow3GServer().equals("TRUE") || !dataManipulate.getAllow3GVoip().equals("TRUE") || !dataManipulate.getAllowBypass().equals("TRUE")){
			forceTunnelIn3GImg.setEnabled(false);
			forceTunnelIn3GImg.setImageResource(R.drawable.white_checkbox_disabled);
		}
		
		
		// The CommSave number label shows the SIP number, not the fixed line number.
		commSaveNumber.setText(sipNumber);
		mobileNumberET.setText(mobileNumberStr);
		mobilePinET.setText(mobilePINStr);
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutConfirmDlg();
			}
		});
		
		changePwdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Suspended or terminated accounts get a dialog instead of the password screen;
				// the "FROM" extra tells that screen it was opened from here.
				if(!isActiveAccount())
					return;
				Intent intent = new Intent(SettingActivity.this, ChangePasswordActivity.class);
				intent.putExtra("FROM", "SETTING");
				startActivity(intent);
			}
		});
		
		allow3GImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isActiveAccount())
					return;
				// Turning off is immediate except in one case (see below). Turning on always goes
				// through show3GConfirmDlg, and only when the server allows 3G.
				if(dataManipulate.getAllow3GClient().equals("YES")){
					// Turning 3G off needs a confirmation only when auto-start is on and the data
					// status is mobile data. Otherwise the setting is cleared at once.
					if(MobileSipService.getInstance().isAutoStart(SettingActivity.this) && AppUtil.getDataConnectionStatus(SettingActivity.this) == AppUtil.DATA_CONNECTION_3G){
						showTurnOff3GConfirmDlg();
					}else{
						allow3GImg.setImageResource(R.drawable.white_checkbox);
						dataManipulate.setAllow3GClient("NO");
					}
				}else{
					// This check ignores case, so a server value of "true" passes here, although
					// the onCreate image check above needs exactly "TRUE".
					if(dataManipulate.getAllow3GServer().equalsIgnoreCase("TRUE")){
						show3GConfirmDlg();
					}
				}
			}
		});
		
		//Alternative login users always have Private Call on.
		if(dataManipulate.getLoginID().contains("altlogin.example")) {
			if(!Constants.release)Log.d("IFMC","Private Call is always ON");
			// "YES" is written again on every create, so a cleared value is forced back on. The
			// setOnClickListener call below makes the view clickable again, but it stays disabled,
			// so taps do not reach the listener.
			privateCallImg.setImageResource(R.drawable.white_checkbox_select_disabled);
			dataManipulate.setPrivateCall("YES");
			privateCallImg.setEnabled(false);
			privateCallImg.setClickable(false);
		}
		
		privateCallImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isActiveAccount())
					return;
				// Turning private call off needs no confirmation; turning it on is stored only
				// when the dialog's Yes button is pressed.
				if(dataManipulate.getPrivateCall().equals("YES")){
					privateCallImg.setImageResource(R.drawable.white_checkbox);
					dataManipulate.setPrivateCall("NO");
					if(!Constants.release)Log.d("IFMC","Private Call OFF");
				}else{
					if(!Constants.release)Log.d("IFMC","Private Call Confirm?");
					showPrivateCallConfirmDlg();
				}
			}
		});
		
		forceTunnelIn3GImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isActiveAccount())
					return;
				if(!Constants.release)Log.d("IFMC","Force Tunnel button Clicked");
				// Both directions need confirmation, because each change may close the SIP link
				// through reconnectSipReg.
				if(dataManipulate.getForceTunnelIn3G().equals("YES")){
					showCancelForceTunnelConfirmDlg();
				}else{
					showEnableForceTunnelConfirmDlg();
				}
			}
		});
		
		// The row and the checkbox image carry the same handler, so a tap on either toggles
		// forwarding. Turning it on needs both edit fields non-empty after trimming, otherwise
		// only a warning appears. The field text itself is stored later, in onPause.
		mobileCallForwardLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isActiveAccount())
					return;
				if(dataManipulate.getMobileCallForward().equals("YES")){
					mobileCallForwardImg.setImageResource(R.drawable.white_checkbox);
					dataManipulate.setMobileCallForward("NO");
				}else{
					if(AppUtil.isNullOrEmpty(mobileNumberET.getText().toString().trim()) || AppUtil.isNullOrEmpty(mobilePinET.getText().toString().trim())){
						showMobileForwardDlg();
					}else {
						mobileCallForwardImg.setImageResource(R.drawable.white_checkbox_select);
						dataManipulate.setMobileCallForward("YES");
					}
				}
			}
		});
		
		// Same logic as the row listener above; both must change together or the two taps would
		// behave differently.
		mobileCallForwardImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isActiveAccount())
					return;
				if(dataManipulate.getMobileCallForward().equals("YES")){
					mobileCallForwardImg.setImageResource(R.drawable.white_checkbox);
					dataManipulate.setMobileCallForward("NO");
				}else{
					if(AppUtil.isNullOrEmpty(mobileNumberET.getText().toString().trim()) || AppUtil.isNullOrEmpty(mobilePinET.getText().toString().trim())){
						showMobileForwardDlg();
					}else {
						mobileCallForwardImg.setImageResource(R.drawable.white_checkbox_select);
						dataManipulate.setMobileCallForward("YES");
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Closes this screen when either flag is exactly "TRUE", for example on returning from
		// ChangePasswordActivity after such a flag was set.
		if(dataManipulate.getNeedForceLogout().equals("TRUE") || dataManipulate.getNeedForceChangeDevicePin().equals("TRUE")){
			finish();
		}
	}
	
	/*
	 * Unregisters the push token so this device no longer receives push notifications,
	 * then logs out.
	 * */
	public void showLogoutConfirmDlg() {
		// On Yes, token unregistering, listener teardown and performLogout run in that order; No
		// only dismisses the dialog.
		new AlertDialog.Builder(this).setMessage(R.string.setting_logout_confirmation)
			.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Unregistering the push token runs on its own thread and is not joined, so
					// performLogout below proceeds without waiting for it.
					new Thread(new Runnable() {
						public void run() {
							new DataManipulate(SettingActivity.this);
							final String token = MyInstanceIDListenerService.getToken();
							
							if(!Constants.release)Log.d("IFMC","FCMIntentService  logout onUnregistered " + token);
							GCMServerUtilities.unregister(SettingActivity.this, token);
						}
					}).start();
					
					// On Android O and later, CommSaveService's shared timer is cancelled, purged
					// and set to null so no scheduled task outlives the session.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						if(CommSaveService.timer != null){
							CommSaveService.timer.cancel();
							CommSaveService.timer.purge();
							CommSaveService.timer = null;
						}
					}
					//SDK should be above SDK_INT = 21
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						// Clears the dial pad's registration flag and unregisters its network
						// callback. The shared fields are set to null so a second logout does not
						// unregister them twice.
						if(DialPadActivity.alreadySipReg){
							if(!Constants.release)Log.d("IFMC", "unregBroadcastReceiver");
							DialPadActivity.alreadySipReg = false;
							
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
								ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
								if(connMgr != null && DialPadActivity.mNetworkCallBack != null) {
									connMgr.unregisterNetworkCallback(DialPadActivity.mNetworkCallBack);
									DialPadActivity.mNetworkCallBack = null;
								}
							} else {
								if(DialPadActivity.mBroadcastreceiver != null){
									unregisterReceiver(DialPadActivity.mBroadcastreceiver);
									DialPadActivity.mBroadcastreceiver = null;
								}
							}
						}
					}
					
					performLogout();
				}
			})
		.setNegativeButton(R.string.common_no, null).show();
	}
	
	/**
	 * Yes stores "YES" and selects the box; No leaves the stored value and image unchanged.
	 */
	public void show3GConfirmDlg(){
		new AlertDialog.Builder(this).setMessage(R.string.setting_allow3g_confirm_msg)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				allow3GImg.setImageResource(R.drawable.white_checkbox_select);
				dataManipulate.setAllow3GClient("YES");
			}
		})
		.setNegativeButton(R.string.common_no, null).show();
	}
	
	/**
	 * Turning 3G off always stores "NO" on Yes. The SIP service is closed only if it is connected
	 * and the data status is mobile data. The close runs on a background thread, and its
	 * exceptions are printed and swallowed.
	 */
	public void showTurnOff3GConfirmDlg(){
		new AlertDialog.Builder(this).setMessage(R.string.setting_allow3g_turn_off_confirm_msg)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				allow3GImg.setImageResource(R.drawable.white_checkbox);
				dataManipulate.setAllow3GClient("NO");
				if (MobileSipService.getInstance().isConnected() && AppUtil.getDataConnectionStatus(SettingActivity.this) == AppUtil.DATA_CONNECTION_3G) {
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								if(!Constants.release)Log.d("IFMC","isAutoStart and Connection is 3G");
								// Set before close; performLogout treats this flag like a live
								// connection and will close the service as well.
								NetworkManager.CHANGE_TO_CONNECTING = true;
								MobileSipService.getInstance().close(getApplicationContext());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();
				}
			}
		})
		.setNegativeButton(R.string.common_no, null).show();
	}
	
	/**
	 * Only confirms turning private call on; turning it off is handled directly in the click
	 * listener.
	 */
	public void showPrivateCallConfirmDlg(){
		new AlertDialog.Builder(this)
					.setMessage(R.string.setting_private_call_confirm_msg)
					.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!Constants.release)Log.d("IFMC","Private Call ON");
							privateCallImg.setImageResource(R.drawable.white_checkbox_select);
							dataManipulate.setPrivateCall("YES");
							
						}
					}).setNegativeButton(R.string.common_no, null).show();
	}
	
	/**
	 * Stores "YES" and then lets reconnectSipReg decide whether the SIP link must be closed.
	 */
	public void showEnableForceTunnelConfirmDlg() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.setting_force_tunnel_enable_prompt)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				forceTunnelIn3GImg.setImageResource(R.drawable.white_checkbox_select);
				dataManipulate.setForceTunnelIn3G("YES");
				if(!Constants.release)Log.d("IFMC","Force Tunnel is ON");
				reconnectSipReg();
			}
		}).setNegativeButton(R.string.common_no, null).show();
	}

	/**
	 * Mirror of the enable dialog: stores "NO" and then calls reconnectSipReg.
	 */
	public void showCancelForceTunnelConfirmDlg() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.setting_force_tunnel_cancel_prompt)
		.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				forceTunnelIn3GImg.setImageResource(R.drawable.white_checkbox);
				dataManipulate.setForceTunnelIn3G("NO");
				if(!Constants.release)Log.d("IFMC","Force Tunnel is OFF");
				reconnectSipReg();
			}
		}).setNegativeButton(R.string.common_no, null).show();
	}
	
	/**
	 * Information only; the forwarding flag stays off after this dialog.
	 */
	public void showMobileForwardDlg(){
		new AlertDialog.Builder(this)
					.setMessage(R.string.setting_mobile_number_pin_empty)
					.setPositiveButton(R.string.common_ok, null).show();
	}
	
	/**
	 * Close the SIP link so it reconnects with the new tunnel setting. This only happens when the
	 * data status is mobile data, the mode is internet call and bypass is not exactly "FALSE". A missing
	 * mode defaults to MODE_NONE, which skips the reconnect.
	 */
	public void reconnectSipReg() {
		String modeOfSel = sp.getString("modeOfSelection", "MODE_NONE");
		String allowBypass = dataManipulate.getAllowBypass();
		if (AppUtil.getDataConnectionStatus(getApplicationContext()) == AppUtil.DATA_CONNECTION_3G
				&& modeOfSel.equalsIgnoreCase("MODE_INTERNET_CALL")
				&& (!allowBypass.equals("FALSE"))) {
					
			// The close call runs off the UI thread; the thread is started and never joined, so
			// this method returns at once.
			Thread t = new Thread() {
				public void run() {
					if(!Constants.release)Log.d("IFMC","Tunnel setting changed, running Thread ReconnectSipReg");
					NetworkManager.CHANGE_TO_CONNECTING = true;
					MobileSipService.getInstance().close(getApplicationContext());
				}
			};
			t.start();
			
		} else {
			if(!Constants.release)Log.d("IFMC","Tunnel setting changed, but no need to ReconnectSipReg");
		}
	}
	
	/**Logout*/
	private void performLogout(){
		// The logged-in flag is cleared first, whether or not the steps below succeed.
		dataManipulate.setIsLogin("NO");
		
		// The SIP link is closed only when it is connected or connecting. Auto-start is turned off
		// and notification id 1 is cancelled before closing.
		if(MobileSipService.getInstance().isConnected() || NetworkManager.CHANGE_TO_CONNECTING){
			logoutWhenBtnAIsOn = true;
			NetworkManager.CHANGE_TO_CONNECTING = true;
			DialPadActivity.turnAutoStartOn(SettingActivity.this, false);

			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
			MobileSipService.getInstance().close(SettingActivity.this);
		}
		
		if(!Constants.release)Log.d("NetWorkCheckingService","stop the NetWorkCheckingService and CommSaveService");
		// The stop result is only logged; logout continues even if the service was not running.
		boolean result = stopService(new Intent(this, NetWorkCheckingService.class));
		stopService(new Intent(this, CommSaveService.class));
		if(!Constants.release)Log.d("NetWorkCheckingService","stop result: " + result);
		
		stopService(new Intent(SettingActivity.this, DownloadLogoService.class));
		if(!Constants.release)Log.d("NetWorkCheckingService","stop DownloadLogoService Class");
		
		// Clears the stored update-prompt date so the next login starts without it.
		dataManipulate.setUpdatePromptDate(null);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification id this app uses from the status bar, including the presence
		// one through LiteVersionMenu.
		notificationManager.cancel(1001);
		notificationManager.cancel(Constants.NOTI_ID_FAX_IN);
		notificationManager.cancel(Constants.NOTI_ID_VM_IN);
		notificationManager.cancel(Constants.NOTI_ID_FAX_OUT_OK);
		notificationManager.cancel(Constants.NOTI_ID_FAX_OUT_FAIL);
		notificationManager.cancel(Constants.NOTI_ID_OTHERS);
		LiteVersionMenu.cancelPresMgntNotification(SettingActivity.this);
		
		// LoginActivity is not started here. The intent only carries the login id back as result
		// data with RESULT_OK, and the caller acts on it.
		Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
		intent.putExtra("LOGIN_ID", loginId);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Both fields are trimmed. If either is empty, nothing is written, so the stored pair
		// keeps its previous values.
		mobileNumberStr = mobileNumberET.getText().toString().trim();
		mobilePINStr 	= mobilePinET.getText().toString().trim();
		
		if(!AppUtil.isNullOrEmpty(mobileNumberStr) && !AppUtil.isNullOrEmpty(mobilePINStr)){
			dataManipulate.setMobileNoAndPwd(mobileNumberStr, mobilePINStr);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called through showDialog; Activity's managed dialogs build each id once and reuse it on
		// later showDialog calls.
		AlertDialog dialog = null;
		switch(id){
		// Not cancelable, so only OK dismisses it; the setting the user tapped is left unchanged.
		case ACCOUNT_SUSPENDED:
				dialog = new AlertDialog.Builder(this)
						.setMessage(R.string.login_account_suspended)
						.setPositiveButton(R.string.common_ok, null).setCancelable(false)
						.create();
			break;
		case ACCOUNT_TERMINATED:
			dialog = new AlertDialog.Builder(this)
						.setMessage(R.string.login_account_terminated)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Similar to performLogout, but services are stopped only if found
								// running, and SIP is closed only in internet call mode. Here
								// LoginActivity is started directly as well as returned as the
								// result.
								dataManipulate.setIsLogin("NO");
								
								
								if(!Constants.release)Log.d("NetWorkCheckingService", "stop the NetWorkCheckingService");
								if(isNetWorkCheckingServiceRunning()){
									stopService(new Intent(SettingActivity.this, NetWorkCheckingService.class));
								}
								
								if(isCommSaveServiceRunning()){
									stopService(new Intent(SettingActivity.this, CommSaveService.class));
								}
								
								//Close the SIP connection when in internet call mode.
								SharedPreferences sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
								String modeOfSel = sp.getString("modeOfSelection", "MODE_NONE");
								if(modeOfSel.equalsIgnoreCase("MODE_INTERNET_CALL")){
									DialPadActivity.turnAutoStartOn(SettingActivity.this, false);
									MobileSipService.getInstance().close(SettingActivity.this);
								}
								
								LiteVersionMenu.cancelPresMgntNotification(SettingActivity.this);
								
								Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
								intent.putExtra("LOGIN_ID", dataManipulate.getLoginID());
								startActivity(intent);
								setResult(RESULT_OK, intent);
								finish();
							}
						}).create();
			break;
		// Any other id yields a null dialog.
		default:
				
		}
		
		return dialog;
	}
	
	/**
	 * Status is compared ignoring case: "suspended", "suspended-tos" and "tos" show the suspended
	 * dialog, "terminated" shows the terminated one. Any other value, including an empty string,
	 * counts as active.
	 */
	private boolean isActiveAccount(){
		String status = dataManipulate.getStatus();
		if(status.equalsIgnoreCase("suspended") || status.equalsIgnoreCase("suspended-tos") || status.equalsIgnoreCase("tos")){
			showDialog(ACCOUNT_SUSPENDED);
			return false;
		}if(status.equalsIgnoreCase("terminated")){
			showDialog(ACCOUNT_TERMINATED);
			return false;
		}
		return true;
	}
	
	/**
	 * Looks for NetWorkCheckingService in the running-service list by fully qualified class name;
	 * an empty list returns false.
	 */
	private boolean isNetWorkCheckingServiceRunning(){
		ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        
        if (!(serviceList.size()>0)) {
            return false;
        }
        
        for (int i=0; i<serviceList.size(); i++) {
        	if(("com.obmemex.mobile.ifmc.service.NetWorkCheckingService").equals(serviceList.get(i).service.getClassName())){
        		return true;
            }
        }
        return false; 
	}
	
	
	/**
	 * Same search as isNetWorkCheckingServiceRunning, this time for CommSaveService.
	 */
	private boolean isCommSaveServiceRunning(){
		ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        
        if (!(serviceList.size()>0)) {
            return false;
        }
        
        for (int i=0; i<serviceList.size(); i++) {
        	if(("com.obmemex.mobile.ifmc.service.CommSaveService").equals(serviceList.get(i).service.getClassName())){
        		return true;
            }
        }
        return false; 
	}

}
