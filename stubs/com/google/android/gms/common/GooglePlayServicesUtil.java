// Stand-in for Google Play services' GooglePlayServicesUtil: a small working replacement written from its callers.
// getErrorDialog builds a plain alert that names the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil
{
    private GooglePlayServicesUtil()
    {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
    {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error: " + new ConnectionResult(errorCode).getErrorMessage())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
