/*
 * Stand-in for ExoPlayer 1's com.google.android.exoplayer.ExoPlayer: a plain stand-in, only the
 * playback state constants the app uses (the values of r1).
 */
package com.google.android.exoplayer;

public interface ExoPlayer
{
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
