package com.obmemex.mobile.ifmc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obmemex.mobile.ifmc.activity.LoginActivity;
import com.obmemex.mobile.ifmc.util.AppUtil;

/**
 * Terms and conditions, shown on the first start until accepted. Accepting stores
 * "firstTimeStartCS" = false, which StartupActivity reads, and opens the login; declining leaves
 * the app.
 */
public class TAndCActivityLite extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.hideTitle(this);
		setContentView(R.layout.t_and_c);

		Button acceptButton = (Button) findViewById(R.id.accept_button);
		Button declineButton = (Button) findViewById(R.id.decline_button);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
				sp.edit().putBoolean("firstTimeStartCS", false).commit();
				startActivity(new Intent(TAndCActivityLite.this, LoginActivity.class));
				finish();
			}
		});

		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
