/*
 * Shows an alert telling the user that internal or external storage is short, and by how many
 * megabytes. displayDialog is the entry point: it copies the byte count and storage kind from a
 * NotEnoughStorageEvent into the fragment arguments and shows the dialog through the activity's
 * support fragment manager. onCreateDialog reads those arguments back and builds the message, so
 * the fragment expects to be created through displayDialog.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.events.NotEnoughStorageEvent;

public class NotEnoughStorageDialogFragment extends DialogFragment {

   private static final String TAG = NotEnoughStorageDialogFragment.class.getName();

   /**
    * Argument keys shared by displayDialog, which writes them, and onCreateDialog, which reads
    * them.
    */
   private static final String IS_INTERNAL_ARG = "IS_INTERNAL_ARG";
   private static final String NUMBER_OF_BYTES_REQUIRED_ARG = "NUMBER_OF_BYTES_REQUIRED_ARG";

   @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      final boolean isInternal = getArguments().getBoolean(IS_INTERNAL_ARG);
      final long numberOfBytesRequired = getArguments().getLong(NUMBER_OF_BYTES_REQUIRED_ARG);
      // Bytes are divided by 1024 twice; for example, 52,428,800 bytes gives 50.0 MB. The float
      // divisors mean the quotient is computed in float precision before being widened to double.
      final double numberOfMegabytesRequired =
              numberOfBytesRequired / 1024.0F / 1024.0F;

      // Build dialog view
      final LinearLayout dlgView =
              (LinearLayout)LayoutInflater.from(getContext())
                                          .inflate(R.layout.fragment_not_enough_storage, null);
      final TextView notEnoughStorageBody =
              (TextView)dlgView.findViewById(R.id.not_enough_storage_body);
      // The megabyte value is passed as a format argument to whichever string, internal or
      // external, matches the event.
      notEnoughStorageBody.setText(getString(
              isInternal
                      ? R.string.not_enough_storage_internal_memory_body
                      : R.string.not_enough_storage_external_memory_body, numberOfMegabytesRequired));

      // Create and return dialog
      return new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog).setTitle(R.string.not_enough_storage_title)
                                                              .setView(dlgView)
                                                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(
                                                                         DialogInterface dialog,
                                                                         int which) {
                                                                    // The dialog will automatically be dismissed
                                                                 }
                                                              })
                                                              .create();
   }

   public static void displayDialog(AppCompatActivity appCompatActivity,
                                    NotEnoughStorageEvent notEnoughStorageEvent) {
      final NotEnoughStorageDialogFragment notEnoughStorageDialogFragment =
              new NotEnoughStorageDialogFragment();

      final Bundle args = new Bundle();
      args.putLong(NUMBER_OF_BYTES_REQUIRED_ARG, notEnoughStorageEvent.getNumberOfBytesRequired());
      args.putBoolean(IS_INTERNAL_ARG, notEnoughStorageEvent.isInternal());
      notEnoughStorageDialogFragment.setArguments(args);

      // TAG is the class name, used as the fragment-manager tag for the shown dialog.
      notEnoughStorageDialogFragment.show(appCompatActivity.getSupportFragmentManager(), TAG);
   }
}
