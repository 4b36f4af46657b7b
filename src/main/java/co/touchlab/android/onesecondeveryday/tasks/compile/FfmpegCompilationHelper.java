package co.touchlab.android.onesecondeveryday.tasks.compile;

import android.content.Context;
import android.os.Environment;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.ffmpeg.FFMPEGWrapper;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The ffmpeg way of making a compilation: every clip is re-encoded to the same size, frame rate
 * and audio format with its caption drawn on, then the parts are joined without re-encoding.
 */
public class FfmpegCompilationHelper
{
    private static final String SILENCE = "-f lavfi -i anullsrc=channel_layout=stereo:sample_rate=48000";
    // Without +shortest the padded sound runs about a tenth of a second past the picture, and the
    // joined movie grows by that much at every clip.
    private static final String AUDIO_OUT = "-af apad -shortest -fflags +shortest -max_interleave_delta 100M -acodec aac -ab 128k -ac 2 -ar 48k -strict -2";

    /**
     * clipDefs.get(i) is the caption of clips.get(i); an empty or missing caption draws nothing.
     * Missing files and clips ffmpeg cannot convert are left out. The movie is written to the
     * app's movies folder; the parts are removed. Throws when no movie came out.
     */
    public static File generateCompilation(Context context, ArrayList<File> clips, List<String> clipDefs, Timeline timeline) throws Exception
    {
        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);
        AppPreferences preferences = AppPreferences.getInstance(context);
        int width = preferences.getVideoWidth();
        int height = preferences.getVideoHeight();
        long now = System.currentTimeMillis();

        File workFolder = new File(context.getFilesDir(), "ffcompile_" + now);
        workFolder.mkdirs();
        File movie = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "comp_" + now + ".mp4");
        movie.getParentFile().mkdirs();

        try
        {
            StringBuilder concatList = new StringBuilder();
            for(int i = 0; i < clips.size(); i++)
            {
                File clip = clips.get(i);
                if(clip == null || !clip.exists())
                {
                    continue;
                }

                String filters = String.format(Locale.US, "scale=%1$d:%2$d:force_original_aspect_ratio=decrease,pad=%1$d:%2$d:(ow-iw)/2:(oh-ih)/2,",
                        width, height) + ffmpeg.commands.sarFilter();
                String caption = i < clipDefs.size() ? cleanCaption(clipDefs.get(i)) : "";
                if(caption.length() > 0 && ffmpeg.getFontFile().exists())
                {
                    filters += "," + ffmpeg.commands.drawTextFilter(ffmpeg.getFontFile(), caption, height * 5 / 100, "0xFFFFFFCC", 0.1f, 0.9f);
                }

                boolean hasAudio = CompileVideos.hasAudio(clip);
                File part = new File(workFolder, "part_" + i + ".mp4");
                String command = "-y -i \"" + clip.getAbsolutePath() + "\" " + (hasAudio ? "" : SILENCE + " ")
                        + "-map 0:v:0 -map " + (hasAudio ? "0" : "1") + ":a:0 -vf \"" + filters + "\""
                        + " -r 30 -vcodec libx264 -preset fast -pix_fmt yuv420p -b:v 3M -bt 4M " + AUDIO_OUT
                        + " \"" + part.getAbsolutePath() + "\"";
                FFMPEGWrapper.runCommand(context, ffmpeg.commands.makeFfmpegCommand(command));

                if(part.exists() && part.length() > 0)
                {
                    concatList.append("file '").append(part.getAbsolutePath().replace("'", "'\\''")).append("'\n");
                }
                else
                {
                    TouchlabLog.w(FfmpegCompilationHelper.class, "Clip could not be prepared: " + clip.getPath());
                }
            }

            if(concatList.length() == 0)
            {
                throw new IOException("No clip could be prepared for " + timeline.getTitle());
            }

            File listFile = new File(workFolder, "clips.txt");
            AbstractFSTask.updateTextFile(listFile, concatList.toString());
            movie.delete();
            FFMPEGWrapper.runCommand(context, ffmpeg.commands.combineRaw("-i \"" + listFile.getAbsolutePath() + "\"", movie.getAbsolutePath()));

            if(!movie.exists() || movie.length() == 0)
            {
                throw new IOException("ffmpeg made no compilation for " + timeline.getTitle());
            }
            return movie;
        }
        finally
        {
            AbstractFSTask.deleteFileOrFolder(workFolder);
        }
    }

    /**
     * Replaces target with a copy that has audioSource's sound (silence when the source is the
     * target itself), padded or cut to the video's length. Failures are logged and leave target
     * as it was.
     */
    public static void addAudioToFile(Context context, File audioSource, File target)
    {
        File withAudio = new File(target.getParentFile(), "audio_" + target.getName());
        try
        {
            String audioInput = audioSource.getAbsoluteFile().equals(target.getAbsoluteFile()) ? SILENCE : "-i \"" + audioSource.getAbsolutePath() + "\"";
            String command = "-y -i \"" + target.getAbsolutePath() + "\" " + audioInput
                    + " -map 0:v:0 -map 1:a:0 -c:v copy " + AUDIO_OUT + " \"" + withAudio.getAbsolutePath() + "\"";
            FFMPEGWrapper.runCommand(context, Ffmpeg.getInstance(context).commands.makeFfmpegCommand(command));

            if(withAudio.exists() && withAudio.length() > 0 && target.delete() && withAudio.renameTo(target))
            {
                return;
            }
            TouchlabLog.w(FfmpegCompilationHelper.class, "Couldn't add audio to " + target.getPath());
        }
        catch(Exception e)
        {
            TouchlabLog.e(FfmpegCompilationHelper.class, "Couldn't add audio to " + target.getPath(), e);
        }
        withAudio.delete();
    }

    /**
     * Drops the characters that would end the quoted drawtext text or the quoted -vf argument.
     */
    private static String cleanCaption(String caption)
    {
        if(caption == null)
        {
            return "";
        }
        return caption.replace("'", "").replace("\"", "").replace("\\", "").replace(":", "\\:").trim();
    }
}
