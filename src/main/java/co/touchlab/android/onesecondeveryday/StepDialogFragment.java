/*
 * Abstract base for a step dialog, whose onCreateView inflates a shared layout and pulls the body
 * view, step number, title text and button labels from the subclass. It also wires both buttons to
 * the subclass callbacks. The step number fills a step-count header and colors that many of the
 * three step indicators green. Touches outside don't close the dialog, and a cancel is routed to
 * the negative callback, so the subclass sees a single dismissal path. onResume fixes the window
 * width to a dimension resource, and an optional share button sends plain text through a chooser.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog with a step header, a title, a custom body and two buttons.
 */
public abstract class StepDialogFragment extends DialogFragment {
    /**
     * Total count of step indicators; it goes into the header text, and a step number above it
     * hides the header.
     */
    private static final int NUM_STEPS = 3;
    private TextView stepHeader;
    private TextView greenTitle;
    // Highlight a certain number of steps
    private View stepOne;
    private View stepTwo;
    private View stepThree;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Container that holds the subclass body; subclasses reach it later through the no-argument
     * getBodyView().
     */
    private ViewGroup bodyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_dialog_leap_steps, container, false);

        stepOne = view.findViewById(R.id.step_one);
        stepTwo = view.findViewById(R.id.step_two);
        stepThree = view.findViewById(R.id.step_three);

        stepHeader = (TextView) view.findViewById(R.id.step_header);
        greenTitle = (TextView) view.findViewById(R.id.step_green_title);

        positiveButton = (Button) view.findViewById(R.id.step_positive_button);
        negativeButton = (Button) view.findViewById(R.id.step_negative_button);

        bodyView = (ViewGroup) view.findViewById(R.id.step_body);
        // The subclass builds its body with the dialog's context and this container as the parent
        // for layout params. The returned view is added here, so the subclass must not attach it
        // itself, because adding a view that already has a parent throws IllegalStateException.
        bodyView.addView(getBodyView(view.getContext(), inflater, bodyView));

        // Runs after the step views are looked up, since setHeader writes into them.
        setHeader(getStepNumber());

        greenTitle.setText(getGreenTitleTextId());

        positiveButton.setText(getPositiveButtonTextId());
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveButtonClick(v);
            }
        });

        negativeButton.setText(getNegativeButtonTextId());
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeButtonClick(v);
            }
        });

        View share = view.findViewById(R.id.share);
        // When hasShareButton is false the share view keeps its visibility from the layout and
        // gets no click listener.
        if (hasShareButton()) {
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String shareBody = "Share text body";
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
                }
            });
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel, such as a Back press, is handled exactly like a negative button tap, passing
        // that button as the view.
        onNegativeButtonClick(negativeButton);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog no longer dismiss it, but Back still cancels it, which
        // reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Window features must be requested before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    public void onResume() {
        super.onResume();
        // Only the width is overridden, taken from the step_width dimension, while the height
        // keeps the window's current layout value; this is reapplied on every resume.
        int width = getResources().getDimensionPixelSize(R.dimen.step_width);
        int height = getDialog().getWindow().getAttributes().height;
        getDialog().getWindow().setLayout(width, height);
    }

    /**
     * Colors the first stepNumber indicators green. For example, 2 colors steps one and two and
     * leaves three unchanged, and the header is formatted with 2 and 3. Zero or a negative number
     * colors none, and 4 colors all three and hides the header, though its text is still set.
     */
    private void setHeader(int stepNumber){
        if(stepNumber > 0){
            stepOne.setBackgroundResource(R.color.material_green);
        }
        if(stepNumber > 1){
            stepTwo.setBackgroundResource(R.color.material_green);
        }
        if(stepNumber > 2){
            stepThree.setBackgroundResource(R.color.material_green);
        }
        if(stepNumber > NUM_STEPS){
            stepHeader.setVisibility(View.GONE);
        }
        stepHeader.setText(getString(R.string.step_number_header, stepNumber, NUM_STEPS));
    }

    protected void enablePositiveButton(boolean enable) {
        // Valid only after onCreateView, since positiveButton is null until the view is inflated.
        positiveButton.setEnabled(enable);
    }

    protected ViewGroup getBodyView(){
        // Returns null before onCreateView has run.
        return bodyView;
    }

    /**
     * Step to highlight, counted from 1; see setHeader for how values outside 1 to 3 behave.
     */
    protected abstract int getStepNumber();

    protected abstract int getGreenTitleTextId();

    protected abstract int getPositiveButtonTextId();
    protected abstract void onPositiveButtonClick(View view);

    protected abstract int getNegativeButtonTextId();
    protected abstract void onNegativeButtonClick(View view);
    protected abstract boolean hasShareButton();

    /**
     * Builds the body content; it is called once from onCreateView, and the result is added to
     * bodyContentView there.
     */
    protected abstract View getBodyView(Context context, LayoutInflater inflater, ViewGroup bodyContentView);
}
