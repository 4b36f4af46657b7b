package co.touchlab.android.onesecondeveryday.superbus.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;
import co.touchlab.android.superbus.provider.sqlite.SqliteCommand;
import co.touchlab.android.superbus.utils.NetworkUtils;
import co.touchlab.ir.IssueReporter;

import com.crashlytics.android.Crashlytics;

/**
 * Base class for Google Drive commands.
 * Checks that the user is signed in and runs some preflight checks like if we are online or not.
 */
public abstract class AbstractGoogleDriveCommand extends SqliteCommand
{

    /**
     * Sets the priority shared by all Drive commands.
     */
    protected AbstractGoogleDriveCommand()
    {
        setPriority(10);
    }

    /**
     * Final so that subclasses cannot skip the access and network checks; they put their work in
     * callDriveCommand instead.
     */
    @Override
    final public void callCommand(Context context) throws TransientException, PermanentException
    {
        try
        {

            // Access is checked before the network, so a signed-out user fails permanently even
            // while offline.
            checkAccess(context);
            failIfNoNetworkOrNotWifi(context);

            // Let the children do their thing if it is a go
            callDriveCommand(context);
        }
        catch(Exception e)
        {
            if(e instanceof TransientException)
            {
                // rethrown without reporting an issue
                throw (TransientException) e;
            }
            else
            {
                // Every other exception, including PermanentException, is reported before it is
                // rethrown.
                IssueReporter.sendIssueReport(context, false, "Command failed", e);
                if(e instanceof PermanentException)
                {
                    throw (PermanentException) e;
                }

                // The try block declares no checked exceptions besides the two handled above, so
                // anything caught here is unchecked and this cast holds.
                throw (RuntimeException) e;
            }
        }
    }

    /**
     * Both failures are transient because losing the network or Wi-Fi is temporary, unlike a
     * missing sign-in.
     */
    private void failIfNoNetworkOrNotWifi(Context context) throws TransientException
    {
        // Not Online Fail
        if(!NetworkUtils.isOnline(context))
        {
            throw new TransientException("Not online");
        }

        // Not WIFI Fail
        boolean isOnlyOnWifi = AppPreferences.getInstance(context).isWifiOnly();
        if(isOnlyOnWifi)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // getNetworkInfo returns null on devices without Wi-Fi; that case is treated the same
            // as Wi-Fi being disconnected.
            if((netInfo == null) || !netInfo.isConnected())
            {
                throw new TransientException("Only sync on wifi");
            }
        }
    }

    /**
     * Checks that the user has signed in to utilize the Google Drive feature.
     * If the user has logged out manually the stored account name should be empty.
     * This is a check before we attempt to utilize the google drive api.
     *
     * @param context Context parameter used for the `AppPreferences`
     * @throws PermanentException If the stored sign-in account name is empty.
     */
    protected void checkAccess(Context context) throws PermanentException
    {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        if(TextUtils.isEmpty(appPreferences.getSignInAccountName()))
        {
            throw new PermanentException("No stored name to use.  Either not authenticated or has manually logged out");
        }
    }

    @Override
    public void onPermanentError(Context context, PermanentException e)
    {
        super.onPermanentError(context, e);
        // The error is also logged to Crashlytics after the superclass has handled it.
        Crashlytics.logException(e);
    }

    /**
     * Runs the actual Drive work once the access and network checks have passed.
     *
     * @param context Needs context to create the `DriveManager`
     *
     * @throws PermanentException You should throw this if the request can't succeed, i.e something doesn't exist.
     * @throws TransientException The exception to be thrown if there was a temporary error, e.g. with connection or network.
     */
    protected abstract void callDriveCommand(Context context) throws TransientException, PermanentException;
}
