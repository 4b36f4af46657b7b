/*
 * Builds the settings screen, binds its toggles to AppPreferences, and keeps the scroll position
 * across re-creation. The banner, Wi-Fi-only and video-size toggles write to AppPreferences
 * directly from their own listeners. The native-processing and green-line checkboxes instead go
 * through onCheckedChanged. That method passes a message straight to mHandler, which saves the
 * value, commits the shared editor, clears the reminder notification and reschedules alarms.
 * initViews needs the inflated view, so it runs from onActivityCreated, and restorePreferences
 * depends on the fields that initViews has already looked up.
 */
package co.touchlab.android.onesecondeveryday.ui.settings;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.BuildConfig;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.SettingsActivity;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.reminder.ReminderBootReset;
import co.touchlab.android.onesecondeveryday.reminder.ReminderReceiver;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Bundle key under which the ScrollView's vertical scroll offset is saved.
     */
    public static final String STATE_POSITION = "position";
    private static final int MSG_REMINDER = 0x0;

    private CompoundButton mCheckNativeCompile;
    private CompoundButton mCheckGreenLine;
    private CompoundButton mSyncWifi;

    private CompoundButton videoSizeSwitch;
    private TextView       videoSizeDesc;

    private TextView mVersionText;
    private View debugHeader;
    private View portSetting;
    private View greenLineContainer;
    private View exoplayerContainer;
    private View nativeCompileContainer;

    TextView mSyncView;

    private SwitchCompat mShowBannerSwitch;

    private SharedPreferences mPreferences;
    /**
     * A single editor is created in onCreate and shared. applyCheck only stages values in it, and
     * they are written on the next commit in savePreference.
     */
    private SharedPreferences.Editor mEditor;

    private ScrollView mContainer;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CompoundButton button;
            switch (msg.what) {
                case MSG_REMINDER:
                    button = (CompoundButton) msg.obj;
                    // Message carries ints only, so the checked state travels as 1 or 0 in arg1
                    // and the button travels in obj.
                    boolean val = (msg.arg1 == 1) ? true : false;

                    // success reflects only the result of mEditor.commit(); the AppPreferences
                    // write happens before it regardless.
                    boolean success = savePreference(button, val);

                    // The current notification is cleared before the alarms are rebuilt with the
                    // new settings.
                    ReminderReceiver.clearNotification(getActivity());

                    // Refresh reminders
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
        mEditor = mPreferences.edit();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the XML root are not applied.
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so getView() is non-null inside initViews.
        initViews();

        if (savedInstanceState != null) {
            // The restore goes through scrollTo, which posts the scroll so it runs after layout.
            scrollTo(savedInstanceState.getInt(STATE_POSITION));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves 0 when the container has not been found yet.
        outState.putInt(STATE_POSITION, getScrollPosition());
    }

    public int getScrollPosition() {
        if (mContainer != null) {
            return mContainer.getScrollY();
        }
        return 0;
    }

    public void scrollTo(final int position) {
        if (mContainer != null) {
            // Posting delays the scroll until after the pending layout pass. Before layout the
            // content has no height, and the ScrollView would clamp the position to 0.
            mContainer.post(new Runnable() {
                @Override
                public void run() {
                    mContainer.scrollTo(0, position);
                }
            });
        }
    }

    private void initViews() {
        View view = getView();
        mVersionText = (TextView) view.findViewById(R.id.settings_version);
        mContainer = (ScrollView) getView().findViewById(R.id.settings_container);

        final AppPreferences appPreferences = AppPreferences.getInstance(getActivity());

        mShowBannerSwitch = (SwitchCompat) view.findViewById(R.id.settings_banner_switch);
        // The switch is checked before its listener is attached, so setting the initial state does
        // not write back to preferences.
        mShowBannerSwitch.setChecked(appPreferences.getIsShowBanner());
        mShowBannerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                appPreferences.setShowBanner(isChecked);
            }
        });

        mSyncWifi = (CompoundButton) view.findViewById(R.id.check_sync_wifi);
        mSyncWifi.setChecked(appPreferences.isWifiOnly());
        mSyncWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appPreferences.setWifiOnly(isChecked);
            }
        });

        mCheckNativeCompile = (CompoundButton) view.findViewById(R.id.check_nativecompile);
        mCheckGreenLine = (CompoundButton) view.findViewById(R.id.check_green_line);

        videoSizeDesc = (TextView) view.findViewById(R.id.video_size_desc);
        videoSizeSwitch = (CompoundButton) view.findViewById(R.id.video_size_switch);

        // The video-size row is shown only on Lollipop and later, but its listener is attached on
        // every version.
        view.findViewById(R.id.video_size).setVisibility(AppPreferences.greaterThanOrEqualToVersion(Build.VERSION_CODES.LOLLIPOP) ? View.VISIBLE : View.GONE);
        videoSizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean highRes) {
                appPreferences.setHighRes(highRes);
                // This refreshes the height label. Calling setChecked again with the value the
                // switch already holds does not fire the listener a second time.
                restorePreferences();
            }
        });

        mSyncView = (TextView) view.findViewById(R.id.settings_sync);

        // The initial values are set before registerCheckboxListener, so filling the checkboxes
        // does not go through the handler or reschedule alarms.
        restorePreferences();
        registerCheckboxListener(mCheckNativeCompile,
                mCheckGreenLine);

        debugHeader = view.findViewById(R.id.title_other);
        portSetting = view.findViewById(R.id.settings_port);
        greenLineContainer = view.findViewById(R.id.settings_green_line_container);
        nativeCompileContainer = view.findViewById(R.id.settings_native_container);
        exoplayerContainer = view.findViewById(R.id.settings_exoplayer_container);

        // The green-line row is made visible only when the fix is currently on; otherwise it keeps
        // its layout visibility.
        if (appPreferences.shouldFixGreenLine()) {
            greenLineContainer.setVisibility(View.VISIBLE);
        }

        // The native row appears only when shouldShowSetting allows it for the current processing
        // choice.
        if (shouldShowSetting(appPreferences.useNativeProcessing())) {
            nativeCompileContainer.setVisibility(View.VISIBLE);
        }

        updateVersion();
    }

    private void updateVersion() {
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // In non-release builds the build type name is appended after a space.
            if (!BuildConfig.BUILD_TYPE.equals("release")) {
                versionName += " " + BuildConfig.BUILD_TYPE;
            }
            mVersionText.setText(String.format(getString(R.string.settings_version),
                    versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version text is left unchanged.
            e.printStackTrace();
        }
    }

    /**
     * True only on API 18 or later, and then either when the option is off or when the device is
     * below API 21. For example, on API 21 with native processing on, this gives false; with it
     * off, it gives true.
     */
    private boolean shouldShowSetting(boolean isSelected) {
        return AppPreferences.greaterThanOrEqualToVersion(Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                (!isSelected || AppPreferences.lessThanVersion(Build.VERSION_CODES.LOLLIPOP));

    }

    /**
     * Every button passed in shares this fragment as its listener, so savePreference tells them
     * apart by reference.
     */
    private void registerCheckboxListener(CompoundButton...views) {
        for (CompoundButton view : views) {
            view.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Every value is re-read from AppPreferences. The label shows the video height followed by
     * "p", so 720 becomes "720p".
     */
    private void restorePreferences() {
        AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
        mCheckNativeCompile.setChecked(appPreferences.useNativeProcessing());
        mCheckGreenLine.setChecked(appPreferences.shouldFixGreenLine());
        videoSizeSwitch.setChecked(appPreferences.isVideoHighRes());
        videoSizeDesc.setText(String.valueOf(appPreferences.getVideoHeight()) + "p");
    }

    /**
     * The view is matched by reference. Any other view writes nothing to AppPreferences, but the
     * shared editor is still committed and its result returned.
     */
    private boolean savePreference(View buttonView, boolean isChecked) {
        if (mCheckNativeCompile == buttonView) {
            AppPreferences.getInstance(getActivity()).setNativeProcessing(isChecked);
        } else if (mCheckGreenLine == buttonView) {
            AppPreferences.getInstance(getActivity()).setFixGreenLine(isChecked);
        }


        return mEditor.commit();
    }

    private void applyCheck(String prop, boolean isChecked) {
        TouchlabLog.ua(SettingsFragment.class, "Reminder checkbox '" + prop + "' = " + isChecked);
        // This only stages the value; it is not saved until savePreference commits mEditor.
        mEditor.putBoolean(prop, isChecked);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Handled synchronously on the calling thread.
        Message msg = mHandler.obtainMessage(MSG_REMINDER, isChecked ? 1 : 0, 0, buttonView);
        mHandler.handleMessage(msg);
    }
}
