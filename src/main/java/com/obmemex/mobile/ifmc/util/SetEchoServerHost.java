package com.obmemex.mobile.ifmc.util;

import android.content.Context;
import android.util.Log;

import com.obmemex.mobile.ifmc.api.DataManipulate;

import java.util.ArrayList;
import java.util.Collections;

public class SetEchoServerHost {

	/**
	 * Picks the stored echo server, falling back to the test field when it is "NA" or empty, and
	 * saves it as host 1 and host 2. If neither field has a value, both hosts are stored as "NA".
	 */
	public static void setEchoServerHost(Context ctx){
		
		DataManipulate dataStorage = new DataManipulate(ctx);

		String echoHost = dataStorage.getEchoServer();
		
		if (!Constants.release) {
			Log.d("IFMC","--Echo--dataStorage.getEchoServer(): "+echoHost);	
		}
		
		
		if(echoHost.equalsIgnoreCase("NA") || echoHost.equals(""))
		{//if stat_echo_server field is empty, use echoServerTest field
			if (!Constants.release) {
				Log.d("IFMC","--Echo--stat_echo_server is emptied, use echoServerTest");	
			}
			echoHost = dataStorage.getEchoServerTest();
			if (!Constants.release) {
				Log.d("IFMC","--Echo--dataStorage.getEchoServerTest(): "+echoHost);	
			}
			
			
			if(echoHost.equalsIgnoreCase("NA") || echoHost.equals(""))
			{//if both fields are empty, store "NA" for both hosts and return
				if (!Constants.release) {
					Log.d("IFMC","--Echo--Both field are emptied, return");	
				}

				// Both are overwritten so hosts saved by an earlier call do not survive.
				dataStorage.setEchoServerHost1("NA");
				dataStorage.setEchoServerHost2("NA");
				
				return;
				
			}	
		}
			

		//echo host exists, cont to set up
		String host1,host2;
		
		if (!Constants.release) {
			Log.d("IFMC","--Echo--Using echoHost "+echoHost);	
		}

		
		if(echoHost.contains(";")) //if ";" exists, 2 echo hosts
		{
	
			// Only the first two entries are used. For example, "a; b" stores "a" and "b" after
			// trimming, in either order; "a;" stores "a" as both.
			String[] echoList = echoHost.split(";");

			ArrayList<String> list = new ArrayList<String>(); 
			list.add(echoList[0].trim());
			list.add(echoList[echoList.length > 1 ? 1 : 0].trim());
			
			// Either host can become host 1 on each call.
			Collections.shuffle(list);

			host1 = list.get(0);		
			host2 = list.get(1);		
			
			if (!Constants.release) {
				Log.d("IFMC","--Echo--Host 1 = "+host1);	
			}
			if (!Constants.release) {
				Log.d("IFMC","--Echo--Host 2 = "+host2);	
			}
			
		}
		else //else set the only host as host 1 and host 2 
		{
			// The same host fills both slots, so host 2 never keeps an older value.
			host1 = echoHost;
			host2 = echoHost;
			if (!Constants.release) {
				Log.d("IFMC","--Echo--Host 1 = "+host1);	
			}
			if (!Constants.release) {
				Log.d("IFMC","--Echo--Host 2 = "+host2);	
			}
			
		}
		
		dataStorage.setEchoServerHost1(host1);
		dataStorage.setEchoServerHost2(host2);
		
		if (!Constants.release) {
			Log.d("IFMC","--Echo--Host 1 from dataStorage = "+ dataStorage.getEchoServerHost1());	
		}
		if (!Constants.release) {
			Log.d("IFMC","--Echo--Host 2 from dataStorage = "+ dataStorage.getEchoServerHost2());	
		}
		
	
	}
}
