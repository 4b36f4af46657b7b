/*
 * Step 1 dialog that shows the recording layout. Back logs an analytics event and only dismisses
 * the dialog. OK logs an event, dismisses the dialog and launches the video picker, passing the
 * current time.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import java.util.Date;

public class StepOneDialogFragment extends StepDialogFragment {

    public static final String TAG = StepOneDialogFragment.class.getSimpleName();

    @Override
    protected View getBodyView(Context context, LayoutInflater inflater, ViewGroup container) {
        View stepOneView = inflater.inflate(R.layout.view_leap_record, container, false);
        return stepOneView;
    }

    @Override
    protected int getStepNumber() {
        return 1;
    }

    @Override
    protected int getNegativeButtonTextId() {
        return R.string.back;
    }

    @Override
    protected void onNegativeButtonClick(View v) {

        TouchlabLog.d(getClass(), "Clicked negative button");
        // Back does nothing beyond logging and dismissing, so the user returns to whatever screen
        // opened the dialog.
        TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Record_Video_Back",
                String.valueOf(OseApplication.version), null);
        dismiss();
    }

    @Override
    protected void onPositiveButtonClick(View v) {
        TouchlabLog.d(getClass(), "Clicked positive button");
        TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Record_Video_Ok",
                String.valueOf(OseApplication.version), null);
        dismiss();
        // A single timestamp in milliseconds is taken, so both time arguments given to the picker
        // are equal.
        Date currentDate = new Date();
        long time = currentDate.getTime();
        // The numeric and text arguments are fixed literals, passed to getLaunchIntent as they
        // are.
        Intent intent = VideoPickerActivity.getLaunchIntent(getActivity(),
                34650,
                time,
                time,
                "Temp Leap Challenge",
                "Temp Crowd Brand",
                34600);

        // The picker is started from the hosting activity rather than from the fragment, after the
        // dismiss call.
        getActivity().startActivity(intent);
    }

    @Override
    protected int getPositiveButtonTextId() {
        return R.string.ok_no_exclamation;
    }

    @Override
    protected int getGreenTitleTextId() {
        return R.string.step_one_title;
    }

    @Override
    protected boolean hasShareButton() {
        return false;
    }
}
