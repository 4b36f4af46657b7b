/*
 * A frameless full-screen dialog that plays one YouTube video. It adds a YouTubePlayerFragment as
 * a child fragment under a fixed tag and initializes it with this dialog as the listener. On
 * success it cues the video id from the arguments, unless the player state was restored. A
 * user-recoverable failure shows the library's error dialog; when that request code comes back,
 * the player found by the tag is initialized again.
 */
package co.touchlab.android.onesecondeveryday;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

/**
 * Play YouTube videos.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class VideoPlayBackDialog extends DialogFragment implements YouTubePlayer.OnInitializedListener {

    public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";
    public static final String TAG = "VideoPlayBackDialog";
    public static final String ARG_VIDEO_ID = "ARG_VIDEO_ID";
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    /**
     * Use this factory so the video id is stored in the fragment arguments, which survive
     * recreation.
     */
    public static VideoPlayBackDialog getInstance(String videoId) {
        VideoPlayBackDialog dialog = new VideoPlayBackDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_VIDEO_ID, videoId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_OSE_Fullscreen_Animated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_video_playback, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        YouTubePlayerFragment youTubePlayerFragment = YouTubePlayerFragment.newInstance();
        // Initialization is asynchronous; the result arrives in onInitializationSuccess or
        // onInitializationFailure.
        youTubePlayerFragment.initialize(API_KEY, this);
        // The tag must match the one looked up in getYouTubePlayerProvider.
        getChildFragmentManager().beginTransaction().replace(R.id.content, youTubePlayerFragment, "DIALOG_FRAGMENT").commit();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
        // Skipped when wasRestored, so a restored player keeps its own video and position.
        // cueVideo loads the video without starting playback.
        if (getArguments() != null && !wasRestored && getArguments().containsKey(ARG_VIDEO_ID)) {
            String videoId = getArguments().getString(ARG_VIDEO_ID);
            player.cueVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            // The request code is the one onActivityResult checks to retry initialization.
            errorReason.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST).show();
        } else {
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retries with the same key and listener, whatever resultCode came back.
            getYouTubePlayerProvider().initialize(API_KEY, this);
        }
    }

    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerFragment) getChildFragmentManager().findFragmentByTag("DIALOG_FRAGMENT");
    }
}
