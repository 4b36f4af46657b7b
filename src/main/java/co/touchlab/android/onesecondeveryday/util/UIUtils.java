/*
 * Static helpers for activities: a long toast about a running sync, a yes/no dialog that reports
 * its button to a callback, an orientation check, and playVideo, which uses getYouTubeId to choose
 * between an in-app YouTube player and an outside video app.
 */
package co.touchlab.android.onesecondeveryday.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.VideoPlayBackDialog;

/**
 * Small screen helpers shared by several activities and fragments.
 */
public class UIUtils {
    /**
     * Exactly one method runs per button press; closing the dialog without a button calls neither.
     */
    public interface OnQuestionResult {
        void yesClicked();

        void noClicked();
    }

    private UIUtils() {
    }

    /**
     * Tells the user that the action must wait until the running sync is done.
     */
    public static void showImpossibleDueSync(Context context) {
        Toast.makeText(context, R.string.storage_sync_in_progress, Toast.LENGTH_LONG).show();
    }

    public static void showQuestion(Context context, String title, String message, final OnQuestionResult result) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.yesClicked();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.noClicked();
                    }
                })
                .show();
    }

    /**
     * Square or undefined orientations count as not landscape.
     */
    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A YouTube link plays full screen in VideoPlayBackDialog (landscape, action bar hidden; the
     * activity's back handling undoes both). Any other address goes to a video app.
     */
    public static void playVideo(Activity activity, String path) {
        String youTubeId = getYouTubeId(path);
        if (youTubeId != null) {
            // Sensor landscape lets the screen take either landscape side.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (activity instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
            // Added over android.R.id.content under VideoPlayBackDialog.TAG through the platform
            // fragment manager, so it covers the whole content area and can be found again by that
            // tag.
            activity.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, VideoPlayBackDialog.getInstance(youTubeId), VideoPlayBackDialog.TAG)
                    .commit();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), "video/*");
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_video_activity, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The video id of a youtube.com/watch?v=ID, youtube.com/embed/ID or youtu.be/ID address, else
     * null.
     */
    private static String getYouTubeId(String path) {
        if (path == null) {
            return null;
        }
        Uri uri = Uri.parse(path);
        String host = uri.getHost();
        // A bare file path such as /sdcard/a.mp4 has no host and is not a YouTube link.
        if (host == null) {
            return null;
        }
        if (host.endsWith("youtu.be")) {
            return uri.getLastPathSegment();
        }
        if (host.endsWith("youtube.com")) {
            String id = uri.getQueryParameter("v");
            return id != null ? id : uri.getLastPathSegment();
        }
        return null;
    }
}
