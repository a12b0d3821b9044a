/*
 * Displays the FAQ page bundled in the app's assets in a zoomable WebView.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obmemex.mobile.ifmc.R;


public class HelpActivity extends Activity {

	private WebView helpFaqWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		helpFaqWebView = (WebView) findViewById(R.id.help_faq_webview);
		helpFaqWebView.getSettings().setBuiltInZoomControls(true);
		helpFaqWebView.loadUrl("file:///android_asset/FAQ.html");
					
	}
	
}
