/*
 * Runs the sign-in gate in front of the main screen. onStart first sends the user to the tutorial
 * or privacy screen if either is still pending; otherwise it connects a Google API client for
 * Drive. A successful connection queues temp-data cleanup, checks that a chosen SD card is still
 * mounted at its saved path, forces a first sync if none has run, schedules the daily sync and
 * opens MainActivity. Failed connections go through Play services resolution screens or an error
 * dialog, and the result comes back through onActivityResult, which reconnects. mResolvingError,
 * kept across recreation through the saved state, stops onStart from reconnecting while a
 * resolution is still open.
 */
package co.touchlab.android.onesecondeveryday;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.CleanTempDataTask;
import co.touchlab.android.onesecondeveryday.tasks.sync.DriveSyncTask;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

/**
 * Implements callbacks for the logged-out warning dialog (signIn), the API client's connection
 * events, and the wrong-SD dialog (onContinue).
 */
public class GoogleDriveLoginActivity extends FragmentActivity implements LoggedOutWarningDialogFragment.DriveUpdateDialogCallbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        WrongSDDialog.OnContinueListener
{
    private GoogleApiClient googleApiClient;
    /**
     * Used both by startResolutionForResult and by the Play services error dialog, so both kinds
     * of result arrive in the single branch of onActivityResult.
     */
    private static int RESOLVE_CONNECTION_REQUEST_CODE = 3434;
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * True while a resolution activity or error dialog is open. attemptResolution and the
     * hard-fail branch set it; a RESULT_OK result or dismissing the error dialog clears it.
     */
    private boolean mResolvingError = false;
    /**
     * Failure stored by onConnectionFailed so that signIn can start its resolution later.
     */
    private ConnectionResult currentResult;
    private boolean firstRun;
    private boolean signingIn = false;
    /*
    * CallMe
    * */
    public static void callMe(Context c){
        Intent i = new Intent(c,GoogleDriveLoginActivity.class);
        c.startActivity(i);
    }

    /*
    * lifecycle methods
    * */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_login);

        // Restores the flag written in onSaveInstanceState, so a recreated activity does not
        // reconnect from onStart while the resolution it started is still open.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        if (mResolvingError)
        {
            TouchlabLog.d(getClass(), "returning from saved instance state and we are resolvingError");
        }

        // Only builds the client; connect() is called from onStart or after a resolution, and
        // onStop disconnects it.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        TouchlabLog.d(getClass(), "googleApiClient new instance built");

        // Registration lets onEventMainThread receive DriveSyncTask events; onDestroy undoes it.
        EventBusExt.getDefault().register(this);



        // Shows the progress views if a Drive sync is already queued when the screen opens.
        refreshUi();


    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBusExt.getDefault().unregister(this);
    }

    private void goToMain()
    {
        // Clears the temp file first, then compares the SD path mounted now with the path saved
        // when external storage was chosen.
        StorageUtils.deleteTmpFile(this);
        String sdPath = StorageUtils.getSDPath(this);
        boolean isExternalStorageSelected = AppPreferences.getInstance(this).shouldUseExternalStorage();
        String oldSDPath = AppPreferences.getInstance(this).getSDCardPath();
        // With internal storage, or no saved path, there is nothing to check.
        if (!isExternalStorageSelected || oldSDPath == null)
        {
            launchMainActivity();
            return;
        }

        // For example, if the saved path is /storage/A and the card now mounts at /storage/B, or
        // no card is mounted (sdPath null), the wrong-SD dialog is shown and MainActivity waits.
        if (null != sdPath && sdPath.equals(oldSDPath))
        {
            // The selected SD card still has the same path
            launchMainActivity();
        } else
        {
            // This dialog goes through the framework fragment manager, while the error dialog uses
            // the support one.
            WrongSDDialog dialog = new WrongSDDialog();
            dialog.setOnContinueListener(this);
            dialog.show(getFragmentManager(), "WrondSdDialog");
        }
    }

    @Override
    public void onContinue()
    {
        // Continuing switches storage back to internal before opening the main screen.
        AppPreferences.getInstance(this).setUseExternalStorage(false);
        launchMainActivity();
    }

    private void launchMainActivity()
    {
        // Runs before scheduling, so a first sync can start at once instead of waiting for the
        // daily slot.
        runInitialSync();


        SyncService.scheduleDailySync(this);

        TouchlabLog.d(getClass(), "starting MainActivity");
        MainActivity.callMe(this);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    private void runInitialSync()
    {
        // A negative last sync time forces a sync, unless SyncService reports one already running,
        // which avoids starting a second one.
        if (AppPreferences.getInstance(this).getLastSyncTime() < 0 && !SyncService.isSyncRunning())
        {
            SyncService.forceSync(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The tutorial flag is checked first, then privacy consent; each redirect finishes this
        // activity, so no connection is attempted until both are done.
        firstRun = !prefs.getBoolean("tutorial", false);
        if (firstRun)
        {
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("FROM_LOGIN", true);
            startActivity(intent);
            finish();
        } else if (!prefs.getBoolean("PREF_AGREED_TO_PRIVACY", false))
        {
            startActivity(new Intent(this, PrivacyActivity.class));
            finish();
        } else if (!mResolvingError)
        {
            TouchlabLog.d(getClass(), "calling connect() from onStart()");
            // Runs on every start, including a return from the background, because onStop
            // disconnects the client.
            checkAndAttemptToConnect();
        } else
        {
            TouchlabLog.d(getClass(), "not calling connect() from onStart() because we are resolvingError");
        }
    }

    @Override
    protected void onStop()
    {
        TouchlabLog.d(getClass(), "calling disconnect() in onStop");
        // Disconnecting here is why onStart must reconnect each time.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        TouchlabLog.d(getClass(), "navigating away so saving state variable STATE_RESOLVING_ERROR");
        super.onSaveInstanceState(outState);
        // Saves the flag read back in onCreate.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }


    /*
    * connected methods
    * */
    private void callConnected()
    {
        continueConnecting();
    }

    private void continueConnecting(){
        // Cleanup is queued on the clip maker queue and runs apart from this activity, which goes
        // straight on to goToMain.
        AbstractClipMakerTask.loadClipperQueue(this).execute(new CleanTempDataTask());

        goToMain();
    }

    /*
    * ui methods
    * */
    private void refreshUi()
    {
        // Both views are visible only while the default task queue holds a DriveSyncTask;
        // otherwise they are GONE.
        boolean hasDriveTask = TaskQueueHelper.hasTasksOfType(TaskQueue.loadQueueDefault(this), DriveSyncTask.class);
        int descriptionVisibility = hasDriveTask ? View.VISIBLE : View.GONE;
        findViewById(R.id.description).setVisibility(descriptionVisibility);
        findViewById(R.id.progress).setVisibility(descriptionVisibility);

    }

    /*
    * google connection state callback methods
    * */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are ignored. For this code the client reconnects whatever the
        // result; after a cancel mResolvingError stays true, so a further failure other than
        // SIGN_IN_REQUIRED is only logged.
        if (requestCode == RESOLVE_CONNECTION_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                mResolvingError = false;
                TouchlabLog.d(getClass(), "resolveConnectionRequest was good, lets try to connect again");

                if (data != null)
                {
                    // The resolution result may carry the chosen account name, which is saved as
                    // the user's email.
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    AppPreferences.getInstance(this).setUserEmail(email);
                }

            } else
            {
                TouchlabLog.d(getClass(), "resolveConnectionRequest was bad ");
            }

            checkAndAttemptToConnect();

        }
    }

    private boolean checkAndAttemptToConnect()
    {
        if (googleApiClient != null)
        {
            // Calls connect() only when the client is neither connecting nor connected, and
            // returns true only in that case.
            if (!googleApiClient.isConnecting() && !googleApiClient.isConnected())
            {
                // dont try to connect if already in the process or already connected
                TouchlabLog.d(getClass(), "not trying to connect already so lets call connect()");
                googleApiClient.connect();
                return true;
            } else
            {
                TouchlabLog.d(getClass(), "googleApiClient already in the process of connecting");
            }
        } else
        {
            TouchlabLog.d(getClass(), "googleApiClient is null so cant call connect()");
        }

        return false;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        TouchlabLog.d(getClass(), "successfully connected to googleApiClient");
        callConnected();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {

        // Any cause other than CAUSE_NETWORK_LOST is reported as a service disconnect.
        String causeName = (cause == CAUSE_NETWORK_LOST) ? "CAUSE_NETWORK_LOST" : "CAUSE_SERVICE_DISCONNECTED";
        TouchlabLog.e(getClass(), "google account connection suspended. cause: " + causeName);
        Crashlytics.logException(new Throwable("google account connection suspended"));
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {

        int errorCode = result.getErrorCode();
        final boolean hasResolution = result.hasResolution();
        TouchlabLog.e(getClass(), "google account connection failed. errorCode: " + errorCode +
                " hasResolution: " + hasResolution + " resolving error: " + mResolvingError);
        boolean isFirstTime = AppPreferences.getInstance(this).isFirstTime();

        // Trace: SIGN_IN_REQUIRED after the first run goes to signIn; on the first run it skips
        // the already-resolving check and reaches the hasResolution branch. Any other error is
        // ignored while a resolution is open, resolved if possible, and otherwise shows the error
        // dialog.
        if (errorCode == ConnectionResult.SIGN_IN_REQUIRED && !isFirstTime)
        {
            currentResult = result;
            signIn();
        } else if (mResolvingError && errorCode != ConnectionResult.SIGN_IN_REQUIRED)
        {

            TouchlabLog.d(getClass(),  "already resolving connection failure");

        } else if (result.hasResolution())
        {
            attemptResolution(result);
        } else
        {
            TouchlabLog.e(getClass(), "hard fail because there is no resolution. Show error dialog");

            Crashlytics.logException(new Throwable());
            showErrorDialog(result.getErrorCode());
            // Set after the dialog is shown and cleared by onDialogDismissed, so later failures
            // are only logged while the dialog is up.
            mResolvingError = true;

        }
    }

    public void attemptResolution(ConnectionResult result)
    {
        try
        {
            signingIn = true;
            TouchlabLog.d(getClass(), "try to resolve by calling startResolutionForResult()");
            // Set before the resolution activity starts so that onStart, which runs again when
            // this activity comes back, skips connect(); onActivityResult reconnects.
            mResolvingError = true;
            result.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e)
        {
            TouchlabLog.e(getClass(), "startResolutionForResult threw error");
            Crashlytics.logException(new Throwable("startResolutionForResult threw error."));
            // If the resolution intent cannot be sent, a plain reconnect is tried; it does nothing
            // if the client is already connecting or connected.
            checkAndAttemptToConnect();
            
        }
    }

    @Override
    public void signIn()
    {
        // Reuses the failure stored by onConnectionFailed.
        attemptResolution(currentResult);
    }

    private void showErrorDialog(int errorCode)
    {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        // The error code travels in the arguments, so the dialog can be rebuilt after recreation.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    public void onDialogDismissed()
    {
        // Lets the next connection failure be handled again.
        mResolvingError = false;
    }

    public static class ErrorDialogFragment extends DialogFragment
    {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // The same request code sends the dialog's own resolution result to onActivityResult.
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), RESOLVE_CONNECTION_REQUEST_CODE);
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            ((GoogleDriveLoginActivity) getActivity()).onDialogDismissed();
        }
    }


    /*
    * handle drive task events
    * */
    // for initial sync
    public void onEventMainThread(DriveSyncTask task)
    {
        // The queued sync has been reported, so the progress views are refreshed before leaving.
        refreshUi();

        TouchlabLog.d(getClass(), "initial sync task was successful");
        // Leaves through the same SD card check as a successful connection.
        goToMain();
    }

}
