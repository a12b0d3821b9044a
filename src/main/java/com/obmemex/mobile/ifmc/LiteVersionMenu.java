/*
 * Drives a menu screen with three service modes, internet call, call back and voicemail, each
 * shown by a colored status image, and performs the server-side switching between them. The chosen
 * mode is stored under the "modeOfSelection" key of a private SharedPreferences file and mirrored
 * in static fields that onResume and the broadcast receiver read and set. A tap on a mode that is
 * not yet on starts checkConnection, which checks connectivity and account state through
 * ableToContinueAction. It then opens IFMCInternetCallTabActivity, or chains checkStatusTask into
 * callForwardToVoiceMail. The static helpers group PlatformAPI and HTTP calls into numbered step
 * sequences, and the number of the failing step becomes the error shown to the user.
 */
package com.obmemex.mobile.ifmc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.activity.HandleGeneralNotification;
import com.obmemex.mobile.ifmc.activity.HelpActivity;
import com.obmemex.mobile.ifmc.activity.LoginActivity;
import com.obmemex.mobile.ifmc.activity.SettingActivity;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertBackHK;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertNativeIncall;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.ActiveOrDeactiveResult;
import com.obmemex.mobile.ifmc.model.CommonXmlResult;
import com.obmemex.mobile.ifmc.model.ModifySipCredentials;
import com.obmemex.mobile.ifmc.model.UserProfile;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.HttpSimRingUtil;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.linphone.LinphoneService;
import org.linphone.NetworkCallBack;
import org.linphone.NetworkManager;
import org.w3c.dom.Document;

@SuppressWarnings("deprecation")
public class LiteVersionMenu extends Activity implements View.OnClickListener {
	/**
	 * Static, so it survives across instances of this screen. onResume registers
	 * ConnectionChangeReceiver only while it is true and then flips it to false. onDestroy sets it
	 * back to true only in the instance whose receiver field is non-null.
	 */
	public static boolean firstTimeStartLiteMenu = true;
	private ConnectionChangeReceiver connectionChangeReceiver = null;

	/**
	 * Static so that the static switchMenu and change*Indi methods can repaint them without an
	 * instance. Each onCreate reassigns them to the latest instance's views, so those methods need
	 * onCreate to have run first.
	 */
	static ImageView	indi_internet_call;
	static ImageView	indi_call_back;
	static ImageView	indi_voicemail;
	
	TextView	textview_intro=null;
	LinearLayout menu_table_layout=null;
	RelativeLayout btn_internet_call = null;
    RelativeLayout btn_call_back = null;
    RelativeLayout btn_voicemail = null;
    TextView textview_voicemail = null;
    ImageButton btn_home_menu = null;
     
	/**
	 * Static copy of the stored mode, reloaded from "modeOfSelection" in onCreate, onResume and
	 * the disconnect broadcast. The registration-fail branch and the async tasks read it without
	 * reloading, so they see the value from the last reload.
	 */
	public static String 	currentMode;
	
	/**
	 * Mode values written to and read from "modeOfSelection". Comparisons use equalsIgnoreCase,
	 * and a missing key reads as MODE_NONE.
	 */
	public static final String	MODE_NONE										= "MODE_NONE";
	public static final String	MODE_INTERNET_CALL								= "MODE_INTERNET_CALL";
	public static final String	MODE_CALL_BACK									= "MODE_CALL_BACK";
	public static final String	MODE_VOICEMAIL									= "MODE_VOICEMAIL";
	
	/**
	 * Record which menu entry started the current checkConnection run. setAllDirectFalse clears
	 * all three before one is set, so at most one is true. ableToContinueAction, although static,
	 * reads them to choose between the out-of-town sequence and a local switch to voicemail.
	 */
	public static boolean directedFromInternetCallInLiteMenu;
	public static boolean directedFromCallBackInLiteMenu;
	public static boolean directedFromVoicemailLiteMenu;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Outcome strings of ableToContinueAction. checkConnection.doInBackground turns them into the
	 * int result codes below. Any other returned string, such as "TRUE" or "FALSE", counts as a
	 * pass.
	 */
	private static final String ACCOUNT_NORMAL_STR								= "ACCOUNT_NORMAL_STR";
	private static final String ACCOUNT_SUSPENDED_STR 							= "ACCOUNT_SUSPENDED_STR";
	private static final String ACCOUNT_TOS_STR	    							= "ACCOUNT_TOS_STR";
	private static final String ACCOUNT_TERMINATED_STR 							= "ACCOUNT_TERMINATED_STR";
	public static final String ACCOUNT_INVALID_PASSWORD_STR 					= "ACCOUNT_INVALID_PASSWORD_STR";
	public static final String ACCOUNT_INVALID_DEVICE_PIN_STR 					= "ACCOUNT_INVALID_DEVICE_PIN_STR";
	/**
	 * String forms of the step number returned by forceChangeToOutOfTown. For example, a failure
	 * at step 2 returns 2, and ableToContinueAction returns String.valueOf(2) = "2". That matches
	 * OUT_OF_TOWN_ERROR_2_STR and maps to OUT_OF_TOWN_ERROR_2, whose dialog inserts "2" into the
	 * call_forward_fail text.
	 */
	public static final String OUT_OF_TOWN_ERROR_1_STR 							= "1";
	public static final String OUT_OF_TOWN_ERROR_2_STR 							= "2";
	private static final String OUT_OF_TOWN_ERROR_3_STR 						= "3";
	private static final String OUT_OF_TOWN_ERROR_4_STR 						= "4";
	private static final String OUT_OF_TOWN_ERROR_5_STR 						= "5";
	private static final String OUT_OF_TOWN_ERROR_6_STR 						= "6";
	private static final String OUT_OF_TOWN_ERROR_7_STR 						= "7";
	
	private DataManipulate dataStorage 				= null; 
	public boolean unregbroadcastreveiver = false;

    /**
     * Static indicator states; each of these three holds one of the constants that follow it. The
     * switchMenu methods set all three together before repainting. The initial values match no
     * constant, so the change*Indi methods leave the images untouched until a switchMenu call or
     * an explicit assignment.
     */
    public static String INTERNET_CALL_STATUS		= "INTERNET_CALL_STATUS";
	public static final String 	INTERNET_CALL_NOT_ACTIVATED						= "INTERNET_CALL_NOT_ACTIVATED";
	public static final String 	INTERNET_CALL_CONNECTING						= "INTERNET_CALL_CONNECTING";
	public static final String 	INTERNET_CALL_DISCONNECTED						= "INTERNET_CALL_DISCONNECTED";
	public static final String 	INTERNET_CALL_CONNECTED							= "INTERNET_CALL_CONNECTED";
	
	public static String 	CALL_BACK_STATUS						= "CALL_BACK_STATUS";
	public static final String 	CALL_BACK_NOT_ACTIVATED								= "CALL_BACK_NOT_ACTIVATED";
	public static final String 	CALL_BACK_ACTIVATED									= "CALL_BACK_ACTIVATED";

	public static String 	VOICEMAIL_STATUS						= "VOICEMAIL_STATUS";
	public static final String 	VOICEMAIL_NOT_ACTIVATED						= "VOICEMAIL_NOT_ACTIVATED";
	public static final String 	VOICEMAIL_ACTIVATED								= "VOICEMAIL_ACTIVATED";
	
	/**
	 * Result codes of checkConnection that also serve as showDialog IDs for onCreateDialog. All
	 * int codes in this class are distinct: 0 to 9, 2001, 2003 to 2005, 3021 to 3023 and 4001 to
	 * 4007. A new code must avoid these values, or the wrong dialog or branch is chosen.
	 */
	private final int NO_INTERNET_CONNECTION = 0;
	private final int NOT_ALLOW_3G_VOIP = 1;
	private final int NOT_ALLOW_3G_DATA = 2;
	private final int DATA_CHECKING_PASS = 3;
	
	/**
	 * Account outcomes returned by checkConnection and checkStatusTask. checkStatusTask derives
	 * them from the profile status text; for example, "suspended-tos" gives ACCOUNT_SUSPENDED.
	 */
	private final int ACCOUNT_NORMAL = 4;
	private final int ACCOUNT_SUSPENDED = 5;
	private final int ACCOUNT_TOS = 6;
	private final int ACCOUNT_TERMINATED = 7;
	private final int ACCOUNT_IDD_TIDD = 8;
	private final int ACCOUNT_NOT_CHECK = 9;
	
	/**
	 * Returned by checkStatusTask and callForwardToVoiceMail when the server result carries its
	 * connect-failed flag. Those callers answer it with showConnectServerFailDialogAndBackMenu,
	 * and onCreateDialog builds nothing for this ID.
	 */
	private final int CONNECT_SERVER_FAIL_ID = 2001;
	
	private final int NOT_ALLOW_OPERATE_COMMSAVE = 2003;
	private final int ACCOUNT_INVALID_DEVICE_PIN = 2004;
	private final int ACCOUNT_INVALID_PASSWORD = 2005;
	
	/**
	 * Sentinel that turnIncomingBtnOnAfterLoginTask returns in place of a server result code when
	 * the connection fails. This lets its onPostExecute tell it apart from a code like "0".
	 */
	private String CONNECT_SERVER_FAIL = "CONNECT_SERVER_FAIL";
	private String SET_BIZ_CAT_FAIL = "SET_BIZ_CAT_FAIL";
	/**
	 * Results of callForwardToVoiceMail. Stage 1 deactivates the active phone; stage 2 is
	 * setBizCat followed by forceChangeToReachMeAtOffice. A stage 2 failure still commits
	 * voicemail mode locally, while a stage 1 failure does not.
	 */
	private final int TURN_OFF_STAGE_1_FAIL = 3021;
    private final int TURN_OFF_STAGE_2_FAIL = 3022;
    private final int TURN_OFF_STAGE_ALL_OK = 3023;
	
	/**
	 * Dialog IDs for a failure at steps 1 to 7 of forceChangeToOutOfTown. Each builds the same
	 * message with its own step string.
	 */
	private final int OUT_OF_TOWN_ERROR_1 = 4001;
	private final int OUT_OF_TOWN_ERROR_2 = 4002;
	private final int OUT_OF_TOWN_ERROR_3 = 4003;
	private final int OUT_OF_TOWN_ERROR_4 = 4004;
	private final int OUT_OF_TOWN_ERROR_5 = 4005;
	private final int OUT_OF_TOWN_ERROR_6 = 4006;
	private final int OUT_OF_TOWN_ERROR_7 = 4007;
	
	/**
	 * Static mirror of the mode, set alongside the "modeOfSelection" commits in this class. The
	 * exception is the reset to MODE_NONE in onResume, which updates only currentMode.
	 */
	public static String MODE_OF_SELECTION = MODE_NONE;
	
	public static boolean changetooutoftown = false;
	
	public static boolean forceTurnOffMode = false;

	/**
	 * Private preferences file that holds "modeOfSelection". checkStatusTask and
	 * turnIncomingBtnOnAfterLoginTask open the same file by name into local variables, so their
	 * writes land in the same store.
	 */
	SharedPreferences sp = null;
	/**
	 * Chooses which stage 2 failure text callForwardToVoiceMail shows. It is true for the turn-off
	 * started from the back alert in onResume and false for a tap on the voicemail entry.
	 */
	boolean isAutoTurnOff = true;
	/**
	 * Picks the body text of the mode notification in generatePresMgntNotification.
	 */
	public static enum NotiType {
		MODE_INTERNET, MODE_CALLBACK, MODE_TURNOFF
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A missing key reads as MODE_NONE. onResume repeats this read before it decides the
        // indicators.
        sp = this.getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE); 
        currentMode = sp.getString("modeOfSelection", MODE_NONE);
		
		setContentView(R.layout.lite_ver_menu);
		
		
		// Wraps the stored account and phone data. An active phone value of "NA" is how this class
		// tells that call back is off.
		dataStorage = new DataManipulate(this);
		
		textview_intro=(TextView) findViewById(R.id.lite_ver_menu_intro_text);
		menu_table_layout = (LinearLayout) findViewById(R.id.lite_ver_menu_layout);
		
		// The three list rows and the home button all route to onClick, which switches on the view
		// ID.
		btn_internet_call	=(RelativeLayout) findViewById(R.id.list_internet_call);
		indi_internet_call=(ImageView) findViewById(R.id.indi_internet_call);
		btn_internet_call.setOnClickListener(this);
		
		btn_call_back=(RelativeLayout) findViewById(R.id.list_call_back);
		indi_call_back=(ImageView) findViewById(R.id.indi_call_back);
		btn_call_back.setOnClickListener(this);
		
		btn_voicemail=(RelativeLayout) findViewById(R.id.list_voicemail);
		indi_voicemail=(ImageView) findViewById(R.id.indi_voicemail);
		btn_voicemail.setOnClickListener(this);
		
		textview_voicemail = (TextView) findViewById(R.id.notice_voicemail);
		
		btn_home_menu=(ImageButton) findViewById(R.id.btn_home_menu);
		btn_home_menu.setOnClickListener(this);
		
		// Start in menu view: intro and list shown, voicemail notice and home button hidden.
		backToMenuFromVoicemail();
		
		// Assigned here rather than at the field declaration, so it is null before onCreate.
		// Dialogs in onResume and turnIncomingBtnOnAfterLoginTask attach it as their Help button,
		// which opens HelpActivity and also drops any progress dialog.
		helpButtonListener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(LiteVersionMenu.this, HelpActivity.class);
				startActivity(intent);
				
				dismissDialog();
			}
		};
		
		// Only drops the progress dialog through dismissDialog.
		callForwardVoicemailOKListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				dismissDialog();
			}
		};
		
		if ( !Constants.release )
        {
        	Log.d("IFMC", "=====CURRENT MODE=====" + this.currentMode);
        }
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// Only the instance that registered has a non-null receiver field. So only that instance
		// unregisters and re-arms the static flag for the next instance to resume.
		if ( connectionChangeReceiver != null )
		{
			unregisterReceiver(connectionChangeReceiver);
			firstTimeStartLiteMenu = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The flag is static, so one instance at a time holds the receiver. Its callbacks run
		// against that instance; when it is destroyed it lets the receiver go and sets the flag
		// again, so the next instance to resume registers its own.
		if ( firstTimeStartLiteMenu )
		{
			firstTimeStartLiteMenu = false;
			// Register connection state broadcast receiver
			connectionChangeReceiver = new ConnectionChangeReceiver();
			// Listens for four app-specific actions, which ConnectionChangeReceiver.onReceive
			// dispatches by action name.
			IntentFilter i_filter = new IntentFilter();
			i_filter.addAction("com.obmemex.mobile.ifmc.intent.logindisconnected");
			i_filter.addAction("com.obmemex.mobile.ifmc.intent.registrationsuccess");
			i_filter.addAction("com.obmemex.mobile.ifmc.intent.registrationfail");
			i_filter.addAction("com.obmemex.mobile.ifmc.intent.nativeincall");
			registerReceiver(connectionChangeReceiver, i_filter);
		}
		
		if ( forceTurnOffMode )
		{
			forceTurnOffMode = false;
		}
		
		// failToShow on DialPadActivity acts as a one-shot message. A value of 1 shows the
		// incoming-call failure and 2 the make-call failure. Each branch resets it to 0 before
		// showing, so the dialog appears once; any other positive value is left in place.
		if ( DialPadActivity.failToShow > 0 )
		{
			if ( DialPadActivity.failToShow == 1 )
			{
				DialPadActivity.failToShow = 0;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.ifmc_dialpad_incoming_call_fail);
				builder.setPositiveButton(R.string.ok, null);
				builder.setNeutralButton(R.string.help, helpButtonListener);
				builder.setCancelable(false);
				builder.show();	
			}
			else if ( DialPadActivity.failToShow == 2 )
			{
				// 2 means Make Internet Call Button
				DialPadActivity.failToShow = 0;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.ifmc_dialpad_make_internet_call_fail);
				builder.setPositiveButton(R.string.ok, null);
				builder.setNeutralButton(R.string.help, helpButtonListener);
				builder.show();	
			}
		}
		
		// CommSaveService.alertStatusPrompt: 0 and 4 show nothing, while 1, 2 and 3 pick the
		// suspended, tos and iddstatus login_account texts. The value is cleared only by the OK
		// button, so a further resume before OK is pressed shows the dialog again.
		if(	CommSaveService.alertStatusPrompt == 0 || 
			CommSaveService.alertStatusPrompt == 4 ){
			//Do Nothing
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(LiteVersionMenu.this);
			if(CommSaveService.alertStatusPrompt == 1)
				builder.setMessage(R.string.login_account_suspended);
			else if(CommSaveService.alertStatusPrompt == 2)
				builder.setMessage(R.string.login_account_tos);
			else if(CommSaveService.alertStatusPrompt == 3)
				builder.setMessage(R.string.login_account_iddstatus_not_active);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {

					CommSaveService.alertStatusPrompt = 0;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

        // The stored mode and the active phone together decide the indicators. A phone other than
        // "NA" means call back is on, so it overrides any stored mode and is saved as
        // MODE_CALL_BACK. A stored MODE_CALL_BACK with phone "NA" is reset to MODE_NONE. For
        // example, stored MODE_VOICEMAIL with phone "NA" lights voicemail green; with a phone set,
        // call back lights instead.
        currentMode = sp.getString("modeOfSelection", MODE_NONE);
        if ( !Constants.release )
        {	
        	Log.d("IFMC", "======CURRENT MODE=====" + currentMode);
        }
        if ( !currentMode.equalsIgnoreCase(MODE_CALL_BACK) )
		{
			if ( dataStorage.getActivePhone().equals("NA") )
			{
				if(currentMode.equalsIgnoreCase(MODE_INTERNET_CALL)){
					if ( !Constants.release )
			    	{
						Log.d("IFMC", "======CURRENT MODE = INTERNET CALL");
					}
					
					// These three checks run in order, and the last one that fires sets the color.
					// The connected branch clears CHANGE_TO_CONNECTING, so the third check does
					// not repaint it. A connected session therefore ends green and a disconnected
					// one yellow.
					if(MobileSipService.getInstance().isConnected()) {
						NetworkManager.CHANGE_TO_CONNECTING = false;
						
						switchMenuInternetCallConnected();	
					}

					if(!MobileSipService.getInstance().isConnected()) {
						switchMenuInternetCallConnecting();
					}

					if(NetworkManager.CHANGE_TO_CONNECTING) {
						switchMenuInternetCallConnecting();
					}
					// A flag on SettingActivity. It is cleared before autoReconnect, so a later
					// resume does not reconnect again.
					if(SettingActivity.logoutWhenBtnAIsOn) {
						SettingActivity.logoutWhenBtnAIsOn=false;
						CommSaveService.getInstance().autoReconnect();
					}
				}
				
				else if (currentMode.equalsIgnoreCase(MODE_VOICEMAIL)){
					if ( !Constants.release )
					{
						Log.d("IFMC", "======CURRENT MODE = VOICEMAIL");
					}
					
					switchMenuVoicemailActivated();
				}
				
				else{
					if ( !Constants.release )
					{
						Log.d("IFMC", "======CURRENT MODE = NONE");
					}
					
					switchMenuAllNotActivated();
				}
			}
			else
			{
    			if ( !Constants.release )
    			{
    				Log.d("IFMC", "======CURRENT MODE = CALL BACK");
    			}
    		
    			MODE_OF_SELECTION = MODE_CALL_BACK;
    			
    			SharedPreferences.Editor editor = sp.edit();
    			editor.putString("modeOfSelection", MODE_CALL_BACK);
    			editor.commit();
    			
    			switchMenuCallBackActivated();
			}
		}
        else
        {
        	if ( !dataStorage.getActivePhone().equals("NA") )
    		{
    			if ( !Constants.release )
    			{
    				Log.d("IFMC", "======CURRENT MODE = CALL BACK");
    			}
    		
    			MODE_OF_SELECTION = MODE_CALL_BACK;
    			
    			SharedPreferences.Editor editor = sp.edit();
    			editor.putString("modeOfSelection", MODE_CALL_BACK);
    			editor.commit();
    			
    			switchMenuCallBackActivated();
    		}
        	else
    		{
    			// Call back is stored as the mode but there is no active phone, so call back is
    			// off. Its indicator goes gray, the stored mode and currentMode become MODE_NONE,
    			// and all indicators are painted gray.
    			CALL_BACK_STATUS = CALL_BACK_NOT_ACTIVATED;
    			changeCallBackIndi();
    			
    			SharedPreferences.Editor editor = sp.edit();
    			editor.putString("modeOfSelection", MODE_NONE);
    			editor.commit();
    			currentMode = MODE_NONE;
    			
    			switchMenuAllNotActivated();
    		}   	
        }
       
		
       // The voicemail notice text depends on whether the stored Smartline role is exactly "TRUE".
       if ( dataStorage.getHaveSmartlineRole().equals("TRUE") )
    	{
    		textview_voicemail.setText(R.string.lite_ver_notice_sl_user);
    	}
    	else
    	{
    		textview_voicemail.setText(R.string.lite_ver_notice);
    	}
       
       // resumeBundle is a static field of DialPadActivity. An action of "dial" while internet
       // call or call back is on sends the user to IFMCInternetCallTabActivity and finishes this
       // screen. The return skips the back-alert handling below, and the bundle is not cleared
       // here.
       if ( DialPadActivity.resumeBundle != null )
   	   {
    	   String action=DialPadActivity.resumeBundle.getString("action");
	       if ( !Constants.release )
	       {
	    	   Log.d("IFMC", "(Lite Menu) DialPadActivity onResume action = "+action);
	       }
	        
	       if (action.equals("dial"))
	       {
	    	   if ( !Constants.release )
	    	   {
	    		   Log.d("IFMC", "========Lite Menu======resumeBundle = dial");
	    	   }
	    		
	    		if ( currentMode.equalsIgnoreCase(MODE_INTERNET_CALL) || currentMode.equalsIgnoreCase(MODE_CALL_BACK) )
		    	{
	    			Intent intent= new Intent(this, IFMCInternetCallTabActivity.class);
	    			startActivity(intent);
	    			finish();
	    			
	    			return;		
		    	}   
	       }
   	    }
       
		// A one-shot flag on TransparentActivityAlertBackHK, cleared before use. If voicemail is
		// already on, only the notice is shown. Otherwise the same chain runs as for a voicemail
		// tap: checkConnection, checkStatusTask, then callForwardToVoiceMail. Here isAutoTurnOff
		// is true, so a stage 2 failure shows the automatic turn-off text.
		boolean isDirectFromBackHKAlert = TransparentActivityAlertBackHK.isDirectFromBackHKAlert;
		if ( !Constants.release )
    	{
    		Log.d("IFMC", "From HKAlert : " + isDirectFromBackHKAlert);
    	}
		
		if ( isDirectFromBackHKAlert )
		{
			if( !Constants.release )
	    	{			
				Log.d("IFMC", "AlertHK - LiteVersionMenu - Start to Turn Off (Auto)");
	    	}
			TransparentActivityAlertBackHK.isDirectFromBackHKAlert = false;
			
			if ( currentMode.equalsIgnoreCase(MODE_VOICEMAIL) )
    		{
    			displayVoicemail();
    			return;	
    		}
			
			setAllDirectFalse();
			directedFromVoicemailLiteMenu = true;
			isAutoTurnOff = true;
			new checkConnection().execute();
		}
	}
	
	/**
	 * Opens LoginActivity and closes this screen. The two auth-failure dialogs call it after
	 * AppUtil.AccountAuthenIncorrectLogout.
	 */
	private void forceLogOut()
	{
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
	
	/**
	 * Builds the managed dialogs that showDialog requests by int ID. The Activity creates each ID
	 * once and shows the cached dialog on later calls, so each message text is fixed at first use.
	 * An ID without a case returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {	

		case NO_INTERNET_CONNECTION:
			dialog = new AlertDialog.Builder(this).setMessage( R.string.ifmc_no_connction_error)
				.setPositiveButton("OK", null)
				.create();
			break;
		case NOT_ALLOW_3G_VOIP:
			dialog = new AlertDialog.Builder(this).setMessage( R.string.ifmc_not_allow_3g_voip)
				.setPositiveButton("OK", null)
				.create();
			break;
		case NOT_ALLOW_3G_DATA:
			dialog = new AlertDialog.Builder(this).setMessage( R.string.ifmc_wifi_connction_required)
			.setPositiveButton("OK", null)
			.create();
			break;
		
		// No dialog is built for this ID; the tasks answer this outcome with
		// showConnectServerFailDialogAndBackMenu instead.
		case CONNECT_SERVER_FAIL_ID: //Connect Server Fail
			
			break;
		case NOT_ALLOW_OPERATE_COMMSAVE: // Not Allow Operate (Turn on IC)
			dialog = new AlertDialog.Builder(this).setMessage( R.string.cssl_not_allow_operate_cs)
				.setPositiveButton("OK", null)
				.create();
			break;
			
		// Not cancelable, so OK is the only way out. OK passes the reason tag "AUTH_FAIL_PASSWORD"
		// to AppUtil.AccountAuthenIncorrectLogout, then leaves for the login screen. The device
		// PIN case below does the same with "AUTH_FAIL_DEVICE_PIN".
		case ACCOUNT_INVALID_PASSWORD:
			dialog = new AlertDialog.Builder(this).
							setMessage( R.string.account_auth_fail_pwd).
							setCancelable(false).
							setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

						    		AppUtil.AccountAuthenIncorrectLogout(LiteVersionMenu.this, dataStorage, "AUTH_FAIL_PASSWORD");
						    		forceLogOut();
								}}).
							create();
			break;
		case ACCOUNT_INVALID_DEVICE_PIN:
			dialog = new AlertDialog.Builder(this).
							setMessage( R.string.account_auth_fail_dpin).
							setCancelable(false).
							setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

						    		AppUtil.AccountAuthenIncorrectLogout(LiteVersionMenu.this, dataStorage, "AUTH_FAIL_DEVICE_PIN");
						    		forceLogOut();
								}}).
							create();
			break;
			
		// The message is call_forward_fail with the step string as its format argument, so a
		// failure at step 4 of forceChangeToOutOfTown shows "4". The seven out-of-town cases
		// differ only in that string.
		case OUT_OF_TOWN_ERROR_1:
			dialog = new AlertDialog.Builder(this).
			setMessage(getString(R.string.call_forward_fail,OUT_OF_TOWN_ERROR_1_STR)).
			setCancelable(false).
			setPositiveButton(R.string.common_ok , 
					new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss will be done in the Dialog caller
					
				}
			}).create();	
			break;
			
		case OUT_OF_TOWN_ERROR_2:
			dialog = new AlertDialog.Builder(this).
			setMessage(getString(R.string.call_forward_fail,OUT_OF_TOWN_ERROR_2_STR)).
			setCancelable(false).
			setPositiveButton(R.string.common_ok , 
					new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss will be done in the Dialog caller
					
				}
			}).create();	
			break;
			
		case OUT_OF_TOWN_ERROR_3:
			dialog = new AlertDialog.Builder(this).
			setMessage(getString(R.string.call_forward_fail,OUT_OF_TOWN_ERROR_3_STR)).
			setCancelable(false).
			setPositiveButton(R.string.common_ok , 
					new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss will be done in the Dialog caller
					
				}
			}).create();	
			break;
		case OUT_OF_TOWN_ERROR_4:
			dialog = new AlertDialog.Builder(this).
			setMessage(getString(R.string.call_forward_fail,OUT_OF_TOWN_ERROR_4_STR)).
			setCancelable(false).
			setPositiveButton(R.string.common_ok , 
					new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss will be done in the Dialog caller
					
				}
			}).create();	
			break;
		case OUT_OF_TOWN_ERROR_5:
			dialog = new AlertDialog.Builder(this).
			setMessage(getString(R.string.call_forward_fail,OUT_OF_TOWN_ERROR_5_STR)).
			setCancelable(false).
			setPositiveButton(R.string.common_ok , 
					new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss will be done in the Dialog caller
					
				}
			}).create();	
			break;
		case OUT_OF_TOWN_ERROR_6:
			dialog = new AlertDialog.Builder(this).
			setMessage(getString(R.string.call_forward_fail,OUT_OF_TOWN_ERROR_6_STR)).
			setCancelable(false).
			setPositiveButton(R.string.common_ok , 
					new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss will be done in the Dialog caller
					
				}
			}).create();	
			break;
		case OUT_OF_TOWN_ERROR_7:
			dialog = new AlertDialog.Builder(this).
			setMessage(getString(R.string.call_forward_fail,OUT_OF_TOWN_ERROR_7_STR)).
			setCancelable(false).
			setPositiveButton(R.string.common_ok , 
					new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss will be done in the Dialog caller
					
				}
			}).create();	
			break;
		// OK marks the user logged out and stops NetWorkCheckingService and CommSaveService if
		// they are running. If the stored mode is internet call, it turns off auto start and
		// closes the SIP session. It then removes the mode notification, opens LoginActivity with
		// the login ID as the LOGIN_ID extra and finishes. checkStatusTask repeats this sequence
		// in its own terminated dialog.
		case ACCOUNT_TERMINATED:
			
			dialog = new AlertDialog.Builder(this).
							setMessage( R.string.login_account_terminated).
							setCancelable(false).
							setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									dataStorage.setIsLogin("NO");
								
									if ( !Constants.release )
									{
										Log.d("NetWorkCheckingService", "stop the NetWorkCheckingService");
									}
								
									if ( isNetWorkCheckingServiceRunning() )
									{
										stopService(new Intent(LiteVersionMenu.this, NetWorkCheckingService.class));
									}
									
									if ( isCommSaveServiceRunning() )
									{
										stopService(new Intent(LiteVersionMenu.this, CommSaveService.class));
									}

									if(sp.getString("modeOfSelection", MODE_NONE).equalsIgnoreCase(MODE_INTERNET_CALL)) {
										DialPadActivity.turnAutoStartOn(LiteVersionMenu.this, false);
										MobileSipService.getInstance().close(LiteVersionMenu.this);
									}
									
									LiteVersionMenu.cancelPresMgntNotification(LiteVersionMenu.this);
									
									Intent intent = new Intent(LiteVersionMenu.this, LoginActivity.class);
									intent.putExtra("LOGIN_ID", dataStorage.getLoginID());
									startActivity(intent);
									
									setResult(RESULT_OK, intent);
									
									finish(); 
									}})
							.create();
			break;
		// OK does nothing here. checkConnection shows this dialog for both the suspended and the
		// tos outcomes.
		case ACCOUNT_SUSPENDED:
			
			dialog = new AlertDialog.Builder(this).
			setMessage( R.string.login_account_suspended).
			setCancelable(false).
			setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{ 
					}})
			.create();
			break;
			
		default:
			break;
		}
		
		return  dialog;
	}

	/**
	 * If an entry's mode is already on, the tap opens IFMCInternetCallTabActivity directly.
	 * Otherwise it sets that entry's directedFrom flag and starts checkConnection, whose
	 * onPostExecute picks the next step from the flag.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Internet call registers network monitoring through regBroadcastReceiver before the
		// check. The call back and voicemail entries remove that monitoring instead.
		case R.id.list_internet_call:
			if(currentMode.equalsIgnoreCase(MODE_INTERNET_CALL)){
				setAllDirectFalse();
				Intent intent= new Intent(this, IFMCInternetCallTabActivity.class);
				startActivity(intent);
				finish();	
			}
			else{						
				changetooutoftown = true;
				regBroadcastReceiver();				
				setAllDirectFalse();
				directedFromInternetCallInLiteMenu = true;

    			new checkConnection().execute();	
    			
    			changetooutoftown = false;
			}
			break;
		case R.id.list_call_back:
			
			// An active phone other than "NA" means call back is already on, so no check is
			// needed.
			if ( !dataStorage.getActivePhone().equalsIgnoreCase("NA") )
			{
				setAllDirectFalse();
				Intent	intent= new Intent(this, IFMCInternetCallTabActivity.class);
    			startActivity(intent);
    			finish();	
			}
			else
			{
				unregBroadcastReceiver();
				setAllDirectFalse();
				directedFromCallBackInLiteMenu = true;
				
    			new checkConnection().execute();
			}

			break;
		case R.id.list_voicemail:
			// In voicemail mode only the notice view is swapped in. Otherwise isAutoTurnOff is set
			// to false, which selects the manual stage 2 failure text.
			if ( currentMode.equalsIgnoreCase(MODE_VOICEMAIL) )
			{
				displayVoicemail();
				return;	
			}else{
				unregBroadcastReceiver();
				setAllDirectFalse();
				directedFromVoicemailLiteMenu = true;
				isAutoTurnOff = false;
				
				new checkConnection().execute();
			}
			break;
		case R.id.btn_home_menu:
			// Restores the menu view and reruns onResume to refresh the indicators from the stored
			// mode.
			backToMenuFromVoicemail();
			onResume();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears all three directedFrom flags. Callers set at most one right afterwards, and the error
	 * branches of checkConnection clear them again.
	 */
	private void setAllDirectFalse()
	{
		directedFromInternetCallInLiteMenu = false;
		directedFromCallBackInLiteMenu = false;
		directedFromVoicemailLiteMenu = false;
	}
	
	/**
	 * Closes the progress dialog only if it is showing, then nulls the field so the next task's
	 * onPreExecute creates a fresh one. A dialog that exists but is hidden keeps its reference.
	 */
	private void dismissDialog(){
    	if ( mProgressDialog != null &&  mProgressDialog.isShowing() ) {
    		//Dismiss the process dialog
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
	}
	
	/**
	 * Swaps the menu for the voicemail notice and home button; backToMenuFromVoicemail is its
	 * exact inverse.
	 */
	private void displayVoicemail()
	{
		textview_intro.setVisibility(View.GONE);
		menu_table_layout.setVisibility(View.GONE);
		textview_voicemail.setVisibility(View.VISIBLE);
		btn_home_menu.setVisibility(View.VISIBLE);
	}
	
	private void backToMenuFromVoicemail()
	{
		textview_intro.setVisibility(View.VISIBLE);
		menu_table_layout.setVisibility(View.VISIBLE);
		textview_voicemail.setVisibility(View.GONE);
		btn_home_menu.setVisibility(View.GONE);
	}
	
	/**
	 * Each switchMenu method sets all three statuses and then repaints. Internet call has four
	 * states; call back and voicemail have two each.
	 */
	public static void switchMenuInternetCallConnected()
	{
		INTERNET_CALL_STATUS = INTERNET_CALL_CONNECTED;
		CALL_BACK_STATUS = CALL_BACK_NOT_ACTIVATED;
		VOICEMAIL_STATUS = VOICEMAIL_NOT_ACTIVATED;
		
		changeIndicatorMaster();
	}
	public static void switchMenuInternetCallConnecting()
	{
		INTERNET_CALL_STATUS = INTERNET_CALL_CONNECTING;
		CALL_BACK_STATUS = CALL_BACK_NOT_ACTIVATED;
		VOICEMAIL_STATUS = VOICEMAIL_NOT_ACTIVATED;
		
		changeIndicatorMaster();
	}
	public static void switchMenuInternetCallDisconnected()
	{
		INTERNET_CALL_STATUS = INTERNET_CALL_DISCONNECTED;
		CALL_BACK_STATUS = CALL_BACK_NOT_ACTIVATED;
		VOICEMAIL_STATUS = VOICEMAIL_NOT_ACTIVATED;
		
		changeIndicatorMaster();
	}
	public static void switchMenuCallBackActivated()
	{
		INTERNET_CALL_STATUS = INTERNET_CALL_NOT_ACTIVATED;
		CALL_BACK_STATUS = CALL_BACK_ACTIVATED;
		VOICEMAIL_STATUS = VOICEMAIL_NOT_ACTIVATED;	
		
		changeIndicatorMaster();
	}
	public static void switchMenuVoicemailActivated()
	{
		INTERNET_CALL_STATUS = INTERNET_CALL_NOT_ACTIVATED;
		CALL_BACK_STATUS = CALL_BACK_NOT_ACTIVATED;
		VOICEMAIL_STATUS = VOICEMAIL_ACTIVATED;
		
		changeIndicatorMaster();
	}
	public static void switchMenuAllNotActivated()
	{
		INTERNET_CALL_STATUS = INTERNET_CALL_NOT_ACTIVATED;
		CALL_BACK_STATUS = CALL_BACK_NOT_ACTIVATED;
		VOICEMAIL_STATUS = VOICEMAIL_NOT_ACTIVATED;
		
		changeIndicatorMaster();
	}
	
	public static void changeIndicatorMaster()
	{      
        changeInternetCallIndi();
        changeCallBackIndi();
        changeVoicemailIndi();
	}
	
	/**
	 * Maps the status to an image: connected green, connecting yellow, disconnected red, not
	 * activated gray. Any other text leaves the image as it was.
	 */
	public static void changeInternetCallIndi()
	{
		if ( INTERNET_CALL_STATUS.equalsIgnoreCase(INTERNET_CALL_CONNECTED) )
		{
			indi_internet_call.setImageResource(R.drawable.indi_green);
		}
		else if ( INTERNET_CALL_STATUS.equalsIgnoreCase(INTERNET_CALL_CONNECTING) )
		{
			indi_internet_call.setImageResource(R.drawable.indi_yellow);
		}
		else if ( INTERNET_CALL_STATUS.equalsIgnoreCase(INTERNET_CALL_DISCONNECTED) )
		{
			indi_internet_call.setImageResource(R.drawable.indi_red);
		}
		else if ( INTERNET_CALL_STATUS.equalsIgnoreCase(INTERNET_CALL_NOT_ACTIVATED) )
		{
			indi_internet_call.setImageResource(R.drawable.indi_gray);
		}
	}
	
	/**
	 * Green when activated, gray when not; the voicemail method below follows the same rule.
	 */
	public static void changeCallBackIndi()
	{
		if ( CALL_BACK_STATUS.equalsIgnoreCase(CALL_BACK_ACTIVATED) )
		{
			indi_call_back.setImageResource(R.drawable.indi_green);
		}
		else if ( CALL_BACK_STATUS.equalsIgnoreCase(CALL_BACK_NOT_ACTIVATED) )
		{
			indi_call_back.setImageResource(R.drawable.indi_gray);
		}
	}
	
	public static void changeVoicemailIndi()
	{
		if ( VOICEMAIL_STATUS.equalsIgnoreCase(VOICEMAIL_ACTIVATED) )
		{
			indi_voicemail.setImageResource(R.drawable.indi_green);
		}
		else if ( VOICEMAIL_STATUS.equalsIgnoreCase(VOICEMAIL_NOT_ACTIVATED) )
		{
			indi_voicemail.setImageResource(R.drawable.indi_gray);
		}
	}
	
	/**
	 * Registered in onResume for the four actions in its filter. The three SIP status actions
	 * update the indicators through runOnUiThread, and the native in-call action opens an alert
	 * activity.
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals("com.obmemex.mobile.ifmc.intent.logindisconnected") ) {
	    		// Reloads the stored mode and acts only in internet call mode. The PREF_AUTOSTART
	    		// check runs last and overrides the first branch, so the final color comes from
	    		// that preference. True ends yellow and false ends red, whatever
	    		// CHANGE_TO_CONNECTING was.
	    		runOnUiThread(new Runnable()  {  
	    			@Override  
	    			public void run() {		    		
		    			currentMode = sp.getString("modeOfSelection", MODE_NONE);
		    			if(currentMode.equalsIgnoreCase(MODE_INTERNET_CALL)) {							
			    			if(NetworkManager.CHANGE_TO_CONNECTING) {
			    				switchMenuInternetCallConnecting();
			    			} else {
			    				if ( !Constants.release )
				            	{
								    Log.d("IFMC", "INTENT_ALERT_LOGIN_DISCONNECTED -- Lite Menu");
								}
				            	switchMenuInternetCallDisconnected();
				            	// Clears the one-shot directFromSipRegFail flag on
				            	// MobileSipService.
				            	if(MobileSipService.directFromSipRegFail) {
				            		MobileSipService.directFromSipRegFail = false;
									
				            	}
			    			}
			    			if(PreferenceManager.getDefaultSharedPreferences(LiteVersionMenu.this).getBoolean("PREF_AUTOSTART", false)) {
			    				switchMenuInternetCallConnecting();
			    			} else {
			    				switchMenuInternetCallDisconnected();
			    			}
		    			}
	    			}  
	    		});
	    	} else if (intent.getAction().equals("com.obmemex.mobile.ifmc.intent.registrationsuccess")) {
	    		if ( !Constants.release )
            	{
				    Log.d("IFMC", "INTENT_ALERT_REGISTRAION_SUCCESS -- Lite Menu");
				}
	    		// Registration succeeded, so the indicator turns green. If
	    		// DialPadActivity.isTurnOnContinue is set, the current active phone goes to
	    		// turnIncomingBtnOnAfterLoginTask, which sends it to actPhoneWithDevicePin with
	    		// "disactive".
	    		runOnUiThread(new Runnable()  {  
	    			@Override  
	    			public void run() {		    		
		    			switchMenuInternetCallConnected();
		    			
		    			if(DialPadActivity.isTurnOnContinue){						
	    					new turnIncomingBtnOnAfterLoginTask().execute(dataStorage.getActivePhone());							
						}
	    			}  
	    		});
	    		
	    	} else if (intent.getAction().equals("com.obmemex.mobile.ifmc.intent.registrationfail")) {
	    		if ( !Constants.release )
            	{
				    Log.d("IFMC", "INTENT_ALERT_REGISTRAION_FAIL -- Lite Menu");
				}
	    		
	    		// Uses currentMode as last loaded, without rereading preferences. While
	    		// CHANGE_TO_CONNECTING is set it shows connecting. Otherwise it gives up: red
	    		// indicator, incoming status "NO", auto start off and the SIP session closed.
	    		runOnUiThread(new Runnable()  {  
	    			@Override  
	    			public void run() {	   
	    				if(currentMode.equalsIgnoreCase(MODE_INTERNET_CALL)) {								
			    			if(NetworkManager.CHANGE_TO_CONNECTING) {
			    				switchMenuInternetCallConnecting();
							} else {	
								switchMenuInternetCallDisconnected();
								dataStorage.setIncomingInternetCallStatus("NO");
								
								DialPadActivity.turnAutoStartOn(LiteVersionMenu.this, false);
								MobileSipService.getInstance().close(LiteVersionMenu.this);
							}
						}
	    			}
	    		});
	    	} else if (intent.getAction().equals("com.obmemex.mobile.ifmc.intent.nativeincall")) {
	    		
	    		if ( !Constants.release )
            	{
				    Log.d("IFMC", "INTENT_ALERT_NATIVE_INCALL -- Lite Menu");
				}
	    		
	    		// Together with FLAG_ACTIVITY_NEW_TASK, FLAG_ACTIVITY_MULTIPLE_TASK starts the
	    		// alert in a new task on each broadcast. An existing task is not brought forward.
	    		Intent i = new Intent(LiteVersionMenu.this , TransparentActivityAlertNativeIncall.class);
	    		i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(i);
	    	}
		}
	}

    /**
     * This method and isNetWorkCheckingServiceRunning compare running services by a fully
     * qualified class name written as a string. Renaming or moving the service class makes them
     * return false, and the logout sequences then skip stopService.
     */
    private boolean isCommSaveServiceRunning() {   	
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.obmemex.mobile.ifmc.service.CommSaveService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isNetWorkCheckingServiceRunning()
    {   	
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.obmemex.mobile.ifmc.service.NetWorkCheckingService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs when a menu entry's mode is not yet on, and for the back-alert turn-off in onResume. It
     * shows a progress dialog, checks connectivity and account state on a background thread, and
     * turns the int outcome into a dialog, a screen change or the next task. It reads the static
     * directedFrom flags, so they must be set before execute.
     */
    public class checkConnection extends AsyncTask<Void, Void, Integer>{	
    	/**
    	 * Shows a progress dialog only when none is showing. checkStatusTask and
    	 * callForwardToVoiceMail use the same test, so one dialog covers the whole voicemail chain
    	 * until a branch dismisses it.
    	 */
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			 // Start the Progress Dialog if it isn't shown
	        if ( mProgressDialog == null || ( mProgressDialog != null && !mProgressDialog.isShowing() ) ) {
	            // Show the progress dialog
	        	if ( !Constants.release )
	        	{
	        		Log.d("IFMC", "Checkconnection dialog");
	        	}
	            mProgressDialog = ProgressDialog.show(LiteVersionMenu.this, null, "Loading...");
	        }
		}

    	/**
    	 * Connectivity is checked before any server call. Only internet call refuses 3G when 3G
    	 * VoIP is "FALSE"; every entry refuses 3G when the 3G client setting is "NO". For example,
    	 * on 3G with VoIP allowed but client "NO", internet call gets NOT_ALLOW_3G_DATA.
    	 */
    	@Override
    	protected Integer doInBackground(Void... params) {
			if (!Constants.release)
	    	{	
				Log.d("IFMC",
					"######Current Connection: "					    			
		    			+ AppUtil.getDataConnectionStatus(LiteVersionMenu.this));
			    Log.d("IFMC",
				    "######Current Allow 3G VOIP: "
					    	+ (dataStorage.getAllow3GVoip().equals("FALSE")));
				Log.d("IFMC",
					"######Current Allow 3G Client: "
						    + (dataStorage.getAllow3GClient().equals("NO")));
			}
			
			// Connection status 2 means mobile data
			if( directedFromInternetCallInLiteMenu ) {
				if ( !AppUtil.hasDataConnection(LiteVersionMenu.this) ) {
					return NO_INTERNET_CONNECTION;
				}else if ( AppUtil.getDataConnectionStatus(LiteVersionMenu.this) == AppUtil.DATA_CONNECTION_3G
						   && dataStorage.getAllow3GVoip().equals("FALSE") ) {
					return NOT_ALLOW_3G_VOIP;
				}else if (AppUtil.getDataConnectionStatus(LiteVersionMenu.this) == AppUtil.DATA_CONNECTION_3G 
						  && dataStorage.getAllow3GClient().equals("NO") ){
					return NOT_ALLOW_3G_DATA;
				}
			} else {
				if ( !AppUtil.hasDataConnection(LiteVersionMenu.this)) {
					return NO_INTERNET_CONNECTION;
				}else if(AppUtil.getDataConnectionStatus(LiteVersionMenu.this) == AppUtil.DATA_CONNECTION_3G 
						 && dataStorage.getAllow3GClient().equals("NO") ) {
					return NOT_ALLOW_3G_DATA;
				}
			}
			
			// Runs the account checks on this background thread, and for internet call or call
			// back also the whole out-of-town sequence. The returned string is mapped below; any
			// value not listed passes.
			String result = ableToContinueAction(true, dataStorage, LiteVersionMenu.this, true);
			if ( result.equals(OUT_OF_TOWN_ERROR_1_STR) )
			{			
				return OUT_OF_TOWN_ERROR_1;
			}
			else if ( result.equals(OUT_OF_TOWN_ERROR_2_STR) )
			{			
				return OUT_OF_TOWN_ERROR_2;
			}
			else if ( result.equals(OUT_OF_TOWN_ERROR_3_STR) )
			{			
				return OUT_OF_TOWN_ERROR_3;
			}
			else if ( result.equals(OUT_OF_TOWN_ERROR_4_STR) )
			{			
				return OUT_OF_TOWN_ERROR_4;
			}
			else if ( result.equals(OUT_OF_TOWN_ERROR_5_STR) )
			{			
				return OUT_OF_TOWN_ERROR_5;
			}
			else if ( result.equals(OUT_OF_TOWN_ERROR_6_STR) )
			{			
				return OUT_OF_TOWN_ERROR_6;
			}
			else if ( result.equals(OUT_OF_TOWN_ERROR_7_STR) )
			{			
				return OUT_OF_TOWN_ERROR_7;
			}
			else if ( result.equals(ACCOUNT_INVALID_PASSWORD_STR) )
			{
				return ACCOUNT_INVALID_PASSWORD;
			}
			else if ( result.equals(ACCOUNT_INVALID_DEVICE_PIN_STR) )
			{
				return ACCOUNT_INVALID_DEVICE_PIN;
			}
			else if ( result.equals(ACCOUNT_TERMINATED_STR) )
			{
				return ACCOUNT_TERMINATED;
			}
			else if ( result.equals(ACCOUNT_SUSPENDED_STR) )
			{
				return ACCOUNT_SUSPENDED;
			}
			else if ( result.equals(ACCOUNT_TOS_STR) )
			{			
				return ACCOUNT_TOS;
			}
			
			return DATA_CHECKING_PASS;
    		
    	}
    	
    	/**
    	 * Connectivity refusals show their dialog, clear the flags and drop the progress dialog.
    	 * On a pass, internet call and call back open IFMCInternetCallTabActivity. Voicemail
    	 * starts checkStatusTask instead and leaves the progress dialog up for it.
    	 */
    	@Override
    	protected void onPostExecute(Integer result) {

    		super.onPostExecute(result);

    		if(result == NO_INTERNET_CONNECTION)
    		{
    			showDialog(NO_INTERNET_CONNECTION);
    			setAllDirectFalse();
    			dismissDialog();
    			
    		}
    		else if(result == NOT_ALLOW_3G_VOIP)
    		{
    			showDialog(NOT_ALLOW_3G_VOIP);
    			setAllDirectFalse();
    			dismissDialog();
    		}
    		else if(result == NOT_ALLOW_3G_DATA)
    		{
    			showDialog(NOT_ALLOW_3G_DATA);
    			setAllDirectFalse();
    			dismissDialog();
    		}
    		else if ( result == DATA_CHECKING_PASS )
    		{
    			if ( directedFromInternetCallInLiteMenu )
    			{
    				Intent intent= new Intent(LiteVersionMenu.this, IFMCInternetCallTabActivity.class);
    				startActivity(intent);
    				finish();
    				
    				dismissDialog();
    				
    			}
    			else if ( directedFromCallBackInLiteMenu )
    			{
    				Intent intent= new Intent(LiteVersionMenu.this, IFMCInternetCallTabActivity.class);
    				startActivity(intent);
    				finish();
    				
    				dismissDialog();
    				
    				
    			}
    			else if ( directedFromVoicemailLiteMenu )
    			{
    				new checkStatusTask().execute(); // goes to onPostExecute will called callForwardToVoiceMail
    			}
    		}
    		else if(result == ACCOUNT_NORMAL)
    		{
    			
    		}
    		else if(result == ACCOUNT_TERMINATED)
    		{
    			// The terminated, invalid-password and invalid-PIN branches leave the progress
    			// dialog in place; the OK buttons of their dialogs leave this screen.
    			showDialog(ACCOUNT_TERMINATED);
    		}
    		else if(result == ACCOUNT_TOS)
    		{
    			showDialog(ACCOUNT_SUSPENDED);
    			dismissDialog();
    		}
    		else if(result == ACCOUNT_SUSPENDED)
    		{
    			showDialog(ACCOUNT_SUSPENDED);
    			dismissDialog();
    		}  
    		else if ( result == OUT_OF_TOWN_ERROR_1 )
    		{
    			// Each out-of-town failure shows its step-numbered dialog. The steps before the
    			// failing one remain applied on the server, because forceChangeToOutOfTown stops
    			// at the first failure.
    			showDialog(OUT_OF_TOWN_ERROR_1);
    			dismissDialog();
    		}
    		else if ( result == OUT_OF_TOWN_ERROR_2 )
    		{
    			showDialog(OUT_OF_TOWN_ERROR_2);
    			dismissDialog();
    		}
    		else if ( result == OUT_OF_TOWN_ERROR_3 )
    		{
    			showDialog(OUT_OF_TOWN_ERROR_3);
    			dismissDialog();
    		}
    		else if ( result == OUT_OF_TOWN_ERROR_4 )
    		{
    			showDialog(OUT_OF_TOWN_ERROR_4);
    			dismissDialog();
    		}
    		else if ( result == OUT_OF_TOWN_ERROR_5 )
    		{
    			showDialog(OUT_OF_TOWN_ERROR_5);
    			dismissDialog();
    		}
    		else if ( result == OUT_OF_TOWN_ERROR_6 )
    		{
    			showDialog(OUT_OF_TOWN_ERROR_6);
    			dismissDialog();
    		}
    		else if ( result == OUT_OF_TOWN_ERROR_7 )
    		{
    			showDialog(OUT_OF_TOWN_ERROR_7);
    			dismissDialog();
    		}
    		else if ( result == ACCOUNT_INVALID_PASSWORD )
    		{
    			showDialog(ACCOUNT_INVALID_PASSWORD);
    		}
    		else if ( result == ACCOUNT_INVALID_DEVICE_PIN )
    		{
    			showDialog(ACCOUNT_INVALID_DEVICE_PIN);
    		}
    		else if (result == NOT_ALLOW_OPERATE_COMMSAVE)
	    	{
	    		if(currentMode.equalsIgnoreCase(MODE_INTERNET_CALL)){
					// Turn Auto off
					DialPadActivity.turnAutoStartOn(LiteVersionMenu.this, false);
					MobileSipService.getInstance().close(LiteVersionMenu.this);
				}
				
				MODE_OF_SELECTION = MODE_VOICEMAIL;
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("modeOfSelection", MODE_VOICEMAIL);
				editor.commit();
				
				dataStorage.setActivePhone("NA");
				dataStorage.setActivePhoneStatus("NO");
				
				if ( !Constants.release )
		    	{
				    Log.d("IFMC", "LiteVersionMenu - NOT_ALLOW_OPERATE_COMMSAVE");
				}
				showDialog(NOT_ALLOW_OPERATE_COMMSAVE);
	    		
				setAllDirectFalse();
				dismissDialog();
	    	}
    	}
    }
    
    /**
     * Second link of the voicemail chain. It fetches the user profile, caches parts of it, and for
     * a normal account starts callForwardToVoiceMail with the active phone.
     */
    private class checkStatusTask extends AsyncTask<Void, Void, Integer>
    {
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		if(mProgressDialog == null || ( mProgressDialog != null && !mProgressDialog.isShowing() ))
    		{
    			if( !Constants.release )
    	    	{
    				Log.d("IFMC", "checkStatusTask dialog");
    			}
    			// Show progress dialog
    			mProgressDialog = ProgressDialog.show(LiteVersionMenu.this, null, "Loading..."); 
    		}
    	}

    	@Override
    	protected Integer doInBackground(Void... params) 
    	{
    		// Uses its own DataManipulate on the application context for the credentials;
    		// onPostExecute goes back to the activity's dataStorage.
    		DataManipulate dm = new DataManipulate(getApplicationContext());
    		UserProfile usProf = PlatformAPI.autoRetrieveUserProfileWithDevicePin(
					dm.getPID(),
					dm.getUID(),
					dm.getPwd(),
					dm.getDevicePin());
			
    		if( !Constants.release )
        	{
				Log.d("IFMC", "Auto Retrieve Profile Result = " + usProf.getResultCode());
			}
			
			// A connect failure takes priority over any result code.
			if ( usProf.isConnectServerFailedFlag() )
			{
				return CONNECT_SERVER_FAIL_ID;
			}
			
			// Result code "0" means success. The idap status goes to DataManipulate, and status,
			// iddstatus and featureGroup go to preferences; then the status is read back. A null
			// status removes the key, since putString with null acts as remove, so the read gives
			// "active" and the result is ACCOUNT_NORMAL.
			if ( ( usProf != null ) && ("0".equals(usProf.getResultCode())) )
			{
				if ( !Constants.release )
			    {
					Log.d("IFMC", "auto retrieve profile success");
			    }
			    // Action success; insert UserProfile information in Sharedpreference file
				SharedPreferences sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
			    dm.setIdapEnableCallForward(usProf.getIdapStatus());
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("status", usProf.getStatus());
				editor.putString("iddstatus", usProf.getIddStatus());
				editor.putString("featureGroup", usProf.getFeatureGroup());
				editor.commit();
				
				String accountStatus = sp.getString("status", "active");
				String iddStatus = sp.getString("iddstatus", "active");
				// Matching ignores case. "suspended-tos" counts as suspended, while "tos" alone is
				// its own outcome.
				if ( accountStatus.equalsIgnoreCase("terminated") )
				{
					return ACCOUNT_TERMINATED;
				}
				else if ( accountStatus.equalsIgnoreCase("tos") )
				{
					return ACCOUNT_TOS;
				}
				else if ( accountStatus.equalsIgnoreCase("suspended") || accountStatus.equalsIgnoreCase("suspended-tos") )
				{
					return ACCOUNT_SUSPENDED;
				}
							
				return ACCOUNT_NORMAL;
			}
			else if ( ( usProf != null ) && usProf.getResultCode().equals("1008") && ( usProf.getMessage().contains("Matched DN") ) )
			{
				// Reached only for code "1008" with "Matched DN" in the message. The "1016" and
				// "devicePIN" pair below maps to ACCOUNT_INVALID_DEVICE_PIN, and anything else
				// becomes ACCOUNT_NOT_CHECK.
				return ACCOUNT_INVALID_PASSWORD;
			}
			else if ( ( usProf != null ) && usProf.getResultCode().equals("1016") && ( usProf.getMessage().contains("devicePIN") ) )
			{
				return ACCOUNT_INVALID_DEVICE_PIN;
			}

			if ( !Constants.release )
		    {
				Log.d("IFMC", "auto retrieve profile fail");
		    }
			
			return ACCOUNT_NOT_CHECK;
    	}


    	@Override
    	protected void onPostExecute(Integer result) {
    		
    		if( !Constants.release )
    	    {
    			Log.d("IFMC", "userProfile.getResultCode = " + result);
    	    }
    		
    		// A normal account continues the chain and keeps the progress dialog for it. Every
    		// other outcome ends the chain with a dialog.
    		if ( result != null  && result.equals(ACCOUNT_NORMAL) )
			{
				new callForwardToVoiceMail().execute(dataStorage.getActivePhone());  
			}
    		
    		else if(result==CONNECT_SERVER_FAIL_ID)
    		{
    			if( mProgressDialog != null &&  mProgressDialog.isShowing() )
    			{
    				if ( !Constants.release )
					{
    					Log.d("IFMC", "Dismiss dialog");
    				}
    				
    				//Dismiss the process dialog
    				mProgressDialog.dismiss();
    				mProgressDialog = null;
    			}
    			
    			showConnectServerFailDialogAndBackMenu();
    			
    		}
    		else if ( result != null && result.equals(ACCOUNT_INVALID_PASSWORD) ) 
    		{
    			showDialog(ACCOUNT_INVALID_PASSWORD);
    		}
    		else if ( result != null && result.equals(ACCOUNT_INVALID_DEVICE_PIN) ) 
    		{
    			showDialog(ACCOUNT_INVALID_DEVICE_PIN);
    		}
    		else
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(LiteVersionMenu.this);
    			// Null or ACCOUNT_NOT_CHECK shows the unknown-problem text after dropping the
    			// progress dialog.
    			if(result == null || result.equals(ACCOUNT_NOT_CHECK))
    			{
    				
    				if ( mProgressDialog != null && mProgressDialog.isShowing() )
    				{
    					if ( !Constants.release )
    					{
    						Log.d("IFMC", "Dismiss dialog");
    					}
    					
    					// Dismiss the process dialog
    					mProgressDialog.dismiss();
    					mProgressDialog = null;
    				}
    				
    				builder.setMessage(R.string.login_account_unknown_problem);
        			builder.setPositiveButton(R.string.ok, null);
        			builder.setCancelable(false);
        			builder.show();
    				
    			}
    			else
    			{
    				if(result.equals(ACCOUNT_TERMINATED))
        				builder.setMessage(R.string.login_account_terminated);
        			else if(result.equals(ACCOUNT_TOS))
        				builder.setMessage(R.string.login_account_tos);
        			else if(result.equals(ACCOUNT_IDD_TIDD))
        				builder.setMessage(R.string.login_account_iddstatus_not_active);
        			else if(result.equals(ACCOUNT_SUSPENDED))
        			{
        				builder.setMessage(R.string.login_account_suspended);
        			}
        			
        			// In this branch the progress dialog is dropped for every outcome except
        			// ACCOUNT_IDD_TIDD. For that outcome, OK continues with
        			// callForwardToVoiceMail, which reuses the dialog still on screen.
        			if ( !result.equals(ACCOUNT_IDD_TIDD) && mProgressDialog != null && mProgressDialog.isShowing() )
    				{
    					if ( !Constants.release )
    					{
    						Log.d("IFMC", "Dismiss dialog");
    					}
    					
    					//Dismiss the process dialog
    					mProgressDialog.dismiss();
    					mProgressDialog = null;
    				}
        			
        			if(result.equals(ACCOUNT_IDD_TIDD)){
        				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
    						@Override
    						public void onClick(DialogInterface arg0, int arg1) {
    							new callForwardToVoiceMail().execute(dataStorage.getActivePhone());
    						}
        				});
        			}else if(result.equals(ACCOUNT_TERMINATED) ){
        				// Same logout sequence as the terminated dialog in onCreateDialog.
        				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
        						@Override
        						public void onClick(DialogInterface dialog, int which) 
								{
									dataStorage.setIsLogin("NO");
								
									if ( !Constants.release )
									{
										Log.d("NetWorkCheckingService", "stop the NetWorkCheckingService");
									}
								
									if ( isNetWorkCheckingServiceRunning() )
									{
										stopService(new Intent(LiteVersionMenu.this, NetWorkCheckingService.class));
									}
									
									if ( isCommSaveServiceRunning() )
									{
										stopService(new Intent(LiteVersionMenu.this, CommSaveService.class));
									}

									if(sp.getString("modeOfSelection", MODE_NONE).equalsIgnoreCase(MODE_INTERNET_CALL)) {
										DialPadActivity.turnAutoStartOn(LiteVersionMenu.this, false);
										MobileSipService.getInstance().close(LiteVersionMenu.this);
									}
									
									LiteVersionMenu.cancelPresMgntNotification(LiteVersionMenu.this);
									
									Intent intent = new Intent(LiteVersionMenu.this, LoginActivity.class);
									intent.putExtra("LOGIN_ID", dataStorage.getLoginID());
									startActivity(intent);
									
									setResult(RESULT_OK, intent);
									
									finish(); 
								}
        				});
        			}else
	        			builder.setPositiveButton(R.string.ok, null);
	    			
	    			builder.setCancelable(false);
	    			builder.show();
    			}
    			
    		}
    		super.onPostExecute(result);
    	}
    }
    
	
	/**
	 * Last link of the voicemail chain; its only argument is the active phone number. It works in
	 * two stages. Once stage 1 passes, the screen switches to voicemail mode even if stage 2
	 * fails.
	 */
	public class callForwardToVoiceMail extends AsyncTask<String, Void, Integer>{
    	String activeNumber="";
    	/**
    	 * Step number shown in the stage 2 failure text. It is 7 when the first setBizCat fails;
    	 * otherwise it is the nonzero value from forceChangeToReachMeAtOffice, whose own setBizCat
    	 * step is also 7.
    	 */
    	int errorIndex = 0;
		
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		if(mProgressDialog == null || ( mProgressDialog != null && !mProgressDialog.isShowing() ))
    		{
    			// Show progress dialog
    			mProgressDialog = ProgressDialog.show(LiteVersionMenu.this, null, "Loading...");
				if ( !Constants.release )
	        	{
					Log.d("IFMC", "CallForwardToVoiceMail Async show Loading");
				}
    		}
    	}
    	
		@Override
		protected Integer doInBackground(String...arg0){
			activeNumber = arg0[0];
			final String disActive="disactive";

			// Stage 1 sends the number to actPhoneWithDevicePin with "disactive". Result codes
			// "0", "0005" and "0006" count as success; anything else, including null, gives
			// TURN_OFF_STAGE_1_FAIL.
			ActiveOrDeactiveResult removePhone = PlatformAPI.actPhoneWithDevicePin(
																dataStorage.getPID(),
																dataStorage.getUID(),
																dataStorage.getPwd(),
																"",
																"",
																"",
																activeNumber,
																disActive,
																dataStorage.getDevicePin());
			
			if ( removePhone.isConnectServerFailedFlag() )
			{
				return CONNECT_SERVER_FAIL_ID;
			}
			
			if ( !Constants.release )
			{
				Log.d("IFMC", "Call forward to VM - Result.getResultCode: " + removePhone.getResultCode());
			}
			
			if(      "0".equals(removePhone.getResultCode())
					|| "0005".equals(removePhone.getResultCode())
					|| "0006".equals(removePhone.getResultCode())){
			}
			else
			{
				return TURN_OFF_STAGE_1_FAIL;
			}
			
			// Stage 2 sets bizCat to "3", then runs the full forceChangeToReachMeAtOffice
			// sequence. For an account whose Smartline role is not "TRUE", that sequence makes no
			// calls and returns 0.
			if ( !callAPISetBizCat(dataStorage, "3") )
			{
				errorIndex = 7;
				return TURN_OFF_STAGE_2_FAIL;
			}
			
			int forceTurnOff = forceChangeToReachMeAtOffice(dataStorage);
			if ( forceTurnOff == 0 )
			{
				return TURN_OFF_STAGE_ALL_OK;
			}
			else
			{
				errorIndex = forceTurnOff;
				return TURN_OFF_STAGE_2_FAIL;
			}

    }
		
    @Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		// Both stage 2 outcomes commit voicemail mode. If internet call was on, auto start is
		// turned off and SIP closed. The mode is saved, the active phone becomes "NA", the
		// turn-off notification is posted and the notice is shown. The two outcomes differ only in
		// the closing dialog.
		if( result.equals(TURN_OFF_STAGE_ALL_OK) || result.equals(TURN_OFF_STAGE_2_FAIL))
		{
			if(currentMode.equalsIgnoreCase(MODE_INTERNET_CALL)){
				// Turn Auto off
				DialPadActivity.turnAutoStartOn(LiteVersionMenu.this, false);
				MobileSipService.getInstance().close(LiteVersionMenu.this);
			}
			
			MODE_OF_SELECTION = MODE_VOICEMAIL;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("modeOfSelection", MODE_VOICEMAIL);
			editor.commit();
			
			directedFromVoicemailLiteMenu = false;
			
			dataStorage.setActivePhone("NA");
			dataStorage.setActivePhoneStatus("NO");
			
			generatePresMgntNotification(LiteVersionMenu.this, NotiType.MODE_TURNOFF);
		
			String voiceMailMessage;
			if ( dataStorage.getHaveSmartlineRole().equals("TRUE") )
			{
				voiceMailMessage = getString(R.string.ifmc_dialpad_incoming_call_off_success_sl_user);
			}
			else
			{
				voiceMailMessage = getString(R.string.ifmc_dialpad_incoming_call_off_success);
			}
			displayVoicemail();
			
			// On full success the progress dialog stays until the message is confirmed or
			// canceled.
			if(result.equals(TURN_OFF_STAGE_ALL_OK)){
				AlertDialog ad = new AlertDialog.Builder(LiteVersionMenu.this).
							create();
				ad.setMessage(voiceMailMessage);
				ad.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dismissDialog();
					}
				});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
                           dismissDialog();	
					}
				});
				ad.show();
			}
			else if(result.equals(TURN_OFF_STAGE_2_FAIL)){
				// On a stage 2 failure the progress dialog goes first. The text embeds errorIndex;
				// for example, it is 3 when clearing CFB forwarding failed in
				// forceChangeToReachMeAtOffice.
				dismissDialog();
				if(isAutoTurnOff){
					AlertDialog ad = new AlertDialog.Builder(LiteVersionMenu.this)
						.create();
					ad.setMessage(getString(R.string.cssl_force_reach_me_anywhere_office_stage_2_fail_auto,errorIndex));
					ad.setButton("OK", (DialogInterface.OnClickListener) null);
					ad.setCancelable(false);
					ad.show();
					
				}else{
					AlertDialog ad = new AlertDialog.Builder(LiteVersionMenu.this)
					.create();
					ad.setMessage(getString(R.string.cssl_force_reach_me_anywhere_office_stage_2_fail_manual,errorIndex));
					ad.setButton("OK", (DialogInterface.OnClickListener) null);
					ad.setCancelable(false);
					ad.show();
				}
			}
		}
		else
		{
			
			// Stage 1 or connect failure: nothing local changes except the flags, which are
			// cleared. The stage 1 message gets the int result itself as its format argument,
			// which is 3021.
			setAllDirectFalse();
			
			if(result.equals(CONNECT_SERVER_FAIL_ID)){
				showConnectServerFailDialogAndBackMenu();
			}
			else{
				AlertDialog ad = new AlertDialog.Builder(LiteVersionMenu.this).
								setMessage(getString(R.string.cssl_force_reach_me_anywhere_office_stage_1_fail,result)).
								create();
				ad.setButton("OK" , (DialogInterface.OnClickListener) null);
				ad.setCancelable(false);
				ad.show();
			}	
			dismissDialog();
		}
   }
	
	}
    
    /**
     * OK has an empty handler, so the user stays on this screen in whatever state the caller left
     * it.
     */
    private void showConnectServerFailDialogAndBackMenu(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(LiteVersionMenu.this);
		builder.setMessage(R.string.common_fail_connect_to_server_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    /**
     * Started by the registration-success broadcast when DialPadActivity.isTurnOnContinue is set.
     * It sends the old active phone to actPhoneWithDevicePin with "disactive", and on success
     * makes internet call the stored mode.
     */
    class turnIncomingBtnOnAfterLoginTask extends AsyncTask<String, Void, String> {
   	 	
    	boolean isActivePhoneOn = false;
    	boolean isIncomingCallOn = false;
    	
		@Override
		protected String doInBackground(String... oldActivePhone) {
			String turnOnNumber = oldActivePhone[0];
			String resultCode = "";
			
			final String disActivePhone = "disactive";						
			ActiveOrDeactiveResult dpResult = PlatformAPI.actPhoneWithDevicePin(
					dataStorage.getPID(), 
					dataStorage.getUID(), 
					dataStorage.getPwd(), 
					"", 
					"", 
					"", turnOnNumber,
					disActivePhone, 
					dataStorage.getDevicePin());
			
			// Returns the CONNECT_SERVER_FAIL sentinel instead of a result code when the
			// connection fails.
			if ( dpResult.isConnectServerFailedFlag() )
			{
				return CONNECT_SERVER_FAIL;
			}
			
			resultCode = dpResult.getResultCode();	
			
			if (!Constants.release)
		    	Log.d("IFMC", "Doing Cancel all CF -- " + "disactive");
			
			if (!Constants.release)
		    	Log.d("IFMC", "callforward status : " + "ON / OFF");
			
			return resultCode;
			
		}
		
		@Override
	    protected void onPostExecute(String resultCode) {
			
			if (!Constants.release)
				Log.d("IFMC", "Incoming Button ActiveOrDeactiveResult = " + resultCode);

			// Uses the same three success codes as callForwardToVoiceMail. The non-short-circuit |
			// evaluates all three equals calls, with the same result as ||.
			if ( "0".equals(resultCode) | "0005".equals(resultCode) | "0006".equals(resultCode) ) 
			{
				// isTurnOnContinue is cleared on both outcomes, so the next successful
				// registration does not start this task again.
				DialPadActivity.isTurnOnContinue = false;
				if (!Constants.release)
					Log.d("IFMC", "Second Async Task Success");
				
				if ( MobileSipService.getInstance().loginStatus == 0 )
				{
					LinphoneService.makeNotification(LiteVersionMenu.this, 1, 0, null);
				}
				
				// Exceptions while building or showing the dialog are swallowed, so the state
				// updates after it still run.
				try {
						AlertDialog.Builder builder = new AlertDialog.Builder(LiteVersionMenu.this);

						builder.setMessage(String.format(getString(R.string.ifmc_dialpad_incoming_call_success),dataStorage.getSipNumber()));
						builder.setPositiveButton(R.string.ok, null).setNeutralButton(R.string.help, helpButtonListener);
						builder.show();
						
					} catch (Exception e) {
					}
				
				// Commits internet call mode: incoming status "YES", auto start on and the mode
				// saved. The active phone is cleared to "NA", so onResume no longer treats call
				// back as on.
				dataStorage.setIncomingInternetCallStatus("YES");
				DialPadActivity.turnAutoStartOn(LiteVersionMenu.this, true);
				MODE_OF_SELECTION = MODE_INTERNET_CALL;
				
				SharedPreferences sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE); 
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("modeOfSelection", MODE_INTERNET_CALL);
				editor.commit();
				
				if ( !Constants.release )
				{
					Log.d("IFMC", "======CURRENT MODE=====" + MODE_OF_SELECTION);
				}
				
				dataStorage.setActivePhone("NA");
				dataStorage.setActivePhoneStatus("NO");
				
				
			} else {	
				if (!Constants.release)
					Log.d("IFMC", "Second Async Task FAIL - Lite Version Menu");
				
				// Undoes the attempt: auto start off, incoming status "NO" and the SIP session
				// closed. Then it shows either the server-fail dialog or the generic failure
				// dialog.
				DialPadActivity.isTurnOnContinue = false;
				DialPadActivity.turnAutoStartOn(LiteVersionMenu.this, false);
				
				dataStorage.setIncomingInternetCallStatus("NO");
				
				DialPadActivity.turnAutoStartOn(LiteVersionMenu.this, false);
				MobileSipService.getInstance().close(LiteVersionMenu.this);
				
				try {
					if(resultCode.equals(CONNECT_SERVER_FAIL)){
						showConnectServerFailDialogAndBackMenu();
					}
					else{
						AlertDialog.Builder builder = new AlertDialog.Builder(LiteVersionMenu.this);
						builder.setMessage(R.string.ifmc_dialpad_incoming_call_fail)
						.setPositiveButton("OK", null)
						.setCancelable(false)
						.create().show();		
					}
					
				} catch (Exception e) {
				}
				
			}
			
			super.onPostExecute(resultCode);
		}
   }
   
   /**
    * Returns "TRUE" or "FALSE" to let the action continue, or an error string. Without a Smartline
    * role of "TRUE" it returns "TRUE" at once, with no server call. With retrieveProfile it first
    * refreshes status and feature group from the server, so the later feature group test sees the
    * new value. A failed fetch with any other code falls through to the stored feature group.
    */
   public static String ableToContinueAction(boolean retrieveProfile, DataManipulate dataStorage, Context context, boolean checkOutOfTown)
   {
   	   // Check Have Smart Line
   	   if ( !Constants.release )
   	   {
    		Log.d("IFMC", "Have Smartline Role? " + dataStorage.getHaveSmartlineRole());
       }
   	   
   	   if ( !dataStorage.getHaveSmartlineRole().equals("TRUE") )
   	   {
   		   return "TRUE";
   	   }
   	   
   	   // Check account status
	   if ( retrieveProfile )
	   {
		   UserProfile userProfile = PlatformAPI.autoRetrieveUserProfileWithDevicePin(
			      dataStorage.getPID(),
			      dataStorage.getUID(),
			      dataStorage.getPwd(),
			      dataStorage.getDevicePin());
		
		   if ( ( userProfile != null ) && ( "0".equals(userProfile.getResultCode()) ) ) 
		   {
			    if ( !Constants.release )
			    {
			    	Log.d("IFMC", "ableToContinueAction - Retrieve profile Succeed");
			    }
			    
			    dataStorage.setStatus(userProfile.getStatus());
			    dataStorage.setFeatureGroup(userProfile.getFeatureGroup());
			    			    
			    String acctStatusStr = userProfile.getStatus();

				// Check Account status (Terminated / TOS / Suspended)
				
				if ("terminated".equalsIgnoreCase(acctStatusStr))
					return ACCOUNT_TERMINATED_STR;
				else if ("tos".equalsIgnoreCase(acctStatusStr))
					return ACCOUNT_TOS_STR;
				else if ("suspended".equalsIgnoreCase(acctStatusStr) || "suspended-tos".equalsIgnoreCase(acctStatusStr))
					return ACCOUNT_SUSPENDED_STR;
	            
		   }
      	   else if ( ( userProfile != null ) && ( userProfile.getResultCode().equals("1008") ) && ( userProfile.getMessage().contains("Matched DN") ) )
      	   {
      		   if ( !Constants.release )
      		   {
      			   Log.d("IFMC", "ableToContinueAction FAIL - 1008Matched DN");
      		   }
      		   return ACCOUNT_INVALID_PASSWORD_STR;
			}
      	   else if ( ( userProfile != null ) && ( userProfile.getResultCode().equals("1016") ) && ( userProfile.getMessage().contains("devicePIN") ) )
      	   {
      		   if ( !Constants.release )
      		   {
      			   Log.d("IFMC", "ableToContinueAction FAIL - 1016devicePIN");
      		   }
      		   return ACCOUNT_INVALID_DEVICE_PIN_STR;
			}
	    }
	    
        if ( !Constants.release )
        {
	        Log.d("IFMC", "Feature Group: " + dataStorage.getFeatureGroup());
        }
	    
		// check Feature group 3 in order to know out of town status
	    if ( !dataStorage.getFeatureGroup().equals("3") )
	    {
	    	// Reached only when the feature group is not "3". With checkOutOfTown false the answer
	    	// is "FALSE". With it true, internet call and call back run forceChangeToOutOfTown,
	    	// and any other entry switches to voicemail locally.
	    	if ( !checkOutOfTown )
      	    {
      		   if( !Constants.release )
	           {
				  Log.d("IFMC", "NOT reqForceOutOfTown");
			   }
      		   
      		   return "FALSE";
      	    }
      		  
      	    if( !Constants.release )
            {
            	  Log.d("IFMC", "reqForceOutOfTown");
	        }
      	
      	    if ( directedFromInternetCallInLiteMenu || directedFromCallBackInLiteMenu )
      	    {      		  
          	    if( !Constants.release )
                {
	                  Log.d("IFMC", "Perform ForceOutOfTown");	      	    	
                }
          	  
          	    // SIP credentials are stored only when renewal returns "0"; a failed renewal does
          	    // not stop the sequence. The result is "TRUE" when the sequence returns 0,
          	    // otherwise the step number as a string. For example, it is "5" when turning
          	    // CFBCFNA on fails.
          	    ModifySipCredentials sipcreds = PlatformAPI.renewSipPassword(
												      dataStorage.getPID(),
												      dataStorage.getUID(),
												      dataStorage.getPwd(),
												      dataStorage.getDevicePin());
            
          	    if ( ( sipcreds != null ) && ( "0".equals(sipcreds.getResultCode()) ) )
		        {
          	    	dataStorage.setSipAuthUser(sipcreds.getSipAuthUsr());	 
          	    	dataStorage.setSipNumber (sipcreds.getSipPhoneNum());		
          	    	dataStorage.setSipPwd (sipcreds.getSipPwd());		
          	   	}

          	    int forceOutOfTownFail = forceChangeToOutOfTown(dataStorage);
          	    
          	    if ( forceOutOfTownFail == 0 )
	            {
	            	return "TRUE";
	            }
	            else
	            {
	                return String.valueOf(forceOutOfTownFail);
	            }
            }
            else // Simply change to TurnOff Mode
            {
            	 if( !Constants.release )
                 {
          		    Log.d("IFMC", "Simply change to TurnOff Mode");
                 }
            	 
            	 // A local switch with no server call. It closes internet call if DataManipulate's
            	 // current mode says so, stores voicemail mode and "NA" as the active phone, and
            	 // posts the turn-off notification. When called from checkConnection, this runs on
            	 // the background thread.
            	 if ( dataStorage.getCurrentMode().equalsIgnoreCase(MODE_INTERNET_CALL) )
            	 {
            		 DialPadActivity.turnAutoStartOn(context, false);
     				 
     				 MobileSipService.getInstance().close( context ) ;
            	 }
            	 
            	 MODE_OF_SELECTION = MODE_VOICEMAIL;
            	 dataStorage.setCurrentMode(MODE_VOICEMAIL);
            	 dataStorage.setActivePhone("NA");
            	 dataStorage.setActivePhoneStatus("NO");
            	 generatePresMgntNotification(context, NotiType.MODE_TURNOFF);
     				 
            	return "TRUE";
            }
	    }
		
	    return "TRUE";
    } 
   
   /**
    * Sends the bizCat value with the stored credentials. It returns true only for result code "0",
    * so a null code counts as failure. The callAPI helpers below follow the same rule.
    */
   public static boolean callAPISetBizCat(DataManipulate dataStorage, String bizCat){
		CommonXmlResult XmlResult = PlatformAPI.setCSBizCategory(
				dataStorage.getPID(),
				dataStorage.getUID(),
				dataStorage.getPwd(),
				bizCat,
				dataStorage.getDevicePin());
		
		String resultCode = XmlResult.getResultCode();	
		
		if( !Constants.release )
  	    {
	    	Log.d("IFMC", "setCSBizCategory Result Code: " + resultCode);
        }
			
		if ( (resultCode != null) && (resultCode.equals("0")) ) 
		{
			if (!Constants.release)
			{
				Log.d("IFMC", "setCSBizCategory return true");
			}
			return true;
		}

		if (!Constants.release)
		{
			Log.d("IFMC", "setCSBizCategory return false: " + XmlResult.getMessage());
		}
	
		return false;
	}
   
   /**
    * true sends "active" and false sends "disactive", together with the stored SIP number and bw
    * username. forceChangeToOutOfTown turns it on, and forceChangeToReachMeAtOffice turns it off.
    */
   public static boolean callAPIShallCallAppearance(boolean trueFalse, DataManipulate dataStorage)
   {
	   String status;
		if (trueFalse) {
			status = "active";
		} else {
			status = "disactive";
		}
		if (!Constants.release)Log.d("IFMC", "shallCallAppearance dm.getSipNumber(): "+dataStorage.getSipNumber());
		if (!Constants.release)Log.d("IFMC", "shallCallAppearance dm.getSipAuthUser(): "+dataStorage.getSipAuthUser());

		CommonXmlResult actSCAResult = PlatformAPI.sharedCallAppearance(
				dataStorage.getPID(),
				dataStorage.getUID(),
				dataStorage.getPwd(),
				dataStorage.getBwUsername(),
				dataStorage.getSipNumber(), status,
				dataStorage.getDevicePin());

		String resultCode = actSCAResult.getResultCode();	
		
		if( !Constants.release )
  	    {
			   Log.d("IFMC", "shallCallAppearance Result Code: " + resultCode);
        }
			
		if ( (resultCode != null) && (resultCode.equals("0")) ) 
		{
			if (!Constants.release)
			{
				Log.d("IFMC", "shallCallAppearance return true: " + actSCAResult.getMessage());
			}
			return true;
		}
		
		if (!Constants.release)
		{
			Log.d("IFMC", "shallCallAppearance return false: " + actSCAResult.getMessage());
		}
		
		
		return false;
   }
   
   /**
    * Builds the SimultaneousRingPersonal document for an HTTP PUT. An empty number gives an
    * inactive document with no locations, whatever simRingOn says. Otherwise, active follows
    * simRingOn and one location carries the number and the lowercased answer flag. For example,
    * false, "1234", "True" gives active false, address 1234 and answerConfirmationRequired true.
    * simRingAnser must not be null.
    */
   public static String setupHttpSimRingXML(boolean simRingOn, String simRingNumber, String simRingAnser, DataManipulate dataStorage)
   {
	    String simRingOnStr;
		if ( simRingOn )
		{
			simRingOnStr = "true";
		}
		else
		{
			simRingOnStr = "false";
		}
		
		String simRingAnswerStr = simRingAnser.toLowerCase();
		
		if (!Constants.release)
		{
			Log.d("IFMC", "setupHttpSimRingXML: " + simRingOnStr + " simRingNumber: " + simRingNumber);
		}

		String xmlSrc;
		if (simRingNumber.equals(""))
	    {
		    xmlSrc = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><SimultaneousRingPersonal xmlns=\"http://schema.broadsoft.com/xsi\"><active>false</active><incomingCalls>Do not Ring if on a Call</incomingCalls><simRingLocations xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" /></SimultaneousRingPersonal>";
	    }
	    else
	    {
	    	xmlSrc = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><SimultaneousRingPersonal xmlns=\"http://schema.broadsoft.com/xsi\">"+
	    			 "<active>" + simRingOnStr +"</active>"+
	    			 "<incomingCalls>Do not Ring if on a Call</incomingCalls>"+
	    			 "<simRingLocations><simRingLocation><address>"+ simRingNumber + "</address>"+
	    			 "<answerConfirmationRequired>" + simRingAnswerStr + "</answerConfirmationRequired>"+
	    			 "</simRingLocation></simRingLocations></SimultaneousRingPersonal>";
	    }
		return xmlSrc;
   }
   
   
   /**
    * Sends "active" or "disactive" for the sim ring criteria; both sequences in this class call it
    * with false.
    */
   public static boolean callAPISimRingPersonalModifyCriteria(boolean trueFalse, DataManipulate dataStorage)
   {
	    String state;
		if (trueFalse) {
			state = "active";
		} else {
			state = "disactive";
		}

		CommonXmlResult actSimRingPersonalModifyCriteriaResult = PlatformAPI.simRingPersonalModifyCriteriaSmartLine(
				dataStorage.getPID(),
				dataStorage.getUID(),
				dataStorage.getPwd(),
				dataStorage.getBwUsername(), 
				state,
				dataStorage.getDevicePin());
		
		String resultCode = actSimRingPersonalModifyCriteriaResult.getResultCode();	
		
		if( !Constants.release )
  	    {
	    	 Log.d("IFMC", "simRingPersonalModifyCriteriaResult Result Code: " + resultCode);
  	    }
			
		if ( (resultCode != null) && (resultCode.equals("0")) ) 
		{
			if (!Constants.release)
			{
				Log.d("IFMC", "simRingPersonalModifyCriteriaResult return true: " + actSimRingPersonalModifyCriteriaResult.getMessage());
			}
			return true;
		}

		if (!Constants.release)
		{
			Log.d("IFMC", "simRingPersonalModifyCriteriaResult return false: " + actSimRingPersonalModifyCriteriaResult.getMessage());
		}
		
		return false;
   }
   
   /**
    * Sends one forwarding change. The sequences pass an empty number with "disactive" to clear a
    * forwarding type.
    */
   public static boolean callAPICallFwd(String typeStr, String forwardValueTo, String fwdStatus, DataManipulate dataStorage){
		String profileID	=	dataStorage.getPID();
		String userName		=	dataStorage.getUID();
		String userPWD		=	dataStorage.getPwd();
		String cfType		= 	typeStr;
		String cfNumber		=	forwardValueTo;
		String cfAction		=	fwdStatus;
		String devicePIN	=	dataStorage.getDevicePin();
		
		if( !Constants.release )
  	    {
	    	Log.d("IFMC", "profileID:" + profileID + " userID:" + userName + " cfType:" + cfType + " cfNumber:"
					+ cfNumber + " cfAction:" + cfAction);
        }
		
		CommonXmlResult callFwdResult = PlatformAPI.callFwdSmartLine(
				profileID, userName, userPWD, cfType, cfNumber, cfAction,
				devicePIN);
		
		String resultCode = callFwdResult.getResultCode();	
		
		if( !Constants.release )
  	    {
		     Log.d("IFMC", "callFwdResult Result Code: " + resultCode);
  	    }
	
		if ( (resultCode != null) && (resultCode.equals("0")) ) 
		{
			if (!Constants.release)
			{
				Log.d("IFMC", "callAPIActPhone return true with " + resultCode);
			}
			return true;
		}

		if (!Constants.release)
		{
			Log.i("IFMC", "callAPIActPhone return false: " + resultCode +" "+callFwdResult.getMessage());
		}
		
		return false;
	}
   
   /**
    * Sends one voice-messaging type with an ON or OFF action, using the stored bw username.
    */
   public static boolean callAPIUserModifyVoiceManagement(String typeStr, String vmCFAction, DataManipulate dataStorage){
		String profileID	=	dataStorage.getPID();
		String userName		=	dataStorage.getUID();
		String userPWD		=	dataStorage.getPwd();
		String bwUsername   =   dataStorage.getBwUsername();
		String type		= 	typeStr;
		String action		=	vmCFAction;
		String devicePIN	=	dataStorage.getDevicePin();
		
		if( !Constants.release )
  	    {
	    	Log.d("IFMC", "profileID:" + profileID + " userID:" + userName + " bwUsername:" + bwUsername + " type:" + type + " vmAction:"
					+ action);
        }
		
		CommonXmlResult modifyVManagementResult = PlatformAPI.userModifyVoiceManagement(
				profileID, userName, userPWD, bwUsername, type, action, devicePIN);
		
		String resultCode = modifyVManagementResult.getResultCode();	
		
		if( !Constants.release )
  	    {
		     Log.d("IFMC", "userModifyVoiceManagementResult Result Code: " + resultCode);
  	    }
	
		if ( (resultCode != null) && (resultCode.equals("0")) ) 
		{
			if (!Constants.release)
			{
				Log.d("IFMC", "userModifyVoiceManagementResult return true with " + resultCode);
			}
			return true;
		}

		if (!Constants.release)
		{
			Log.i("IFMC", "userModifyVoiceManagementResult return false: " + resultCode +" "+modifyVManagementResult.getMessage());
		}
		
		return false;
	}
   
   /**
    * forceChangeToOutOfTown sets "3" and forceChangeToReachMeAtOffice sets "5".
    * ableToContinueAction treats "3" as already out of town.
    */
   public static boolean callAPISetFeatureGroup(String featureGroupWantToChange, DataManipulate dataStorage){
		CommonXmlResult XmlResult = PlatformAPI.setFeatureGroup(dataStorage.getPID(),
				dataStorage.getUID(),
				dataStorage.getPwd(),
				featureGroupWantToChange,
				dataStorage.getDevicePin());
		
		String resultCode = XmlResult.getResultCode();	
		
		if( !Constants.release )
  	    {
		    Log.d("IFMC", "setFeatureGroup Result Code: " + resultCode);	
  	    }
		
		if ( (resultCode != null) && (resultCode.equals("0")) ) 
		{
			if (!Constants.release)
			{
		    	Log.d("IFMC", "setFeatureGroup return true");	
			}
			return true;
		}
		
		if (!Constants.release)
		{
			Log.d("IFMC", "setFeatureGroup return false: " + XmlResult.getMessage());
		}
		
		return false;
	}
   
   /**
    * Reads the sim ring settings with an HTTP GET and returns [address,
    * answerConfirmationRequired]. It returns null if the GET gives no stream or parsing throws.
    * Missing elements give "" and "false", so passing the pair to setupHttpSimRingXML yields the
    * inactive template when no address exists.
    */
   public static String[] getSimRingStatus(DataManipulate dataStorage)
   {
	    String[] simRingStatus = new String[2];
	    simRingStatus[0] = null;
	    simRingStatus[1] = null;
		
		if( !Constants.release )
  	    {
	    	Log.d("IFMC", "getSimRingPhoneNumber");
        }
		
		String userBWName="/Xsi-Actions/v2.0/user/"+dataStorage.getBwUsername()+"@voice.example";
        String xspPath= userBWName+"/services/SimultaneousRingPersonal";
        String encodeAuthXSP = dataStorage.getEncodedAuthXSP();
        
        String host = "https://xsp.voice.example";
        
        HttpSimRingUtil httpSimRingGet = new HttpSimRingUtil(
				host,
				xspPath,
				encodeAuthXSP);
        
        InputStream httpGetResult = httpSimRingGet.runGet();
        
        // Parse XML
        if ( httpGetResult != null )
        {
        	if( !Constants.release )
      	    {
    	    	Log.d("IFMC", "getSimRingPhoneNumber - httpGetResult is not NULL");
            }
        	
        	try{
        		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        		try {
        			// Asks the parser to reject any DOCTYPE declaration. A parser that lacks the
        			// feature throws ParserConfigurationException, which is caught so that parsing
        			// goes on without it.
        			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        		} catch (ParserConfigurationException pce) {
        			// Parser does not support the feature
        		}
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(httpGetResult);
				doc.getDocumentElement().normalize();
				
				// <active>true</active>
				// <address>1234</address>
				// <answerConfirmationRequired>true</answerConfirmationRequired>
				// <incomingCalls>Do not Ring if on a Call</incomingCalls>
				
				String simRingAddrStr = "";
				String simRingAnswerStr = "false";
				// Takes the first element of each name in document order, so with several
				// locations only the first is read.
				if ( doc.getElementsByTagName("address").item(0) != null )
				{
					// Get SimRing number
					simRingAddrStr = doc.getElementsByTagName("address").item(0).getTextContent();
				}
				 
				if ( doc.getElementsByTagName("answerConfirmationRequired").item(0) != null )
				{
					// Get SimRing Answer 
					simRingAnswerStr = doc.getElementsByTagName("answerConfirmationRequired").item(0).getTextContent();
				}
				
				if( !Constants.release )
	      	    {
		    	    Log.d("IFMC", "XML address: " + simRingAddrStr);
		    	    Log.d("IFMC", "XML answerConf: " + simRingAnswerStr);
	            }
		    
				simRingStatus[0] = simRingAddrStr; 
				simRingStatus[1] = simRingAnswerStr;
				
				return simRingStatus;
        		
        	}
        	catch (Exception e) {
        		
        		if( !Constants.release )
        	    {
        	    	Log.d("IFMC", "getSimRingPhoneNumber - httpGetResult is not NULL, but exception " + e.getLocalizedMessage());
                }
        		
              e.printStackTrace();
        	} 
        }
        else
        {
        	// http get fail;
        	if( !Constants.release )
    	    {
    	    	Log.d("IFMC", "getSimRingPhoneNumber - httpGetResult is NULL");
            }
        }
        
        return null;
   }
   
   /**
    * Runs seven server steps in order and returns the number of the first that fails, or 0: 1
    * callAPIShallCallAppearance on; 2 read the sim ring settings and PUT them back inactive; 3 sim
    * ring criteria off; 4 CFA forwarding cleared; 5 CFBCFNA on; 6 VM off; 7 feature group "3". It
    * stops at the first failure and undoes nothing.
    */
   private static int forceChangeToOutOfTown(DataManipulate dataStorage){
	   
	   if( !Constants.release )
	   {
		   Log.d("IFMC", "forceChangeToOutOfTown");
	   }
	   
	   if( !Constants.release )
	   {
		   Log.d("IFMC", "forceChangeToOutOfTown - 1.SCA ON (ONLY for Comm.Save User)");
	   }
	   
	   boolean ActShal = callAPIShallCallAppearance(true, dataStorage);
		if(ActShal == false)
			return 1;
		
		if( !Constants.release )
	    {
			Log.d("IFMC", "forceChangeToOutOfTown - 2.SIM Ring OFF");
	    }
		
		String userBWName = "/Xsi-Actions/v2.0/user/"+dataStorage.getBwUsername()+"@voice.example";
	    String	xspPath= userBWName+"/services/SimultaneousRingPersonal";
	    String encodeAuthXSP = dataStorage.getEncodedAuthXSP();

		// Both a failed read and a failed PUT return 2. Because false is passed, either XML
		// template sends active false, and any existing number is kept.
		String[] simRingStatus = getSimRingStatus(dataStorage);

	    if ( simRingStatus != null )
		{
			String settingsSrc = setupHttpSimRingXML(false, simRingStatus[0], simRingStatus[1], dataStorage);
			
		    String host = "https://xsp.voice.example";

		    // Put SimRing Status
		    HttpSimRingUtil httpSimRingPut = new HttpSimRingUtil(
		    		host,
					xspPath,
					encodeAuthXSP,
					settingsSrc);
	    
		    int httpSimRingPutResult = httpSimRingPut.runPut();
		    
		    if ( httpSimRingPutResult == Constants.RETURN_HTTP_PUT_OKAY )
			{
		    	if( !Constants.release )
		        {
		            Log.d("IFMC", "forceChangeToOutOfTown - 3.Switch OFF SIM RING WhiteList");
		        }
			    if ( !callAPISimRingPersonalModifyCriteria(false, dataStorage) )
			    {
				    return 3;
			    }
			}
			else
			{
				return 2;
			}
		}
	    else
    	{
	    	return 2;
    	}
	   
	    if( !Constants.release )
        {
            Log.d("IFMC", "forceChangeToOutOfTown - 4.callFwd CFA disactive");
        }
	    // Cancel all call forwarding
		if (callAPICallFwd("CFA", "", "disactive", dataStorage) == false)
			return 4;
		
		if( !Constants.release )
        {
	        Log.d("IFMC", "forceChangeToOutOfTown - 5.User Voice Messaging Setting CFBCFNA ON");
        }
		if ( callAPIUserModifyVoiceManagement("CFBCFNA", "ON", dataStorage) == false )
			return 5;
		
	    if( !Constants.release )
        {
            Log.d("IFMC", "forceChangeToOutOfTown - 6.User Voice Messaging Setting VM OFF");
        }
		
		if ( callAPIUserModifyVoiceManagement("VM", "OFF", dataStorage) == false )
			return 6;
		
		if( !Constants.release )
        {
            Log.d("IFMC", "forceChangeToOutOfTown - 7.set Feature Group to 3");
        }
		
		if ( callAPISetFeatureGroup("3", dataStorage) == false )
			return 7;
		
		return 0;
   }
   
   /**
    * Counterpart of forceChangeToOutOfTown; it returns the first failing step or 0: 1 sim ring PUT
    * with active true; 2 criteria off; 3 CFA, CFB and CFNA cleared; 4 CFBCFNA from the IDAP flag;
    * 5 VM off; 6 callAPIShallCallAppearance off; 7 setBizCat "3"; 8 feature group "5". Without a
    * Smartline role of "TRUE" it returns 0 with no calls.
    */
   public static int forceChangeToReachMeAtOffice(DataManipulate dataStorage){
	   
	   // if not Have Smartline, skip change PresMgnt
	   if ( !dataStorage.getHaveSmartlineRole().equals("TRUE") )
	   {
		   if ( !Constants.release )
		   {
			   Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - Account does not have Smartline, skip change PresMgnt");
		   }
		   
		   return 0;
	   }
	    
	   if ( !Constants.release )
	   {
		   Log.d("IFMC", "forceChangeToReachMeAnywhereOffice");
	   }
	   // Get sim ring status and number 
	    
	   String userBWName = null;
	    String xspPath = null;
	    String encodeAuthXSP = null;
	   userBWName="/Xsi-Actions/v2.0/user/"+dataStorage.getBwUsername()+"@voice.example";
       xspPath= userBWName+"/services/SimultaneousRingPersonal";
       encodeAuthXSP = dataStorage.getEncodedAuthXSP();
       String[] simRingStatus = getSimRingStatus(dataStorage);
       
       String host = "https://xsp.voice.example";
	   
	   // If no address was stored, the empty-number template is sent, so step 1 sends active false
	   // even though true is passed.
	   if ( simRingStatus != null )
	   {
		   String simRingAddrStr = simRingStatus[0];
		   String simRingAnswerStr = simRingStatus[1];
		   
		   if( !Constants.release )
	       {
		        Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 1.SIM Ring ON");
	       }
		   // Put existing SIM Ring number again
		   String settingsSrc = setupHttpSimRingXML(true, simRingAddrStr, simRingAnswerStr, dataStorage);
		   
		   if( !Constants.release )
	       {
		    	Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 1.SIM Ring ON " + settingsSrc);
	       }
		        
		   // Put SimRing Status
		   HttpSimRingUtil httpSimRingPut = new HttpSimRingUtil(
						host,
						xspPath,
						encodeAuthXSP,
						settingsSrc);
				        
		   int httpSimRingPutResult = httpSimRingPut.runPut();
				    
		   if ( httpSimRingPutResult == Constants.RETURN_HTTP_PUT_OKAY )
		   {
			    if( !Constants.release )
		       	{
			        Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 2.SIM Ring Whitelist OFF");
		        }
					      		
				if ( callAPISimRingPersonalModifyCriteria(false, dataStorage) == false )
				{
					return 2;
				}
		   }
		   else
		   {
			   return 1;
		   }
	   }
	   else
	   {
		   return 1;
	   }
	   
	   if( !Constants.release )
       {
           Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 3-1.callFwd CFA disactive");
       }
	   
	   // Cancel all call forwarding
	   if ( callAPICallFwd("CFA", "", "disactive", dataStorage) == false )
		   return 3;
	   
	   if( !Constants.release )
       {
           Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 3-2.callFwd CFB disactive");
       }
	   
	   if ( callAPICallFwd("CFB", "", "disactive", dataStorage) == false )
		   return 3;
	   
	   if( !Constants.release )
       {
           Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 3-3.callFwd CFNA disactive");
       }
	   
	   if ( callAPICallFwd("CFNA", "", "disactive", dataStorage) == false )
		   return 3;
	   
	   // Voice messaging CFBCFNA follows the IDAP call forward setting
	   String vmCFAction = "";
	   // The flag is stored by setIdapEnableCallForward in checkStatusTask; only the exact text
	   // "TRUE" gives ON.
	   if ( dataStorage.getIdapEnableCallForward().equals("TRUE") )
	   {
		   vmCFAction = "ON";
	   }
	   else
	   {
		   vmCFAction = "OFF";
	   }
	   
	   if( !Constants.release )
       {
		   Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 4.User Voice Messaging Setting CFBCFNA " + vmCFAction);
       }
	   
	   if ( callAPIUserModifyVoiceManagement("CFBCFNA", vmCFAction, dataStorage) == false )
		   return 4;
	   
	   if( !Constants.release )
       {
           Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 5.User Voice Messaging Setting VM OFF");
       }
	   
	   if ( callAPIUserModifyVoiceManagement("VM", "OFF", dataStorage) == false )
		   return 5;
	   
	   if( !Constants.release )
       {
           Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 6.SCA OFF");
       }
	   
	   // Shared Call Appearance OFF
	   if ( callAPIShallCallAppearance(false, dataStorage) == false )
		   return 6;
	   
	   if( !Constants.release )
       {
           Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 7.setBizCat = 3");
       }
	   
	   if ( callAPISetBizCat(dataStorage, "3") == false )
		   return 7;
	   
	   if( !Constants.release )
       {
           Log.d("IFMC", "forceChangeToReachMeAnywhereOffice - 8.set Feature Group to " + "5");
       }
	   
	   if ( callAPISetFeatureGroup("5", dataStorage) == false )
		   return 8;
	   
	   return 0;
   }
   
   /**
    * Posts an ongoing notification that is not auto-canceled, under
    * Constants.NOTI_ID_COMMSAVE_MODE. Each call replaces the previous mode notice, and
    * cancelPresMgntNotification removes it. From Android O a channel must exist before posting, so
    * the low-importance channel is created here on every call.
    */
   public static void generatePresMgntNotification(Context context, NotiType type)
   {
	    long mWhen = System.currentTimeMillis();
	    String textTitle = "Acme "+context.getString(R.string.app_name);
	    String textBody = ""; 
	    String name = context.getString(R.string.channel_name);

	    NotificationManager notificationManager =
	          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    int importance = NotificationManager.IMPORTANCE_LOW;
	    NotificationChannel channel =null;
	    Notification.Builder mNotifyBuilder;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        channel = new NotificationChannel("my_channel_01",
	                name,
	                importance);
	        notificationManager.createNotificationChannel(channel);

	        mNotifyBuilder = new Notification.Builder(context,"my_channel_01");
	        mNotifyBuilder.setChannelId("my_channel_01")
	                .build();
	    }else{
	        mNotifyBuilder = new Notification.Builder(context);
	    }

	    // Build Notification
	    mNotifyBuilder.setSmallIcon(R.drawable.ifmc_app_logo_bw); // Icon
	    mNotifyBuilder.setContentTitle(textTitle);

        switch ( type )
        {
	        case MODE_INTERNET:
	        	textBody = context.getString(R.string.cs_mode_noti_mode_internet);
	        	break;
	        case MODE_CALLBACK:
	        	textBody = context.getString(R.string.cs_mode_noti_mode_callback);
	        	break;
	        case MODE_TURNOFF:
	        	textBody = context.getString(R.string.cs_mode_noti_mode_turnoff);
	        	break;
	        default:
				break;
        }
        
        mNotifyBuilder.setContentText(textBody); // Content
        mNotifyBuilder.setWhen(mWhen);
        mNotifyBuilder.setSound(null);

        mNotifyBuilder.setColor(ContextCompat.getColor(context, R.color.transparent));
        mNotifyBuilder.setVibrate(null);
        
        
        mNotifyBuilder.setOngoing(true);
        mNotifyBuilder.setAutoCancel(false);

        // Tapping opens HandleGeneralNotification. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent for this target with request code 0.
        Intent msgIntent = new Intent(context, HandleGeneralNotification.class);
        msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent pIntent = PendingIntent.getActivity(context, 0, msgIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mNotifyBuilder.setContentIntent(pIntent); 
        
        // Issue the notification
        notificationManager.notify(Constants.NOTI_ID_COMMSAVE_MODE, mNotifyBuilder.build());
   }
   
   /**
    * Unregisters first, so at most one network monitor exists. It then registers either a
    * NetworkCallback on Lollipop and later, with a request that has no added constraints, or a
    * CONNECTIVITY_ACTION receiver. Both are kept in static DialPadActivity fields so that
    * unregBroadcastReceiver can find them. alreadySipReg is set true here and false there.
    */
   public void regBroadcastReceiver()
   {
    unregBroadcastReceiver();
    DialPadActivity.alreadySipReg = true;
    if( !Constants.release )
    {
  	     Log.d("IFMC", "regBroadcastReceiver");
    }
    
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	 {
    	ConnectivityManager connectivitymanager = (ConnectivityManager) getApplicationContext()
    				.getSystemService(CONNECTIVITY_SERVICE);
    	
    	if ( connectivitymanager != null )
    	{
    		DialPadActivity.mNetworkCallBack = new NetworkCallBack(LiteVersionMenu.this);
    		
    		connectivitymanager.registerNetworkCallback(
    			      new NetworkRequest.Builder().build(), DialPadActivity.mNetworkCallBack);
    	}
	 }
	 else
	 {
        DialPadActivity.mBroadcastreceiver = new NetworkManager();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); 
        registerReceiver(DialPadActivity.mBroadcastreceiver, intentFilter);
	 }
   }
   
   /**
    * Removes whichever monitor the SDK level uses and nulls its field. A second call therefore
    * does nothing beyond clearing alreadySipReg.
    */
   public void unregBroadcastReceiver() {
	  if( !Constants.release )
      {
    	 Log.d("IFMC", "unregBroadcastReceiver");
      }
      
      DialPadActivity.alreadySipReg = false;
      
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	  {
    	  ConnectivityManager connectivitymanager = (ConnectivityManager) getApplicationContext()
				.getSystemService(CONNECTIVITY_SERVICE);
	
    	  if ( connectivitymanager != null )
    	  {
    		if ( DialPadActivity.mNetworkCallBack != null )
    		{
    			connectivitymanager.unregisterNetworkCallback(DialPadActivity.mNetworkCallBack);
    			DialPadActivity.mNetworkCallBack = null;
    		}
    	  }
	  }
      else
      {
    	 if ( DialPadActivity.mBroadcastreceiver != null )
    	 { 
    		 unregisterReceiver(DialPadActivity.mBroadcastreceiver); 
    		 DialPadActivity.mBroadcastreceiver = null;
    	 }
      }
    }
   
   /**
    * Sets CHANGE_TO_CONNECTING, which the indicator code in this class shows as yellow. It then
    * turns off auto start, cancels notification ID 1 and closes the SIP session.
    */
   public static void doSipUnreg(Context context) { 
	   
	   if( !Constants.release )
	   {
    	  Log.d("IFMC", "doSipUnreg");
	   }
	   
	   if( !Constants.release )
	   {
         Log.d("IFMC", "(autoConnectTimer) NetworkManager.CHANGE_TO_CONNECTING = t 3");
      	}
	
	      NetworkManager.CHANGE_TO_CONNECTING = true;		 	 
		 	     		
		    DialPadActivity.turnAutoStartOn(context, false);
		 	   	        
		    NotificationManager notificationmanager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		    notificationmanager.cancel(1);
		    MobileSipService.getInstance().close(context); 
	   
   }
   
   	/**
   	 * Removes the notification posted by generatePresMgntNotification; both terminated-account
   	 * logout paths call it.
   	 */
   	public static void cancelPresMgntNotification(Context context) {
	   NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
   	   manager.cancel(Constants.NOTI_ID_COMMSAVE_MODE);	  	   
   	}
   	
    /**
     * Both listeners are assigned in onCreate and are null until then.
     */
    public DialogInterface.OnClickListener helpButtonListener = null;
    public DialogInterface.OnClickListener callForwardVoicemailOKListener = null;
}
