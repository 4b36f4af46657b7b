/*
 * Wraps a SimpleExoPlayer that renders into this TextureView. openVideo builds a fresh, paused,
 * prepared player for mUri. release tears that player down and clears mPrepared. setVideoURI,
 * resume, suspend and stopPlayback are built on these two methods. One shared Player.Listener maps
 * the first STATE_READY after a prepare, STATE_ENDED, errors and size changes to the callbacks and
 * to a new measured size. Calls made while no player exists do nothing or return 0 or -1.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * Video view on an ExoPlayer SimpleExoPlayer, with the calls of android.widget.VideoView:
 * setVideoURI prepares, start/pause/seekTo control, suspend releases the player and resume
 * prepares the same video again. Ready (once per prepare), completion and errors go to the three
 * listeners.
 */
public class CustomVideoView extends TextureView
{
    public interface OnPlayerReady
    {
        void onReady();
    }

    public interface OnPlayerCompleted
    {
        void onComplete();
    }

    public interface OnPlayerError
    {
        void onError(ExoPlaybackException e);
    }

    /**
     * Null before setVideoURI, after suspend or stopPlayback, and whenever mUri is null. Every
     * public call checks it.
     */
    private SimpleExoPlayer mPlayer;
    private Uri mUri;
    /**
     * Set on the first STATE_READY and cleared by release(). A seek that passes through buffering
     * back to ready therefore does not call onReady again.
     */
    private boolean mPrepared;
    /**
     * Kept apart from the player so a mute set while no player exists is applied when openVideo
     * builds the next one.
     */
    private boolean mMuted;
    /**
     * Display width in pixels, corrected by the pixel aspect ratio. It stays 0 until the player
     * reports a size, which disables the aspect fit in onMeasure.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private OnPlayerReady mOnReady;
    private OnPlayerCompleted mOnCompleted;
    private OnPlayerError mOnError;

    private final Player.Listener mPlayerListener = new Player.Listener()
    {
        @Override
        public void onPlaybackStateChanged(int state)
        {
            // Only the first READY after a prepare counts. Later READY states from seeks or
            // rebuffering fall through the ENDED check and are ignored.
            if(state == Player.STATE_READY && !mPrepared)
            {
                mPrepared = true;
                if(mOnReady != null)
                {
                    mOnReady.onReady();
                }
            }
            else if(state == Player.STATE_ENDED)
            {
                // Like VideoView, a seek after the end does not start playing again.
                mPlayer.setPlayWhenReady(false);
                if(mOnCompleted != null)
                {
                    mOnCompleted.onComplete();
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error)
        {
            if(mOnError != null)
            {
                mOnError.onError(error);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize)
        {
            // Non-square pixels widen the frame. For example, 720x576 with ratio 16/15 gives a
            // display width of 768.
            mVideoWidth = Math.round(videoSize.width * videoSize.pixelWidthHeightRatio);
            mVideoHeight = videoSize.height;
            // Makes onMeasure run again with the new aspect ratio.
            requestLayout();
        }
    };

    public CustomVideoView(Context context)
    {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnPreparedListener(OnPlayerReady listener)
    {
        mOnReady = listener;
    }

    public void setOnCompletionListener(OnPlayerCompleted listener)
    {
        mOnCompleted = listener;
    }

    public void setOnErrorListener(OnPlayerError listener)
    {
        mOnError = listener;
    }

    public void setVideoURI(Uri uri)
    {
        mUri = uri;
        openVideo();
    }

    public void start()
    {
        if(mPlayer != null)
        {
            mPlayer.setPlayWhenReady(true);
        }
    }

    public void pause()
    {
        if(mPlayer != null)
        {
            mPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Prepares the video again after suspend().
     */
    public void resume()
    {
        // Does nothing while a player exists, or after stopPlayback has cleared the URI. The new
        // player starts paused at position 0, so the caller must seek and start again.
        if(mPlayer == null && mUri != null)
        {
            openVideo();
        }
    }

    /**
     * Releases the player but keeps the video for resume().
     */
    public void suspend()
    {
        release();
    }

    public void stopPlayback()
    {
        release();
        // Clearing the URI makes a later resume() do nothing, unlike after suspend().
        mUri = null;
    }

    public void seekTo(int msec)
    {
        if(mPlayer != null)
        {
            // Negative times become 0. Times past the end are left to the player.
            mPlayer.seekTo(Math.max(0, msec));
        }
    }

    public int getCurrentPosition()
    {
        // Narrows the player's long ms value to int. Positions up to about 24 days fit.
        return mPlayer == null ? 0 : (int) mPlayer.getCurrentPosition();
    }

    /**
     * @return duration in ms, or -1 while unknown
     */
    public int getDuration()
    {
        // The player reports C.TIME_UNSET until it knows the duration, e.g. before preparation
        // finishes.
        if(mPlayer == null || mPlayer.getDuration() == C.TIME_UNSET)
        {
            return -1;
        }
        return (int) mPlayer.getDuration();
    }

    /**
     * True from start() until pause() or the end, also while the player buffers after a seek.
     */
    public boolean isPlaying()
    {
        if(mPlayer == null || !mPlayer.getPlayWhenReady())
        {
            return false;
        }
        int state = mPlayer.getPlaybackState();
        // IDLE and ENDED count as not playing even while playWhenReady is set.
        return state == Player.STATE_READY || state == Player.STATE_BUFFERING;
    }

    /**
     * Mutes the sound (used while a preview is seeking).
     */
    public void cutVolume()
    {
        mMuted = true;
        if(mPlayer != null)
        {
            mPlayer.setVolume(0f);
        }
    }

    public void resetVolume()
    {
        mMuted = false;
        if(mPlayer != null)
        {
            mPlayer.setVolume(1f);
        }
    }

    private void openVideo()
    {
        // Releases any previous player first, so only one player holds this texture and mPrepared
        // resets for the next onReady.
        release();
        if(mUri == null)
        {
            return;
        }
        mPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        mPlayer.addListener(mPlayerListener);
        mPlayer.setVideoTextureView(this);
        // Reapplies the mute flag, which cutVolume or resetVolume may have changed while no player
        // existed.
        mPlayer.setVolume(mMuted ? 0f : 1f);
        mPlayer.setMediaItem(MediaItem.fromUri(mUri));
        // Prepared paused, so playback waits for start().
        mPlayer.setPlayWhenReady(false);
        mPlayer.prepare();
    }

    private void release()
    {
        if(mPlayer != null)
        {
            mPlayer.removeListener(mPlayerListener);
            mPlayer.clearVideoTextureView(this);
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getDefaultSize takes the video size under UNSPECIFIED and the spec size under AT_MOST or
        // EXACTLY.
        int width = View.getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(mVideoHeight, heightMeasureSpec);
        if(mVideoWidth > 0 && mVideoHeight > 0)
        {
            // Fit the video inside the available space, keeping its aspect ratio.
            if((long) mVideoWidth * height > (long) width * mVideoHeight)
            {
                // The video is wider than the space, so the width is kept and the height shrinks.
                // For example, 1920x1080 in 1000x1000 gives 1000x562. Products use long so large
                // sizes cannot overflow int.
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            }
            else
            {
                // Otherwise the height is kept. For example, 1080x1920 in 1000x1000 gives
                // 562x1000.
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
