/*
 * Runs a subclass's filesystem work as a task, and offers static helpers for the app's on-device
 * storage. The layout is a root ".1second" folder, timeline folders whose names start with "time_"
 * inside it, and per-day subfolders holding files whose names start with "clip" or "thumb". The
 * root comes from getAppFolder, which feeds createTimeline and findTimelines. checkClipAndThumb
 * serves both day scanners. updateTextFile and loadTextFile carry the JSON for freestyle
 * sequences, which the single shared Gson instance serializes.
 */
package co.touchlab.android.onesecondeveryday.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import co.touchlab.android.onesecondeveryday.InMemoryMediaCache;
import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Clip;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.threading.tasks.Task;

import com.google.api.client.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFSTask extends Task
{
    /**
     * Shared by updateSequenceFile and parseSequenceFile; being static, one instance serves every
     * subclass and helper.
     */
    protected static Gson gson = new Gson();

    /**
     * Final, so subclasses cannot replace the entry point; they put their work in runFSOperation
     * instead.
     */
    @Override
    protected final void run(Context context) throws Throwable
    {
        runFSOperation(context);
    }

    /**
     * Subclass hook for the actual filesystem work; any Throwable it raises leaves run unchanged.
     */
    protected abstract void runFSOperation(Context context) throws Throwable;

    /**
     * Pairs a file with a timestamp taken once at construction; the date is not refreshed if the
     * file changes later.
     */
    public static class MetadataCopy
    {
        public final Date modifiedDate;
        public final File file;

        public MetadataCopy(File file)
        {
            this.file = file;
            // A missing file gets the construction time as its modified date, so the date alone
            // does not show whether the file exists; check file.exists() for that.
            if(file.exists())
            {
                modifiedDate = new Date(file.lastModified());
            }
            else
            {
                modifiedDate = new Date();
            }
        }
    }

    /**
     * Chooses between the secondary and primary volume from the stored preference. It can return
     * null when the secondary volume is chosen but not available, which is why findTimelines
     * checks for null.
     */
    public static File getAppFolder(Context context)
    {
        boolean useExternal = AppPreferences.getInstance(context).shouldUseExternalStorage();
        return getProjectFolder(context, useExternal);
    }

    /**
     * Returns the ".1second" folder, creating it when absent. With isSDCard true it uses the
     * second entry of getExternalFilesDirs, the first being the primary volume, and yields null
     * below KitKat or when no second volume is present. With false it uses the root of primary
     * external storage.
     */
    public static File getProjectFolder(Context context, boolean isSDCard)
    {
        File appFolder = null;
        if(isSDCard)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                File[] externalDirs = context.getExternalFilesDirs(null);
                // A length of 1 means only the primary volume exists, and a null entry means the
                // secondary volume is unavailable right now; either way null is returned before
                // any folder is created.
                if(externalDirs.length == 1 || externalDirs[1] == null)
                {
                    return appFolder;
                }
                appFolder = new File(externalDirs[1] + File.separator + ".1second");
            }
        }
        else
        {
            appFolder = new File(Environment.getExternalStorageDirectory() + File.separator + ".1second");
        }

        // appFolder is still null when isSDCard was requested below KitKat, so this check keeps
        // mkdirs from being called on it.
        if(appFolder != null && !appFolder.exists())
        {
            appFolder.mkdirs();
        }
        return appFolder;
    }

    /**
     * Builds appFolder/folderTitle and creates it along with any missing parents; an existing
     * folder is returned as it is.
     */
    public static File findOrCreateFolder(File appFolder, String folderTitle)
    {
        File resultingFolder = new File(appFolder.getAbsolutePath() + File.separator + folderTitle);
        if(!resultingFolder.exists())
        {
            resultingFolder.mkdirs();
        }
        return resultingFolder;
    }

    /**
     * Makes sure timelineFolder/sequence.json exists, creating an empty file when absent and
     * leaving an existing one alone. The debug message is logged on every call, even when the file
     * was already there.
     */
    protected static File createSequenceFile(File timelineFolder) throws IOException
    {
        TouchlabLog.d(AbstractFSTask.class, "No sequence file, creating");
        File resultingFile = new File(timelineFolder.getAbsolutePath() + File.separator + "sequence.json");

        if(!resultingFile.exists())
        {
            resultingFile.createNewFile();
        }

        return resultingFile;
    }

    /**
     * Creates or reuses a folder named after the timeline title under the app root. For Freestyle
     * timelines it also writes a freshly constructed FreestyleSequence into sequence.json,
     * replacing any content the file already had.
     */
    public static File createTimeline(Context context, Timeline timeline) throws IOException
    {
        File appFolder = getAppFolder(context);
        File newTimelineFolder = findOrCreateFolder(appFolder, timeline.getTitle());
        if(timeline.getType() == Timeline.Type.Freestyle)
        {
            File sequenceFile = createSequenceFile(newTimelineFolder);
            updateSequenceFile(sequenceFile, new FreestyleSequence());
        }
        return newTimelineFolder;
    }

    /**
     * Deletes depth first, emptying each subdirectory before removing it, because File.delete
     * removes only empty directories; the given file or folder is deleted last. A path that does
     * not exist is left alone.
     */
    public static void deleteFileOrFolder(File clipFolder)
    {
        if(clipFolder.exists())
        {
            if(clipFolder.isDirectory())
            {
                File[] clipFiles = clipFolder.listFiles();
                for(File deleteFile : clipFiles)
                {
                    if(deleteFile.isDirectory())
                    {
                        deleteFileOrFolder(deleteFile);
                    }
                    else
                    {
                        deleteFile.delete();
                    }
                }
            }

            clipFolder.delete();
        }
    }

    /**
     * Turns each subdirectory of the timeline folder into a DayShell keyed by folder name. An
     * empty or unlistable folder yields an empty list. Order follows HashMap iteration, not day
     * order.
     */
    public static List<DayShell> findDayShellsInTimeline(Timeline timeline)
    {
        HashMap<String, DayShell> days = new HashMap<>();
        File folder = new File(timeline.directoryPath);
        File[] files = folder.listFiles();

        //listFiles() can return null
        if(files != null && files.length != 0)
        {
            for(File dayFolder : files)
            {
                if(dayFolder.isDirectory())
                {
                    String folderTitle = dayFolder.getName();
                    // On a repeated name the folder already kept wins only if it holds both a clip
                    // and a thumb file. Otherwise that folder is deleted from disk and this one
                    // takes its place in the map.
                    if(days.containsKey(folderTitle))
                    {
                        TouchlabLog.d(AbstractFSTask.class, "Found duplicate folder for " + folderTitle);

                        File currentFolder = days.get(folderTitle).localFolder;
                        Day currentFolderDay = DayHelper.fromString(folderTitle);
                        checkClipAndThumb(currentFolder, currentFolderDay);

                        // Both flags are required, so a folder with a clip but no thumb counts as
                        // incomplete and is the one deleted.
                        if(currentFolderDay.hasClip && currentFolderDay.hasThumb)
                        {
                            TouchlabLog.d(AbstractFSTask.class, "Current folder has clips, deleting duplicate");
                            deleteFileOrFolder(dayFolder);
                            continue;
                        }
                        else
                        {
                            TouchlabLog.d(AbstractFSTask.class, "Current folder doesn't have clips, deleting it and adding this one");
                            deleteFileOrFolder(currentFolder);
                        }
                    }
                    // put replaces the entry of a folder just deleted, so each title maps to one
                    // folder.
                    DayShell dayShell = new DayShell(folderTitle, dayFolder);
                    days.put(folderTitle, dayShell);
                }
            }

            return new ArrayList<>(days.values());
        }
        else
        {
            return new ArrayList<>();
        }
    }

    /**
     * Sets day.hasClip or day.hasThumb when a plain file directly inside folder has a name
     * starting with "clip" or "thumb". Flags are only ever set to true, never cleared, so a reused
     * Day keeps earlier results. Nested directories are not searched, and a non-directory leaves
     * the day untouched.
     */
    public static void checkClipAndThumb(File folder, Day day)
    {
        if(folder.isDirectory())
        {
            File[] dayFiles = folder.listFiles();
            for(File file : dayFiles)
            {
                if(!file.isDirectory())
                {
                    if(file.getName().startsWith("clip"))
                    {
                        day.hasClip = true;
                    }
                    if(file.getName().startsWith("thumb"))
                    {
                        day.hasThumb = true;
                    }
                }
            }
        }
    }

    /**
     * The clip folder is the timeline directory plus the clip id, created with its parents on
     * first use.
     */
    public static File generateOrFindClipFolder(Timeline timeline, Clip clip)
    {
        File resFolder = new File(timeline.getDirectoryPath() + File.separator + clip.getClipId());
        if(!resFolder.exists())
        {
            resFolder.mkdirs();
        }
        return resFolder;
    }

    /**
     * Scans the app root for subdirectories whose names start with "time_" and builds a Timeline
     * for each. The lastAccessed value comes from the folder's custom property, and the type is
     * derived from the folder name. Returns an empty list when the root is null or cannot be
     * listed.
     */
    public static List<Timeline> findTimelines(Context context)
    {
        File appFolder = getAppFolder(context);
        if(appFolder == null)
        {
            return new ArrayList<>();
        }
        File[] appFiles = appFolder.listFiles();

        Map<String, Timeline> timelineList = new HashMap<String, Timeline>();

        if(appFiles == null)
        {
            return new ArrayList<>();
        }

        for(File appFile : appFiles)
        {
            if(appFile.isDirectory())
            {
                String timelineFolderTitle = appFile.getName();
                if(timelineFolderTitle.startsWith("time_"))
                {
                    String lastAccessedStr = FileCustomPropertiesManager.getProperty(appFile, "lastAccessed");
                    // An empty or missing property counts as 0. A non-numeric, non-empty value
                    // makes Long.parseLong throw NumberFormatException.
                    long lastAccessed = StringUtils.isEmpty(lastAccessedStr) ? 0 : Long.parseLong(lastAccessedStr);
                    Timeline timeline = new Timeline(appFile.getAbsolutePath(), timelineFolderTitle, lastAccessed, Timeline.typeParse(timelineFolderTitle));
                    timelineList.put(timelineFolderTitle, timeline);
                }
            }
        }

        // Order follows HashMap iteration, not lastAccessed; callers needing recency order must
        // sort.
        return new ArrayList<>(timelineList.values());
    }

    /**
     * Returns the days whose ids fall in the inclusive range fromDayId..toDayId and whose folders
     * contain a clip file. Each Day is annotated with image and video availability from the
     * application's in-memory media cache. A thumb is recorded but not required.
     */
    public static List<Day> findDaysInTimeline(Context context, Timeline timeline, int fromDayId, int toDayId)
    {
        HashMap<Integer, Day> clips = new HashMap<>();
        Day fromDay = DayHelper.fromInt(fromDayId);
        Day toDay = DayHelper.fromInt(toDayId);

        File clipFolder = new File(timeline.getDirectoryPath());
        File[] files = clipFolder.listFiles();

        for(File folder : files)
        {
            if(folder.isDirectory())
            {
                String folderTitle = folder.getName();

                Day currentDay = DayHelper.fromString(folderTitle);
                // Both bounds are inclusive, compared with Day.isLessThanEqual; anything outside
                // is skipped before the folder contents are read.
                if(!Day.isLessThanEqual(fromDay, currentDay) || !Day.isLessThanEqual(currentDay, toDay))
                {
                    continue;
                }

                checkClipAndThumb(folder, currentDay);

                if(!currentDay.hasClip)
                {
                    TouchlabLog.d(AbstractFSTask.class, "Day doesn't have clip, continuing");
                    continue;
                }

                // Integer.parseInt throws NumberFormatException for a non-numeric folder name that
                // reaches this point.
                int folderId = Integer.parseInt(folderTitle);
                // The application context must be an OseApplication, or this cast throws
                // ClassCastException.
                InMemoryMediaCache cache = ((OseApplication) context.getApplicationContext()).getMediaCache();

                currentDay.hasImages = cache.hasImage(folderId);
                currentDay.hasVideos = cache.hasVideo(folderId);

                // A repeated id is only logged; the later folder's Day replaces the earlier one in
                // the map.
                if(clips.containsKey(folderId))
                {
                    TouchlabLog.e(AbstractFSTask.class, "Already have a clip for " + folderId);
                }

                clips.put(folderId, currentDay);
            }
        }

        ArrayList<Day> res = new ArrayList<>(clips.values());
        return res;
    }

    /**
     * Counts every subdirectory of the timeline folder, so day folders without a clip file still
     * count. Plain files such as sequence.json or dfstorage.json do not.
     */
    public static int getClipCount(Timeline timeline)
    {
        File appFolder = new File(timeline.getDirectoryPath());
        return getSubfoldersCount(appFolder);
    }

    /**
     * Counts direct children only and does not recurse; returns 0 when folder is not a directory.
     */
    public static int getSubfoldersCount(File folder)
    {
        int subFolders = 0;

        if(!folder.isDirectory())
        {
            return subFolders;
        }

        File[] subFolderFiles = folder.listFiles();
        for(File subFolder : subFolderFiles)
        {
            if(subFolder.isDirectory())
            {
                subFolders++;
            }
        }
        return subFolders;
    }

    /**
     * Serializes with the shared Gson and replaces the whole file content; the JSON is also
     * written to the debug log.
     */
    public static void updateSequenceFile(File sequenceFile, FreestyleSequence sequence) throws IOException
    {
        String json = gson.toJson(sequence);
        TouchlabLog.d(AbstractFSTask.class, json);
        updateTextFile(sequenceFile, json);
    }

    /**
     * FileOutputStream truncates the destination, or creates it if missing, so the file ends up
     * holding exactly newTextContent in UTF-8. Both streams are closed in finally even if the copy
     * throws.
     */
    public static void updateTextFile(File destinationFile, String newTextContent) throws IOException
    {
        OutputStream jsonOut = new FileOutputStream(destinationFile);
        InputStream jsonIn = new ByteArrayInputStream(newTextContent.getBytes(Charset.forName("UTF-8")));
        try
        {
            IOUtils.copy(jsonIn, jsonOut);
        }
        finally
        {
            jsonOut.close();
            jsonIn.close();
        }
    }

    /**
     * Malformed JSON is rethrown as an unchecked RuntimeException wrapping the
     * JsonSyntaxException, while read failures stay IOException. An empty file makes Gson return
     * null, so callers can receive null.
     */
    public static FreestyleSequence parseSequenceFile(File sequenceFile) throws IOException
    {
        String seqJson = loadTextFile(sequenceFile);

        try
        {
            FreestyleSequence sequence = gson.fromJson(seqJson, FreestyleSequence.class);
            return sequence;
        }
        catch (JsonSyntaxException e)
        {
            throw new RuntimeException("Error parsing freestyle sequence json", e);
        }
    }

    /**
     * Copies the contents of sourceDirectory into an existing destinationDirectory, creating
     * missing subfolders and overwriting files with the same name. Returns without doing anything
     * if either argument is not a directory. A failed file copy is printed and the loop moves on
     * to the next entry.
     */
    public static void copyDirectory(File sourceDirectory, File destinationDirectory)
    {
        if(!sourceDirectory.isDirectory() || !destinationDirectory.isDirectory())
        {
            return;
        }

        File[] sourceFolderContent = sourceDirectory.listFiles();
        for(File file : sourceFolderContent)
        {
            if(file.isDirectory())
            {
                // The subfolder must exist before recursing, since the directory guard at the top
                // of this method would otherwise return without copying.
                File folder = new File(destinationDirectory, file.getName());
                if(!folder.exists())
                {
                    folder.mkdirs();
                }
                copyDirectory(file, folder);
            }
            else
            {
                try
                {
                    File newFile = new File(destinationDirectory, file.getName());
                    if(!newFile.exists())
                    {
                        newFile.createNewFile();
                    }

                    InputStream in = new FileInputStream(file);
                    OutputStream out = new FileOutputStream(newFile);

                    try
                    {
                        IOUtils.copy(in, out);
                    }
                    finally
                    {
                        out.close();
                        in.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sums regular-file lengths recursively; directory entries add nothing themselves. Null or
     * non-directory input gives 0.
     */
    public static long calculateDirectorySize(File folder)
    {
        if(folder == null || !folder.isDirectory())
        {
            return 0;
        }
        long dirSize = 0;

        File[] subfiles = folder.listFiles();
        for(File subfile : subfiles)
        {
            if(subfile.isDirectory())
            {
                dirSize += calculateDirectorySize(subfile);
            }
            else
            {
                dirSize += subfile.length();
            }
        }

        return dirSize;
    }

    /**
     * Reads line by line in the platform default charset and appends "\n" after every line. A
     * non-empty file therefore always comes back ending in a newline, "\r\n" endings become "\n",
     * and an empty file gives "".
     */
    public static String loadTextFile(File textFile) throws IOException
    {
        InputStream in = new FileInputStream(textFile);

        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isr);

        StringBuilder sb = new StringBuilder();
        String temp = null;
        while ((temp = reader.readLine()) != null)
        {
            sb.append(temp).append("\n");
        }

        reader.close();
        in.close();

        return sb.toString();
    }

    /**
     * Resolves title inside folder and snapshots it; the file need not exist.
     */
    public static MetadataCopy findFileMetadata(File folder, String title)
    {
        File file = new File(folder, title);
        return new MetadataCopy(file);
    }

}
