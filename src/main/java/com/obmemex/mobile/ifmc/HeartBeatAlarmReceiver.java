/*
 * On each broadcast it posts a task to MobileSipService's backend handler, so doHeartBeat runs on
 * that handler's thread and not inside onReceive.
 */
package com.obmemex.mobile.ifmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obmemex.mobile.ifmc.service.MobileSipService;

public class HeartBeatAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		MobileSipService.getInstance().getBackendHandler().post(new Runnable() {

			@Override
			public void run() {
				MobileSipService.getInstance().doHeartBeat(context);
			}
		});
	}
}
