/*
 * Shows six reminder checkboxes that map directly to boolean keys in the default
 * SharedPreferences. The values are loaded into the checkboxes when the view is created and
 * written back in onPause. After writing, the notification is cleared and the alarms are
 * rescheduled. The checkboxes have no listeners, so a change takes effect only when the fragment
 * pauses.
 */
package co.touchlab.android.onesecondeveryday.ui.settings;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.reminder.ReminderBootReset;
import co.touchlab.android.onesecondeveryday.reminder.ReminderReceiver;

public class SettingsRemindersFragment extends Fragment {
    private CompoundButton mCheckMorning;
    private CompoundButton mCheckMidday;
    private CompoundButton mCheckEvening;
    private CompoundButton mCheckNight;
    private CompoundButton mCheckLate;
    private CompoundButton mCheckBiWeekly;

    private SharedPreferences mPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preferences are fetched here because restorePreferences reads them before this
        // method returns.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(R.layout.fragment_settings_reminders, container, false);

        mCheckMorning = (CompoundButton) view.findViewById(R.id.check_morning);
        mCheckMidday = (CompoundButton) view.findViewById(R.id.check_midday);
        mCheckEvening = (CompoundButton) view.findViewById(R.id.check_evening);
        mCheckNight = (CompoundButton) view.findViewById(R.id.check_night);
        mCheckLate = (CompoundButton) view.findViewById(R.id.check_late);
        mCheckBiWeekly = (CompoundButton) view.findViewById(R.id.check_crowds_biweekly);

        restorePreferences();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This saves on every pause, even when nothing changed, so the alarms are rescheduled each
        // time the screen is left.
        savePreferences();
    }

    private void restorePreferences() {
        // A key that is missing reads as false, so every reminder starts off until it has been
        // saved once.
        mCheckMorning.setChecked(mPreferences.getBoolean("rem_morning", false));
        mCheckMidday.setChecked(mPreferences.getBoolean("rem_midday", false));
        mCheckEvening.setChecked(mPreferences.getBoolean("rem_evening", false));
        mCheckNight.setChecked(mPreferences.getBoolean("rem_night", false));
        mCheckLate.setChecked(mPreferences.getBoolean("rem_late", false));
        mCheckBiWeekly.setChecked(mPreferences.getBoolean("rem_crowds_biweekly", false));
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("rem_morning", mCheckMorning.isChecked());
        editor.putBoolean("rem_midday", mCheckMidday.isChecked());
        editor.putBoolean("rem_evening", mCheckEvening.isChecked());
        editor.putBoolean("rem_night", mCheckNight.isChecked());
        editor.putBoolean("rem_late", mCheckLate.isChecked());
        editor.putBoolean("rem_crowds_biweekly", mCheckBiWeekly.isChecked());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // without reporting success or failure.
        editor.apply();

        // Cancel current reminders if we change the filters
        ReminderReceiver.clearNotification(getActivity());

        // Refresh reminders
        ReminderBootReset.scheduleAlarms(getActivity());
    }
}
