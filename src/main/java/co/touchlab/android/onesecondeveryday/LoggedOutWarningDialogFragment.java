/*
 * Builds an alert whose sign-in button calls signIn on the host activity and whose cancel button
 * only closes the dialog.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Warns that the backup account was signed out and offers to sign in again through the host,
 * which must implement DriveUpdateDialogCallbacks.
 */
public class LoggedOutWarningDialogFragment extends DialogFragment
{
    /**
     * The host activity has to implement this interface. If it doesn't, the sign-in tap throws a
     * ClassCastException.
     */
    public interface DriveUpdateDialogCallbacks
    {
        void signIn();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The cast happens at click time, so it uses the activity that hosts the dialog when the
        // button is pressed.
        return new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog)
                .setTitle(R.string.logged_out_warning_title)
                .setMessage(R.string.logged_out_warning_message)
                .setPositiveButton(R.string.logged_out_warning_sign_in, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ((DriveUpdateDialogCallbacks) getActivity()).signIn();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
