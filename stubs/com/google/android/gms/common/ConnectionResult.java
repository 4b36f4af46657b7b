// Stand-in for Google Play services' ConnectionResult: a small working replacement written from its callers.
// It carries the outcome of GoogleApiClient.connect()/blockingConnect(); this stand-in never offers a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public boolean isSuccess()
    {
        return errorCode == SUCCESS;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public boolean hasResolution()
    {
        return false;
    }

    public String getErrorMessage()
    {
        return errorCode == SUCCESS ? null : (errorCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "ERROR " + errorCode);
    }

    /**
     * Without a resolution this does nothing, as in Play services.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{" + errorCode + "}";
    }
}
