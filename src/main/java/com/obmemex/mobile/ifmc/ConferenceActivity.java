/*
 * Drives phone calls and a conference through a remote platform from a screen with four
 * participant rows (number field plus call, hold, talk and drop buttons) and six conference
 * buttons. Each click in onClick starts one AsyncTask that shows its own progress dialog, calls a
 * PlatformAPI method on a background thread with credentials read from DataManipulate, then
 * dismisses the progress dialog and shows a success or failure alert by id through onCreateDialog.
 * The only state shared between tasks is parti_callid, which a successful dial fills and which
 * hold, talk, drop and conference actions read, so a participant must be dialled before their call
 * id is anything but empty.
 */
package com.obmemex.mobile.ifmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.CommonXmlResult;
import com.obmemex.mobile.ifmc.model.ConferenceInfo;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.ArrayList;

/**
 * Registers itself as the single click listener for all 22 buttons, so every button press arrives
 * in onClick and is routed by view id.
 */
public class ConferenceActivity extends Activity implements View.OnClickListener{
	
	/**
	 * One progress dialog reference per kind of request; null means no dialog of that kind is
	 * held, and each show/dismiss helper pair below owns exactly one of these fields.
	 */
	private ProgressDialog mDialingDialog = null;
	private ProgressDialog mHoldingDialog = null;
	private ProgressDialog mTalkingDialog = null;
	private ProgressDialog mDropingDialog = null;
	private ProgressDialog mStartingConfDialog = null;
	private ProgressDialog mHoldingConfDialog = null;
	private ProgressDialog mTalkingConfDialog = null;
	private ProgressDialog mDropingConfDialog = null;
	private ProgressDialog mDropingConfPartDialog = null;
	private ProgressDialog mAddingConfPartDialog = null;
	
	/**
	 * Ids handed to showDialog and matched in onCreateDialog, in success/failure pairs, one pair
	 * per request kind; the task's onPostExecute picks the member of the pair.
	 */
	private final int DIAL_SUCCESSFUL = 0;
	private final int DIAL_FAIL = 1;
	private final int HOLD_SUCCESSFUL = 2;
	private final int HOLD_FAIL = 3;
	private final int TALK_SUCCESSFUL = 4;
	private final int TALK_FAIL = 5;
	private final int DROP_SUCCESSFUL = 6;
	private final int DROP_FAIL = 7;
	private final int CONF_START_SUCCESSFUL = 8;
	private final int CONF_START_FAIL = 9;
	private final int CONF_HOLD_SUCCESSFUL = 10;
	private final int CONF_HOLD_FAIL = 11;
	private final int CONF_TALK_SUCCESSFUL = 12;
	private final int CONF_TALK_FAIL = 13;
	private final int CONF_DROP_SUCCESSFUL = 14;
	private final int CONF_DROP_FAIL = 15;
	@SuppressWarnings("unused")
	private final int CONF_DROP_PART_SUCCESSFUL = 16;
	private final int CONF_DROP_PART_FAIL = 17;
	@SuppressWarnings("unused")
	private final int CONF_ADD_PART_SUCCESSFUL = 18;
	private final int CONF_ADD_PART_FAIL = 19;
	
	/**
	 * Participant 1 row; the number typed here is the callee for dialling, while hold, talk and
	 * drop for this row use the call id stored in slot 0 of parti_callid, not this text.
	 */
	EditText parti1_num = null;
	Button parti1_call = null;
	Button parti1_hold = null;
	Button parti1_talk = null;
	Button parti1_drop = null;
	
	EditText parti2_num = null;
	Button parti2_call = null;
	Button parti2_hold = null;
	Button parti2_talk = null;
	Button parti2_drop = null;
	
	EditText parti3_num = null;
	Button parti3_call = null;
	Button parti3_hold = null;
	Button parti3_talk = null;
	Button parti3_drop = null;
	
	EditText parti4_num = null;
	Button parti4_call = null;
	Button parti4_hold = null;
	Button parti4_talk = null;
	Button parti4_drop = null;
	
	/**
	 * Conference-wide buttons; hold, talk and drop conference send no call id, while start, add
	 * and drop participant send ids taken from parti_callid.
	 */
	Button start_conf = null;
	Button hold_conf = null;
	Button talk_conf = null;
	Button drop_conf = null;
	Button drop_conf_part = null;
	Button add_conf_part = null;
	
	/**
	 * Four call ids, index = participant number minus 1; the empty string marks a slot with no
	 * successful dial yet, and a later dial for the same participant overwrites it.
	 */
	private ArrayList<String> parti_callid = null;
	
	/**
	 * Source of the PID, UID, password, BwUsername, BwPassword and device PIN that every
	 * PlatformAPI call in the tasks below sends.
	 */
	private DataManipulate dataStorage = null;

	/**
	 * Binds all views to their fields and this listener, then prepares the storage helper and the
	 * call-id slots; the view lookups must finish before any click can reach onClick.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conference_main);
		
		//Find the views
		parti1_num = ((EditText)findViewById(R.id.parti1_num));
		parti1_call = ((Button)findViewById(R.id.parti1_call));
		parti1_call.setOnClickListener(this);
		parti1_hold = ((Button)findViewById(R.id.parti1_hold));
		parti1_hold.setOnClickListener(this);
		parti1_talk = ((Button)findViewById(R.id.parti1_talk));
		parti1_talk.setOnClickListener(this);
		parti1_drop = ((Button)findViewById(R.id.parti1_drop));
		parti1_drop.setOnClickListener(this);
		
		parti2_num = ((EditText)findViewById(R.id.parti2_num));
		parti2_call = ((Button)findViewById(R.id.parti2_call));
		parti2_call.setOnClickListener(this);
		parti2_hold = ((Button)findViewById(R.id.parti2_hold));
		parti2_hold.setOnClickListener(this);
		parti2_talk = ((Button)findViewById(R.id.parti2_talk));
		parti2_talk.setOnClickListener(this);
		parti2_drop = ((Button)findViewById(R.id.parti2_drop));
		parti2_drop.setOnClickListener(this);
		
		parti3_num = ((EditText)findViewById(R.id.parti3_num));
		parti3_call = ((Button)findViewById(R.id.parti3_call));
		parti3_call.setOnClickListener(this);
		parti3_hold = ((Button)findViewById(R.id.parti3_hold));
		parti3_hold.setOnClickListener(this);
		parti3_talk = ((Button)findViewById(R.id.parti3_talk));
		parti3_talk.setOnClickListener(this);
		parti3_drop = ((Button)findViewById(R.id.parti3_drop));
		parti3_drop.setOnClickListener(this);
		
		parti4_num = ((EditText)findViewById(R.id.parti4_num));
		parti4_call = ((Button)findViewById(R.id.parti4_call));
		parti4_call.setOnClickListener(this);
		parti4_hold = ((Button)findViewById(R.id.parti4_hold));
		parti4_hold.setOnClickListener(this);
		parti4_talk = ((Button)findViewById(R.id.parti4_talk));
		parti4_talk.setOnClickListener(this);
		parti4_drop = ((Button)findViewById(R.id.parti4_drop));
		parti4_drop.setOnClickListener(this);
		
		start_conf = ((Button)findViewById(R.id.btn_start_conf));
		start_conf.setOnClickListener(this);
		hold_conf = ((Button)findViewById(R.id.btn_hold_conf));
		hold_conf.setOnClickListener(this);
		talk_conf = ((Button)findViewById(R.id.btn_talk_conf));
		talk_conf.setOnClickListener(this);
		drop_conf = ((Button)findViewById(R.id.btn_drop_conf));
		drop_conf.setOnClickListener(this);
		add_conf_part = ((Button)findViewById(R.id.btn_add_conf_part));
		add_conf_part.setOnClickListener(this);
		drop_conf_part = ((Button)findViewById(R.id.btn_drop_conf_part));
		drop_conf_part.setOnClickListener(this);
		
		//Data Storage
		dataStorage = new DataManipulate(this);
		
		// Pre-fills four slots because dialAsyncTask uses ArrayList.set, which throws
		// IndexOutOfBoundsException on a slot that does not exist yet; reads in onClick also rely
		// on index 0 to 3 being present.
		parti_callid = new ArrayList<String>();
		for(int i=0; i<4; i++){
			parti_callid.add("");
		}
	}
	
	/**
	 * The call buttons read the typed number and pass it to dialAsyncTask; the hold, talk and drop
	 * buttons read the stored call id for their row; the conference buttons either build a joined
	 * id list or send nothing. Unmatched ids fall through to default and do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.parti1_call:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 1 call clicked");
			String callee = parti1_num.getText().toString();
			if(Constants.release == false)
				Log.d("IFMC", "Parti 1 calling " + callee);
			
			// The participant number is passed 1-based beside the callee inside an Object array;
			// dialAsyncTask casts it back to Integer and subtracts 1 to find the slot.
			new dialAsyncTask().execute(new Object[]{callee, 1});
		}
		break;
		case R.id.parti2_call:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 2 call clicked");
			String callee = parti2_num.getText().toString();
			if(Constants.release == false)
				Log.d("IFMC", "Parti 2 calling " + callee);
			
			new dialAsyncTask().execute(new Object[]{callee, 2});
		}
		break;
		case R.id.parti3_call:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 3 call clicked");
			String callee = parti3_num.getText().toString();
			if(Constants.release == false)
				Log.d("IFMC", "Parti 3 calling " + callee);
			
			new dialAsyncTask().execute(new Object[]{callee, 3});
		}
		break;
		case R.id.parti4_call:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 4 call clicked");
			String callee = parti4_num.getText().toString();
			if(Constants.release == false)
				Log.d("IFMC", "Parti 4 calling " + callee);
			
			new dialAsyncTask().execute(new Object[]{callee, 4});
		}
		break;
		case R.id.parti1_hold:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 1 hold clicked");
			
			// Slot 0 belongs to participant 1; if that row was never dialled the empty string is
			// sent as the call id.
			String callid = parti_callid.get(0);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 1 holding " + callid);
			
			new holdAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti2_hold:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 2 hold clicked");
			
			String callid = parti_callid.get(1);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 2 holding " + callid);
			
			new holdAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti3_hold:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 3 hold clicked");
			
			String callid = parti_callid.get(2);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 3 holding " + callid);
			
			new holdAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti4_hold:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 4 hold clicked");
			
			String callid = parti_callid.get(3);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 4 holding " + callid);
			
			new holdAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti1_talk:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 1 talk clicked");
			
			String callid = parti_callid.get(0);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 1 talking " + callid);
			
			new talkAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti2_talk:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 2 talk clicked");
			
			String callid = parti_callid.get(1);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 2 talking " + callid);
			
			new talkAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti3_talk:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 3 talk clicked");
			
			String callid = parti_callid.get(2);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 3 talking " + callid);
			
			new talkAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti4_talk:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 4 talk clicked");
			
			String callid = parti_callid.get(3);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 4 talking " + callid);
			
			new talkAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti1_drop:
			{
				if(Constants.release == false)
					Log.d("IFMC", "Parti 1 drop clicked");
				
				String callid = parti_callid.get(0);
				
				if(Constants.release == false)
					Log.d("IFMC", "Parti 1 droping " + callid);
				
				new dropAsyncTask().execute(new String[]{callid});
			}
			break;
		case R.id.parti2_drop:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 2 drop clicked");
			
			String callid = parti_callid.get(1);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 2 droping " + callid);
			
			new dropAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti3_drop:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 3 drop clicked");
			
			String callid = parti_callid.get(2);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 3 droping " + callid);
			
			new dropAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.parti4_drop:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Parti 4 drop clicked");
			
			String callid = parti_callid.get(3);
			
			if(Constants.release == false)
				Log.d("IFMC", "Parti 4 droping " + callid);
			
			new dropAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.btn_start_conf:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Start Conference");
			// Joins every filled slot with ";" as a separator. Example: slots "a", "", "b", ""
			// give "a;b;", and the trailing separator is cut below to give "a;b".
			String callidStr = "";
			for(int i=0; i<parti_callid.size(); i++){
				// Unset slots hold the same "" literal that onCreate stored, and Java interns
				// string literals, so this reference test skips them; call ids set by a dial are
				// different objects and pass.
				if(parti_callid.get(i) != null && parti_callid.get(i) != ""){
					callidStr += parti_callid.get(i) + ";";
				}
			}
			if(Constants.release == false)
				Log.d("IFMC", "callidStr: " + callidStr);
			// With no dialled participant the string stays empty, no task starts and no dialog
			// appears; otherwise the last character, always the trailing ";", is removed before
			// sending.
			if(callidStr.length() != 0){
				callidStr = callidStr.substring(0, callidStr.length()-1);
				if(Constants.release == false)
					Log.d("IFMC", "Starting Conf: " + callidStr);
				new startConfAsyncTask().execute(new String[]{callidStr});
			}
		}
		break;
		case R.id.btn_hold_conf:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Hold Conference");
			// The hold, talk and drop conference tasks take no parameters, so execute() is called
			// with none and the platform call identifies the conference from the credentials
			// alone.
			new holdConfAsyncTask().execute();
		}
		break;
		case R.id.btn_talk_conf:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Talk Conference");
			new talkConfAsyncTask().execute();
		}
		break;
		case R.id.btn_drop_conf:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Drop Conference");
			new dropConfAsyncTask().execute();
		}
		break;
		case R.id.btn_add_conf_part:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Add Conference Participant");
			// Both add-participant and drop-participant send only participant 1's call id from
			// slot 0, whichever other rows are filled.
			String callid = parti_callid.get(0);
			new addConfPartAsyncTask().execute(new String[]{callid});
		}
		break;
		case R.id.btn_drop_conf_part:
		{
			if(Constants.release == false)
				Log.d("IFMC", "Drop Conference Participant");
			String callid = parti_callid.get(0);
			new dropConfPartAsyncTask().execute(new String[]{callid});
		}
		break;
		default:
			break;
		}
	}
	
	/**
	 * Builds an OK-only alert for each known id; under the Activity managed-dialog mechanism the
	 * dialog for an id is created on its first showDialog call and reused for later calls with the
	 * same id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		AlertDialog alert = null;
		
		switch(id){
		case DIAL_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_dial_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case DIAL_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_dial_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case HOLD_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_hold_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case HOLD_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_hold_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case TALK_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_talk_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case TALK_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_talk_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case DROP_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_drop_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case DROP_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_drop_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_START_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_start_conf_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_START_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_start_conf_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_HOLD_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_hold_conf_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_HOLD_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_hold_conf_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_TALK_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_talk_conf_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_TALK_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_talk_conf_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_DROP_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_drop_conf_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_DROP_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_drop_conf_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_DROP_PART_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_drop_conf_part_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_DROP_PART_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_drop_conf_part_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_ADD_PART_SUCCESSFUL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_add_conf_part_successful)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		case CONF_ADD_PART_FAIL:
			builder = new AlertDialog.Builder(this);
			alert = builder.setMessage(R.string.conference_add_conf_part_fail)
						   .setPositiveButton("OK", null)
						   .create();
			break;
		default:
			break;
		}
		// For an id not listed above alert stays null and null is returned.
		return alert;
	}
	
	/**
	 * Creates a new dialog only when none is held or the held one is no longer showing, so a
	 * second dial click while one is visible keeps the existing dialog; the other show helpers
	 * below follow the same rule with their own field and message.
	 */
	private void showDialingDialog(){
		if(mDialingDialog == null || mDialingDialog != null && mDialingDialog.isShowing() == false){
			mDialingDialog = ProgressDialog.show(ConferenceActivity.this, null, "Dialing...");
		}
	}
	
	/**
	 * Nulls the field after dismissing so the next show call creates a fresh dialog; it does
	 * nothing when no dialog is held or it is already hidden, and the other dismiss helpers work
	 * the same way.
	 */
	private void dismissDialingDialog(){
		if(mDialingDialog != null && mDialingDialog.isShowing()){  
			mDialingDialog.dismiss();
			mDialingDialog = null;
		}  
	}
	
	private void showHoldingDialog(){
		if(mHoldingDialog == null || mHoldingDialog != null && mHoldingDialog.isShowing() == false){
			mHoldingDialog = ProgressDialog.show(ConferenceActivity.this, null, "Holding...");
		}
	}
	
	private void dismissHoldingDialog(){
		if(mHoldingDialog != null && mHoldingDialog.isShowing()){  
			mHoldingDialog.dismiss();
			mHoldingDialog = null;
		}  
	}
	
	private void showTalkingDialog(){
		if(mTalkingDialog == null || mTalkingDialog != null && mTalkingDialog.isShowing() == false){
			mTalkingDialog = ProgressDialog.show(ConferenceActivity.this, null, "Resuming...");
		}
	}
	
	private void dismissTalkingDialog(){
		if(mTalkingDialog != null && mTalkingDialog.isShowing()){  
			mTalkingDialog.dismiss();
			mTalkingDialog = null;
		}  
	}
	
	private void showDropingDialog(){
		if(mDropingDialog == null || mDropingDialog != null && mDropingDialog.isShowing() == false){
			mDropingDialog = ProgressDialog.show(ConferenceActivity.this, null, "Droping...");
		}
	}
	
	private void dismissDropingDialog(){
		if(mDropingDialog != null && mDropingDialog.isShowing()){  
			mDropingDialog.dismiss();
			mDropingDialog = null;
		}  
	}
	
	/**
	 * Paired with startConfAsyncTask, which shows this dialog before sending the joined call-id
	 * string and dismisses it in onPostExecute.
	 */
	private void showStartingConfDialog(){
		if(mStartingConfDialog == null || mStartingConfDialog != null && mStartingConfDialog.isShowing() == false){
			mStartingConfDialog = ProgressDialog.show(ConferenceActivity.this, null, "Starting Conference...");
		}
	}
	
	private void dismissStartingConfDialog(){
		if(mStartingConfDialog != null && mStartingConfDialog.isShowing()){  
			mStartingConfDialog.dismiss();
			mStartingConfDialog = null;
		}  
	}
	
	private void showHoldingConfDialog(){
		if(mHoldingConfDialog == null || mHoldingConfDialog != null && mHoldingConfDialog.isShowing() == false){
			mHoldingConfDialog = ProgressDialog.show(ConferenceActivity.this, null, "Holding Conference...");
		}
	}
	
	private void dismissHoldingConfDialog(){
		if(mHoldingConfDialog != null && mHoldingConfDialog.isShowing()){  
			mHoldingConfDialog.dismiss();
			mHoldingConfDialog = null;
		}  
	}
	
	private void showTalkingConfDialog(){
		if(mTalkingConfDialog == null || mTalkingConfDialog != null && mTalkingConfDialog.isShowing() == false){
			mTalkingConfDialog = ProgressDialog.show(ConferenceActivity.this, null, "Resuming Conference...");
		}
	}
	
	private void dismissTalkingConfDialog(){
		if(mTalkingConfDialog != null && mTalkingConfDialog.isShowing()){  
			mTalkingConfDialog.dismiss();
			mTalkingConfDialog = null;
		}  
	}
	
	private void showDropingConfDialog(){
		if(mDropingConfDialog == null || mDropingConfDialog != null && mDropingConfDialog.isShowing() == false){
			mDropingConfDialog = ProgressDialog.show(ConferenceActivity.this, null, "Droping Conference...");
		}
	}
	
	private void dismissDropingConfDialog(){
		if(mDropingConfDialog != null && mDropingConfDialog.isShowing()){  
			mDropingConfDialog.dismiss();
			mDropingConfDialog = null;
		}  
	}
	
	/**
	 * Paired with dropConfPartAsyncTask; addConfPartAsyncTask uses the helper pair that follows.
	 */
	private void showDropingConfPartDialog(){
		if(mDropingConfPartDialog == null || mDropingConfPartDialog != null && mDropingConfPartDialog.isShowing() == false){
			mDropingConfPartDialog = ProgressDialog.show(ConferenceActivity.this, null, "Droping Callee...");
		}
	}
	
	private void dismissDropingConfPartDialog(){
		if(mDropingConfPartDialog != null && mDropingConfPartDialog.isShowing()){  
			mDropingConfPartDialog.dismiss();
			mDropingConfPartDialog = null;
		}  
	}
	
	private void showAddingConfPartDialog(){
		if(mAddingConfPartDialog == null || mAddingConfPartDialog != null && mAddingConfPartDialog.isShowing() == false){
			mAddingConfPartDialog = ProgressDialog.show(ConferenceActivity.this, null, "Adding Callee...");
		}
	}
	
	private void dismissAddingConfPartDialog(){
		if(mAddingConfPartDialog != null && mAddingConfPartDialog.isShowing()){  
			mAddingConfPartDialog.dismiss();
			mAddingConfPartDialog = null;
		}  
	}
	
	/**
	 * Calls every dismiss helper in turn; each one does nothing for a kind that is not showing, so
	 * calling this with any mix of open dialogs is harmless.
	 */
	@SuppressWarnings("unused")
	private void dismissAllDialog(){
		dismissDialingDialog();
		dismissHoldingDialog();
		dismissTalkingDialog();
		dismissDropingDialog();
		dismissStartingConfDialog();
		dismissHoldingConfDialog();
		dismissTalkingConfDialog();
		dismissDropingConfDialog();
		dismissDropingConfPartDialog();
		dismissAddingConfPartDialog();
	}
	
	/**
	 * Adds a participant to the conference: onPreExecute runs on the UI thread and shows the
	 * progress dialog, doInBackground makes the blocking platform call, and onPostExecute back on
	 * the UI thread dismisses it and shows the result alert.
	 */
	public class addConfPartAsyncTask extends AsyncTask<String, Void, CommonXmlResult>{
		/**
		 * Holds the last platform reply; onPostExecute reads its own parameter, which is the same
		 * object returned by doInBackground.
		 */
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showAddingConfPartDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(String... params) {
			// Only the first parameter is read; onClick always passes a one-element array holding
			// slot 0's call id.
			String callid = params[0];
			if(Constants.release == false)
				Log.d("IFMC", "Conf===callid = " + callid);
			result = PlatformAPI.confAddPart(	dataStorage.getPID(),
												dataStorage.getUID(),
												dataStorage.getPwd(),
												dataStorage.getBwUsername(),
												dataStorage.getBwPassword(),
												callid,
												dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissAddingConfPartDialog();
			// Success means a reply object exists and its result code is exactly the string "0";
			// any other code, or a null reply, shows the failure alert.
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Add conf part result is successful");
				showDialog(CONF_ADD_PART_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Add conf part result is failed");
				showDialog(CONF_ADD_PART_FAIL);
			}
		}
	}
	
	/**
	 * Removes a participant from the conference using the same background flow and success rule as
	 * addConfPartAsyncTask, with its own progress dialog and alert ids.
	 */
	public class dropConfPartAsyncTask extends AsyncTask<String, Void, CommonXmlResult>{
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showDropingConfPartDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(String... params) {
			String callid = params[0];
			if(Constants.release == false)
				Log.d("IFMC", "Conf===callid = " + callid);
			result = PlatformAPI.confDropPart(	dataStorage.getPID(),
												dataStorage.getUID(),
												dataStorage.getPwd(),
												dataStorage.getBwUsername(),
												dataStorage.getBwPassword(),
												callid,
												dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissDropingConfPartDialog();
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Drop conf part result is successful");
				showDialog(CONF_DROP_PART_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Drop conf part result is failed");
				showDialog(CONF_DROP_PART_FAIL);
			}
		}
	}
	
	/**
	 * Ends the whole conference; it sends only credentials and the device PIN, no call id.
	 */
	public class dropConfAsyncTask extends AsyncTask<Void, Void, CommonXmlResult>{
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showDropingConfDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(Void... params) {
			result = PlatformAPI.confDrop(	dataStorage.getPID(),
											dataStorage.getUID(),
											dataStorage.getPwd(),
											dataStorage.getBwUsername(),
											dataStorage.getBwPassword(),
											dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissDropingConfDialog();
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Drop conf result is successful");
				showDialog(CONF_DROP_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Drop conf result is failed");
				showDialog(CONF_DROP_FAIL);
			}
		}
	}
	
	/**
	 * Resumes the conference from hold, sending only credentials and the device PIN, and reports
	 * through the CONF_TALK alert pair.
	 */
	public class talkConfAsyncTask extends AsyncTask<Void, Void, CommonXmlResult>{
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showTalkingConfDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(Void... params) {
			result = PlatformAPI.confTalk(	dataStorage.getPID(),
											dataStorage.getUID(),
											dataStorage.getPwd(),
											dataStorage.getBwUsername(),
											dataStorage.getBwPassword(),
											dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissTalkingConfDialog();
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Talk conf result is successful");
				showDialog(CONF_TALK_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Talk conf result is failed");
				showDialog(CONF_TALK_FAIL);
			}
		}
	}
	
	/**
	 * Puts the whole conference on hold, sending only credentials and the device PIN, and reports
	 * through the CONF_HOLD alert pair.
	 */
	public class holdConfAsyncTask extends AsyncTask<Void, Void, CommonXmlResult>{
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showHoldingConfDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(Void... params) {
			result = PlatformAPI.confHold(	dataStorage.getPID(),
											dataStorage.getUID(),
											dataStorage.getPwd(),
											dataStorage.getBwUsername(),
											dataStorage.getBwPassword(),
											dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissHoldingConfDialog();
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Hold conf result is successful");
				showDialog(CONF_HOLD_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Hold conf result is failed");
				showDialog(CONF_HOLD_FAIL);
			}
		}
		
	}
	
	/**
	 * Starts a conference from the ";"-joined call-id string built in onClick, for example "a;b"
	 * when slots 0 and 2 hold "a" and "b".
	 */
	public class startConfAsyncTask extends AsyncTask<String, Void, CommonXmlResult>{
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showStartingConfDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(String... params) {
			String callidStr = params[0];
			if(Constants.release == false)
				Log.d("IFMC", "Conf===callid = " + callidStr);
			result = PlatformAPI.confStart(	dataStorage.getPID(),
											dataStorage.getUID(),
											dataStorage.getPwd(),
											dataStorage.getBwUsername(),
											dataStorage.getBwPassword(),
											callidStr,
											dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissStartingConfDialog();
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Start conf result is successful");
				showDialog(CONF_START_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Start conf result is failed");
				showDialog(CONF_START_FAIL);
			}
		}
	}
	
	/**
	 * Drops one participant's call using the call id read from that row's slot; the slot keeps its
	 * old id after the drop because nothing here clears it.
	 */
	public class dropAsyncTask extends AsyncTask<String, Void, CommonXmlResult>{
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showDropingDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(String... params) {
			String callid = params[0];
			if(Constants.release == false)
				Log.d("IFMC", "Conf===callid = " + callid);
			result = PlatformAPI.callDrop(	dataStorage.getPID(),
											dataStorage.getUID(),
											dataStorage.getPwd(),
											dataStorage.getBwUsername(),
											dataStorage.getBwPassword(),
											callid,
											dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissDropingDialog();
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Droping result is successful");
				showDialog(DROP_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Droping result is failed");
				showDialog(DROP_FAIL);
			}
		}
	}
	
	/**
	 * Takes one participant's call off hold by call id and reports through the TALK alert pair.
	 */
	public class talkAsyncTask extends AsyncTask<String, Void, CommonXmlResult>{
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showTalkingDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(String... params) {
			String callid = params[0];
			if(Constants.release == false)
				Log.d("IFMC", "Conf===callid = " + callid);
			result = PlatformAPI.callTalk(	dataStorage.getPID(),
											dataStorage.getUID(),
											dataStorage.getPwd(),
											dataStorage.getBwUsername(),
											dataStorage.getBwPassword(),
											callid,
											dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissTalkingDialog();
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Talking result is successful");
				showDialog(TALK_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Talking result is failed");
				showDialog(TALK_FAIL);
			}
		}
	}
	
	/**
	 * Puts one participant's call on hold by call id and reports through the HOLD alert pair.
	 */
	public class holdAsyncTask extends AsyncTask<String, Void, CommonXmlResult>{
		CommonXmlResult result = null;
		@Override
		protected void onPreExecute() {
			showHoldingDialog();
			super.onPreExecute();
		}

		@Override
		protected CommonXmlResult doInBackground(String... params) {
			String callid = params[0];
			if(Constants.release == false)
				Log.d("IFMC", "Conf===callid = " + callid);
			result = PlatformAPI.callHold(	dataStorage.getPID(),
											dataStorage.getUID(),
											dataStorage.getPwd(),
											dataStorage.getBwUsername(),
											dataStorage.getBwPassword(),
											callid,
											dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			
			return result;
		}

		@Override
		protected void onPostExecute(CommonXmlResult result) {
			super.onPostExecute(result);
			dismissHoldingDialog();
			if(result != null && "0".equals(result.getResultCode())){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Holding result is successful");
				showDialog(HOLD_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Holding result is failed");
				showDialog(HOLD_FAIL);
			}
		}
	}
	
	/**
	 * Dials a callee and records the returned call id; unlike the other tasks it returns an
	 * Integer status (0 success, 1 failure) and keeps the full ConferenceInfo only in its field.
	 */
	public class dialAsyncTask extends AsyncTask<Object, Void, Integer>{
		
		/**
		 * Reply from callDial carrying the result code, message and, on success, the call id that
		 * the other tasks later send.
		 */
		ConferenceInfo result = null;
		
		@Override
		protected void onPreExecute() {
			showDialingDialog();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			String callee = (String)params[0];
			// Unboxes the 1-based participant number; it must be an Integer in the range 1 to 4,
			// matching the four slots filled in onCreate.
			int partiIndex = (Integer)params[1];
			if(Constants.release == false)
				Log.d("IFMC", "Conf===caller(UID) = " + dataStorage.getUID());
			result = PlatformAPI.callDial(	dataStorage.getPID(),
											dataStorage.getUID(),
											dataStorage.getPwd(),
											dataStorage.getBwUsername(),
											dataStorage.getBwPassword(),
											callee,
											dataStorage.getDevicePin());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result code = " + result.getResultCode());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result Message = " + result.getMessage());
			if(Constants.release == false)
				Log.d("IFMC", "Conf===result callid = " + result.getCallid());
			// Uses the same rule as the other tasks: the reply code must equal "0" for the call id
			// to be stored.
			if(result != null && result.getResultCode().equals("0")){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Result is successful");
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Callid = " + result.getCallid());
				// Stores the new call id in the participant's slot. Example: participant 3 dials,
				// partiIndex is 3, so slot 2 is overwritten, and hold, talk and drop for row 3
				// then send this id.
				parti_callid.set(partiIndex-1, result.getCallid());
				// Returning 0 routes onPostExecute to the success alert; every other path returns
				// 1.
				return 0;
			}
			if(Constants.release == false)
				Log.d("IFMC", "Conf===Result is failed");
			return 1;
		}

		@Override
		protected void onPostExecute(Integer totalResult) {
			super.onPostExecute(totalResult);
			if(Constants.release == false)
				Log.d("IFMC", "Conf===Result = " + totalResult);
			
			dismissDialingDialog();
			// equals(0) autoboxes 0 to an Integer and compares values, so only the 0 returned
			// after a stored call id shows DIAL_SUCCESSFUL.
			if(totalResult.equals(0)){
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Result is successful");
				showDialog(DIAL_SUCCESSFUL);
			} else {
				if(Constants.release == false)
					Log.d("IFMC", "Conf===Result is failed");
				showDialog(DIAL_FAIL);
			}
		}
	}
}
