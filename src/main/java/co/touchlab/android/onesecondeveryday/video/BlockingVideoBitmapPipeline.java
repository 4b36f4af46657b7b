/*
 * Runs VideoEncoder.drawFrame on its own thread, fed by a two-slot queue. postBitmap blocks the
 * caller while two bitmaps are waiting, so producer and encoder move in step. The thread starts in
 * the constructor. endQueue appends a stop marker and joins, so it returns only after every
 * earlier bitmap has been drawn.
 */
package co.touchlab.android.onesecondeveryday.video;

import android.graphics.Bitmap;
import android.support.annotation.RequiresApi;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@RequiresApi(api = 18)
public class BlockingVideoBitmapPipeline extends Thread{
    final LinkedBlockingDeque<Object> queue = new LinkedBlockingDeque<>(2);

    final VideoEncoder videoEncoder;

    public BlockingVideoBitmapPipeline(VideoEncoder videoEncoder) {
        this.videoEncoder = videoEncoder;
        start();
    }

    @Override
    public void run()
    {
        while(true)
        {
            try {
                // An interrupt while waiting is swallowed and the loop waits again; only the
                // marker ends the thread.
                Object p = queue.take();
                // a String marks the end of the queue
                if(p instanceof String)
                    return;
                videoEncoder.drawFrame((Bitmap) p);
            } catch (InterruptedException e) {
               //Wait
            }
        }
    }

    public void postBitmap(Bitmap p)
    {
        try {
            queue.offer(p, 60, TimeUnit.HOURS);
        } catch (InterruptedException e) {

        }
    }

    public void endQueue()
    {
        try {
            queue.offer("stop", 60, TimeUnit.HOURS);
            join();
        } catch (InterruptedException e) {

        }
    }
}
