/*
 * Hosts the app's five-tab main screen (favourites, recents, keypad, voicemail, more) and picks
 * the opening tab from the static StartupActivity.fromNoti flag, which onResume clears once it has
 * been handled. onCreate starts two background services if they are not already running, shows an
 * update prompt based on VersionUtil's status and a stored last-prompt time, and wires a "NEW"
 * badge to the voicemail tab. Each resume rechecks forced logout, pending voicemail or fax
 * notices, any ongoing SIP call, and, for accounts with the Smartline role returning from
 * background, runs BackgroundToForegroundAsyncTask. That task asks the platform for the business
 * category and may force the mode back to voicemail.
 */
package com.obmemex.mobile.ifmc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.obmemex.mobile.ifmc.activity.FavoritesActivity;
import com.obmemex.mobile.ifmc.activity.LoginActivity;
import com.obmemex.mobile.ifmc.activity.MoreActivity;
import com.obmemex.mobile.ifmc.activity.StartupActivity;
import com.obmemex.mobile.ifmc.activity.TransparentActivityAlertBackHK;
import com.obmemex.mobile.ifmc.activity.VoicemailActivityLite;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.api.PlatformAPI;
import com.obmemex.mobile.ifmc.model.BizCatInfo;
import com.obmemex.mobile.ifmc.service.CommSaveService;
import com.obmemex.mobile.ifmc.service.MobileSipService;
import com.obmemex.mobile.ifmc.service.NetWorkCheckingService;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.VersionUtil;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.linphone.LinphoneService;

public class IFMCMainTabActivity extends TabActivity
{
    /**
     * Shared by updateLastPromptTime and getLastPromptTime, so the stored string is always parsed
     * with the pattern that wrote it. It keeps second precision only, so milliseconds are lost.
     */
    public static final String dateFormat = "yyyyMMddHHmmss";
    /**
     * Static, so the tab host set in onCreate stays reachable from static code. onResume reaches
     * it through this field before switching tabs.
     */
    static TabHost lTabHost;
    static TabHost.TabSpec myTabSpec;

    /**
     * The tab strip that the badge is anchored to. It is looked up in onCreate after all five tabs
     * have been added.
     */
    TabWidget tabsBadge = null;
    /**
     * Created in onCreate and shown or hidden both in onResume and by
     * UpdateNotificationBadgeReceiver, always from the UI thread.
     */
    BadgeView haveNotiBadge = null;
    DataManipulate dataManipulate;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy. It is set back to null only
     * after a successful unregister.
     */
    private UpdateNotificationBadgeReceiver updateNotificationBadgeReceiver = null;

    // Identify which dialogue box to create
    private final int NO_INTERNET_CONNECTION = 6301;
    /**
     * These ids serve twice: as return values of BackgroundToForegroundAsyncTask.doInBackground
     * and as showDialog ids resolved in onCreateDialog, so they must stay distinct.
     */
    private final int NOT_ALLOW_3G_DATA = 6302;
    private final int GET_BIZCAT_FAIL = 6303;
    private final int GET_BIZCAT_SUCCESS = 6304;
    private final int GET_BIZCAT_SUCCESS_MODE_CHANGED = 6305;

    /**
     * Progress dialog shown while the background-to-foreground task runs. It is reset to null on
     * dismiss, so the next show creates a new one.
     */
    ProgressDialog mBackForeDialog = null;
    /**
     * Holds the most recent task so onDestroy can cancel it. Each qualifying resume replaces it
     * with a fresh task.
     */
    private BackgroundToForegroundAsyncTask backToForeTask = null;

    /** Static display keypad type */
    public static Intent displayKeypadType;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super call with propagate.
        super.onCreate(savedInstanceState);

        // its time to insert the ui.
        setContentView(R.layout.ifmc_maintab);

        // Must be set before onResume, which reads it right after onCreate. The badge receiver and
        // the async task also use this instance.
        dataManipulate = new DataManipulate(this);

        // create tab host
        lTabHost = getTabHost();

        // [Favorites]
        lTabHost.addTab(lTabHost
                .newTabSpec("favourite")
                .setIndicator(
                        getString(R.string.ifmc_tab_title_favourite),
                        getResources()
                                .getDrawable(R.drawable.ic_tab_favourite))
                .setContent(new Intent(this, FavoritesActivity.class)));
        // [Recents]
        lTabHost.addTab(lTabHost
                .newTabSpec("recents")
                .setIndicator(
                        getString(R.string.ifmc_tab_title_recents),
                        getResources().getDrawable(R.drawable.ic_tab_recent))
                .setContent(new Intent(this, RecentsActivity.class)));
        // [Keypad]
        lTabHost.addTab(lTabHost
                .newTabSpec("keypad")
                .setIndicator(
                        getString(R.string.ifmc_tab_title_keypad),
                        getResources().getDrawable(R.drawable.ic_tab_keypad))
                .setContent(new Intent(this, LiteVersionMenu.class)));
        // [Voicemail]
        lTabHost.addTab(lTabHost
                .newTabSpec("voicemail")
                .setIndicator(
                        getString(R.string.ifmc_tab_title_voicemail),
                        getResources()
                                .getDrawable(R.drawable.ic_tab_voicemail))
                .setContent(
                        new Intent(this, VoicemailActivityLite.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        // [More]
        lTabHost.addTab(lTabHost
                .newTabSpec("more")
                .setIndicator(getString(R.string.ifmc_tab_title_more),
                        getResources().getDrawable(R.drawable.ic_tab_more))
                .setContent(new Intent(this, MoreActivity.class)));

        // fromNoti is read here but not cleared. The onResume that follows onCreate clears it
        // after switching tabs a second time.
        if (!Constants.release)
            Log.d("IFMC", "Main Tab -- voicemail fromNoti: "
                    + StartupActivity.fromNoti);
        // FAXIN or VMIN opens voicemail. Null, FAXOK, FAXFAIL and any other value all open the
        // keypad.
        if (StartupActivity.fromNoti == null)
        {

            // without noti, goto keypad
            lTabHost.setCurrentTabByTag("keypad");
        }
        else if (StartupActivity.fromNoti.equals("FAXIN")
                || StartupActivity.fromNoti.equals("VMIN"))
        {
            // switch to voicemail tab
            lTabHost.setCurrentTabByTag("voicemail");
        }
        else if (StartupActivity.fromNoti.equals("FAXOK")
                || StartupActivity.fromNoti.equals("FAXFAIL"))
        {
            // switch to keypad tab
            lTabHost.setCurrentTabByTag("keypad");
        }
        else
        {
            // switch to keypad tab
            lTabHost.setCurrentTabByTag("keypad");
        }

        /** [Internet Call] Start comm saver service to detect data connection periodically */
        if (!Constants.release)
            Log.i("NetWorkCheckingService", "start the service after start IFMCMaintab");
        // The running check avoids a second startService call. The class name matched in
        // isCommSaveServiceRunning must stay in step with CommSaveService's real package and name.
        if (!isCommSaveServiceRunning())
        {
            startService(new Intent(this, CommSaveService.class));
        }

        // start NetWorkCheckingService if not running yet
        if (!isNetWorkCheckingServiceRunning())
        {
            startService(new Intent(this, NetWorkCheckingService.class));
        }

        // Only 3 (expired) and 2 (newer version) are acted on. Any other status shows no prompt.
        int appStatus = VersionUtil.getAppVersionStatus(this);

        // 3: version expired
        if (appStatus == 3)
        {
            // Show dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage(R.string.ifmc_version_expired);
            // Not cancelable, so the user must choose. "No" closes this screen; "Yes" opens the
            // store page and also closes it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Exit app
                    finish();
                }
            });
            alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent goToMarket;
                    goToMarket = new Intent(Intent.ACTION_VIEW);
                    goToMarket.setData(Uri.parse("market://details?id=com.obmemex.mobile.ifmc"));
                    // NO_HISTORY keeps the store activity off the back stack once the user leaves
                    // it.
                    goToMarket.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(goToMarket);
                    finish();
                }
            });
            alertDialogBuilder.show();

        }

        // 2: new version available
        else if (appStatus == 2)
        {
            // check timer for prompt
            Date lastPromptTime = getLastPromptTime(this);

            // With no stored time, or an unparsable one, the first prompt is shown and a time is
            // recorded right away. This way the 24-hour check below has a date to work with.
            if (lastPromptTime == null)
            {
                // Version AVAILABLE, prompt first time
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage(R.string.ifmc_version_available);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        updateLastPromptTime(IFMCMainTabActivity.this);
                    }
                });
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        updateLastPromptTime(IFMCMainTabActivity.this);

                        Intent goToMarket;
                        goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.setData(Uri.parse("market://details?id=com.obmemex.mobile.ifmc"));
                        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(goToMarket);
                    }
                });
                alertDialogBuilder.show();

                // Writing the time before the user answers means that dismissing the app or
                // killing it still counts as having prompted. Both buttons write it again on
                // click.
                updateLastPromptTime(this);

                // init lastPromptTime
                lastPromptTime = getLastPromptTime(this);
            }

            // On the first-prompt path the re-read time equals now with milliseconds dropped. The
            // interval below is then under one second, far below 24 hours, so only one dialog
            // appears.
            long lastPromptTimeInMilliSecond = lastPromptTime.getTime();

            Date toDay = Calendar.getInstance().getTime();
            long toDayInMilliSecond = toDay.getTime();
            long timeInterval = toDayInMilliSecond - lastPromptTimeInMilliSecond;

            // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. For example, a prompt
            // stored 25 hours ago gives 90,000,000 ms, so the dialog is shown again. One stored 23
            // hours ago gives 82,800,000 ms and is skipped.
            if (timeInterval >= 1000 * 60 * 60 * 24)
            {
                // Version AVAILABLE, need toprompt
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage(R.string.ifmc_version_available);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        updateLastPromptTime(IFMCMainTabActivity.this);
                    }
                });
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        updateLastPromptTime(IFMCMainTabActivity.this);

                        Intent goToMarket;
                        goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.setData(Uri.parse("market://details?id=com.obmemex.mobile.ifmc"));
                        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(goToMarket);
                    }
                });
                alertDialogBuilder.show();
            }

        }

        // Get TabWidget
        tabsBadge = (TabWidget) findViewById(android.R.id.tabs);

        // Make badge on tab "voicemail"
        haveNotiBadge = new BadgeView(this, tabsBadge, 3);
        // The index 3 passed to the BadgeView constructor is the fourth tab added above,
        // voicemail. Reordering the tabs would move the badge.
        haveNotiBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        haveNotiBadge.setBadgeMargin(3, 0);
        haveNotiBadge.setText("NEW");
        haveNotiBadge.setTextSize(11);

        // The receiver only re-reads the voicemail and fax flags from DataManipulate. Whoever
        // sends the broadcast must save those flags before sending.
        updateNotificationBadgeReceiver = new UpdateNotificationBadgeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obmemex.mobile.ifmc.intent.updatenotibadge");
        // The action string must match exactly the action broadcast elsewhere and the one checked
        // again in onReceive.
        registerReceiver(updateNotificationBadgeReceiver, intentFilter);
    }

    /**
     * Finishes this screen after starting LoginActivity, so the back key does not return to the
     * tabs. Callers keep running their own code after this returns.
     */
    private void forceLogOut()
    {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Update last update prompt time to now
     * 
     * @param context
     */
    public static void updateLastPromptTime(Context context)
    {
        // Stores now as a 14-digit string such as year, month, day, hour, minute and second run
        // together. The local default time zone applies, the same one getLastPromptTime parses
        // with.
        Date toDay = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String themostCurrentDate = sdf.format(toDay);

        if (!Constants.release)
            Log.d("IFMC", "Updated: Last Prompt Time is = " + themostCurrentDate);

        DataManipulate dm = new DataManipulate(context);
        dm.setUpdatePromptDate(themostCurrentDate);
    }

    /**
     * Get last update prompt time
     * 
     * @param context
     * @return the stored time, or null if none or unparsable
     */
    public static Date getLastPromptTime(Context context)
    {
        DataManipulate dm = new DataManipulate(context);
        String dateFromPref = dm.getUpdatePromptDate();
        
        // A missing stored value means no prompt has been recorded yet. The caller treats this the
        // same as a parse failure.
        if (dateFromPref == null)
        {
            return null;
        }
        
        // A new formatter for each call. The result uses the same default time zone as
        // updateLastPromptTime.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Date date;
        try
        {
            date = sdf.parse(dateFromPref);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
        if (!Constants.release)
            Log.d("IFMC", "getLastPromptTime  = " + date.toLocaleString());
        return date;
    }

    /**
     * Check CommSaveService is running in background or not
     * 
     * @return
     */
    private boolean isCommSaveServiceRunning()
    {
        // Integer.MAX_VALUE asks for every running service. The match is on the fully qualified
        // class name as a string, so it is true only when CommSaveService itself is running.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            // check the class name of the running service
            if ("com.obmemex.mobile.ifmc.service.CommSaveService".equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check NetWorkCheckingService is running in background or not
     * 
     * @return
     */
    private boolean isNetWorkCheckingServiceRunning()
    {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            // check the class name of the running service
            if ("com.obmemex.mobile.ifmc.service.NetWorkCheckingService".equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!Constants.release)
            Log.d("IFMC", "IFMCMainTabActivity onResume");
        // Either stored flag set to the exact string "TRUE" sends the user to login. Any other
        // value, including "true" in lower case, does not.
        if ((dataManipulate.getNeedForceLogout()).equals("TRUE") ||
                (dataManipulate.getNeedForceChangeDevicePin()).equals("TRUE"))
        {
            forceLogOut();
        }

        // Unlike onCreate, FAXOK and FAXFAIL leave the current tab unchanged here. Clearing the
        // flag afterwards stops later resumes from switching tabs again.
        if (StartupActivity.fromNoti != null)
        {
            if (StartupActivity.fromNoti.equals("FAXIN")
                    || StartupActivity.fromNoti.equals("VMIN"))
            {
                // switch to voicemail tab
                lTabHost.setCurrentTabByTag("voicemail");
            }
            else if (!StartupActivity.fromNoti.equals("FAXOK")
                    && !StartupActivity.fromNoti.equals("FAXFAIL"))
            {
                // switch to keypad tab
                lTabHost.setCurrentTabByTag("keypad");
            }

            // clear data.
            StartupActivity.fromNoti = null;
        }

        /* Open In call screen when there is an incoming call and back to HK(Real-time update)                    */
        if (LinphoneService.isready() && LinphoneService.instance().getLinphoneCore().isIncall())
        {
            // Runs only when the SIP core is ready and in a call. The current call's video flag
            // chooses between the video screen and the normal in-call screen.
            if (LinphoneService.getLc().getCurrentCall().getCurrentParamsCopy().getVideoEnabled())
            {
                MobileSipService.getInstance().openVideoCallScreen(this);
            }
            else
            {
                MobileSipService.getInstance().openIncallScreen(this);
            }
        }

        // if Direct From Alert HK, change to keypad tab
        if (TransparentActivityAlertBackHK.isDirectFromBackHKAlert)
        {
            if (!Constants.release)
                Log.d("IFMC", "AlertHK - IFMCMainTabActivity onResume - switch back to Menu");
            getTabHost().setCurrentTabByTag("keypad");
        }

        // Recomputes the badge on every resume, so flags changed while this screen was paused are
        // reflected even if no broadcast arrived.
        if (dataManipulate.getHaveVMNoti().equals("TRUE") || dataManipulate.getHaveFaxNoti().equals("TRUE"))
        {
            if (!Constants.release)
                Log.d("IFMC", "IFMCMainTab show badge, have VM or Fax Noti received");

            if (!Constants.release)
                Log.d("IFMC", "IFMCMainTab VM Noti: " + dataManipulate.getHaveVMNoti());
            if (!Constants.release)
                Log.d("IFMC", "IFMCMainTab EFax Noti: " + dataManipulate.getHaveFaxNoti());
            haveNotiBadge.show();
        }
        else
        {
            if (!Constants.release)
                Log.d("IFMC", "IFMCMainTab hide badge, no noti received");
            haveNotiBadge.hide();
        }

        if (!Constants.release)
            Log.d("IFMC", "Is Smartline Account: " + dataManipulate.getHaveSmartlineRole());
        // The chain is Smartline role, then an active mode other than voicemail or none, then a
        // return from background, then not arriving from the back-to-home alert. Only when all
        // four hold does the category refresh run.
        if (dataManipulate.getHaveSmartlineRole().equals("TRUE"))
        {
            if (!Constants.release)
                Log.d("IFMC", "Current Mode: " + dataManipulate.getCurrentMode());
            if (!dataManipulate.getCurrentMode().equals("MODE_VOICEMAIL")
                    && !dataManipulate.getCurrentMode().equals("MODE_NONE"))
            {
                // only when the app comes back from background
                if (AppUtil.isAppStartFromBackground(this))
                {
                    if (!TransparentActivityAlertBackHK.isDirectFromBackHKAlert)
                    {
                        if (!Constants.release)
                            Log.d("IFMC", "Feature Group: " + dataManipulate.getFeatureGroup());
                        // A new AsyncTask is needed each time, because an AsyncTask instance can
                        // be executed only once.
                        backToForeTask = new BackgroundToForegroundAsyncTask();
                        backToForeTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Show the dialog for period updating
     */
    private void showBackForeDialog()
    {
        // Opens a new progress dialog unless one is already showing, so overlapping calls do not
        // stack dialogs.
        if (mBackForeDialog == null || ((mBackForeDialog != null) && !mBackForeDialog.isShowing()))
        {
            mBackForeDialog = ProgressDialog.show(this, null, getString(R.string.cssl_loading));
        }
    }

    /**
     * Dismiss the dialog
     */
    private void dismissBackForeDialog()
    {
        // Clears the reference only after dismissing a showing dialog. A dialog that is not
        // showing is kept and is replaced on the next show.
        if (mBackForeDialog != null && mBackForeDialog.isShowing())
        {
            mBackForeDialog.dismiss();
            mBackForeDialog = null;
        }
    }

    /**
     * Used when app changes its state from background to foreground (excluding Voicemail mode)
     * 
     * @param context
     */
    private void performBackgrounToForegroundTask(Context context)
    {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000);
    }

    /**
     * Register the current time to DataManipulate
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Records a timestamp on each pause through DataManipulate.
        dataManipulate.setOnPauseTime();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A category refresh still running shows nothing more on this screen.
        if (backToForeTask != null)
            backToForeTask.cancel(false);
        // Runs after the cancel, so no progress dialog stays attached to a destroyed activity.
        dismissBackForeDialog();

        if (updateNotificationBadgeReceiver != null)
        {
            try
            {
                // Any exception from unregistering, such as a receiver that is not registered, is
                // swallowed. In that case the field keeps its value.
                unregisterReceiver(updateNotificationBadgeReceiver);
                updateNotificationBadgeReceiver = null;
            }
            catch (Exception e)
            {
                // do nth;
            }
        }
    }

    /**
     * this is a broadcast receiver to receive the update notification badge intent and show / hide the badge
     */
    public class UpdateNotificationBadgeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only the registered action is acted on. Other intents are ignored.
            if (action.equals("com.obmemex.mobile.ifmc.intent.updatenotibadge"))
            {
                // Badge views may be touched only on the UI thread. This posts the update there
                // whatever thread delivers the broadcast.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!Constants.release)
                            Log.d("IFMC", "IFMCInternetCallTab receive update noti badge intent");
                        // The same show and hide rule as onResume: the badge is visible if either
                        // the voicemail or the fax flag is "TRUE".
                        if ((dataManipulate.getHaveVMNoti()).equals("TRUE") ||
                                (dataManipulate.getHaveFaxNoti()).equals("TRUE"))
                        {
                            if (!Constants.release)
                                Log.d("IFMC", "IFMCMainTab show badge, have VM or Fax Noti received");

                            if (!Constants.release)
                                Log.d("IFMC", "IFMCMainTab VM Noti: " + dataManipulate.getHaveVMNoti());
                            if (!Constants.release)
                                Log.d("IFMC", "IFMCMainTab EFax Noti: " + dataManipulate.getHaveFaxNoti());
                            haveNotiBadge.show();
                        }
                        else
                        {
                            if (!Constants.release)
                                Log.d("IFMC", "IFMCMainTab hide badge, no noti received");
                            haveNotiBadge.hide();
                        }
                    }
                });
            }
        }
    }

    /**
     * A background task to perform on Background to Foreground change of app
     */
    private class BackgroundToForegroundAsyncTask extends AsyncTask<Object, Void, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading dialog covers the whole
            // network check and platform call.
            showBackForeDialog();
        }

        @Override
        protected Integer doInBackground(Object... params)
        {
            // check Data Connection
            if (!AppUtil.hasDataConnection(IFMCMainTabActivity.this))
            { // without Data Connection
                // Connectivity is checked first, then the 3G rule. Only when both pass does the
                // platform call run.
                return NO_INTERNET_CONNECTION;
            }
            else if ((AppUtil.getDataConnectionStatus(IFMCMainTabActivity.this) == AppUtil.DATA_CONNECTION_3G)
                    && (dataManipulate.getAllow3GClient().equals("NO")))
            {
                // not allow sip client to use 3G connection and now the connection type is 3G
                return NOT_ALLOW_3G_DATA;
            }

            // Get ClosedUserGroup information
            int bizCategoryCode = getBizCatStatus();
            // -1 means getBizCatStatus failed for any reason. It is never saved as the category.
            if (bizCategoryCode == -1)
            { // platform API fail
                // A stored "NA" is treated as success, so no failure dialog appears. With any
                // other stored value the failure dialog is shown.
                if (dataManipulate.getBizCategory().equals("NA"))
                { // case: clear data
                    return GET_BIZCAT_SUCCESS;
                }
                else
                {
                    return GET_BIZCAT_FAIL;
                }
            }
            else
            { // platform API SUCCESS
                // save biz cat id
                String bizCatId = String.valueOf(bizCategoryCode);
                // The category is saved before the mode check, so it is kept even when no mode
                // change follows.
                dataManipulate.setBizCategory(bizCatId);


                if (!Constants.release)
                    Log.d("IFMC", "Business Category: " + bizCategoryCode);

                // CASE: biz id changed, need to force turn off mode
                SharedPreferences preferences = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE);

                // The mode is read from the same preferences file and key written below. It falls
                // back to "MODE_NONE" when the key is absent.
                String currentMode = preferences.getString("modeOfSelection", "MODE_NONE");
                
                if (!Constants.release)
                    Log.d("IFMC", "CurrentMode: " + currentMode);

                // Only category 3 with an active mode other than voicemail or none forces the
                // change. For example, category 3 with MODE_INTERNET_CALL stops SIP and switches
                // to voicemail, while category 3 with MODE_VOICEMAIL changes nothing.
                if (bizCategoryCode == 3
                        && !currentMode.equals("MODE_VOICEMAIL")
                        && !currentMode.equals("MODE_NONE"))
                { // case: change to non CUG biz and current mode is not voicemail mode, need to force turn off mode
                    
                    // Stop VOIP service once detect User changes from Business Account to VoiceMail Account
                    if (currentMode.equalsIgnoreCase("MODE_INTERNET_CALL"))
                    {
                        // Only the internet-call mode turns off SIP auto start and closes the SIP
                        // service. Other modes go straight to the mode switch.
                        DialPadActivity.turnAutoStartOn(IFMCMainTabActivity.this,false);
                        MobileSipService.getInstance().close(IFMCMainTabActivity.this);
                    }

                    // Switch the mode to voicemail mode
                    LiteVersionMenu.MODE_OF_SELECTION = "MODE_VOICEMAIL";

                    // The static field and the stored preference are both updated, so the
                    // in-memory mode and the saved one agree. commit writes synchronously on this
                    // background thread.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("modeOfSelection", "MODE_VOICEMAIL");
                    editor.commit();

                    // Clears the active phone and its status before the mode-off notification is
                    // raised.
                    dataManipulate.setActivePhone("NA");
                    dataManipulate.setActivePhoneStatus("NO");
                    LiteVersionMenu.generatePresMgntNotification(IFMCMainTabActivity.this, LiteVersionMenu.NotiType.MODE_TURNOFF);
                    return GET_BIZCAT_SUCCESS_MODE_CHANGED;
                }
                else
                {
                    return GET_BIZCAT_SUCCESS;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer resultCode)
        {
            super.onPostExecute(resultCode);
            // The dialog is dismissed before any result dialog so the two never overlap.
            // GET_BIZCAT_SUCCESS shows nothing further.
            dismissBackForeDialog();
            // showDialog resolves each id in onCreateDialog. The managed dialog is built on first
            // use and reused after that.
            if (resultCode == NO_INTERNET_CONNECTION)
            {
                showDialog(NO_INTERNET_CONNECTION);
            }
            else if (resultCode == NOT_ALLOW_3G_DATA)
            {
                showDialog(NOT_ALLOW_3G_DATA);
            }
            else if (resultCode == GET_BIZCAT_FAIL)
            {
                showDialog(GET_BIZCAT_FAIL);
            }
            else if (resultCode == GET_BIZCAT_SUCCESS_MODE_CHANGED)
            {
                // move to menu tab
                getTabHost().setCurrentTabByTag("more");
                
                // Going to "more" first makes the later switch to keypad a real tab change even
                // when keypad was already current. The flag is set in between so keypad finds it
                // when it is entered.
                LiteVersionMenu.forceTurnOffMode = true;
                getTabHost().setCurrentTabByTag("keypad");
            }
        }

    }

    /**
     * Get business category from the platform
     * 
     * @return int : the business category, or -1 on failure
     */
    private int getBizCatStatus()
    {

        // This is a blocking platform call with the stored credentials and device PIN. It runs
        // only from doInBackground, off the UI thread.
        BizCatInfo bizCatInfo = PlatformAPI.getCSBizCategory(dataManipulate.getPID(),
                dataManipulate.getUID(),
                dataManipulate.getPwd(),
                dataManipulate.getDevicePin());
        if (!Constants.release && bizCatInfo != null)
            Log.d("IFMC", "bizCatInfo: " + bizCatInfo.getResultCode() + bizCatInfo.getMessage());
        // Only a non-null result with result code "0" is parsed. A null result, any other code, or
        // an empty or non-numeric category gives -1.
        if (bizCatInfo != null && bizCatInfo.getResultCode().equals("0"))
        {
            String bizCat = bizCatInfo.getBizCat();
            if (bizCat == null || bizCat.equals(""))
            {
                return -1;
            }
            else
            {
                try
                {
                    // For example, "3" gives 3, while "3a" throws and returns -1.
                    return Integer.parseInt(bizCat);
                }
                catch (NumberFormatException nfe)
                {
                    return -1;
                }
            }
        }
        // not success
        return -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        // Only the three error ids have dialogs. Each one has a single "OK" button that just
        // closes it.
        switch (id)
        {
            case NO_INTERNET_CONNECTION:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.cssl_no_internet_connection)
                        .setPositiveButton("OK", null).create();
                break;
            case NOT_ALLOW_3G_DATA:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.cssl_not_allow_3g)
                        .setPositiveButton("OK", null).create();
                break;
            case GET_BIZCAT_FAIL:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.cssl_get_bizcat_fail)
                        .setPositiveButton("OK", null).create();
                break;
            // Any other id, including the two success codes, returns null, so no dialog is built.
            default:
                break;
        }
        return dialog;
    }
}
