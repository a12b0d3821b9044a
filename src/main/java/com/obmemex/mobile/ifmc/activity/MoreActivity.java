/*
 * Menu screen, hosted as a tab, whose rows each open another activity, most with
 * FLAG_ACTIVITY_NO_HISTORY so they leave no back-stack entry. Settings starts for a result under
 * REQUEST_LOGOUT and voicemail under 1001. onActivityResult turns a settings OK into a fresh
 * LoginActivity carrying the returned LOGIN_ID. A voicemail OK becomes a dial request, handed to
 * DialPadActivity through its static resumeBundle before the parent tab host switches to the
 * "keypad" tab.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.obmemex.mobile.ifmc.ConferenceActivity;
import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.R;

public class MoreActivity extends Activity{
	/**
	 * Request code for the settings screen; an OK result from it is handled as a logout that
	 * routes to the login screen.
	 */
	public static int REQUEST_LOGOUT = 1201;
	private RelativeLayout relativeLayoutNumberList;
	private RelativeLayout relativeLayoutSetting;
	private RelativeLayout relativeLayoutHelp;
	private RelativeLayout relativeLayoutTutorial;
	private RelativeLayout relativeLayoutAboutUs;
	private RelativeLayout relativeLayoutVoicemail;
	private RelativeLayout relativeLayoutConference;
	private RelativeLayout relativeLayoutUserGuide;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more);
		
		relativeLayoutNumberList = (RelativeLayout) findViewById(R.id.relativeLayout_number_list);
		relativeLayoutNumberList.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						PhoneNoListActivity.class);
				// Passes "MORE" under the "FROM" extra; the tutorial and about-us rows pass the
				// same value.
				intent.putExtra("FROM", "MORE"); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		});

		relativeLayoutSetting = (RelativeLayout) findViewById(R.id.relativeLayout_setting);
		relativeLayoutSetting.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						SettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// Started for a result so onActivityResult can react to a logout; NO_HISTORY drops
				// the settings screen once the user leaves it.
				startActivityForResult(intent, REQUEST_LOGOUT);
			}
		});

		relativeLayoutHelp = (RelativeLayout) findViewById(R.id.relativeLayout_help);
		relativeLayoutHelp.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, 
						HelpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);	
			}
		});

		relativeLayoutTutorial = (RelativeLayout) findViewById(R.id.relativeLayout_tutorial);
		relativeLayoutTutorial.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						TutorialActivity.class);
				intent.putExtra("FROM", "MORE"); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);					
			}
		});
			
		relativeLayoutAboutUs = (RelativeLayout) findViewById(R.id.relativeLayout_aboutus);
		relativeLayoutAboutUs.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AboutUsActivity.class);
				intent.putExtra("FROM", "MORE"); 					
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);					
				startActivity(intent);		
			}
		});
		relativeLayoutVoicemail = (RelativeLayout) findViewById(R.id.relativeLayout_voicemail);
		relativeLayoutVoicemail.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, VoicemailActivityLite.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// 1001 is the voicemail request code matched in onActivityResult.
				startActivityForResult(intent, 1001);

			}
		});
		relativeLayoutConference = (RelativeLayout) findViewById(R.id.relativeLayout_conference);
		relativeLayoutConference.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other rows, no NO_HISTORY flag is set, so the conference screen stays
				// on the back stack.
				Intent intent = new Intent(MoreActivity.this, ConferenceActivity.class);
				startActivity(intent);
			}
		});
		
		//--quick user guidance ----
		relativeLayoutUserGuide = (RelativeLayout) findViewById(R.id.relativeLayout_user_guide);
		relativeLayoutUserGuide.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, UserGuideActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGOUT && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(MoreActivity.this,
					LoginActivity.class);
			// Requires an OK result to carry extras holding LOGIN_ID. Finishing here leaves the
			// login screen in front.
			intent.putExtra("LOGIN_ID", data.getExtras().getString("LOGIN_ID")); 
			startActivity(intent);
			finish();
		}
		// A voicemail OK without data closes this screen. With data, the returned
		// CONTACT_RESULT_NUMBER is queued as a "dial" action for the keypad tab.
		if(requestCode == 1001 && resultCode == Activity.RESULT_OK){
			if(data == null){
				this.finish();
			}else{
				// The static bundle is filled before the tab switch below, so it is already set
				// when the keypad tab becomes current. This and the Back handling need the
				// activity to run inside a TabActivity parent.
				DialPadActivity.resumeBundle = new Bundle();
				DialPadActivity.resumeBundle.putString("action", "dial");
				DialPadActivity.resumeBundle.putString("number", data.getStringExtra("CONTACT_RESULT_NUMBER"));
				((TabActivity)getParent()).getTabHost().setCurrentTabByTag("keypad");
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back switches to the keypad tab instead of finishing. Other keys get their default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			((TabActivity)this.getParent()).getTabHost().setCurrentTabByTag("keypad");
			return true;
		}
	
		return super.onKeyDown(keyCode, event);
	}
}
