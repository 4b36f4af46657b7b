/*
 * Shows a title-less reminder dialog whose single button opens SettingsActivity with the
 * "show_signin" extra set and then closes the dialog. Each time the fragment's activity is
 * created, including after a configuration change, the shared preferences record another reminder
 * through updateDriveReminderCount.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;

public class DriveReminderDialog extends DialogFragment implements View.OnClickListener
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_OSE_Dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated with no parent, so the layout_ attributes on the layout's root are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_dialog_drive, null);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AppPreferences prefs = AppPreferences.getInstance(getActivity());
        prefs.updateDriveReminderCount();

        // getView() is non-null only after onCreateView has returned, which holds by the time
        // onActivityCreated runs.
        Button btn = (Button) getView().findViewById(R.id.remind_btn);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v)
    {
        Intent i = new Intent(getActivity(), SettingsActivity.class);
        i.putExtra("show_signin", true);
        startActivity(i);
        dismiss();
    }
}
