/*
 * Runs ffmpeg commands synchronously on top of the callback-based nl.bravobit FFmpeg library and
 * logs each run. runCommand splits the command string into arguments, starts an FFMPEGExecutor
 * thread that calls FFmpeg.execute, and polls its volatile flags every 50 ms until a callback
 * marks it ready. It then appends the command and the output to ffmpegtrace.log in the app folder,
 * and either returns the output text or throws when the executor saw ffmpeg stall.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

public class FFMPEGWrapper {

    private static Object lock = new Object();

    public static File getTraceFile(Context context){
        return new File(AbstractFSTask.getAppFolder(context), "ffmpegtrace.log");
    }

    /**
     * Returns null when the device does not support the binary or when the waiting thread is
     * interrupted; the loop has no timeout, so it waits until a callback or the stall detector
     * sets IsReady.
     */
    public static String runCommand(Context context, String ffmpegCmd) throws Exception {
        String result = null;
        if (FFmpeg.getInstance(context).isSupported()) {
            FFmpeg ffmpeg = FFmpeg.getInstance(context);
            try {
                String commands[] = convertCmd(ffmpegCmd);

                FFMPEGExecutor ffmpegExecutor = new FFMPEGExecutor(ffmpeg, commands);
                ffmpegExecutor.start();

                while(ffmpegExecutor.IsReady != true) {
                    Thread.sleep(50);
                }

                if (ffmpegExecutor.IsReady) {
                    writeTraceFile(context, ffmpegCmd, ffmpegExecutor.Message);
                    // Only the stall path clears IsSuccess; failure callbacks and the
                    // already-running exception still return their message as the result.
                    if(!ffmpegExecutor.IsSuccess)
                        throw new Exception("FFmpeg stuck error");

                    result = ffmpegExecutor.Message;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Fields are volatile because the library callbacks write them on another thread while
     * runCommand reads them in its polling loop.
     */
    private static class FFMPEGExecutor extends Thread {
        private final int STUCK_COUNT_LIMIT = 30;
        private FFmpeg mFfmpeg;
        private String[] mCommands;
        public volatile String Message;
        public volatile boolean IsReady = false;
        public volatile boolean IsSuccess = true;
        private int mFFmpegStuckCount = 0;

        public FFMPEGExecutor(FFmpeg ffmpeg, String[] command){
            mCommands = command;
            mFfmpeg = ffmpeg;
        }

        @Override
        public void run() {
            try {
                mFfmpeg.execute(mCommands, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onSuccess(String message) {
                        finalizeCommand(message);
                    }

                    @Override
                    public void onStart() {
                    }

                    // Counts consecutive progress lines showing zero fps, a negative zero bitrate
                    // and no speed; any normal line resets the count, and the 31st bad line in a
                    // row kills ffmpeg and reports failure without setting Message.
                    @Override
                    public void onProgress(String message) {
                        if (isContainsBadSignature(message))
                            mFFmpegStuckCount++;
                        else
                            mFFmpegStuckCount = 0;

                        if (mFFmpegStuckCount > STUCK_COUNT_LIMIT) {
                            mFfmpeg.killRunningProcesses();
                            IsSuccess = false;
                            IsReady = true;
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        finalizeCommand(message);
                    }

                    @Override
                    public void onFinish() {
                    }
                });

            } catch (FFmpegCommandAlreadyRunningException e) {
                // Handle if FFmpeg is already running
                e.printStackTrace();
                // IsSuccess stays true here, so the caller receives this text as a normal result
                // rather than an exception.
                Message = "exception: " + e.getMessage();
                IsReady = true;
            }
        }

        private boolean isContainsBadSignature(String str) {
            return (str.contains("fps=0.0") && str.contains("-0.0kbits/s") && str.contains("speed=N/A"));
        }

        private void finalizeCommand(String message) {
            Message = message;
            IsReady = true;
        }
    }

    /**
     * Tokens are unquoted runs of non-space characters or double-quoted spans, and then all quote
     * marks are removed, e.g. -i "my clip.mp4" -y becomes [-i, my clip.mp4, -y].
     */
    private static String[] convertCmd(String command) {
        String arguments = command;
        List<String> commands = new ArrayList<String>();
        Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(arguments);
        while (m.find())
            commands.add(m.group(1));

        String[] result = new String[commands.size()];
        for (int i = 0; i < commands.size(); i++)
            result[i] = commands.get(i).replace("\"", "");

        return result;
    }

    /**
     * Appends a timestamped block, never truncating, to the same file that getTraceFile names;
     * write errors are swallowed so logging cannot fail the command.
     */
    private static void writeTraceFile(Context context, String command, String result) {
        String nl = "\n";
        File f = new File(AbstractFSTask.getAppFolder(context), "ffmpegtrace.log");
        if (f.exists() == false) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileWriter fw = null;
        try {
            fw = new FileWriter(f, true);

            fw.write("time: " + System.currentTimeMillis() + " " + nl);
            fw.write("Command:" + nl);
            fw.write(command + nl + nl);
            fw.write("output:" + nl);
            fw.write("Result:" + nl + result + nl + nl + "===" + nl + nl);
        } catch (Exception ex) {
        } finally {
            IOUtils.closeQuietly(fw);
        }
    }

}
