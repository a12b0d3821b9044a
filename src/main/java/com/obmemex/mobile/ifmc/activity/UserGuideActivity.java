/*
 * Shows the user guide bundled as an HTML file in the app's assets, in a WebView with built-in
 * zoom controls.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obmemex.mobile.ifmc.R;

public class UserGuideActivity extends Activity {
	
	private WebView userGuideWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_guide);
		
		userGuideWebView = (WebView) findViewById(R.id.user_guide_webview);
		userGuideWebView.getSettings().setBuiltInZoomControls(true);
		userGuideWebView.loadUrl("file:///android_asset/user_guide/UserGuide.html");
	}
}
