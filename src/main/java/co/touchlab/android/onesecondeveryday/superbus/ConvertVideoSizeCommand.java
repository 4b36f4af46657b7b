/*
 * Converts every clip of every timeline to the chosen resolution, 1280x720 or 1920x1080. For each
 * clip it probes the file and, unless the file already matches, submits a ClipVideoConvertCommand
 * synchronously. If probing or conversion throws, it tries again, up to three attempts per clip. A
 * failed clip listing, or a clip that fails all attempts, marks the run as faulty, and only a run
 * with no faults records that clips were converted. SQL errors while loading timelines become
 * permanent errors.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.DayQueryHelper;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.VideoProperties;
import co.touchlab.android.onesecondeveryday.data.orm.Clip;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.superbus.Command;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;
import co.touchlab.android.superbus.provider.sqlite.SqliteCommand;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConvertVideoSizeCommand extends SqliteCommand{
    private boolean highRes;

    public ConvertVideoSizeCommand(boolean highRes) {
        this.highRes = highRes;
    }
    /**
     * The no-argument constructor leaves highRes false, so such an instance targets 720.
     */
    public ConvertVideoSizeCommand() {
    }

    @Override
    public String logSummary() {
        return "Converting videos to " +(highRes ? 1080 : 720);
    }

    @Override
    public boolean same(Command other) {
        // Never reports another command as the same, whatever its type or mode.
        return false;
    }

    @Override
    public void callCommand(Context context) throws TransientException, PermanentException {
        try{
            // Only SQLException is wrapped; runtime exceptions escape callCommand unchanged.
            convertClips(context);
        }catch (SQLException se)
        {
            throw new PermanentException(se);
        }
    }

    private void convertClips(Context context) throws SQLException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);

        Dao<Timeline, Integer> timelineDao = db.getDao(Timeline.class);
        QueryBuilder<Timeline, Integer> timelineQueryBuilder = timelineDao.queryBuilder();
        List<Timeline> timelines =  timelineQueryBuilder.query();

        Ffmpeg ffmpeg = Ffmpeg.getInstance(context);

        //Clips are only marked as converted when every clip went through
        boolean somethingWrong = false;

        int convertHeight = highRes ? 1080 : 720;
        int convertWidth = highRes ? 1920 : 1280;

        for(Timeline timeline : timelines){
            DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, timeline);

            List<Clip> clipList = new ArrayList<Clip>();

            try {
                // On a listing error this timeline is skipped and somethingWrong is set, so
                // the converted flag is not set.
                clipList = DayQueryHelper.findClipsForTimeline(context, timeline);
            } catch (SQLException e) {
                //There was an error listing clips
                TouchlabLog.e(ConvertVideoSizeCommand.class, "Listing clips failed", e);
                somethingWrong = true;
            }

            for(Clip clip: clipList){
                // The clip's day id is a date representation, used to find the file inside this
                // timeline's directory.
                DmyDate dmyDate = DmyDate.dmyDateFromRepresentation(clip.day.id);
                File clipFile = directoryStructure.getClip(dmyDate);
                int attempts = 0;
                boolean success =false;

                //Up to three attempts per clip
                while(!success && attempts<3){
                    // The counter is raised before each try, so attempts 1, 2 and 3 run and then
                    // the loop ends.
                    attempts++;
                    try{
                        String videoAbsPath =clipFile.getAbsolutePath();

                        VideoProperties videoProperties = ffmpeg.inspectVideo(videoAbsPath);

                        int videoHeight = videoProperties.height;
                        // Width, height and rotation must all already match the target.
                        if(videoHeight==convertHeight && videoProperties.width==convertWidth && videoProperties.rotation<=0){
                          //Already converted
                            TouchlabLog.i(ConvertVideoSizeCommand.class, "File already converted: " + clipFile.getName());
                            success = true;
                        }else{
                            // Submitted synchronously, so clips are converted one at a time; if
                            // the submission throws, the catch below logs it and the loop tries
                            // again.
                            ClipVideoConvertCommand clipVideoConvertCommand = new ClipVideoConvertCommand(dmyDate, timeline, highRes);
                            BusHelper.submitCommandSync(context, clipVideoConvertCommand);
                            // A synchronous submission that returns without throwing counts as
                            // success.
                            success = true;
                        }

                    }catch(Exception e){
                        TouchlabLog.e(ConvertVideoSizeCommand.class, "Clip conversion failed", e);
                    }

                }

                // Any clip that failed all three attempts keeps the converted flag from being set
                // for the whole run.
                if(!success){
                    somethingWrong = true;
                }
            }
        }

        if(!somethingWrong){
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            // Reached only when every timeline's clips were listed and every clip succeeded.
            appPreferences.setClipsConverted(true);
        }
    }
}
