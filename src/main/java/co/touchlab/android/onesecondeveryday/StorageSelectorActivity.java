/*
 * Shows where project footage is stored and how full the phone and SD card volumes are, along with
 * the last sync time and the Google account used with Drive, and lets the user sign out of Drive.
 * onCreate finds the views, takes one StorageUtils snapshot into mStorageStats and then calls
 * updateUI, which fills the rings and labels from that snapshot and ends with showLowSpaceWarning.
 * Sign-out goes through logout, which refuses while SyncService reports a running sync and
 * otherwise opens DeleteDialogFragment. That fragment may ask a second time before it runs
 * DisconnectDriveTask and finishes the activity. onStop restarts the app from its launcher
 * activity when mIsStorageLocationChanged is true.
 */
package co.touchlab.android.onesecondeveryday;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.tasks.drive.DisconnectDriveTask;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;
import co.touchlab.android.onesecondeveryday.widget.CircularIndicatorView;
import co.touchlab.android.onesecondeveryday.widget.HUNController;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StorageSelectorActivity extends BaseSecondaryActivity
{
    private static final String TAG = StorageSelectorActivity.class.getSimpleName();

    /**
     * Percentage of free space on the active volume below which showLowSpaceWarning raises the
     * banner; the test is strict, so exactly 3 percent free shows nothing.
     */
    private static final float SPACE_WARNING_PERCENT = 3.0f;

    private View mMainContent;

    /**
     * Holds the SD card ring and label; updateUI hides it when the snapshot reports no SD card
     * capacity.
     */
    private View mSDUsageContainer;
    /**
     * Indicator 1 and label 1 describe phone storage, and indicator 2 and label 2 describe the SD
     * card, as filled in updateUI.
     */
    private CircularIndicatorView mIndicator1;
    private TextView mILabel1;
    private TextView mILabel2;
    private CircularIndicatorView mIndicator2;

    /**
     * When true, onStop restarts the whole app instead of only stopping this screen.
     */
    private boolean mIsStorageLocationChanged = false;


    /**
     * Heads-up banner used for the low space warning.
     */
    private HUNController mHunController;
    private TextView mDriveLink;
    private TextView mDriveLogout;
    private TextView mDriveUsage;

    private TextView mLastSync;
    /**
     * Snapshot taken once in onCreate and not recalculated while the activity lives, so the
     * figures on screen reflect the moment it was opened.
     */
    private StorageUtils.StorageStats mStorageStats;

    /**
     * Overlay swapped with mMainContent by showDialog and hideDialog, so only one of the two is
     * visible at a time.
     */
    private View mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_selector);
        setTitle(getString(R.string.menu_storage));

        mProgressDialog = findViewById(R.id.storage_moving_dialog);
        mMainContent = findViewById(R.id.storage_content);
        mSDUsageContainer = findViewById(R.id.storage_sd_usage_container);

        mIndicator1 = (CircularIndicatorView) findViewById(R.id.storage_indicator1);
        mILabel2 = (TextView) findViewById(R.id.storage_ilabel2);
        mIndicator2 = (CircularIndicatorView) findViewById(R.id.storage_indicator2);
        mILabel1 = (TextView) findViewById(R.id.storage_ilabel1);

        mDriveUsage = (TextView) findViewById(R.id.storage_drive_usage);
        mLastSync = (TextView) findViewById(R.id.storage_last_sync);
        mDriveLink = (TextView) findViewById(R.id.storage_drive_settings);
        mDriveLogout = (TextView) findViewById(R.id.storage_drive_logout);

        // The banner is attached to the window's root view so it can sit over the whole screen,
        // and auto hide is switched on before any warning is shown.
        mHunController = new HUNController(getWindow().getDecorView().getRootView());
        mHunController.setAutoHide(true);

        //Add underline to link
        mDriveLink.setPaintFlags(mDriveLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mDriveLogout.setPaintFlags(mDriveLogout.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The snapshot must exist before updateUI runs, because updateUI and showLowSpaceWarning
        // read every figure from it.
        mStorageStats = StorageUtils.calculateStats(this);
        updateUI();
        setupClickListener();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mIsStorageLocationChanged)
        {
            // Starting the launcher activity with CLEAR_TOP and NEW_TASK and then finishing every
            // activity in this task makes the app start over, so no screen from the current task
            // stays open.
            Intent i = getPackageManager()
                    .getLaunchIntentForPackage( getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finishAffinity();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar up arrow behaves like back, and every item is reported as handled because
        // true is returned in all cases.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return true;
    }

    private void setupClickListener()
    {

        mDriveLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the Drive settings page named by a string resource in whatever app handles
                // ACTION_VIEW for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.storage_drive_link_url)));
                startActivity(browserIntent);
            }
        });

        mDriveLogout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                logout();
            }
        });

    }

    /**
     * Picks the volume the preferences say project files live on and works out its free space as a
     * percentage of its capacity. It shows the banner when that percentage falls below
     * SPACE_WARNING_PERCENT. For example, 2 GB free of 100 GB gives 2 percent, which is under 3,
     * so the banner appears with the text for that volume. When the chosen volume has no usable
     * capacity, the method returns without showing anything.
     */
    private void showLowSpaceWarning()
    {
        float freeStoragePercent;
        if(AppPreferences.getInstance(this).shouldUseExternalStorage())
        {
            // if sdcard capacity is -1 then that means sd card not present
            if(mStorageStats.sdCardStorageCapacity < 0)
                return;

            freeStoragePercent = mStorageStats.sdCardStorageFreeSpace * 100 / mStorageStats.sdCardStorageCapacity;
        }
        else
        {
            // capacity 0 means no primary volume was found
            if(mStorageStats.phoneStorageCapacity <= 0)
                return;
            freeStoragePercent = mStorageStats.phoneStorageFreeSpace * 100 / mStorageStats.phoneStorageCapacity;
        }

        if(freeStoragePercent < SPACE_WARNING_PERCENT)
        {
            mHunController.setState(HUNController.State.Warning);
            if(AppPreferences.getInstance(this).shouldUseExternalStorage())
                mHunController.setText(getString(R.string.storage_low_space_sd));
            else
                mHunController.setText(getString(R.string.storage_low_space_phone));

            mHunController.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills every part of the screen from mStorageStats and the stored preferences.
     */
    private void updateUI()
    {
        // Show last sync time
        long lastSyncTime = AppPreferences.getInstance(this).getLastSyncTime();
        String syncTimeString;
        // A negative time means no sync has happened yet; the sign-out paths below store -1 for
        // this.
        if (lastSyncTime < 0)
        {
            syncTimeString = getString(R.string.storage_sync_never);
        }
        else
        {
            syncTimeString = mLastSyncFormatter.format(new Date(lastSyncTime));
        }
        mLastSync.setText(String.format(getString(R.string.storage_last_sync_time), syncTimeString));

        // show phone/sd card usage
        long localProjectSize = 0;
        // The project size is counted only on the volume currently chosen for storage, and the
        // other volume gets zero.
        long sdCardProjectSize = 0;
        if (AppPreferences.getInstance(this).shouldUseExternalStorage())
            sdCardProjectSize = mStorageStats.projectSize;
        else
            localProjectSize = mStorageStats.projectSize;

        // Each ring gets free space, project size and everything else used on the volume. For
        // example, capacity 64, free 20 and project 4 give 64 - 20 - 4 = 40 as the part used by
        // other data.
        mIndicator1.setValues(mStorageStats.phoneStorageFreeSpace, localProjectSize,
                mStorageStats.phoneStorageCapacity - mStorageStats.phoneStorageFreeSpace - localProjectSize);

        mILabel1.setText(getString(R.string.storage_free) + mStorageStats.phoneFreeLabel);

        // Zero or negative capacity means no SD card is present, so its ring and label are hidden
        // instead of filled.
        if (mStorageStats.sdCardStorageCapacity > 0)
        {
            mIndicator2.setValues(mStorageStats.sdCardStorageFreeSpace, sdCardProjectSize,
                    mStorageStats.sdCardStorageCapacity - mStorageStats.sdCardStorageFreeSpace -
                            sdCardProjectSize);

            mILabel2.setText(getString(R.string.storage_free) + mStorageStats.sdCardFreeSpaceLabel);
        }
        else
        {
            mSDUsageContainer.setVisibility(View.GONE);
        }

        // set drive usage
        mDriveUsage.setText(getString(R.string.storage_space_usage, mStorageStats.projectSizeLabel, getAccountName()));

        // show low space warning
        showLowSpaceWarning();
    }

    /**
     * Returns whether SyncService reports a sync running and, when it does, tells the user with a
     * long toast.
     */
    private boolean checkIfSyncIsProgress()
    {
        boolean isSyncProgress = false;
        if (SyncService.isSyncRunning())
        {
            isSyncProgress = true;
            Toast.makeText(this, R.string.storage_sync_in_progress, Toast.LENGTH_LONG).show();
        }
        return isSyncProgress;
    }

    /**
     * Shows the progress overlay in place of the main content; hideDialog reverses it.
     */
    private void showDialog()
    {
        mProgressDialog.setVisibility(View.VISIBLE);
        mMainContent.setVisibility(View.GONE);
    }

    private void hideDialog()
    {
        mProgressDialog.setVisibility(View.GONE);
        mMainContent.setVisibility(View.VISIBLE);
    }

    /**
     * Counts accounts of type com.google on the device. With exactly one, its name is returned,
     * and with none, the starting value is returned unchanged. With two or more, an error string
     * from resources replaces the name.
     */
    private String getAccountName()
    {
        int count = 0;
        String accountName = "";

        AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account[] list = accountManager.getAccounts();
        for (Account account : list)
        {
            if (account.type.equalsIgnoreCase("com.google"))
            {
                count++;
                accountName = account.name;
            }
        }
        if (count > 1)
        {
            accountName = getString(R.string.storage_drive_email_error);
        }
        return accountName;
    }

    /**
     * Sign-out is refused with a short toast while a sync is running; otherwise the confirmation
     * dialog is shown through the fragment manager, tagged with the fragment's class name.
     */
    private void logout()
    {
        if (SyncService.isSyncRunning())
        {
            Toast.makeText(this, R.string.storage_logout_delayed, Toast.LENGTH_SHORT).show();
        }
        else
        {
            DeleteDialogFragment fragment = new  DeleteDialogFragment();

            fragment.show(getSupportFragmentManager(),
                    DeleteDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Kept public and static so the fragment manager can recreate it through its no-argument
     * constructor, for example after a configuration change. It therefore reaches the activity
     * only through getActivity.
     */
    public static class DeleteDialogFragment extends DialogFragment
    {
        private AppCompatCheckBox deleteProjectFilesBox;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            LinearLayout layout = (LinearLayout)LayoutInflater.from(getContext())
                    .inflate(R.layout.fragment_dialog_logout, null);

            // The checkbox decides whether sign-out also removes local project files.
            deleteProjectFilesBox = (AppCompatCheckBox)layout.findViewById(R.id.logout_delete_files);

            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style
                    .appcompat_dialog)
                    .setTitle(R.string.logout_title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface
                            .OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Deleting local files needs a second confirmation, while an unticked
                            // box lets the sign-out run at once.
                            if (deleteProjectFilesBox.isChecked())
                            {
                                showLocalFilesRemovalDialog();
                            }
                            else
                            {
                                // Resetting the last sync time to -1 makes the screen show the
                                // never-synced text next time. The task receives false here
                                // because the box is unticked in this branch.
                                AppPreferences.getInstance(getActivity()).saveLastSyncTime(-1);
                                DisconnectDriveTask.runTask(getActivity(), deleteProjectFilesBox.isChecked());
                                getActivity().finish();
                            }

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface
                            .OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).create();

            deleteProjectFilesBox = (AppCompatCheckBox)layout.findViewById(R.id.logout_delete_files);

            return dialog;
        }

        /**
         * Asks again before deleting local files. Cancel does nothing, so the user stays signed in
         * and nothing is removed.
         */
        private void showLocalFilesRemovalDialog()
        {
            // Kept here: this fragment is detached once its own dialog closes, before the user
            // answers the second one.
            final Activity activity = getActivity();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.logout_local_title);
            dialogBuilder.setMessage(R.string.logout_local_body);
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Passing true deletes local project files as well.
                    AppPreferences.getInstance(activity).saveLastSyncTime(-1);
                    DisconnectDriveTask.runTask(activity, true);
                    dialog.dismiss();
                    // Finishing through the saved activity closes the storage screen once the task
                    // has been started.
                    activity.finish();
                }
            });

            dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });

            dialogBuilder.show();
        }
    }
    /**
     * Formats the last sync time as day, short month name, four-digit year and 24-hour time in the
     * default locale. As an instance field initializer it is ready before onCreate calls updateUI.
     */
    private SimpleDateFormat mLastSyncFormatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
}
