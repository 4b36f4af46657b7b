/*
 * Shows the user's stored videos for the date range passed in the launch intent, and sends the
 * chosen video to the clipper screen. Start and end days arrive as millisecond extras and are
 * turned into Day values that set both the title and the grid fragment's range. A video reaches
 * the clipper in one of two ways: picked from the grid by MediaStore id, or newly recorded with
 * the camera app. Recording only starts in landscape; in portrait a rotate dialog is shown, and
 * its onRotate callback launches the camera. A local "CHALLENGE_TABLE" broadcast closes the
 * activity; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.video.PlayerActivity;

import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;

/**
 * Displays user videos (from sd card).
 * After user picks one of them, it navigates to clipper screen
 */
public class VideoPickerActivity extends BaseSecondaryActivity implements RotatePhoneDialogFragment.RotatePhoneCallbacks {

    public static final int ACTION_SHOW_DIALOG = 2;
    public static final String LAUNCH_VIDEO_CAMERA = "launch_video_camera";
    /**
     * Request code that onActivityResult matches to tell a finished camera recording apart from
     * other results.
     */
    private static final int ACTION_GET_VIDEO = 4;
    private Bundle extras;
    /**
     * Finishes the activity on any broadcast that matches the filter registered in onCreate.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_media_activity);

        extras = getIntent().getExtras();
        // Both values are epoch milliseconds; -1 is used when the extra is missing.
        long startDay = extras.getLong("start_day", -1);
        long endDay = extras.getLong("end_day", -1);
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startDay);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endDay);
        // Each Calendar goes through DayHelper's int form to become a Day, so only the calendar
        // date is kept, not the time of day.
        Day start = DayHelper.fromInt(DayHelper.calToInt(startCal));
        Day end = DayHelper.fromInt(DayHelper.calToInt(endCal));

        String title = String.format(getString(R.string.dates), DayHelper.getFormattedDateString(start), DayHelper.getFormattedDateString(end));
        initActionBar(title, -1);

        // After the activity is recreated, the fragment is found again by its tag and reused
        // rather than rebuilt with new arguments.
        MediaGridFragment fragment = (MediaGridFragment) getFragmentManager().findFragmentByTag("MediaGridFragment");
        if (fragment == null) {
            fragment = MediaGridFragment.newInstance(start, end, 1);
        }

        getFragmentManager().beginTransaction().replace(R.id.content, fragment, "MediaGridFragment").commit();
        View captureFab = findViewById(R.id.capture);
        captureFab.setVisibility(View.VISIBLE);
        captureFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakeVideoIntent();
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHALLENGE_TABLE");
        // Must be matched by the unregister call in onDestroy, or the receiver outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    /**
     * Challenge and crowd extras set here are read back by getVideoClipperIntent and forwarded to
     * the clipper.
     */
    public static Intent getLaunchIntent(Context context, int challengeId, Long startDay, Long endDay, String challengeName, String crowdBrand, int crowdId) {
        return new Intent(context, VideoPickerActivity.class)
                .putExtra("challenge_id", challengeId)
                .putExtra("start_day", startDay)
                .putExtra("end_day", endDay)
                .putExtra("challenge_name", challengeName)
                .putExtra("crowd_id", crowdId)
                .putExtra("crowd_brand", crowdBrand);
    }

    public void onVideoClick(long id) {
        // Builds a MediaStore content URI for the clicked video, for example id 42 becomes the
        // external video URI ending in "/42".
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        TouchlabLog.ua(DayActivity.class, "onVideoClick - " + uri.getPath());

        Intent intent = getVideoClipperIntent(uri);
        startActivity(intent);
    }

    private Intent getVideoClipperIntent(Uri uri) {
        // Copies the challenge and crowd extras onto the clipper intent. getLaunchIntent does not
        // set crowd_brand_icon, so that value is null unless the caller added it.
        return PlayerActivity
                .makeClipperActivityIntent(VideoPickerActivity.this, uri, null, null, false)
                .putExtra("crowd_id", extras.getInt("crowd_id"))
                .putExtra("crowd_brand", extras.getString("crowd_brand"))
                .putExtra("crowd_brand_icon", extras.getString("crowd_brand_icon"))
                .putExtra("challenge_id", extras.getInt("challenge_id"))
                .putExtra("challenge_name", extras.getString("challenge_name"));
    }

    /**
     * Swaps the grid container for the empty-state view when there are no videos to show.
     */
    public void onMediaEmpty() {
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.noVideos).setVisibility(View.VISIBLE);
    }

    private void dispatchTakeVideoIntent() {
        try {
            // In portrait only the rotate dialog is shown, and the camera starts later from
            // onRotate; in landscape the camera starts at once.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                try {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    RotatePhoneDialogFragment dialog = new RotatePhoneDialogFragment();
                    dialog.show(ft, "rotate");
                } catch (Exception e) {
                    // A failure to show the dialog is only logged, so the tap does nothing
                    // visible.
                    Crashlytics.logException(e);
                }
            } else {
                launchTakeVideoIntent();
            }
        } catch (ActivityNotFoundException e) {
            Crouton.makeText(this, R.string.no_video_activity, Style.ALERT).show();
        }
    }

    private void launchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(takeVideoIntent, ACTION_GET_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled captures and other request codes are ignored; a successful capture with no data
        // URI is dropped without any message.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTION_GET_VIDEO) {
            Uri videoUri = data.getData();
            if (videoUri != null) {
                Intent intent = getVideoClipperIntent(videoUri);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first pops a fragment off the back stack, and the activity finishes only when
                // there is nothing to pop.
                if (!getFragmentManager().popBackStackImmediate()) {
                    finish();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onRotate() {
        try {
            launchTakeVideoIntent();
        } catch (ActivityNotFoundException e) {
            Crouton.makeText(this, R.string.no_video_activity, Style.ALERT).show();
        }
    }
}
