/*
 * Deletes clip rows whose video file cannot be found on disk. It first indexes every timeline by
 * id, then walks all clips ordered by timeline id. For each clip it resolves the file through that
 * timeline's directory structure and the clip's day, and deletes the row when the timeline, the
 * day or the file is missing. A failed delete is logged and the scan goes on, while any other
 * failure ends the run as a permanent error. Whatever the outcome, the orphan-cleanup preference
 * is switched off afterwards.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Clip;
import co.touchlab.android.onesecondeveryday.data.orm.Day;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.superbus.Command;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;
import co.touchlab.android.superbus.provider.sqlite.SqliteCommand;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckAndRemoveOrphanClipsCommand extends SqliteCommand{
    @Override
    public String logSummary() {
        return "Cleanup up orphaned clips";
    }

    @Override
    public boolean same(Command superBusCommand) {
        // Any two instances count as the same command, since this class holds no fields that could
        // tell them apart.
        return superBusCommand instanceof CheckAndRemoveOrphanClipsCommand;
    }

    @Override
    public void callCommand(Context context) throws TransientException, PermanentException {
        try
        {
            DatabaseHelper db = DatabaseHelper.getInstance(context);

            //Load all timelines up-front so each clip can be matched to its timeline by id

            Dao<Timeline, Integer> timelineDao = db.getDao(Timeline.class);
            QueryBuilder<Timeline, Integer> timelineQueryBuilder = timelineDao.queryBuilder();
            List<Timeline> timelines =  timelineQueryBuilder.query();

            // Indexing by id turns each clip's timeline check into one map lookup instead of a
            // query per clip; a clip whose timeline id is not in the map gets null here and is
            // deleted.
            Map<Integer, Timeline> timelineMap = new HashMap<Integer, Timeline>();

            for (Timeline timeline : timelines)
            {
                timelineMap.put(timeline.id, timeline);
            }


            Dao<Clip, ?> clipDao = db.getDao(Clip.class);
            List<Clip> cl = clipDao.queryBuilder().orderBy("timeline_id", true).query();
            for (Clip c : cl){
                boolean okClip = false;

                Timeline thisTimeline = timelineMap.get(c.timeline.id);
                Day d = c.day;
                if(thisTimeline!=null && d!=null){
                    TouchlabLog.d(CheckAndRemoveOrphanClipsCommand.class, "Checking timeline: " + thisTimeline.name + "/day: " + d.id);
                    DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, thisTimeline);
                    File clipFile = directoryStructure.getClip(DmyDate.dmyDateFromRepresentation(d.id));
                    // A clip is kept only when all three hold: its timeline is in the map, it has
                    // a day, and the file resolved for that day exists.
                    if(clipFile!=null && clipFile.exists()){
                        okClip = true;
                    }
                }
                if(!okClip){
                    // Deletion errors are caught per clip, so one bad row does not stop the
                    // remaining clips from being checked.
                    try
                    {
                        TouchlabLog.w(CheckAndRemoveOrphanClipsCommand.class, "Delete orphan clip: " + c.clipName);
                        clipDao.delete(c);
                    }
                    catch(Exception e)
                    {
                        TouchlabLog.e(CheckAndRemoveOrphanClipsCommand.class, e);
                    }
                }
            }
        }
        catch(Exception e)
        {
            throw new PermanentException(e);
        }
        finally
        {
            // Runs even after a PermanentException is thrown, so the cleanup flag is cleared
            // whether or not the scan finished.
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            appPreferences.setCleanOrphans(false);
        }
    }
}
