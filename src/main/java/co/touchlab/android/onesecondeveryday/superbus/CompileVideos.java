/*
 * Merges the saved daily clips of a timeline over a day range into one compilation video.
 * combineVideos queries the days in the range and skips days that have no clip name or no file. It
 * checks each remaining file with AbstractClipMakerCommand's two checks and reports missing or
 * failed files through IssueReporter. It then appends an optional blank clip and the end clip
 * three times, and for debugging can upload the clip files. Finally it merges the list through
 * MergeVideoFileHelper and saves the result through CompilationsManager, returning null when the
 * merge produced no file.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.data.DayQueryHelper;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Clip;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.ffmpeg.transformation.FFmpegDiedException;
import co.touchlab.android.onesecondeveryday.helper.CompilationsManager;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.helper.MergeVideoFileHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.ir.IssueReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Merges all clips into one super-video.
 *
 */
public class CompileVideos
{
    private static final String COMPILATION_END_CLIP = "compilation-end.mp4";

    /**
     * Combine multiple smaller video clips into one large compilation video.
     * NOTE: the process is very simple: it's just
     * 1. copy all the clip files into one video
     * 2. add compilations end clip to the video
     */
    public static Compilation combineVideos(final Context context, final Timeline timeline,
                                            final int startInclusive, final int endExclusive,
                                            final boolean attemptClipUpload)
            throws SQLException, IOException
    {
        // A Java assert runs only when assertions are enabled, so an inverted range is not
        // otherwise rejected here.
        assert (startInclusive < endExclusive);
        // Counts only validated daily clips, not the blank or end clips; the count is passed to
        // saveCompilation.
        int numberOfClips = 0;

        // dailyClips keeps dayList's order, which becomes the order of the merged video.
        ArrayList<File> dailyClips = new ArrayList<File>();
        ArrayList<File> failedClips = new ArrayList<File>();
        final List<Clip> dayList = DayQueryHelper.findDaysBetween(context, startInclusive,
                endExclusive, timeline);

        final DirectoryStructure struct = DirectoryStructure.getInstance(context, timeline);

        TouchlabLog.d(CompileVideos.class, "Collecting clips for compilation");
        for (final Clip clip : dayList)
        {
            // Days with no clip name are skipped silently, unlike missing files, which are
            // reported.
            if (TextUtils.isEmpty(clip.clipName))
            {
                // No clip so skip.
                continue;
            }
            // The file is looked up from the day id converted to a DmyDate, not from clipName.
            File mp4File = struct.getClip(DmyDate.dmyDateFromRepresentation(clip.day.id));
            if (mp4File == null || !mp4File.exists())
            {
                String msg = "Clip file not found: " + clip.day.id;
                TouchlabLog.d(CompileVideos.class, msg);
                IssueReporter.sendIssueReport(context, true, msg, null, OseApplication.createIssueParams(context));
                continue;
            }

            TouchlabLog.d(CompileVideos.class, "Getting the clip for compilation: " + mp4File.getAbsolutePath());
            boolean clipIsOk = true;
            // checkVideoBasics signals failure by throwing FFmpegDiedException; checkClipHeaders,
            // which returns a boolean, runs only if that check passed.
            try
            {
                AbstractClipMakerCommand.checkVideoBasics(mp4File);
            }
            catch(FFmpegDiedException fe)
            {
                clipIsOk = false;
            }
            if (clipIsOk)
            {
                clipIsOk = AbstractClipMakerCommand.checkClipHeaders(context, mp4File);
            }
            if (clipIsOk)
            {
                dailyClips.add(mp4File);
                numberOfClips++;
            }
            else
            {
                TouchlabLog.e(CompileVideos.class, "Clip failed: " + mp4File.getName());
                failedClips.add(mp4File);
            }


        }

        // Sends a single report for all failed clips, with their names joined by ", " in the log.
        if (failedClips.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (final File file : failedClips)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(file.getName());
            }
            TouchlabLog.e(CompileVideos.class, "Failed compilation clips: " + sb.toString());
            IssueReporter.sendIssueReport(context, true, "Some clips failed on compilation", null, OseApplication.createIssueParams(context));
        }

        // Add the blank compilation clip if it is available
        File compilationBlankFile = Ffmpeg.getInstance(context).getCompositionBlankFile(
                AppPreferences.getInstance(context).getVideoSize());
        // The blank clip is added only if it is non-null and exists, whereas the end clip below is
        // added without any check.
        if (compilationBlankFile != null && compilationBlankFile.exists())
        {
            dailyClips.add(compilationBlankFile);
        }

        // add the compilations-end movie file to the list of clips to be merged
        File compilationEndFile = Ffmpeg.getInstance(context).getCompositionEndFile(
                AppPreferences.getInstance(context).getVideoSize());
        // Three copies are appended, so the end clip plays three times in a row.
        dailyClips.add(compilationEndFile);
        dailyClips.add(compilationEndFile);
        dailyClips.add(compilationEndFile);

        // The debug upload skips null or missing files and stops after the 11th upload, because
        // sentCount is checked only after it is incremented. Any exception here is swallowed, so
        // the upload never stops the compilation.
        if (attemptClipUpload)
        {
            try
            {
                TouchlabLog.w(CompileVideos.class, "For debug only!!!! Uploading clips.");
                int sentCount = 0;
                for (final File file : dailyClips)
                {
                    if (file == null || !file.exists())
                    {
                        continue;
                    }

                    FileInputStream inp = new FileInputStream(file);
                    IssueReporter.saveFile(context, inp, file.getName(), "mp4", false);
                    inp.close();
                    sentCount++;

                    if (sentCount > 10)
                    {
                        break;
                    }
                }
                IssueReporter.sendIssueReport(context, true, "Debug clip parts", null, OseApplication.createIssueParams(context));
            }
            catch( Exception e)
            {

            }
        }
        File tempCompilationFile = null;

        TouchlabLog.d(CompileVideos.class, "Merging all the files into a compilaton");
        tempCompilationFile = MergeVideoFileHelper.mergeVideosToFile(context, dailyClips, false);

        Compilation compilation = null;
        // A null result tells the caller that the merge failed.
        if (tempCompilationFile != null && tempCompilationFile.exists())
        {
            compilation = CompilationsManager.saveCompilation(tempCompilationFile, context, timeline,
                    startInclusive, endExclusive, numberOfClips);

        }

        return compilation;
    }
}
