/*
 * Joins several MP4 clips into one MP4 file in the app's files directory. Video is re-encoded:
 * mergeVideosCodec decodes every loaded clip in order into one encoder that writes a raw H.264
 * stream. It returns FrameInfo entries, each pairing a source file with a time used as the video
 * end so far. Audio is not re-encoded; for each entry the clip's sound track, or a silent track
 * from the outro video when the clip has none, is cropped or padded in whole chunks. This keeps
 * the audio end within one chunk of the video end. The H.264 stream and the appended audio pieces
 * are then muxed with mp4parser, and every opened channel is closed in a finally block.
 */
package co.touchlab.android.onesecondeveryday.helper;

import android.content.Context;
import android.media.MediaFormat;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.video.FileEncoder;
import co.touchlab.android.onesecondeveryday.tasks.video.MultifileDecoder;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrackUnsafe;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MergeVideoFileHelper
{
    /**
     * Decimal digits used both as MathContext precision and as division scale in all BigDecimal
     * timing math here.
     */
    public static final int SCALE = 10;
    public static final int SECOND = 1000;
    /**
     * The load watchdog waits 30 s plus 10 s per input clip (see loadAddMovieFiles).
     */
    public static final int SINGLE_VIDEO_CHECK_TIMEOUT = 30 * SECOND;
    public static final int PER_VIDEO_CHECK_TIMOUT = 10 * SECOND;
    /**
     * Length of one audio sample in seconds: 1024 / 48000 = 0.0213333333 at scale 10. All audio
     * cropping and padding moves in steps of this size, so every audio sample is treated as
     * lasting this long.
     */
    public static BigDecimal AUDIO_CHUNK_LENGTH = new BigDecimal(1024, new MathContext(SCALE)).divide(new BigDecimal(48000, new MathContext(SCALE)), SCALE, RoundingMode.HALF_UP);

    /**
     * Returns the merged file. It returns null when fewer than two files are given, the outro file
     * is missing, fewer than two clips load, or the final mux fails. An IOException from the
     * re-encoding step propagates to the caller.
     */
    public static File mergeVideosToFile(Context context, ArrayList<File> inMp4files, boolean waitForFinish) throws IOException
    {

        File outFile = null;
        // With zero or one input there is nothing to join, so null is returned before anything is
        // opened.
        if (inMp4files.size() <= 1)
        {
            TouchlabLog.d(MergeVideoFileHelper.class, "No files were provided in the first place...early exit");
            return outFile;
        }

        FileInputStream videoEndFile = null;
        File myFilesDir = context.getFilesDir();
        Movie result;
        FileChannel fc;
        List<FileChannel> filesOpen = new ArrayList<FileChannel>();
        try
        {



            // get the silent audio track from the blank outro video
            TouchlabLog.d(MergeVideoFileHelper.class, "Getting silence audio track");
            // The outro video for the current video-size preference supplies the silent audio used
            // to replace or pad clip audio.
            File videoEnd = Ffmpeg.getInstance(context).getCompositionEndFile(AppPreferences.getInstance(context).getVideoSize());


            try
            {
                videoEndFile = new FileInputStream(videoEnd.getPath());

            }
            catch (FileNotFoundException fileNotFound)
            {
                TouchlabLog.e(MergeVideoFileHelper.class, fileNotFound);

                return outFile;
            }
            // TODO: This is a global within the video building scope.  Looks like it is used later repeatedly in different track building scenarios.
            Track silentAudio = getSilentTrack(videoEndFile);


            List<Movie> moviesToStitch = new ArrayList<Movie>();
            List<File> inFiles = new ArrayList<File>();
            final Map<File, Movie> fileToMovie = new HashMap<File, Movie>();
            // Fills moviesToStitch, inFiles and fileToMovie in step with only the clips that load
            // and have tracks, and registers their channels in filesOpen for cleanup.
            loadAddMovieFiles(context, inMp4files, filesOpen, moviesToStitch, inFiles, fileToMovie);
            // Unloadable inputs are dropped, so the two-clip minimum is checked again on what
            // actually loaded.
            if (moviesToStitch.size() < 2)
            {
                TouchlabLog.d(MergeVideoFileHelper.class, "There were no clips to turn into a compilation");
                return outFile;
            }

            //////////////// Handle video
            final File codecOutFile = new File(myFilesDir, "codec2_" + System.currentTimeMillis() + ".avc");

            // A copy of inFiles is passed because the decoder takes an ArrayList. The encoder
            // writes the joined stream to a timestamped .avc file in the files directory.
            List<MultifileDecoder.FrameInfo> frameTimes = mergeVideosCodec(new ArrayList<File>(inFiles), codecOutFile);


            //////////////// Now done with video

            //////////////// Now build audio

            List<Track> audioTracks = new LinkedList<Track>();

            // audioTotalTime is the running end, in seconds, of the audio appended so far; it only
            // ever advances by whole chunks.
            BigDecimal audioTotalTime = new BigDecimal(0, new MathContext(SCALE));
            BigDecimal videoTotalTime = new BigDecimal(0, new MathContext(SCALE));

            // Each entry picks the Movie for its file and looks for a sound track; if several
            // tracks have handler soun, the last one wins.
            for (MultifileDecoder.FrameInfo frameTime : frameTimes)
            {
                Movie currentMovie = fileToMovie.get(frameTime.file);

                Track currAudio = null;
                for (Track track : currentMovie.getTracks())
                {
                    String handlerName = track.getHandler();

                    TouchlabLog.d(MergeVideoFileHelper.class, "Track handler: " + handlerName);

                    if (handlerName.equals("soun"))
                    {
                        currAudio = track;
                    }
                }

                // The entry time is in microseconds and is a cumulative video end, not a clip
                // duration: 2500000 becomes 2.5 s.
                videoTotalTime = BigDecimal.valueOf(frameTime.time).divide(new BigDecimal(1000000));


                //We're at this point, end of our last audio and durations of this clip
                BigDecimal clipAudioDuration;
                if (currAudio == null)
                {
                    clipAudioDuration = getDuration(silentAudio);
                }
                else
                {
                    clipAudioDuration = getDuration(currAudio);
                }

                // Estimated audio end if this clip's full audio (or the whole silent track) were
                // appended after what is already there.
                BigDecimal audioEndTime = audioTotalTime.add(clipAudioDuration, new MathContext(SCALE));

                if (currAudio == null)
                {
                    // Starting from the silent track's own sample count, cutAudioTo adds or
                    // removes chunks until audioEndTime is within one chunk of videoTotalTime.
                    int addDataTo = cutAudioTo(silentAudio, audioEndTime, videoTotalTime);

                    TouchlabLog.i(MergeVideoFileHelper.class, "No audio.  Add silent track");
                    cutPadAudio(audioTracks, silentAudio, silentAudio, addDataTo);

                    // The total advances by chosen samples times chunk length, not by the track's
                    // real duration: 94 samples add 94 * 0.0213333333 = 2.0053333302 s.
                    audioTotalTime = audioTotalTime.add(AUDIO_CHUNK_LENGTH.multiply(new BigDecimal(addDataTo, new MathContext(SCALE)), new MathContext(SCALE)), new MathContext(SCALE));
                }
                else
                {
                    // Same chunk fitting as the silent case, starting from this clip's own audio
                    // sample count.
                    int addDataTo = cutAudioTo(currAudio, audioEndTime, videoTotalTime);


                    //Make sure the audio is enough, if not, pad it
                    cutPadAudio(audioTracks, currAudio, silentAudio, addDataTo);

                    //Adjust the audio total for our chosen length
                    audioTotalTime = audioTotalTime.add(AUDIO_CHUNK_LENGTH.multiply(new BigDecimal(addDataTo, new MathContext(SCALE)), new MathContext(SCALE)), new MathContext(SCALE));
                }
            }

            // The merged movie gets the re-encoded video track and, when any pieces were
            // collected, one track appending all audio pieces.
            result = new Movie();

            try
            {
                RandomAccessFile raf = new RandomAccessFile(codecOutFile.getAbsoluteFile(), "r");
                fc = raf.getChannel();
                filesOpen.add(fc);
                // Timescale 30000 with 1000 passed as the per-frame tick gives 30000 / 1000 = 30
                // frames per second for the raw H.264 stream.
                long timebase = 30000L;

                Track t = new H264TrackImpl(fc, "eng", timebase, 1000);

                result.addTrack(t);

                if (audioTracks.size() > 0)
                {
                    TouchlabLog.d(MergeVideoFileHelper.class, "Appending audio tracks");
                    // The pieces are appended in list order, which follows the order of frameTimes
                    // and therefore the clip order.
                    result.addTrack(new AppendTrackUnsafe(audioTracks.toArray(new Track[audioTracks.size()])));
                }

                if (result.getTracks().size() < 1)
                {
                    //We can't merge the files
                    TouchlabLog.d(MergeVideoFileHelper.class, "Audio and video tracks were size zero");
                    return null;
                }
                TouchlabLog.d(MergeVideoFileHelper.class, "Building the new file with isoParser");
                Container out = new DefaultMp4Builder().build(result);

                // The timestamped name keeps separate merges from writing to the same file.
                outFile = new File(myFilesDir, "tempcomp_" + System.currentTimeMillis());
                // Registering the output channel lets the finally block close it if building or
                // writing throws.
                fc = new RandomAccessFile(outFile, "rw").getChannel();
                filesOpen.add(fc);
                fc.position(0);
                out.writeContainer(fc);
                fc.close();
            }
            catch (Exception e)
            {
                TouchlabLog.e(MergeVideoFileHelper.class, "Final merge steps failed", e);
                // Any failure while muxing or writing returns null.
                return null;
            }
        }
        finally
        {
            // Runs on every exit, including the early returns, closing the clip channels, the .avc
            // channel, the output channel and the outro stream.
            cleanupFileChannels(filesOpen, videoEndFile);
        }
        return outFile;
    }

    /**
     * Decodes the files in order through one MultifileDecoder and forwards each callback unchanged
     * to a single FileEncoder: format setup, frame bytes with their timestamps, and the final
     * close. This is how all clips end up in one continuous stream. Returns whatever decode
     * returns.
     */
    public static List<MultifileDecoder.FrameInfo> mergeVideosCodec(ArrayList<File> inMp4files, File codecOutFile) throws IOException
    {
        final FileEncoder fileEncoder = new FileEncoder(codecOutFile);
        MultifileDecoder decoder = new MultifileDecoder();

        return decoder.decode(inMp4files, new MultifileDecoder.DecoderCallback()
        {
            @Override
            public void frameData(byte[] buffer, int size, long pts, boolean endOfStream)
            {
                fileEncoder.pushBytes(buffer, size, pts, endOfStream);
            }

            @Override
            public void close() throws IOException
            {
                fileEncoder.finish();
            }

            @Override
            public void initEncoder(MediaFormat format) throws IOException
            {
                fileEncoder.initEncoder(format);
            }
        });
    }

    /**
     * Starts a watchdog thread for each file and interrupts it once that file's load attempt ends.
     * Files that are null, missing, unreadable or have no tracks are skipped and reported to
     * Crashlytics without stopping the loop.
     */
    public static void loadAddMovieFiles(Context context, ArrayList<File> inMp4files, List<FileChannel> filesOpen, List<Movie> moviesToStitch, List<File> inFiles,
                                         Map<File, Movie> fileToMovie)
    {
        FileChannel fc;
        Thread processChecker;
        for (File file : inMp4files)
        {
            // The timeout scales with the total clip count, not with this file: with 4 clips each
            // watchdog waits 4 * 10000 + 30000 = 70000 ms before logging.
            processChecker = createThreadForMonitoringMp4Load(context, (inMp4files.size() * PER_VIDEO_CHECK_TIMOUT + SINGLE_VIDEO_CHECK_TIMEOUT), file);
            if (file != null && file.exists())
            {
                try
                {
                    fc = new RandomAccessFile(file.getAbsoluteFile(), "r").getChannel();
                    // Added before parsing so the channel is still closed by the caller's cleanup
                    // if MovieCreator throws.
                    filesOpen.add(fc);
                    if (fc != null)
                    {
                        Movie currentMovie = MovieCreator.build(fc);
                        if (currentMovie.getTracks().size() <= 0)
                        {
                            // Throwing sends trackless movies down the same skip-and-report path
                            // as parse errors.
                            throw new Exception("Resulting movie was built but contains no tracks");
                        }
                        moviesToStitch.add(currentMovie);
                        inFiles.add(file);
                        fileToMovie.put(file, currentMovie);
                    }
                }
                catch (Exception e)
                {
                    TouchlabLog.d(MergeVideoFileHelper.class, "There was an error building a movie object from the clip");
                    Crashlytics.logException(e);
                }
            }
            processChecker.interrupt();
        }
    }

    /**
     * Sums count * delta over the time-to-sample entries to get the duration in timescale units,
     * then divides by the timescale. For example, 100 samples of delta 1024 at timescale 48000
     * give 102400 / 48000 = 2.1333333333 s.
     */
    protected static BigDecimal getDuration(Track currAudio)
    {
        long duration = 0;

        for (TimeToSampleBox.Entry entry : currAudio.getDecodingTimeEntries())
        {
            duration += entry.getCount() * entry.getDelta();
        }

        return new BigDecimal(duration, new MathContext(SCALE)).divide(new BigDecimal(currAudio.getTrackMetaData().getTimescale(), new MathContext(SCALE)), SCALE, RoundingMode.HALF_UP);

    }

    /**
     * Appends exactly addDataTo samples for one clip. If the track has fewer, the whole track is
     * followed by the first addDataTo - samples silent samples. Otherwise only its first addDataTo
     * samples are kept. For example, 90 samples with addDataTo 94 adds 4 silent samples.
     */
    private static void cutPadAudio(List<Track> audioTracks, Track currAudio, Track silentAudio, int addDataTo)
    {
        int samples = currAudio.getSamples().size();
        boolean addedSilentTrack = false;
        if (samples < addDataTo)
        {
            audioTracks.add(currAudio);

            Track cutAudio = new CroppedTrack(silentAudio, 0, addDataTo - samples);

            audioTracks.add(cutAudio);
            addedSilentTrack = true;
        }
        else
        {
            CroppedTrack cutAudio = new CroppedTrack(currAudio, 0, addDataTo);
            audioTracks.add(cutAudio);
        }

        TouchlabLog.i(MergeVideoFileHelper.class, "Adding audio track. Samples: " + samples + "/cutTo: " + addDataTo + "/addedSilence: " + addedSilentTrack);
    }

    /**
     * Starts at the track's sample count and moves one chunk at a time toward videoTotalTime,
     * returning the count whose end lies within one chunk of it. For example, with an estimate of
     * 2.0 s and a video end of 2.05 s, the diff is 0.05, so one sample is added (diff
     * 0.0286666667). Another is added (diff 0.0073333334), and the loop stops two samples up.
     */
    private static int cutAudioTo(Track currAudio, BigDecimal audioTotalTime, BigDecimal videoTotalTime)
    {
        int addDataTo = currAudio.getSamples().size();

        BigDecimal diff = videoTotalTime.subtract(audioTotalTime, new MathContext(SCALE)).abs(new MathContext(SCALE));
        while (diff.compareTo(AUDIO_CHUNK_LENGTH) > 0)
        {
            if (videoTotalTime.compareTo(audioTotalTime) > 0)
            {
                addDataTo += 1;
                audioTotalTime = audioTotalTime.add(AUDIO_CHUNK_LENGTH, new MathContext(SCALE));

            }
            else
            {
                addDataTo -= 1;
                audioTotalTime = audioTotalTime.subtract(AUDIO_CHUNK_LENGTH, new MathContext(SCALE));
            }

            diff = videoTotalTime.subtract(audioTotalTime, new MathContext(SCALE)).abs(new MathContext(SCALE));

        }


        return addDataTo;
    }

    /**
     * Returns the last sound track of the outro, or null if none exists or parsing throws
     * IOException; the stream stays open for the caller to close.
     */
    private static Track getSilentTrack(FileInputStream videoEndFile)
    {
        Movie silentMovie;
        Track silentAudio = null;
        try
        {
            silentMovie = MovieCreator.build(videoEndFile.getChannel());

            for (Track track : silentMovie.getTracks())
            {
                String handlerName = track.getHandler();
                if (handlerName.equals("soun"))
                {
                    silentAudio = track;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return silentAudio;
    }

    /**
     * Starts and returns a thread that sleeps sleepTime ms and then only logs; an interrupt during
     * the sleep ends it silently without logging.
     */
    private static Thread createThreadForMonitoringMp4Load(Context context, final int sleepTime, final File fileToSendIfThereIsAnIssue)
    {
        Thread processChecker = new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(sleepTime);
                    TouchlabLog.d(MergeVideoFileHelper.class, "Checking video headers is taking too long");
                }
                catch (InterruptedException e)
                {
                }

            }
        };
        processChecker.start();
        return processChecker;
    }

    /**
     * Closes each non-null channel and then the outro stream; the first IOException ends the
     * closing and is only printed.
     */
    private static void cleanupFileChannels(List<FileChannel> filesOpen, FileInputStream videoEndFile)
    {
        TouchlabLog.d(MergeVideoFileHelper.class, "Going through and closing all open filechannels");
        try
        {
            for (FileChannel fileChannel : filesOpen)
            {
                if (fileChannel != null)
                {
                    fileChannel.close();
                }
            }
            if (videoEndFile != null)
            {
                videoEndFile.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
