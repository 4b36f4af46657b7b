/*
 * Title-less dialog with convert and cancel buttons. Each button casts the host to
 * SettingsActivity, calls its findSettingsFragment and closes the dialog, so the dialog must be
 * shown from a SettingsActivity.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ResolutionConversionDialog extends DialogFragment
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_OSE_Dialog);
    }

    private void cancel()
    {
        // The cast throws ClassCastException if the host is any other activity.
        SettingsActivity activity = (SettingsActivity) getActivity();
        activity.findSettingsFragment();

        this.getDialog().dismiss();
    }

    private void runConversion()
    {
        SettingsActivity activity = (SettingsActivity) getActivity();
        activity.findSettingsFragment();

        this.getDialog().dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated with no parent, so the layout_ attributes on the layout's root are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_dialog_resolution_conversion, null);

        View button = view.findViewById(R.id.convert_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                runConversion();
            }
        });

        // The button variable is reused for the second lookup; the first listener is already
        // attached before it is reassigned.
        button = view.findViewById(R.id.cancel_convert_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                cancel();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }
}
