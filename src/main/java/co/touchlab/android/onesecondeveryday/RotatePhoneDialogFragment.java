package co.touchlab.android.onesecondeveryday;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to turn the phone to landscape before recording. Once the screen is landscape, or
 * the user chooses to go on anyway, the dialog closes and the host's onRotate starts the capture.
 * The host activity must implement RotatePhoneCallbacks.
 */
public class RotatePhoneDialogFragment extends DialogFragment
{
    public interface RotatePhoneCallbacks
    {
        void onRotate();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog)
                .setTitle(R.string.rotate_phone_title)
                .setMessage(R.string.rotate_phone_message)
                .setPositiveButton(R.string.rotate_phone_record_anyway, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        goAhead();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Turning the phone recreates the activity, and this dialog with it, in landscape.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            dismiss();
            goAhead();
        }
    }

    private void goAhead()
    {
        ((RotatePhoneCallbacks) getActivity()).onRotate();
    }
}
