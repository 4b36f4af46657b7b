/*
 * Wraps a MediaCodec encoder whose output is written as a single track into an MP4 file through a
 * MediaMuxer. Subclasses supply the format, the codec and the input surface. init configures and
 * starts the codec, then creates the muxer. While input is being fed, subclasses call pullBytes to
 * move whatever encoded output is ready without waiting. finish signals end of stream, drains
 * until the codec reports it, and releases codec, surface and muxer in that order. The muxer is
 * started inside the drain loop, when the codec first reports its output format.
 */
package co.touchlab.android.onesecondeveryday.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@RequiresApi(api = 18)
public abstract class BaseEncoder {

    public static final int TIMEOUT_USEC = 20000;
    public static String TAG = "BaseEncoder";
    /**
     * Target of the MP4 muxer; the file is opened by path in init, not in the constructor.
     */
    private File outputFile;

    public BaseEncoder(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Set in init and cleared to null at the end of finish, so drain calls only work between those
     * two.
     */
    protected MediaCodec encoder;

    /**
     * Calls follow MediaCodec's required order: configure, then the surface hook, then start. The
     * muxer is only created here; it gets its track and is started by drainEncoder once the codec
     * reports its output format.
     */
    public void init() throws IOException {
        MediaFormat format = createFormat();
        encoder = selectCodec();

        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Log.w(TAG, "encoder is " + encoder.getCodecInfo().getName());
        initSurface(encoder); //needs to be set before codec.start()
        encoder.start();
        muxer = new MediaMuxer(outputFile.getPath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        afterInit();
    }

    /**
     * Hook that runs once both codec and muxer exist; it does nothing by default.
     */
    protected void afterInit(){}

    protected abstract MediaCodec selectCodec() throws IOException;
    protected abstract MediaFormat createFormat();
    protected abstract void initSurface(MediaCodec encoder);
    protected abstract void releaseSurface();

    /**
     * The final drain reads buffers from the running codec, so it must finish before the codec is
     * stopped. The codec is released before the surface, and the muxer is stopped last so every
     * sample written during the drain ends up in the file. audioStart is only handed on to
     * signalEndOfStream.
     */
    public void finish(long audioStart) throws IOException {
        // send end-of-stream to encoder, and drain remaining output
        signalEndOfStream(audioStart);
        drainBytes();
        encoder.stop();
        encoder.release();
        encoder = null;

        releaseSurface();

        muxer.stop();
        muxer.release();
    }

    protected abstract void signalEndOfStream(long audioStart);

    private void drainBytes(){
        drainEncoder(true);
    }

    /**
     * Returns as soon as the codec has no output ready, so it can be called between input frames
     * without blocking.
     */
    protected void pullBytes(){
        drainEncoder(false);
    }

    /**
     * Loops over dequeueOutputBuffer. With endOfStream false it stops at the first try-again-later
     * status; with it true it keeps polling until a buffer carries the end-of-stream flag. A
     * format change starts the muxer, codec-config buffers are dropped, and every other non-empty
     * buffer is written to the muxer track.
     */
    private void drainEncoder(boolean endOfStream) {
        final boolean VERBOSE = true;

        MediaCodec mEncoder = encoder;

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            // Waits up to 10000 microseconds for output; a non-negative result is a buffer index,
            // and negative results are status codes.
            int encoderStatus = encoder.dequeueOutputBuffer(mBufferInfo, 10000);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                // The reported format carries the codec config, so adding the track here gives the
                // muxer what the dropped config buffers hold; MediaMuxer needs all tracks added
                // before start.
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                muxerTrackId = muxer.addTrack(newFormat);
                muxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // A zero size makes the write below skip this buffer, while it is still handed
                    // back to the codec.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        // Writing needs a started muxer, so data arriving before the format-change
                        // status ends the encode with this exception.
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    muxer.writeSampleData(muxerTrackId, encodedData, mBufferInfo);

                    if (VERBOSE) Log.d(TAG, "sent " + mBufferInfo.size + " bytes to muxer");
                }

                // Every dequeued index goes back to the codec, written or not, so its buffer can
                // be reused.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                // When draining for finish, only the end-of-stream buffer leaves the loop.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }

    private MediaMuxer muxer;
    /**
     * Track index returned by addTrack; it stays -1 until the first format change.
     */
    private int muxerTrackId = -1;

    protected abstract long calcPresentationDelta(int frame);

    /**
     * Set once the muxer is started; it guards both sample writes and a second format change.
     */
    private boolean mMuxerStarted;
}
