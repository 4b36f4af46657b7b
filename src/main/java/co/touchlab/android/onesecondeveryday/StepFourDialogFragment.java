/*
 * Step 4 dialog that shows the share layout with a share button. Done logs an analytics event,
 * dismisses the dialog and calls MainActivity.callMe. The positive button logs an event, dismisses
 * the dialog and opens a web page. On any dismissal, the hosting activity is told if it implements
 * DialogInterface.OnDismissListener.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

public class StepFourDialogFragment extends StepDialogFragment {

    public static final String TAG = StepFourDialogFragment.class.getSimpleName();

    @Override
    protected View getBodyView(Context context, LayoutInflater inflater, ViewGroup container) {
        View stepFourView = inflater.inflate(R.layout.view_leap_share, container, false);
        return stepFourView;
    }

    @Override
    protected int getStepNumber() {
        // Step number handed to the base dialog class.
        return 4;
    }

    @Override
    protected int getNegativeButtonTextId() {
        return R.string.done;
    }

    @Override
    protected void onNegativeButtonClick(View v) {

        TouchlabLog.d(getClass(), "Clicked negative button");
        // The app version is sent as a string in the analytics label slot, with no value.
        TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Finish",
                String.valueOf(OseApplication.version), null);

        // The dialog is dismissed before the main activity is called.
        dismiss();
        MainActivity.callMe(getActivity());
    }

    @Override
    protected void onPositiveButtonClick(View v) {
        TouchlabLog.d(getClass(), "Clicked positive button");
        TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Go_To_Gallery",
                String.valueOf(OseApplication.version), null);
        dismiss();

        // An ACTION_VIEW intent with an http URI is handled by whatever browser the device has;
        // with none installed, startActivity throws ActivityNotFoundException.
        Intent showWebSite = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.campaign.example/"));
        startActivity(showWebSite);
    }

    @Override
    protected int getPositiveButtonTextId() {
        return R.string.go_to_gallery;
    }

    @Override
    protected int getGreenTitleTextId() {
        return R.string.step_four_title;
    }

    @Override
    protected boolean hasShareButton() {
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // The base onDismiss runs first. After that, the activity is told only if it implements
        // the listener interface; other activities get no callback.
        if (activity instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
    }
}
