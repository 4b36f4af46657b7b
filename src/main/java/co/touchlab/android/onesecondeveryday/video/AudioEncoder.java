/*
 * Encodes 16-bit mono PCM into AAC with MediaCodec and decodes files' audio tracks back into PCM
 * samples. The instance side plugs into BaseEncoder. afterInit caches the codec's input buffers,
 * pushBytes fills them while pullBytes drains output, and signalEndOfStream queues a final
 * end-of-stream buffer. The static helpers prepare data: calcData trims or pads PCM to whole
 * 2048-byte blocks covering a time span. decodeToMemory pulls a time range of a file's audio out
 * as mono samples at SAMPLE_RATE. The static buff and empty arrays are shared by every calcData
 * call.
 */
package co.touchlab.android.onesecondeveryday.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioEncoder extends BaseEncoder {

    public static final String TAG = "AudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";    // AAC audio
    public static final int BIT_RATE = 128 * 1024;
    public static final int SAMPLE_RATE = 48000;
    public static final int AAC_WORD_BYTES = 1024 * 2;

    private ByteBuffer[] encoderInputBuffers;
    /**
     * This is the length in microseconds of one AAC_WORD_BYTES block at 48 kHz, 16-bit mono:
     * 1,000,000 × 2048 / 96,000 = 21,333 after integer division.
     */
    public static final long AUDIO_BLOCK_INCREMENT = 1000000l * AAC_WORD_BYTES / (SAMPLE_RATE * /*bit*/16 * /*channel*/ 1 / /*bytes*/8);

    public AudioEncoder(File audioOut) {
        super(audioOut);
    }

    /**
     * No input surface is set up for audio; data arrives through pushBytes.
     */
    @Override
    protected void initSurface(MediaCodec encoder) {

    }

    @Override
    protected void afterInit() {
        // pushBytes indexes this array with the indices that dequeueInputBuffer returns.
        encoderInputBuffers = encoder.getInputBuffers();
    }

    @Override
    protected long calcPresentationDelta(int dataLengthWritten) {
        // 96,000 bytes per second is 48,000 samples × 2 bytes, mono, so 2,048 bytes advance the
        // timestamp by 21,333 µs.
        return dataLengthWritten * 1000000L / (96000);
    }

    @Override
    protected void signalEndOfStream(long lastPresentationTimeUs) {
        // An empty array with done set makes pushBytes queue a single zero-length buffer flagged
        // as end of stream.
        pushBytes(new byte[0], 0, lastPresentationTimeUs, true);
    }

    /**
     * Spreads imageBytes over as many codec input buffers as needed and stamps each with a running
     * presentation time that starts at startPresentationTime. Returns the time just after the last
     * queued byte, which can be passed as the start of the next call. Encoded output is drained
     * through pullBytes before every input dequeue.
     */
    public long pushBytes(byte[] imageBytes, int len, long startPresentationTime, boolean done) {
        boolean encoderDone = false;
        int pos = 0;
        long presentationTimeCompute = startPresentationTime;

        while (!encoderDone) {
            pullBytes();

            // Waits up to 20 ms for a free buffer; a negative index queues nothing, and the loop
            // tries again.
            int inputBufIndex = encoder.dequeueInputBuffer(20000L);

            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = encoderInputBuffers[inputBufIndex];
                ((Buffer) inputBuf).clear();
                int capacity = inputBuf.capacity();

                // The copy size is capped by the buffer capacity and by what remains of the array,
                // not by len.
                int lenCopy = Math.min(capacity, imageBytes.length - pos);

                inputBuf.put(imageBytes, pos, lenCopy);

                if (done) {
                    // With done set, the copied bytes are queued with size 0, so only the
                    // end-of-stream flag reaches the codec.
                    encoder.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeCompute, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    encoder.queueInputBuffer(inputBufIndex, 0, lenCopy, presentationTimeCompute, 0);
                    presentationTimeCompute += calcPresentationDelta(lenCopy);
                    //If they give us no bytes, give us another.
                    if (len == 0)
                        pullBytes();
                }

                pos += lenCopy;

                // The loop ends once pos reaches len. For a 5,000-byte array with len 5,000 and
                // 4,096-byte buffers, it queues 4,096 bytes and then 904. With len 0, the first
                // queued buffer ends it.
                if (pos >= len)
                    encoderDone = true;
            }
        }

        return presentationTimeCompute;
    }

    @Override
    protected void releaseSurface() {

    }

    @Override
    protected MediaCodec selectCodec() throws IOException {
        return MediaCodec.createEncoderByType(MIME_TYPE);
    }

    @Override
    protected MediaFormat createFormat() {
        MediaFormat localForm = new MediaFormat();
        localForm.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        // Mono AAC-LC at 48 kHz and 131,072 bits per second.
        localForm.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        localForm.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        localForm.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        localForm.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        return localForm;
    }

    /**
     * Returns the first track whose MIME type starts with "audio/", or -1 when there is none.
     */
    public static int selectTrack(MediaExtractor extractor) {

        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++)
        {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Scratch arrays shared by all calcData calls; empty is never written, so its all-zero samples
     * act as silence.
     */
    private static byte[] buff = new byte[AAC_WORD_BYTES];
    private static byte[] empty = new byte[AAC_WORD_BYTES];

    /**
     * Copies whole AAC words from the given data until the end time is reached, then pads
     * the rest up to the end time with silent words.
     */
    public static byte[] calcData(byte[] addData, long timeStart, long exactTimeEnd) throws IOException {

        ByteArrayInputStream bin = new ByteArrayInputStream(addData);
        ByteArrayOutputStream bout = new ByteArrayOutputStream(AAC_WORD_BYTES * 100);

        long currentTime = timeStart;
        try {

            // Each full 2,048-byte read advances the time by AUDIO_BLOCK_INCREMENT. A short final
            // read is dropped, so the output holds whole blocks only.
            while (currentTime < exactTimeEnd) {
                int readBytes = bin.read(buff);
                if (readBytes >= AAC_WORD_BYTES) {
                    bout.write(buff);
                    currentTime += AUDIO_BLOCK_INCREMENT;
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            //Can't imagine why byte array input stream would EVER throw one, but it declares it.
        }

        // Pads with silent blocks until the time reaches the end. With timeStart 0, exactTimeEnd
        // 100,000 µs and one block of input, four silent blocks follow. That reaches 106,665 µs,
        // so the result is 10,240 bytes and slightly overshoots the end.
        while (currentTime < exactTimeEnd) {
            try {
                bout.write(empty);
                currentTime += AUDIO_BLOCK_INCREMENT;
            } catch (IOException e) {
                break;
            }
        }

        bout.close();

        return bout.toByteArray();
    }

    /**
     * Decodes the audio track of the given file into mono 16-bit samples at SAMPLE_RATE,
     * keeping only the samples between cutStart and cutEnd (milliseconds).
     * Returns null if the file has no audio track.
     */
    public static short [] decodeToMemory(File sourceFile, boolean doubleDecode, long cutStart, Long cutEnd) throws IOException {

        // Starts empty and grows only while decoded chunks fall inside the cut window.
        short [] returnVal = new short[ 0 ];

        int c, index = 0;
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(sourceFile.getPath());
        int audioTrack = -1;
        MediaFormat format;
        for (c = 0; c < extractor.getTrackCount(); c++) {
            format = extractor.getTrackFormat(c);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // contains matches "audio" anywhere in the MIME string, unlike the prefix test in
            // selectTrack.
            if (StringUtils.contains(mime, "audio")) {
                audioTrack = c;
                break;
            }
        }
        if (audioTrack == -1) {
            extractor.release();
            return null;
        }
        format = extractor.getTrackFormat(audioTrack);
        String mime = format.getString(MediaFormat.KEY_MIME);

        MediaCodec decoder;
        decoder = MediaCodec.createDecoderByType(mime);
        decoder.configure(format, null, null, 0);
        decoder.start();


        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();


        // In doubleDecode mode the codec is stopped and reconfigured before decoding, and once
        // more after its first non-empty output below.
        if(doubleDecode) {
            decoder.stop();
            decoder.configure(format, null, null, 0);
            decoder.start();

            decoderInputBuffers = decoder.getInputBuffers();
            decoderOutputBuffers = decoder.getOutputBuffers();
        }

        extractor.selectTrack(audioTrack);
          // cutStart and cutEnd are milliseconds and the extractor uses microseconds, hence the ×
          // 1000. Seeking to the previous sync sample can land before cutStart; the time check
          // below drops those earlier chunks.
          if(cutStart>0L) {
              extractor.seekTo(cutStart * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
          }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        MediaFormat outputFormat = format;
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        int attemptsBreak = 0;

        // attemptsBreak counts passes without output data and resets on any non-empty buffer, so
        // 50 idle passes in a row end decoding. Each pass can wait up to 5 ms for input and 5 ms
        // for output.
        while (!sawOutputEOS && attemptsBreak < 50) {
            attemptsBreak++;
            if (!sawInputEOS) {
                int inputBufIndex = decoder.dequeueInputBuffer(5000);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = decoderInputBuffers[inputBufIndex];
                    int sampleSize = extractor.readSampleData(dstBuf, 0);
                    long presentationTimeUs = 0;
                    if (sampleSize < 0) {
                        Log.d(TAG, "saw input EOS.");
                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs,
                            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (!sawInputEOS) {
                        extractor.advance();
                    }
                }
            }
            int res = decoder.dequeueOutputBuffer(info, 5000);
            if (res >= 0) {
                if(info.size>0) {
                    attemptsBreak = 0;
                }
                // The first non-empty output in doubleDecode mode is thrown away unread. The
                // extractor seeks back to the start of the track and the codec is reconfigured.
                // Clearing the flag makes this happen only once.
                if(info.size>0 && doubleDecode) {

                    doubleDecode = false;

                    extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    sawInputEOS = false;

                    decoder.stop();
                    decoder.configure(format, null, null, 0);
                    decoder.start();

                    decoderInputBuffers = decoder.getInputBuffers();
                    decoderOutputBuffers = decoder.getOutputBuffers();

                    continue;
                }

                int outputBufIndex = res;
                ByteBuffer buf = decoderOutputBuffers[outputBufIndex];
                // Keeps a buffer only if its timestamp lies within cutStart to cutEnd in
                // microseconds; a null cutEnd keeps everything from cutStart on.
                if(info.presentationTimeUs>=cutStart*1000L && (cutEnd==null || info.presentationTimeUs<=cutEnd*1000L)) {
                    // Grows the array to exactly fit the new samples, at one short per 2 bytes.
                    if (info.size / 2 + index >= returnVal.length) {
                        returnVal = Arrays.copyOf(returnVal, info.size / 2 + index);
                    }

                    for (int i = 0; i < info.size; i += 2) {
                        // Reads samples at absolute offsets from byte 0 of the buffer, keeping the
                        // codec's channel interleaving for the mono step below.
                        returnVal[index++] = buf.getShort(i);
                    }
                } else {
                    for (int i = 0; i < info.size; i += 2) {
                        buf.getShort(i);
                    }
                }

                decoder.releaseOutputBuffer(outputBufIndex, false);
                 // The first buffer stamped past cutEnd ends decoding after it is released.
                 if(cutEnd!=null && info.presentationTimeUs>cutEnd*1000L) {
                     sawOutputEOS = true;
                 }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "saw output EOS.");
                    sawOutputEOS = true;
                }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                decoderOutputBuffers = decoder.getOutputBuffers();
                Log.d(TAG, "output buffers have changed.");
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFormat = decoder.getOutputFormat();
                outputFormat = outFormat;
                Log.d(TAG, "output format has changed to " + outFormat);
            } else {
                Log.d(TAG, "dequeueOutputBuffer returned " + res);
            }
        }
        decoder.stop();
        decoder.release();
        extractor.release();

        // outputFormat starts as the track format and is replaced when the codec reports its
        // output format, so channel count and rate come from the codec when it reports them.
        int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if(channelCount>1){
            // Keeps the first channel of each frame: six interleaved stereo samples become three
            // mono samples (indices 0, 2, 4).
            short [] mono = new short[returnVal.length/channelCount];

            index = 0;

            for(int i=0; i<returnVal.length; i++) {
                if(i%channelCount==0) {
                    mono[index++] = returnVal[i];
                }
            }

            returnVal = mono;
        }

        int rate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // Resamples by nearest neighbour: each source sample fills the output slots up to the
        // rounded position of its own time. From 24 kHz, source sample 1 maps to slot 2, so slots
        // 0 and 1 both get it and each sample is repeated twice. From 96 kHz, source samples whose
        // rounded slot does not advance are dropped.
        if(rate!=SAMPLE_RATE) {
            double duration = (double)returnVal.length / (double)rate;
            // The output length is SAMPLE_RATE × duration, rounded: 24,000 samples at 24 kHz give
            // 48,000.
            short[] resampled = new short[(int) Math.round(SAMPLE_RATE * duration)];

            index = 0;
            boolean hitEnd = false;
            for (int i = 0; i < returnVal.length && !hitEnd; i++) {
                double ogTime = (double) i / (double) rate;
                long newIndex = Math.round(SAMPLE_RATE * ogTime);
                for (; index < newIndex; index++) {
                    resampled[index] = returnVal[i];
                    // Stops once the last slot is written, so index never runs past the resampled
                    // array.
                    if (index + 1 >= resampled.length) {
                        hitEnd = true;
                        break;
                    }
                }
            }

            returnVal = resampled;
        }

        return returnVal;
    }
}
