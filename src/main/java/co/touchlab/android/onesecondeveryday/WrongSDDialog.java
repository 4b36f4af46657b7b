package co.touchlab.android.onesecondeveryday;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Tells the user that the SD card chosen for storage is not the one mounted now. Continue hands
 * over to the listener, which switches to internal storage.
 */
public class WrongSDDialog extends DialogFragment
{
    public interface OnContinueListener
    {
        void onContinue();
    }

    private OnContinueListener mOnContinueListener;

    public void setOnContinueListener(OnContinueListener onContinueListener)
    {
        mOnContinueListener = onContinueListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The user has to answer: the app can't go on with storage it can't reach.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog)
                .setTitle(R.string.wrong_sd_title)
                .setMessage(R.string.wrong_sd_message)
                .setPositiveButton(R.string.wrong_sd_continue, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The listener is not kept across a recreation of the activity, so fall
                        // back to the host activity, which implements it.
                        OnContinueListener listener = mOnContinueListener;
                        if(listener == null && getActivity() instanceof OnContinueListener)
                        {
                            listener = (OnContinueListener) getActivity();
                        }
                        if(listener != null)
                        {
                            listener.onContinue();
                        }
                    }
                })
                .create();
    }
}
