/*
 * Shows the about screen and fills its version label with the installed version name of this app's
 * own package, read through the package manager. If that lookup throws NameNotFoundException, the
 * label falls back to 1.0.0. Builds where Constants.release is false also get " UAT" appended.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.util.Constants;


public class AboutUsActivity extends Activity {

	private TextView versionTextView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_aboutus);
        
        versionTextView = (TextView) findViewById(R.id.aboutus_app_version_id);
        
        // Fallback version, kept only when getPackageInfo throws below.
        String versionName = "1.0.0";
        try{
	        // The component is used only for its package name, which is this app's own package.
	        ComponentName comp = new ComponentName(this, HelpActivity.class);
	        PackageInfo pinfo =
	        getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        versionName = pinfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
        }
        versionTextView.setText(getString(R.string.help_app_version,versionName));
        if (!Constants.release) {
        	// Replaces the text set just above, so a non-release build shows the same version
        	// string followed by UAT.
        	versionTextView.setText(getString(R.string.help_app_version,versionName) + " UAT");
        }
        
        
    }
}
