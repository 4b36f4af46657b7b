/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerFragment: a plain stand-in, only the
 * members the app uses. There is no YouTube service here, so initialize reports SERVICE_MISSING
 * to the listener on the main looper.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider
{
    public static YouTubePlayerFragment newInstance()
    {
        return new YouTubePlayerFragment();
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onInitializationFailure(YouTubePlayerFragment.this,
                        YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}
