/*
 * Compares the installed app's version name with the Android version string from DataManipulate
 * and returns one of the three status codes. Only the first two dot-separated numbers, major and
 * minor, are compared. A larger server major means expired, an equal major with a larger server
 * minor means available, and anything else means up to date.
 */
package com.obmemex.mobile.ifmc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obmemex.mobile.ifmc.api.DataManipulate;

public class VersionUtil {

	public static final int VERSION_UP_TO_DATE = 1;
	public static final int VERSION_AVAILABLE = 2;
	public static final int VERSION_EXPIRED = 3;
	
	public static final int getAppVersionStatus(Context context) 
	{
		DataManipulate ds = new DataManipulate(context);
		String clientAppVersion = "1.0.0";
		String serverAppVersion = ds.getAppVerAndroid();
		
		try {
			ComponentName comp = new ComponentName(context,context.getClass());
			
			// If the package lookup fails, the catch below keeps "1.0.0" as the client version.
			clientAppVersion  = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException nme) {
			nme.printStackTrace();
			clientAppVersion = "1.0.0";
		}
		if (!Constants.release) {
			Log.d("IFMC","serverAppVersion = "+serverAppVersion);
		}
		if (!Constants.release) {
			Log.d("IFMC","clientAppVersion = "+clientAppVersion);
		}
			
		try {
			
			String[] serverAppVerArray=null,clientAppVerArray=null;
			int largerAppVers=0,serverSubAppVers=0,clientLargerAppVers=0,clientSubAppVers=0;
		
			// The dot is escaped because split takes a regex.
			serverAppVerArray=serverAppVersion.split("\\.");
			clientAppVerArray=clientAppVersion.split("\\.");
			
			// A version with fewer than two parts or a non-numeric part throws here and lands in
			// the catch below.
			largerAppVers=Integer.parseInt(serverAppVerArray[0]);
			
			serverSubAppVers=Integer.parseInt(serverAppVerArray[1]);
			clientLargerAppVers=Integer.parseInt(clientAppVerArray[0]);
			clientSubAppVers=Integer.parseInt(clientAppVerArray[1]);					

			int reVal=0;
										
			if(largerAppVers>clientLargerAppVers)
			{			
				if (!Constants.release) {
					Log.d("IFMC","VERSION_EXPIRED");
				}
				reVal = VERSION_EXPIRED;
			}				
			else if(largerAppVers==clientLargerAppVers)
			{	//same value of largerAppVers
				// Example: server "2.5" with client "2.3" gives available, while client "2.7"
				// gives up to date.
				if((serverSubAppVers)>(clientSubAppVers))
				{
					if (!Constants.release) {
						Log.d("IFMC","VERSION_AVAILABLE");
					}
					reVal = VERSION_AVAILABLE;		
				}
				else
				{
					if (!Constants.release) {
						Log.d("IFMC","VERSION_UP_TO_DATE");
					}
					reVal = VERSION_UP_TO_DATE;								
				}
			}
			else
			{
				// A newer client major counts as up to date whatever the minor numbers are.
				if (!Constants.release) {
					Log.d("IFMC","VERSION_UP_TO_DATE");
				}
				reVal = VERSION_UP_TO_DATE;			
			}
						
			return reVal;
		} 
		catch (Exception e) {
			// Any parse failure reports up to date, never expired or available.
			e.printStackTrace();
			if (!Constants.release) {
				Log.d("IFMC","VERSION_UP_TO_DATE");
			}
			return VERSION_UP_TO_DATE;
		}
				
		
	}
}
