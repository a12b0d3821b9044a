/*
 * Listens for connectivity changes and, when the broadcast reports that no network is available,
 * opens AlertActivity with the alert type "no_data_connection"; every other change is ignored.
 */
package com.obmemex.mobile.ifmc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obmemex.mobile.ifmc.activity.AlertActivity;
import com.obmemex.mobile.ifmc.util.Constants;

public class NetworkChangedReceiver extends BroadcastReceiver {
    private static final String action = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String debug_tag = "NetworkChangedReceiver";
    ConnectivityManager cm;
    NetworkInfo ni;
    private TelephonyManager mTelephonyManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is the ConnectivityManager no-connectivity extra; if it is absent it defaults to
        // false, so no alert is shown.
        boolean isNoConnectivity = intent.getBooleanExtra("noConnectivity", false);
        if (Constants.release == false) {
            Log.d(debug_tag, String.valueOf(isNoConnectivity));
        }
        if (isNoConnectivity == true) {
            if (Constants.release == false) {
                Log.d(debug_tag, "no data connection");
            }
            Intent i = new Intent(context, AlertActivity.class);
            // A receiver's context is not an Activity, so NEW_TASK is required to start the alert.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("alert_type", "no_data_connection");
            context.startActivity(i);

        }

    }

}
