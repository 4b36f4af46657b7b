package co.touchlab.android.onesecondeveryday.data;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.orm.Clip;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Static ORMLite lookups on Clip rows, keyed by the day_id representation and the timeline_id.
 */
public class DayQueryHelper {

    /**
     * Finds all clips of a timeline whose day lies between two given dates
     *
     * @param context     Context of the Activity
     * @param fromDateRep The minimum date representation
     * @param toDateRep   The maximum date representation
     * @param timeline    The timeline associated with the request
     * @return Found clips
     * @throws SQLException
     */
    public static List<Clip> findDaysBetween(Context context,
                                             int fromDateRep, int toDateRep, Timeline timeline)
            throws SQLException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Dao<Clip, ?> dao = db.getDao(Clip.class);

        QueryBuilder<Clip, ?> queryBuilder = dao.queryBuilder();
        // BETWEEN includes both bounds. Because the representation is year*10000 + month*100 +
        // day, numeric order equals date order: 20140001 to 20140031 covers all of January 2014.
        queryBuilder.where().between("day_id", fromDateRep, toDateRep).and().eq("timeline_id", timeline.id);
        queryBuilder.orderBy("day_id", true);
        List<Clip> results = queryBuilder.query();

        return results;
    }

    /**
     * Finds a clip that equals the dayRep and timeline, or null if there is none
     */
    public static Clip findClip(Context context, int dayRep,
                                Timeline timeline) throws SQLException {

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Dao<Clip, ?> dao = db.getDao(Clip.class);

        QueryBuilder<Clip, ?> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("day_id", dayRep).and().eq("timeline_id", timeline.id);
        // Every row shares the same day_id here, so this ordering does not choose which of several
        // matching rows comes first.
        queryBuilder.orderBy("day_id", true);
        List<Clip> results = queryBuilder.query();

        // An empty result gives null; with several matches, only the first is returned.
        return results.size() == 0 ? null : results.get(0);
    }

    /**
     * Find clips for Day using days hashcode.
     * Day hash is in the format YYYYMMDD (with a zero-based month) as an int
     *
     * @param context The associated context
     * @param dmyDate The day to look up
     * @return List of clips for that day
     * @throws SQLException
     */
    public static List<Clip> findClipsForDay(Context context,
                                             DmyDate dmyDate) throws SQLException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Dao<Clip, ?> dao = db.getDao(Clip.class);

        QueryBuilder<Clip, ?> queryBuilder = dao.queryBuilder();
        // There is no timeline filter, so clips from every timeline on that day are returned.
        // hashCode() equals the date representation.
        queryBuilder.where().eq("day_id", dmyDate.hashCode());
        queryBuilder.orderBy("day_id", true);
        List<Clip> results = queryBuilder.query();

        return results;
    }

    public static List<Clip> findClipsForTimeline(Context context, Timeline timeline) throws SQLException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Dao<Clip, ?> dao = db.getDao(Clip.class);

        QueryBuilder<Clip, ?> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("timeline_id", timeline.id);
        queryBuilder.orderBy("day_id", true);
        List<Clip> results = queryBuilder.query();

        return results;
    }

    /**
     * Returns the number of Clip rows deleted; other tables are not touched here.
     */
    public static int deleteClipsForTimeline(Context context, Timeline timeline) throws SQLException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Dao<Clip, ?> dao = db.getDao(Clip.class);

        DeleteBuilder<Clip, ?> queryBuilder = dao.deleteBuilder();
        queryBuilder.where().eq("timeline_id", timeline.id);
        return queryBuilder.delete();
    }
}
