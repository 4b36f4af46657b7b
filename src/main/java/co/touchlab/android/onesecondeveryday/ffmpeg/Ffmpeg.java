/*
 * Process-wide entry point for ffmpeg work, created once from the application context. It owns the
 * CommandFfmpeg builder and, in firstStartup, installs a bundled font and two end-of-compilation
 * clips into the app's private directory, setting their permissions with chmod through
 * ShellProcess. inspectVideo runs an inspect command through FFMPEGWrapper and parses the output
 * with ShellOutput. getFontFile and getCompositionEndFile only build paths, so firstStartup must
 * have run for those files to exist.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.helper.FileCopy;
import co.touchlab.android.onesecondeveryday.helper.ShellOutput;
import co.touchlab.android.onesecondeveryday.helper.ShellProcess;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Ffmpeg {

    public static final String ASSET_FONT_PATH = "fonts/AgilitaBoldItalic.ttf";
    public static final String COMPILATION_END_MP4 = "compilation_end";

    private static Ffmpeg INSTANCE;
    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls create only one instance; keeping the
     * application context stops the singleton from holding a shorter-lived Activity.
     */
    public static synchronized Ffmpeg getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Ffmpeg(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private File getBaseDir(){
        return mContext.getDir("", Context.MODE_PRIVATE);
    }

    private File getFfmpegDir(){
        return new File(getBaseDir(), "ffmpeg");
    }

    public File getFontFile(){ return new File(getBaseDir(), "videoFont.ttf");}

    /**
     * For example, type "720" gives compilation_end_720.mp4 in the base directory, which matches
     * the file firstStartup writes.
     */
    public File getCompositionEndFile(String type) {
        return new File(getBaseDir(), COMPILATION_END_MP4 + "_" + type + ".mp4");
    }

    private Ffmpeg(Context context) {
        mContext = context.getApplicationContext();

        commands = initCommandInstance(context);
    }

    public final CommandFfmpeg commands;

    /**
     * Builds the CommandFfmpeg whose constructor argument becomes the prefix of every command
     * string.
     */
    private CommandFfmpeg initCommandInstance(Context context) {
        String appAbsLibsDir = String.format(
                Locale.US, "/data/data/%1$s/lib",
                context.getPackageName());

        String.format(
                Locale.US, "LD_LIBRARY_PATH=%1$s:$LD_LIBRARY_PATH;",
                appAbsLibsDir
        );

        return new CommandFfmpeg("");
    }

    /**
     * Each file is copied only when it is missing, unless force is true; a copy IOException is
     * rethrown unchecked, so a failed copy stops startup.
     */
    public void firstStartup(boolean force) {
        try {
            File fontLoc = getFontFile();

            if(force || !fontLoc.exists()){
                FileCopy.copyFromAssets(mContext, ASSET_FONT_PATH, fontLoc);
                confirmMove(fontLoc, "640");
            }

            File compositionEndMp4 = getCompositionEndFile("720");
            if (force || !compositionEndMp4.exists()) {
                FileCopy.copyFromRaw(mContext, R.raw.compilation_end_720, compositionEndMp4);
                confirmMove(compositionEndMp4, "750");
            }

            File compositionEndMp41080 = getCompositionEndFile("1080");
            if (force || !compositionEndMp41080.exists()) {
                FileCopy.copyFromRaw(mContext, R.raw.compilation_end_1080, compositionEndMp41080);
                confirmMove(compositionEndMp41080, "750");
            }

        }catch(IOException e){

            //Should be packaged properly, should never happen, ever

            throw new RuntimeException(e);
        }
    }

    /**
     * Checks that the copy produced the file, then runs chmod with the given mode through the
     * shell with permissiveFail false; any shell error is rethrown as a RuntimeException.
     */
    private void confirmMove(File file, String codeNum) {
        if (!file.exists()) {
            throw new RuntimeException("File doesn't exist");
        }
        try {
            shellExecute(String.format(Locale.US,
                            "chmod %1$s %2$s",
                            codeNum,
                            file.getAbsolutePath()),
                    0, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String shellExecute(String command, int timeoutSeconds, boolean permissiveFail) throws Exception {
        return ShellProcess.shellExecute(mContext, command, timeoutSeconds, permissiveFail);
    }

    /**
     * The result can be null when FFMPEGWrapper skips an unsupported device; it is logged and
     * passed straight to the parser.
     */
    public VideoProperties inspectVideo(Context context, String absoluteVideoPath) throws Exception {

        String inspectVideo = commands.inspectVideo(absoluteVideoPath);
        String result = FFMPEGWrapper.runCommand(context, inspectVideo);

        TouchlabLog.d(Ffmpeg.class, "The inspected video's info: " + result);

        return ShellOutput.ffmpegInspectVideoProperties(result);
    }
}
