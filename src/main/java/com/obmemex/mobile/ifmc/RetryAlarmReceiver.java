/*
 * Handles the retry alarm broadcast by asking the MobileSipService singleton to log in again and
 * then incrementing that service's loginRetryCount; debug builds log the count before and after.
 */
package com.obmemex.mobile.ifmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.util.Constants;

public class RetryAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Constants.release) Log.d("IFMC","  RetryAlarmReceiver before retry loginRetryCount="+MobileSipService.getInstance().loginRetryCount);
		MobileSipService.getInstance().reLogin(context);
		MobileSipService.getInstance().loginRetryCount +=1;
		if (!Constants.release) Log.d("IFMC","  RetryAlarmReceiver after retry loginRetryCount="+MobileSipService.getInstance().loginRetryCount);
		
	}

}
