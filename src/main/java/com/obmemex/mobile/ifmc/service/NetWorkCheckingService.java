/*
 * Watches the phone's network registration and native call state, and coordinates both with
 * Linphone calls. A service-state listener takes the first three digits of the registered operator
 * code and broadcasts one of three actions; the service's own receiver handles two of them,
 * records the last registration location through DataManipulate and starts the back-in-HK alert
 * when that location changes to "HK". A call-state listener pauses the current Linphone call when
 * a native call goes off-hook, and schedules an alert 1.5 seconds after a native call starts
 * ringing during a Linphone call. When the native call ends, it resumes a single paused Linphone
 * call and reopens the in-call screen. onCreate registers both listeners and the receiver, and
 * onDestroy unregisters them.
 */
package com.obmemex.mobile.ifmc.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertBackHK;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertNativeIncall;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class NetWorkCheckingService extends Service {
    private static final String debug_tag = "NetWorkCheckingService";
    private MyPhoneStateListener myPhoneStateListener;
    private MyPhoneCallStateListener myPhoneCallStateListener;
    private TelephonyManager mTelephonyManager;
    /**
     * Set to true just before the back-in-HK alert is started; this class never sets it back to
     * false.
     */
    public static boolean isShowAlertHK = false;
    /**
     * True from the moment a native call rings or goes off-hook until the call state returns to
     * idle.
     */
    public static boolean isNativeIncall = false;
    /**
     * Last ServiceState state code seen by MyPhoneStateListener.
     */
    public int state;
    ConnectivityManager cm;
    NetworkInfo ni;
    private DataManipulate dm;
    String getNetworkCountryIso = "";
    String networkCountryIso = "";
    /**
     * Assigned only in the OFFHOOK branch and never cleared, so the IDLE branch resumes calls only
     * after a native call has been answered during a Linphone call.
     */
    private LinphoneCore lLinphoneCore;
    /**
     * The Linphone call that was current when the native call went off-hook.
     */
    private LinphoneCall currentCall = null;
    private int playBackLevel = -1;
    private SharedPreferences sp;

    private ConnectionChangeReceiver connectionChangeReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Constants.release == false) {
            Log.i("NetWorkCheckingService", "start the servcie");
        }

        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        sp = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);
        dm = new DataManipulate(getBaseContext());

        /**
         * onCreate() is called when the service is first created
         */
        myPhoneStateListener = new MyPhoneStateListener();
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        //create listener for Native Call State
        myPhoneCallStateListener = new MyPhoneCallStateListener();
        // One TelephonyManager serves both listeners, each registered for its own event mask.
        mTelephonyManager.listen(myPhoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Only the within and out-of-Hong-Kong actions are registered, so the unknown-operator
        // broadcast sent by MyPhoneStateListener is not handled here.
        connectionChangeReceiver = new ConnectionChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obmemex.mobile.ifmc.intent.withinhongkong");
        filter.addAction("com.obmemex.mobile.ifmc.intent.outofhongkong");
        this.registerReceiver(connectionChangeReceiver, filter);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        /**
         * onStart() is called each time a client calls startService(Intent)
         */
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // LISTEN_NONE stops the callbacks so that neither listener outlives the service.
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mTelephonyManager.listen(myPhoneCallStateListener, PhoneStateListener.LISTEN_NONE);

        if (connectionChangeReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; the catch lets
            // onDestroy still reach super.onDestroy().
            try {
                unregisterReceiver(connectionChangeReceiver);
                connectionChangeReceiver = null;
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    class MyPhoneStateListener extends PhoneStateListener {
        /* Broadcasts whether the registered operator is in Hong Kong, each time the service state changes
         */
        @Override
        public void onServiceStateChanged(ServiceState state) {
            if (Constants.release == false) {
                Log.i("NetWorkCheckingService", state.toString());
            }
            super.onServiceStateChanged(state);
            NetWorkCheckingService.this.state = state.getState();
            // Only the in-service state is acted on; out-of-service, emergency-only and power-off
            // states send no broadcast.
            if (NetWorkCheckingService.this.state == ServiceState.STATE_IN_SERVICE) {
                String operReg = state.getOperatorNumeric();
                String currentMnc = null;


                // Takes the first three digits of the numeric operator code, so "45400" gives
                // "454" and a within broadcast, while "310260" gives "310" and an out-of
                // broadcast. A code shorter than three characters throws, leaving currentMnc null,
                // which leads to the unknown-operator broadcast.
                if (operReg != null) {
                    try {
                        currentMnc = state.getOperatorNumeric().substring(0, 3);
                    } catch (IndexOutOfBoundsException e) {
                    }
                }

                // Check whether the operator is a Hong Kong operator (country code 454)
                if ("454".equals(currentMnc)) {
                    Intent it = new Intent();
                    it.setAction("com.obmemex.mobile.ifmc.intent.withinhongkong");
                    // ConnectionChangeReceiver, registered in onCreate, receives this broadcast.
                    NetWorkCheckingService.this.getApplicationContext().sendBroadcast(it);
                } else if (currentMnc != null) {
                    Intent it = new Intent();
                    it.setAction("com.obmemex.mobile.ifmc.intent.outofhongkong");
                    NetWorkCheckingService.this.getApplicationContext().sendBroadcast(it);
                } else {
                    Intent it = new Intent();
                    it.setAction("com.obmemex.mobile.ifmc.intent.unknownoperator");
                    NetWorkCheckingService.this.getApplicationContext().sendBroadcast(it);
                }

            }

        }

    };

    class MyPhoneCallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE://no call
                {
                    if (Constants.release == false) {
                        Log.d("IFMC", "Native Call IDLE");
                    }

                    // Return to the in-call screen if a Linphone call is still active
                    isNativeIncall = false;
                    // If Linphone is still in a call after the native call ends, its in-call
                    // screen is brought back to the front.
                    if (LinphoneService.isready()
                            && LinphoneService.instance().getLinphoneCore().isIncall()) {
                        MobileSipService.getInstance().openIncallScreen(getApplicationContext());
                    }

                    // Resume the Linphone call that was paused for the native call
                    if (LinphoneService.isready() && lLinphoneCore != null) {
                        if (Constants.release == false) {
                            Log.d("IFMC", "Linphone state: " + LinphoneService.instance().getLinphoneCore().getCalls());
                        }
                        if (Constants.release == false) {
                            Log.d("IFMC", "Linphone is ready");
                        }
                        List<LinphoneCall> pausedCalls = getCallsInState(lLinphoneCore, Arrays.asList(LinphoneCall.State.Paused));
                        if (Constants.release == false) {
                            Log.d("IFMC", "return from getCallsInState");
                        }
                        // Resumes only when exactly one call is paused; with none or with two or
                        // more paused calls, nothing is resumed.
                        if (pausedCalls != null && pausedCalls.size() == 1) {
                            if (Constants.release == false) {
                                Log.d("IFMC", "after check pausedCalls");
                            }
                            LinphoneCall call = pausedCalls.get(0);
                            lLinphoneCore.resumeCall(call);
                        }
                    }
                }
                break;
                case TelephonyManager.CALL_STATE_RINGING://incoming call received and ringing
                {
                    if (Constants.release == false) {
                        Log.d("IFMC", "Native Incoming Call received and ringing");
                    }

                    isNativeIncall = true;
                    if (LinphoneService.isready()
                            && LinphoneService.instance().getLinphoneCore().isIncall()) {
                        if (Constants.release == false) {
                            Log.d("IFMC", "Native Incoming Call ++ Comm.Save isIncall");
                        }
                        // new Handler() binds to the looper of the thread delivering this
                        // callback; the alert is started 1500 ms later by nativeIncallRunnable.
                        Handler handler = new Handler();
                        handler.postDelayed(nativeIncallRunnable, 1500);
                    }
                }
                break;
                case TelephonyManager.CALL_STATE_OFFHOOK://incoming call answered
                {
                    if (Constants.release == false) {
                        Log.d("IFMC", "Native Call OFFHOOK");
                    }

                    isNativeIncall = true;
                    // hold the Linphone call while the native call is active
                    if (LinphoneService.isready()
                            && LinphoneService.instance().getLinphoneCore().isIncall()) {
                        // Keeps the core so that the IDLE branch can find and resume this call
                        // once the native call ends.
                        lLinphoneCore = LinphoneService.instance().getLinphoneCore();
                        currentCall = lLinphoneCore.getCurrentCall();
                        if (Constants.release == false) {
                            Log.d("IFMC", "Current Call = " + currentCall);
                        }
                        if (currentCall != null) {

                            // The result of pauseCall is only logged; the IDLE branch looks for
                            // paused calls whatever it was.
                            boolean paused = lLinphoneCore.pauseCall(currentCall);
                            if (Constants.release == false) {
                                Log.d("IFMC", "Native Call OFFHOOK - pausedCalls: " + paused);
                            }
                        }
                    }
                }
                break;

            }


        }

    }

    /**
     * Starts the transparent native-incall alert; FLAG_ACTIVITY_NEW_TASK is required because a
     * Service context has no activity task.
     */
    private Runnable nativeIncallRunnable = new Runnable() {
        public void run() {

            Intent i = new Intent(NetWorkCheckingService.this, TransparentActivityAlertNativeIncall.class);

            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            NetWorkCheckingService.this.startActivity(i);
            if (Constants.release == false) {
                Log.d("IFMC", "Native Incoming Call ++ Runnable");
            }
        }

    };

    /**
     * Returns a new list, empty when no call matches, so callers can check its size directly; with
     * one running and one paused call, states [Paused] gives a list holding just the paused call.
     */
    public static final List<LinphoneCall> getCallsInState(LinphoneCore lc, Collection<LinphoneCall.State> states) {

        List<LinphoneCall> foundCalls = new ArrayList<LinphoneCall>();

        for (LinphoneCall call : getLinphoneCalls(lc)) {
            if (states.contains(call.getState())) {
                foundCalls.add(call);
            }
        }
        if (Constants.release == false) {
            Log.d("IFMC", "Return getCallsInState");
        }
        return (foundCalls);
    }

    public static final List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        if (Constants.release == false) {
            Log.d("IFMC", "Return getLinphoneCalls");
        }
        // Copies the array returned by the core into a mutable ArrayList.
        List<LinphoneCall> calls = new ArrayList<LinphoneCall>(Arrays.asList(lc.getCalls()));
        if (Constants.release == false) {
            Log.d("IFMC", "Return getLinphoneCalls");
        }
        return calls;

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    // Tracks moving in and out of Hong Kong, and shows the back-in-HK alert on return
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.obmemex.mobile.ifmc.intent.outofhongkong")) {
                if (Constants.release == false) {
                    Log.d("IFMC", "NetworkCheckingService -- INTENT_ALERT_OUT_OF_HK");
                }

                // Only the move from "HK" to overseas writes a value; if the stored location is
                // already "Overseas" it is left as it is.
                if (dm.getLastRegLocation().equals("HK")) {
                    dm.setLastRegLocation("Overseas");
                }

            } else if (intent.getAction().equals("com.obmemex.mobile.ifmc.intent.withinhongkong")) {
                if (Constants.release == false) {
                    Log.d("IFMC", "NetworkCheckingService -- INTENT_ALERT_WITHIN_HK");
                }

                // Any stored value other than "HK" counts as a return, so the alert is shown once
                // per return; further within broadcasts while "HK" is already stored show nothing.
                if (!dm.getLastRegLocation().equals("HK")) {
                    dm.setLastRegLocation("HK");

                    if (Constants.release == false) {
                        Log.d("IFMC", "AlertHK - NetworkCheckingService -- start TransparentActivityAlertBackHK");
                    }
                    Intent it = new Intent(context, TransparentActivityAlertBackHK.class);
                    // NEW_TASK is needed to start an activity from a receiver context, NO_HISTORY
                    // keeps the alert out of the back stack, and CLEAR_TOP removes activities
                    // above an existing instance in the task.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);


                    isShowAlertHK = true;
                    startActivity(it);
                }
            }
        }

    }

}
