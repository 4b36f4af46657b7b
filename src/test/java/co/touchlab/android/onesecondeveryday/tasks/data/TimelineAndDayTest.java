/*
 * Builds timeline and day folders in the app folder through AbstractFSTask, then checks what
 * findTimelines and findDaysInTimeline read back. It also checks how Timeline derives its folder
 * name from type and title and compares by it, and how Day ids and ordering work.
 */
package co.touchlab.android.onesecondeveryday.tasks.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules Timeline and Day hold, read the way the app reads them, from folders on
 * storage (timeline folders "time_cc_"/"time_ff_" + title, day folders "yyyyMMdd" with a
 * zero-based month).
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineAndDayTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timelinesComeFromPrefixedFoldersWithTypeTitleAndLastAccessed() throws Exception
    {
        File app = AbstractFSTask.getAppFolder(context);
        File daily = AbstractFSTask.findOrCreateFolder(app, "time_cc_Daily");
        // lastAccessed is stored as a folder property and read back as a long; a folder without
        // it, like Trips, gives 0.
        FileCustomPropertiesManager.setProperty(daily, "lastAccessed", "1400000000000");
        AbstractFSTask.findOrCreateFolder(app, "time_ff_Trips");
        // Found even with an unknown type code, so it counts among the three below.
        AbstractFSTask.findOrCreateFolder(app, "time_xx_Odd");
        // Neither this folder without the timeline prefix nor the plain file below is listed.
        AbstractFSTask.findOrCreateFolder(app, "notes");
        new File(app, "time_cc_file").createNewFile();

        Map<String, Timeline> byTitle = new HashMap<>();
        for (Timeline t : AbstractFSTask.findTimelines(context))
        {
            byTitle.put(t.getDisplayTitle(), t);
        }

        assertEquals(3, byTitle.size());
        Timeline calendar = byTitle.get("Daily");
        assertEquals(Timeline.Type.Calendar, calendar.getType());
        // getTitle keeps the prefixed folder name, while getDisplayTitle strips the prefix.
        assertEquals("time_cc_Daily", calendar.getTitle());
        assertEquals(daily.getAbsolutePath(), calendar.getDirectoryPath());
        assertEquals(1400000000000L, calendar.lastAccessed);
        assertEquals(Timeline.Type.Freestyle, byTitle.get("Trips").getType());
        assertEquals(0, byTitle.get("Trips").lastAccessed);
        // An unknown prefix gives no type and keeps the whole folder name as the title.
        assertNull(byTitle.get("time_xx_Odd").getType());
    }

    @Test
    public void titleFollowsTypeAndEqualityIsByFolderName()
    {
        // The edit dialog sets the type, then the name the user typed.
        Timeline edited = new Timeline((String) null, "", 0, Timeline.Type.Calendar);
        // setTitle adds the prefix of the current type, and a later setType swaps it: Trips
        // becomes time_ff_Trips, then time_cc_Trips.
        edited.setType(Timeline.Type.Freestyle);
        edited.setTitle("Trips");
        assertEquals("time_ff_Trips", edited.getTitle());
        edited.setType(Timeline.Type.Calendar);
        assertEquals("time_cc_Trips", edited.getTitle());
        assertEquals("Trips", edited.getDisplayTitle());

        // Path and lastAccessed differ from the edited copy (null and 0 against a path and 5), yet
        // the two are equal with equal hashes, while the same title under the other prefix is not.
        Timeline onDisk = new Timeline("/sd/.1second/time_cc_Trips", "time_cc_Trips", 5, Timeline.Type.Calendar);
        assertEquals(onDisk, edited);
        assertEquals(onDisk.hashCode(), edited.hashCode());
        assertFalse(onDisk.equals(new Timeline("/sd/.1second/time_ff_Trips", "time_ff_Trips", 5, Timeline.Type.Freestyle)));
    }

    @Test
    public void daysWithAClipInRangeAreFoundByIdAndSortInDateOrder() throws Exception
    {
        File folder = AbstractFSTask.createTimeline(context, new Timeline((String) null, "time_cc_Daily", 0, Timeline.Type.Calendar));
        // get(0) expects Daily to be the first timeline found.
        Timeline timeline = AbstractFSTask.findTimelines(context).get(0);
        // 1 Jan 2014 is "20140001", 31 Dec 2013 is "20131131".
        clipIn(folder, "20140001", true);
        clipIn(folder, "20131131", false);
        // One day below the range, so it is left out.
        clipIn(folder, "20131130", false);
        // A day folder without clip.mp4 is not returned, even at the range's upper end.
        new File(folder, "20140002").mkdirs();

        // The bounds are numeric day ids, year*10000 + month*100 + day with a zero-based month;
        // 20131131 is found, so the lower bound is inclusive.
        List<Day> days = AbstractFSTask.findDaysInTimeline(context, timeline, 20131131, 20140002);
        // Sorting by date puts 31 Dec 2013 first.
        Collections.sort(days);

        assertEquals(Arrays.asList(new Day(2013, 11, 31), new Day(2014, 0, 1)), days);
        assertEquals(20140001, days.get(1).getId());
        assertEquals("20140001", days.get(1).getClipId());
        // getClipId is the folder name, and DayHelper.fromString parses it back into an equal Day.
        assertEquals(days.get(1), DayHelper.fromString(days.get(1).getClipId()));
        assertTrue(days.get(1).hasClip && days.get(1).hasThumb);
        // hasThumb follows whether thumb.jpg exists in the day folder.
        assertFalse(days.get(0).hasThumb);
        assertTrue(Day.isLessThanEqual(new Day(2013, 11, 31), new Day(2014, 0, 1)));
        // Month is compared before day: 1 Feb is not before 31 Jan.
        assertFalse(Day.isLessThanEqual(new Day(2014, 1, 1), new Day(2014, 0, 31)));
    }

    /**
     * Makes a day folder holding an empty clip.mp4 and, when thumb is true, an empty thumb.jpg.
     */
    private static void clipIn(File timelineFolder, String day, boolean thumb) throws Exception
    {
        File dayFolder = new File(timelineFolder, day);
        dayFolder.mkdirs();
        new File(dayFolder, "clip.mp4").createNewFile();
        if (thumb)
        {
            new File(dayFolder, "thumb.jpg").createNewFile();
        }
    }
}
