/*
 * newInstance stores the message in the fragment arguments, and onCreateDialog reads it back to
 * build the alert. The dialog's only button finishes the host activity.
 */
package co.touchlab.android.onesecondeveryday.migration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import co.touchlab.android.onesecondeveryday.R;

/**
 * Confirms the announcement: the message's title and its confirmation notice. OK closes the
 * announcement screen.
 */
public class MigrationAnnouncementDialogFragment extends DialogFragment
{
    private static final String MIGRATION_MESSAGE_ARG = "MIGRATION_MESSAGE_ARG";

    public static MigrationAnnouncementDialogFragment newInstance(MigrationMessage migrationMessage)
    {
        MigrationAnnouncementDialogFragment fragment = new MigrationAnnouncementDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MIGRATION_MESSAGE_ARG, migrationMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This requires creation through newInstance. Without that argument, the message is null
        // and building the dialog fails.
        MigrationMessage message = (MigrationMessage) getArguments().getSerializable(MIGRATION_MESSAGE_ARG);
        return new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog)
                .setTitle(message.getTitle())
                .setMessage(message.getConfirmationNotice())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // There is no negative button. OK ends the host activity instead of only
                        // dismissing the dialog, while back only cancels the dialog.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
