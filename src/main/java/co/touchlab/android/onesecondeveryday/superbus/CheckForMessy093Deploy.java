/*
 * Detects clips that are 1080 high while the app is set to low resolution, and if they are common
 * enough switches the setting to high resolution and runs a full conversion. It reads every
 * timeline, lists its clips, probes each clip file with ffmpeg, and keeps running counts of all
 * clips and of those exactly 1080 high. After each timeline the running share is tested. Once it
 * exceeds one tenth, the preference is set, a ConvertVideoSizeCommand is submitted synchronously,
 * and the scan stops. Any exception is rethrown as a permanent error.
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

/**
 * When the settings say low resolution but a notable share of the clips are 1080 high,
 * switches to high resolution and converts all clips.
 */
public class CheckForMessy093Deploy extends SqliteCommand {

    @Override
    public String logSummary() {
        return "Just cleaning up my mistake";
    }

    @Override
    public boolean same(Command other) {
        // Never reports another command as the same, so each submission is handled on its own.
        return false;
    }

    @Override
    public void callCommand(Context context) throws TransientException, PermanentException {
        try {
            //If the settings are already high res, there is nothing to do here.
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            if(!appPreferences.isHighRes()){
                //1. Find all clips that are 1080 high
                //2. If their share is > 10%, convert everything

                DatabaseHelper db = DatabaseHelper.getInstance(context);

                Dao<Timeline, Integer> timelineDao = db.getDao(Timeline.class);
                QueryBuilder<Timeline, Integer> timelineQueryBuilder = timelineDao.queryBuilder();
                List<Timeline> timelines =  timelineQueryBuilder.query();

                Ffmpeg ffmpeg = Ffmpeg.getInstance(context);

                int clipCount = 0;
                List<Clip> highResClips = new ArrayList<Clip>();
                for(Timeline timeline : timelines){
                    DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, timeline);

                    List<Clip> clipList = new ArrayList<Clip>();

                    // A failed listing leaves the empty list in place, so that timeline adds
                    // nothing to either count.
                    try {
                        clipList = DayQueryHelper.findClipsForTimeline(context, timeline);
                    } catch (SQLException e) {
                        //There was an error listing clips
                    }

                    for(Clip clip: clipList){
                        clipCount++;
                        // The clip's day id is a date representation, which the directory
                        // structure maps to the clip's file.
                        DmyDate dmyDate = DmyDate.dmyDateFromRepresentation(clip.day.id);
                        File clipFile = directoryStructure.getClip(dmyDate);
                        String videoAbsPath =clipFile.getAbsolutePath();

                        // Probing is the only test used; a probe failure escapes to the outer
                        // catch and aborts the whole check.
                        VideoProperties videoProperties = ffmpeg.inspectVideo(videoAbsPath);

                        int videoHeight = videoProperties.height;
                        if(videoHeight==1080){
                            highResClips.add(clip);
                        }
                    }

                    // Both counts carry over from earlier timelines, so the share covers all clips
                    // seen so far. Example: 3 high clips out of 20 gives 0.15, which passes; 2 of
                    // 20 gives exactly 0.1, which does not.
                    float cFound = highResClips.size();
                    // Avoids dividing by zero when no clips have been counted yet.
                    float percentIssue = clipCount==0 ? 0 : cFound/(float)clipCount;

                    if(percentIssue>.1){
                        // The preference is saved before the conversion runs, so it stays set even
                        // if the conversion throws.
                        appPreferences.setHighRes(true);
                        ConvertVideoSizeCommand convertVideoSizeCommand = new ConvertVideoSizeCommand(true);
                        BusHelper.submitCommandSync(context, convertVideoSizeCommand);
                        // Skips the remaining timelines once conversion has been triggered.
                        break;
                    }

                }
            }
        }catch (Exception e){
            throw new PermanentException(e);
        }
    }
}
