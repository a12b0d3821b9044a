/*
 * Shows a message dialog that cannot be dismissed by back or an outside tap. The activity finishes
 * only when OK is pressed.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obmemex.mobile.ifmc.R;

public class TransparentActivityAlertNativeIncall extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Because setCancelable(false) is used, the OK button is the only exit from this activity.
		new AlertDialog.Builder(this)
				.setMessage(R.string.ifmc_native_incall)

				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int whichButton) {

								// finish
								finish();
							}
						}).setCancelable(false).show();
	}
}
