package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Stand-in for Linphone's in-call screen (not served by any registry), built in code: the current
 * call's remote party and state, the "message" extra if given, and a button that hangs up.
 * It closes when there is no call.
 */
public class InCallScreen extends Activity {
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		layout.addView(status);
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			TextView messageView = new TextView(this);
			messageView.setText(message);
			layout.addView(messageView);
		}
		Button hangUp = new Button(this);
		hangUp.setText("Hang up");
		hangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LinphoneService.isready()) {
					LinphoneCore lc = LinphoneService.getLc();
					LinphoneCall call = lc.getCurrentCall();
					if (call != null) {
						lc.terminateCall(call);
					}
				}
				finish();
			}
		});
		layout.addView(hangUp);
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneCall call = LinphoneService.isready() ? LinphoneService.getLc().getCurrentCall() : null;
		if (call == null) {
			finish();
			return;
		}
		status.setText(call.getRemoteAddress().getUserName() + "\n" + call.getState());
	}
}
