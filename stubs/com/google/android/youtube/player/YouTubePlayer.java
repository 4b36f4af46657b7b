/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer: a plain stand-in, only the members
 * the app uses. No player exists here, so a Provider never hands one out.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer
{
    void cueVideo(String videoId);

    interface Provider
    {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener
    {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}
