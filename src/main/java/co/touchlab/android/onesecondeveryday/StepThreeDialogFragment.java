/*
 * Step 3 dialog that asks the user to accept the terms before confirming. The body holds a
 * checkbox that turns the positive button on or off, and a terms line, underlined and green, that
 * opens the terms page when tapped. The positive button is switched off once the view is created,
 * so confirming needs the box ticked. Both buttons dismiss the dialog and then report to the
 * activity through StepThreeListener if the activity implements it; only the positive button logs
 * analytics.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

public class StepThreeDialogFragment extends StepDialogFragment {

    public static final String TAG = StepThreeDialogFragment.class.getSimpleName();

    @Override
    protected View getBodyView(Context context, LayoutInflater inflater, ViewGroup container) {
        View stepThreeView = inflater.inflate(R.layout.step_three, container, false);
        CheckBox checkBox = (CheckBox) stepThreeView.findViewById(R.id.checkbox);
        // Follows the checkbox both ways, so unticking it turns the positive button off again.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enablePositiveButton(isChecked);
            }
        });

        TextView terms = (TextView)stepThreeView.findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the terms line opens the page in a browser with ACTION_VIEW; it does not
                // depend on the checkbox state.
                Uri webpage = Uri.parse("http://campaign.example/termsandconditions.html");
                Intent openLink = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(openLink);
            }
        });

        String demo = this.getString(R.string.leap_terms);
        Spannable word = new SpannableString(demo);

        int start = demo.indexOf("terms");
        int end = demo.length();
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps a span from growing over text inserted at either edge.
        // The same range gets both the underline and the colour.
        word.setSpan(underlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = getResources().getColor(R.color.material_green);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        word.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        terms.setText(word);

        return stepThreeView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here, after getBodyView has built the body, so the confirm button is off until the
        // box is ticked.
        enablePositiveButton(false);
    }

    @Override
    protected int getStepNumber() {
        return 3;
    }

    @Override
    protected int getNegativeButtonTextId() {
        return R.string.back;
    }

    @Override
    protected void onNegativeButtonClick(View v) {
        TouchlabLog.d(getClass(), "Clicked negative button");
        dismiss();
        // An activity that does not implement StepThreeListener gets no callback, but the dialog
        // is still dismissed.
        if (getActivity() instanceof StepThreeListener)
            ((StepThreeListener) getActivity()).onNegativeButtonStep3();
    }

    @Override
    protected void onPositiveButtonClick(View v) {
        TouchlabLog.d(getClass(), "Clicked positive button");
        TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Upload_Confirm",
                String.valueOf(OseApplication.version), null);
        dismiss();
        // The callback runs after dismiss(), so the activity handles the confirmation with this
        // dialog already closing.
        if (getActivity() instanceof StepThreeListener)
            ((StepThreeListener) getActivity()).onPositiveButtonStep3();
    }

    @Override
    protected int getPositiveButtonTextId() {
        return R.string.done;
    }

    @Override
    protected int getGreenTitleTextId() {
        return R.string.step_three_title;
    }

    @Override
    protected boolean hasShareButton() {
        return false;
    }

    /**
     * Package-private callback that the host activity implements to learn which button closed step
     * 3.
     */
    interface StepThreeListener {

        void onNegativeButtonStep3();

        void onPositiveButtonStep3();
    }
}
