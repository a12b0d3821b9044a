/*
 * Acts as a prompt-only screen whose dialog is chosen in onStart from the alert_type extra:
 * disable_roaming asks whether to stop the service, and roaming asks whether to use it.
 * DataManipulate, created in onCreate, supplies the stored call-forward and login flags that the
 * Yes and OK buttons check. Confirming the disable prompt runs MyAsyncTask, which shows a spinner,
 * waits three seconds off the UI thread and then shows a notice about cancelling call forwarding.
 * Cancel on either prompt finishes the activity.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.Constants;


public class AlertActivity extends Activity {

	private static final String debug_tag = "AlertActivity";
	private DataManipulate dm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dm = new DataManipulate(this);
		
	}

	@Override
	protected void onStart(){
		
		// check Extras
    	Bundle extras = getIntent().getExtras(); 
    	// Starts empty so the equals checks below never see null; a missing extra or any type
    	// other than the two known values shows no dialog at all.
    	String alertType = "";
    	if(extras != null) {
    		alertType = extras.getString("alert_type", "");
    	}
    	
    	if (!Constants.release) {
    		Log.d("IFMC", alertType);
    	}
    	
		super.onStart();
		if (alertType.equals("disable_roaming")) {
			if (!Constants.release) {
				Log.d(debug_tag, "ALERT_TO_CANCEL_SERVICE");
			}
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
			.setMessage(R.string.alert_prompt_disableRoaming)
			.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The background task runs only when the stored call-forward flag is not
					// exactly YES; in both cases the activity stays open after this button.
					if (!dm.getMobileCallForward().equals("YES")) {
						new MyAsyncTask().execute();
					}
				}
				}
			)
			.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                	
				public void onClick(DialogInterface dialog, int which) {

					finish();
				}
			})
			.create().show();
		}else if (alertType.equals("roaming")) {
			if (!Constants.release) {
				Log.d("IFMC", "ALERT_TO_USE_SERVICE");
			}
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
			.setMessage(R.string.alert_prompt_enableRoaming)
			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                		// Logged-in users go straight to the main tab screen and everyone else
                		// goes to login; this activity itself is not finished here.
                		if (dm.getIsLogin().equals("YES")) {
                			startActivity(new Intent(AlertActivity.this,IFMCMainTabActivity.class));
                		} else {
                			startActivity(new Intent(AlertActivity.this, LoginActivity.class));
                		}
                    
                }
			})
     		.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            	
    			public void onClick(DialogInterface dialog, int which) {

    				finish();
    			}
    		})
			.create().show();
		}
		
		
		
	}
	
	
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}

	/**
	 * A non-static inner class, so it can use the activity's getString and pass the activity as
	 * the context for its dialogs.
	 */
	class MyAsyncTask extends AsyncTask<Void,Void,Integer> {
		
		private static final int SHOW_FINISH = 1;
		private ProgressDialog progressDlg;
	
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The three-second sleep is the whole background step; an interrupt only cuts it
				// short, and SHOW_FINISH is still returned.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return SHOW_FINISH;
		}
		
		protected void onPostExecute(Integer v) {
			super.onPostExecute(v);	
			if (progressDlg != null) {
				progressDlg.dismiss();
			}
					
			// doInBackground always returns SHOW_FINISH, so this notice appears every time the
			// task completes.
			if (v==SHOW_FINISH){
				String msg = getString(R.string.alert_prompt_cancel_call_forward);
				new AlertDialog.Builder(AlertActivity.this)
				.setTitle(R.string.app_name)
				.setMessage(msg)
				.setPositiveButton(R.string.common_ok, null)
				.create().show();
			}
		}
		
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			showProgressDlg();
		}
		
		/**
		 * The spinner cannot be cancelled, so it stays up until onPostExecute dismisses it.
		 */
		protected void showProgressDlg() {
			progressDlg = new ProgressDialog(AlertActivity.this);
			progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDlg.setMessage(getString(R.string.common_processing_msg));
			progressDlg.setProgress(100);
			progressDlg.setIndeterminate(false);
			progressDlg.setCancelable(false);
			progressDlg.show();
		}
	  }	
	
	

}
