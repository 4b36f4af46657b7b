/*
 * Keeps an in-memory index of which days have videos or photos in the device MediaStore. startup
 * registers a content observer on both external media URIs and triggers a first load; each change
 * notification queues reloadAll on one shared background thread. reloadAll queries both tables,
 * turns each item's taken time into day keys through DayHelper.calToInt, builds new day sets and
 * swaps them in, then broadcasts ACTION_MEDIA_RELOADED locally when either set changed. Readers
 * hold the same lock as reloadAll. When a string resource enables it, per-day file lists (path and
 * duration) are also built.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InMemoryMediaCache
{
    /**
     * Only DATE_TAKEN, DURATION and DATA are read by loadAll; the artist column is used in the
     * selection.
     */
    public static final String[] PROJECTION_VIDEO = new String[]{
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.ARTIST,
            MediaStore.Video.VideoColumns.DATA,
    };
    /**
     * Keeps videos at least as long as the first argument whose artist differs from the second
     * argument, or is null.
     */
    private static final String SELECTION_VIDEO =
            String.format(Locale.US, "%1$s >= ? and (%2$s != ? or %2$s is null)", MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.ARTIST);

    public static final String[] PROJECTION_IMAGE = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATA,
    };
    public static final String ACTION_MEDIA_RELOADED = "ACTION_MEDIA_RELOADED";


    /**
     * Items taken at hour 0 through this hour, so up to 5:59, also mark the previous day.
     */
    public static final int WEE_HOURS = 5;

    /**
     * Static and single-threaded, so all reloads from every instance run one at a time, in order,
     * away from the caller's thread.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();
    
    /**
     * new Handler() binds to the constructing thread's Looper, so the object must be created on a
     * thread that has one; observer callbacks run there.
     */
    private final Handler handler;

    private Application appContext;

    /**
     * Day sets are replaced whole on change; the sample maps below are cleared and refilled in
     * place.
     */
    private TreeSet<Integer> hasVideos = new TreeSet<>();
    private TreeMap<Integer, List<FileInfo>> videoSamples = new TreeMap<>();
    private TreeSet<Integer> hasPics = new TreeSet<>();
    private TreeMap<Integer, List<FileInfo>> picSamples = new TreeMap<>();



    public InMemoryMediaCache(Application appContext){
        this.appContext = appContext;
        this.handler = new Handler();
    }

    public void startup(){
        // One observer watches both URIs, including descendant URIs, so any video or image change
        // starts a full reload.
        FileReloadContentObserver observer = new FileReloadContentObserver(handler);

        appContext.getContentResolver().
                registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
        appContext.getContentResolver().
                registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);

        // The first load also goes through the executor, so the sets start empty until it
        // finishes.
        reload();
    }

    private void reload(){
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                reloadAll();
            }
        });
    }

    public TreeMap<Integer, List<FileInfo>> getVideoSamples(){
        // Returns the live map, which reloadAll clears and refills.
        return videoSamples;
    }

    public TreeMap<Integer, List<FileInfo>> getPicSamples(){
        return picSamples;
    }

    public synchronized int earliestMedia()
    {
        Integer vidFirst, picFirst;
        // With no media at all, the result is today's key; otherwise it is the lower of the two
        // first keys, each TreeSet being sorted.
        int today = DayHelper.calToInt(new GregorianCalendar());
        vidFirst = picFirst = today;
        if(!hasVideos.isEmpty())
            vidFirst = hasVideos.first();

        if(!hasPics.isEmpty())
            picFirst = hasPics.first();

        return Math.min(vidFirst, picFirst);
    }

    public synchronized boolean hasImage(int day)
    {
        return hasPics.contains(day);
    }

    public synchronized boolean hasVideo(int day)
    {
        boolean ret;
        try
        {
            ret = hasVideos.contains(day);
        }catch (Exception e)
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Synchronized with the readers. The day sets are built in temporaries and swapped in whole.
     * The sample maps are cleared and refilled in place on each reload.
     */
    private synchronized void reloadAll(){

        boolean changed = false;
        ContentResolver contentResolver = appContext.getContentResolver();

        if (contentResolver != null)
        {

            // Duration is in milliseconds, so this keeps videos of at least one second whose
            // artist is not the second argument.
            Cursor mVideoCursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_VIDEO,
                    SELECTION_VIDEO,
                    new String[]{String.valueOf(1000), "1SE"},
                    null
            );

            TreeSet<Integer> hasVideosTemp = new TreeSet<>();
            // The day set is a fresh temporary, but videoSamples is the live map and is cleared
            // during the load.
            loadAll(mVideoCursor, MediaStore.Video.VideoColumns.DATE_TAKEN, hasVideosTemp, videoSamples,
                    MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION);


            Cursor mImageCursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_IMAGE,
                    null,
                    null,
                    null
            );

            TreeSet<Integer> hasPicsTemp = new TreeSet<>();
            loadAll(mImageCursor, MediaStore.Images.ImageColumns.DATE_TAKEN, hasPicsTemp, picSamples,
                    MediaStore.Images.ImageColumns.DATA, null);

            // Only the day sets are compared; a change only in sample files does not broadcast.
            if(!hasPicsTemp.equals(hasPics) ||
                    !hasVideosTemp.equals(hasVideos))
            {
                changed = true;
            }

            if(changed)
            {
                hasPics = hasPicsTemp;
                hasVideos = hasVideosTemp;
                // Listeners are told only when a day was added or removed.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ACTION_MEDIA_RELOADED));
            }
        }
    }


    private void loadAll(Cursor cursor, String col, Set<Integer> set, Map<Integer, List<FileInfo>> samples, String pathCol, String durationCol){
        // Clearing the live samples map here means a reload with indexing off leaves it empty.
        set.clear();
        samples.clear();
        // Read once per load, so the string resource lookup is not repeated for each row.
        boolean indexSampleFiles = shouldIndexSampleFiles();
        Calendar calendar = new GregorianCalendar();

        if(cursor != null)
        {
            while (cursor.moveToNext()){
                try
                {
                    // getColumnIndexOrThrow throws if the column is missing; the catch below logs
                    // that row and the loop continues.
                    long takenMillis = cursor.getLong(cursor.getColumnIndexOrThrow(col));
                    calendar.setTimeInMillis(takenMillis);

                    // Skip media dated before 2008
                    if(calendar.get(Calendar.YEAR) < 2008)
                        continue;

                    int day = DayHelper.calToInt(calendar);
                    set.add(day);

                    if(indexSampleFiles)
                    {
                        // Files are stored under the day the item was taken only, before the
                        // early-hours adjustment below.
                        List<FileInfo> fileInfos = samples.get(day);
                        if(fileInfos == null){
                            fileInfos = new ArrayList<FileInfo>();
                            samples.put(day, fileInfos);
                        }

                        // Images pass a null duration column and get duration 0.
                        fileInfos.add(new FileInfo(durationCol == null ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow(durationCol)), cursor.getString(cursor.getColumnIndexOrThrow(pathCol))));
                    }

                    // Media from the early morning also counts for the previous day
                    if(calendar.get(Calendar.HOUR_OF_DAY) <= WEE_HOURS){
                        // For example, a video taken at 03:30 marks both that day and the day
                        // before, while one taken at 06:00 marks only its own day.
                        calendar.add(Calendar.DATE, -1);
                        set.add(DayHelper.calToInt(calendar));
                    }
                }catch (Exception e)
                {
                    Crashlytics.logException(e);
                }
            }

            // Only a non-null cursor is closed; with a null cursor the set and samples stay empty.
            cursor.close();
        }
    }

    private boolean shouldIndexSampleFiles()
    {
        // Sample indexing is on only when the resource value is exactly "yes".
        return TextUtils.equals(appContext.getString(R.string.big_test_index), "yes");
    }

    private class FileReloadContentObserver extends ContentObserver {

        public FileReloadContentObserver(Handler handler)
        {
            super(handler);
        }


        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            // Each change queues a full reload; several quick changes mean several queued reloads.
            reload();
        }
    }

    /**
     * One media item in a day's sample list; duration stays 0 for images.
     */
    public static class FileInfo
    {
        public int duration;
        public String path;

        public FileInfo(int duration, String path)
        {
            this.duration = duration;
            this.path = path;
        }
    }
}
