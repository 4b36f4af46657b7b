/*
 * Shows a decoding-settings dialog that lets the user choose low resolution, choose ffmpeg over
 * native processing, and opt out of seeing the dialog again. A class-wide isShown flag allows only
 * one copy at a time: showMe sets it before showing, and onDismiss clears it. Each time the dialog
 * appears, onShow sets the switches from AppPreferences. Only the OK button writes them back, so
 * Cancel or any other dismissal leaves the stored settings unchanged.
 */
package co.touchlab.android.onesecondeveryday.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;

public class DecodingSettingsDialog extends DialogFragment {

    private static String TAG = "DecodingSettingsDialog";
    /**
     * Static, so it is shared by every instance and outlives any single dialog; while it is true,
     * showMe does nothing.
     */
    private static boolean isShown = false;

    private Context mContext;
    private AppPreferences mPreferences;

    private CheckBox mDontShowText;
    private Switch mFfmpegSwitch;
    private Switch mLowResSwitch;

    /**
     * The synchronized static method locks on the class, so the check and the set of isShown
     * happen together and two callers cannot both show a dialog. Nothing is shown once the user
     * has ticked the don't-show box.
     */
    public synchronized static void showMe(Context context, FragmentManager fragmentManager) {
        if (!isShown && !AppPreferences.getInstance(context).isDecodingSettingsDialogBlocked()) {
            isShown = true;
            newInstance(context).show(fragmentManager, TAG);
        }
    }



    /**
     * Fields are set directly on the instance. When mContext was not set here, onCreateDialog
     * falls back to the hosting activity.
     */
    private static DecodingSettingsDialog newInstance(Context context) {
        DecodingSettingsDialog f = new DecodingSettingsDialog();
        f.mContext = context;
        f.mPreferences = AppPreferences.getInstance(context);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        // A fragment that the system re-creates through its no-argument constructor has neither
        // field set, so both are rebuilt from the hosting activity.
        if (mContext == null) {
            mContext = getActivity();
            mPreferences = AppPreferences.getInstance(mContext);
        }
        // If there is no activity either, no view is built and null is returned.
        if (mContext != null) {
            LinearLayout bodyView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_decoding_settings, null);

            mDontShowText = ((CheckBox) bodyView.findViewById(R.id.dsettings_dont_show));
            mFfmpegSwitch = (Switch) bodyView.findViewById(R.id.dsettings_hencoding_switch);
            mLowResSwitch = (Switch) bodyView.findViewById(R.id.dsettings_resolution_switch);

            dialog = new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog).setTitle(R.string.dialog_dsettings_title)
                    .setView(bodyView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Inverted on purpose to match onShow: checked resolution means low
                            // res, and checked ffmpeg means no native processing.
                            mPreferences.setHighRes(!mLowResSwitch.isChecked());
                            mPreferences.setNativeProcessing(!mFfmpegSwitch.isChecked());
                            // A checked box here makes showMe skip the dialog for as long as the
                            // stored flag stays true.
                            mPreferences.setDecodingSettingsDialogBlocked(mDontShowText.isChecked());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing is written to preferences here; the dismissal reaches
                            // onDismiss, which resets isShown.
                            dismiss();
                        }
                    })
                    .create();

            // The switches are set each time the dialog is shown, as the inverse of the stored
            // values. For example, useNativeProcessing true leaves the ffmpeg switch unchecked.
            // The don't-show checkbox is not set here, so it starts in its layout state.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    mFfmpegSwitch.setChecked(! mPreferences.useNativeProcessing());
                    mLowResSwitch.setChecked(! mPreferences.isVideoHighRes());
                }
            });
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("Deleted!!!", "setting to false");
        // Without this reset, showMe would refuse every later request for the life of the process.
        isShown = false;
    }
}
