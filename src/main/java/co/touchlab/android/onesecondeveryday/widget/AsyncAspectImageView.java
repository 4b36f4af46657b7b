package co.touchlab.android.onesecondeveryday.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.AttributeSet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AspectImageView that loads a media store video thumbnail off the UI thread. A result that
 * arrives after the view was asked for another video is dropped, so recycled rows show the right
 * picture.
 */
public class AsyncAspectImageView extends AspectImageView
{
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "thumbnail-loader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private long mVideoId = -1;

    public AsyncAspectImageView(Context context)
    {
        super(context);
    }

    public AsyncAspectImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * @param videoId media store video _id
     * @param micro   true for the micro thumbnail, false for the mini one
     */
    public void loadImage(final long videoId, boolean micro)
    {
        if(videoId == mVideoId && getDrawable() != null)
        {
            return;
        }
        mVideoId = videoId;
        setImageDrawable(null);
        final int kind = micro ? MediaStore.Video.Thumbnails.MICRO_KIND : MediaStore.Video.Thumbnails.MINI_KIND;
        final ContentResolver resolver = getContext().getContentResolver();
        LOADER.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap;
                try
                {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, kind, null);
                }
                catch(RuntimeException e)
                {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mVideoId == videoId)
                        {
                            setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }
}
