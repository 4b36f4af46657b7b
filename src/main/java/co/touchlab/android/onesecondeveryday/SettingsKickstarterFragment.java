/*
 * Lets a supporter unlock super seconds from the settings. The check button trims both fields and
 * refuses empty ones before asking BillingUtils. On success it writes SUPER_SECONDS to the app's
 * preferences and refreshes the status line. showStatus also runs when the view is built, so an
 * already unlocked user sees the unlocked text at once.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.util.BillingUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Supporters enter their e-mail and the code they were given. A code that BillingUtils accepts
 * for that e-mail turns on the super seconds preference; any other is refused.
 */
public class SettingsKickstarterFragment extends Fragment
{
    private EditText mEmail;
    private EditText mCode;
    private TextView mStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings_kickstarter, container, false);
        mEmail = (EditText) view.findViewById(R.id.kickstarter_email);
        mCode = (EditText) view.findViewById(R.id.kickstarter_code);
        mStatus = (TextView) view.findViewById(R.id.kickstarter_status);
        view.findViewById(R.id.kickstarter_check).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkCode();
            }
        });
        showStatus();
        return view;
    }

    private void checkCode()
    {
        String email = mEmail.getText().toString().trim();
        String code = mCode.getText().toString().trim();
        if(email.length() == 0 || code.length() == 0 || !BillingUtils.checkKickstarterCode(email, code))
        {
            Crouton.makeText(getActivity(), R.string.kickstarter_code_wrong, Constants.ERROR_CROUTON_STYLE).show();
            return;
        }
        // apply() updates the in-memory preferences at once and saves to disk later, so the
        // showStatus call just below already reads through the changed preferences.
        AppPreferences.getInstance(getActivity()).getPrefs().edit().putBoolean(AppPreferences.SUPER_SECONDS, true).apply();
        Crouton.makeText(getActivity(), R.string.kickstarter_code_accepted, Constants.CROUTON_STYLE).show();
        showStatus();
    }

    private void showStatus()
    {
        boolean isSuper = AppPreferences.getInstance(getActivity()).isSuper();
        mStatus.setText(isSuper ? R.string.kickstarter_unlocked : R.string.kickstarter_enter_code);
    }
}
