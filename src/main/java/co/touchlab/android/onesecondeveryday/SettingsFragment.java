/*
 * Shows reminder checkboxes backed by the default shared preferences and keeps the scroll position
 * when the fragment is recreated. onCreate opens the preferences and one editor that lasts for the
 * fragment's life. onActivityCreated finds the views, loads each box from its preference key and
 * only then registers the change listener. A checkbox change is packed into a message and handled
 * at once: the matching boolean key is written and committed, any shown reminder notification is
 * cleared and alarms are rescheduled. The scroll offset is saved under STATE_POSITION and
 * reapplied after layout.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.reminder.ReminderBootReset;
import co.touchlab.android.onesecondeveryday.reminder.ReminderReceiver;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener{

    /**
     * The only message code the handler acts on; any other code falls through the switch and does
     * nothing.
     */
    private static final int MSG_REMINDER = 0x00;

    public static final String STATE_POSITION = "position";

    private SharedPreferences mPreferences;
    /**
     * One editor is reused for every change, and each savePreference call puts one key and then
     * commits.
     */
    private SharedPreferences.Editor mEditor;
    private CheckBox mCheckMorning;
    private CheckBox mCheckMidday;
    private CheckBox mCheckEvening;
    private CheckBox mCheckNight;
    private CheckBox mCheckLate;
    private CheckBox mCheckBiWeekly;
    TextView mSyncView;
    private ScrollView mContainer;

    /**
     * onCheckedChanged calls handleMessage directly rather than sending the message. The save and
     * the alarm rescheduling therefore run at once on the caller's thread instead of going through
     * the message queue.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REMINDER:
                    CompoundButton buttonView = (CompoundButton) msg.obj;
                    // arg1 carries the checked state, which onCheckedChanged encodes as 1 or 0.
                    boolean isChecked = msg.arg1 == 1;
                    boolean success = savePreference(buttonView, isChecked);
                    // The notification is cleared and the alarms are rescheduled even when commit
                    // returned false; the result is only logged.
                    ReminderReceiver.clearNotification(getActivity());
                    ReminderBootReset.scheduleAlarms(getActivity());
                    TouchlabLog.d(SettingsActivity.class, "Preference edit success: " + success);
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // mEditor stays null until onCreate has run, so savePreference depends on this happening
        // first.
        mEditor = mPreferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();

        if (savedInstanceState != null) {
            // Scroll is restored only on recreation; a fresh start stays at the top.
            scrollTo(savedInstanceState.getInt(STATE_POSITION));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, getScrollPosition());
    }

    public int getScrollPosition() {
        // Returns 0 before initViews has found the scroll container, so state saved that early
        // stores the top position.
        return mContainer != null ? mContainer.getScrollY() : 0;
    }

    public void scrollTo(final int position) {
        if (mContainer != null) {
            // The scroll is posted so that it runs on a later pass of the main loop, after the
            // layout pending for the restored views.
            mContainer.post(new Runnable() {
                @Override
                public void run() {
                    mContainer.scrollTo(0, position);
                }
            });
        }
    }

    private void initViews() {
        View v = getView();
        mContainer = (ScrollView) getView().findViewById(R.id.settings_container);
        mCheckMorning = (CheckBox) v.findViewById(R.id.check_morning);
        mCheckMidday = (CheckBox) v.findViewById(R.id.check_midday);
        mCheckEvening = (CheckBox) v.findViewById(R.id.check_evening);
        mCheckNight = (CheckBox) v.findViewById(R.id.check_night);
        mCheckLate = (CheckBox) v.findViewById(R.id.check_late);
        mCheckBiWeekly = (CheckBox) v.findViewById(R.id.check_crowds_biweekly);
        mSyncView = (TextView) v.findViewById(R.id.settings_sync);

        AppPreferences.getInstance(getActivity());

        // Values are restored before the listeners are registered. In the other order, each
        // setChecked would fire onCheckedChanged, writing preferences and rescheduling alarms
        // every time the screen opens.
        restorePreferences();

        registerCheckboxListener(mCheckMorning, mCheckMidday, mCheckEvening,
                mCheckNight, mCheckLate, mCheckBiWeekly);

        initDebug();
    }

    private void initDebug() {
        // The debug section is hidden every time the views are set up.
        View div = getView().findViewById(R.id.settings_div_debug);
        div.setVisibility(View.GONE);
    }

    private void registerCheckboxListener(CheckBox... views) {
        for (CheckBox view : views) {
            view.setOnCheckedChangeListener(this);
        }
    }

    private void restorePreferences() {
        mCheckMorning.setChecked(mPreferences.getBoolean("rem_morning", false));
        mCheckMidday.setChecked(mPreferences.getBoolean("rem_midday", false));
        mCheckEvening.setChecked(mPreferences.getBoolean("rem_evening", false));
        mCheckNight.setChecked(mPreferences.getBoolean("rem_night", false));
        mCheckLate.setChecked(mPreferences.getBoolean("rem_late", false));
        mCheckBiWeekly.setChecked(mPreferences.getBoolean("rem_crowds_biweekly", false));
    }

    private boolean savePreference(View buttonView, boolean isChecked) {
        // Matches the view by identity against the six checkbox fields, so unchecking the night
        // box writes rem_night=false. A view that matches none puts nothing, but the editor is
        // still committed.
        if (mCheckMorning == buttonView) {
            applyCheck("rem_morning", isChecked);
        } else if (mCheckMidday == buttonView) {
            applyCheck("rem_midday", isChecked);
        } else if (mCheckEvening == buttonView) {
            applyCheck("rem_evening", isChecked);
        } else if (mCheckNight == buttonView) {
            applyCheck("rem_night", isChecked);
        } else if (mCheckLate == buttonView) {
            applyCheck("rem_late", isChecked);
        } else if (mCheckBiWeekly == buttonView) {
            applyCheck("rem_crowds_biweekly", isChecked);
        }
        // commit() writes synchronously and returns whether the write to storage succeeded.
        return mEditor.commit();
    }

    private void applyCheck(String prop, boolean isChecked) {
        TouchlabLog.ua(SettingsFragment.class, "Reminder checkbox '"+prop+"' = "+isChecked);
        mEditor.putBoolean(prop, isChecked);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Packs the checked state as arg1 (true to 1, false to 0) and the checkbox as obj for the
        // handler.
        Message msg = mHandler.obtainMessage(MSG_REMINDER, isChecked ? 1 : 0, 0, buttonView);
        mHandler.handleMessage(msg);
    }
}
