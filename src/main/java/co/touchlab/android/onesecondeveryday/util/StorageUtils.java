/*
 * Reports and checks device storage for the app's media work. A scratch folder on primary external
 * storage is removed together with the FFmpeg trace file. calculateStats fills a StorageStats from
 * the app's external files directories and then builds readable labels. The two check methods
 * compare a required byte count with free space on the data partition first and then on external
 * storage. At the first shortfall they post a NotEnoughStorageEvent on the event bus and return
 * false.
 */
package co.touchlab.android.onesecondeveryday.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.events.NotEnoughStorageEvent;
import co.touchlab.android.onesecondeveryday.ffmpeg.FFMPEGWrapper;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Clip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    private static final String TMP_FNAME = "1se_tmp";

    /**
     * mkdir runs only when the folder is missing, and its result is ignored, so the returned File
     * may not exist if creation failed.
     */
    public static File getOrCreateTmpFolder() {
        File tmpFolder = new File(Environment.getExternalStorageDirectory(), TMP_FNAME);
        if (!tmpFolder.exists()) {
            tmpFolder.mkdir();
        }
        return tmpFolder;
    }

    /**
     * ctx is used only to locate the FFmpeg trace file, and both deletions go through
     * AbstractFSTask.
     */
    public static void deleteTmpFile(Context ctx) {
        File tmpFolder = new File(Environment.getExternalStorageDirectory(), TMP_FNAME);
        AbstractFSTask.deleteFileOrFolder(tmpFolder);
        AbstractFSTask.deleteFileOrFolder(FFMPEGWrapper.getTraceFile(ctx));
    }

    /**
     * Holds raw byte counts together with their text forms; the labels match the numbers only
     * after buildLabels runs. The SD card fields hold -1 when there is no second volume.
     */
    public static class StorageStats {

        public String phoneFreeLabel;
        public String phoneCapacityLabel;
        public long phoneStorageCapacity;
        public long phoneStorageFreeSpace;
        public String sdCardFreeSpaceLabel;
        public long sdCardStorageFreeSpace;
        public String sdCardCapacityLabel;
        public long sdCardStorageCapacity;
        public long projectSize;
        public String projectSizeLabel;

        public void buildLabels() {
            phoneFreeLabel = convertToGB(phoneStorageFreeSpace);
            phoneCapacityLabel = convertToGB(phoneStorageCapacity);
            sdCardFreeSpaceLabel = convertToGB(sdCardStorageFreeSpace);
            sdCardCapacityLabel = convertToGB(sdCardStorageCapacity);
            // The project size is shown in megabytes with no unit, using the default locale's
            // number format: 5,242,880 bytes gives "5.00".
            projectSizeLabel = String.format("%.2f", projectSize / 1024f / 1024f);
        }

        /**
         * Divides by 1024 three times and keeps two decimals, so 2,147,483,648 bytes becomes "
         * 2.00 GB", with a leading space.
         */
        public String convertToGB(long capacity) {
            return " " + String.format("%.2f", capacity / 1024f / 1024f / 1024f) + " GB";
        }
    }

    public static StorageStats calculateStats(Activity act) {

        StorageStats stats = new StorageStats();

        // Index 0 is treated as phone storage and index 1 as the SD card; an entry is null when
        // its volume is unavailable.
        File[] devices = act.getExternalFilesDirs(null);
        if (devices.length == 0 || devices[0] == null) {
            Log.e("StorageUtils", "no storage found");
        } else {
            stats.phoneStorageCapacity = devices[0].getTotalSpace();
            // getUsableSpace reports only the bytes this process may write, which can be less than
            // the getFreeSpace figure used for the card below.
            stats.phoneStorageFreeSpace = devices[0].getUsableSpace();
        }

        if (devices.length > 1 && devices[1] != null) {
            stats.sdCardStorageCapacity = devices[1].getTotalSpace();
            stats.sdCardStorageFreeSpace = devices[1].getFreeSpace();
            // Each stats run stores the detected card path in AppPreferences.
            AppPreferences.getInstance(act).setLastSDCardPath(devices[1].getAbsolutePath());
        } else {
            // -1 marks a missing card in the raw fields; buildLabels still formats these values.
            stats.sdCardStorageCapacity = -1L;
            stats.sdCardStorageFreeSpace = -1L;
        }

        // The project size is the total size of the app folder, as summed by AbstractFSTask.
        stats.projectSize = AbstractFSTask.calculateDirectorySize(AbstractFSTask.getAppFolder(act));

        stats.buildLabels();

        return stats;
    }

    /**
     * Uses the same index-1 convention as calculateStats, but returns null when there is no second
     * volume and leaves preferences untouched.
     */
    public static String getSDPath(Context ctx) {

        String sdCardPath = null;

        File[] devices = ctx.getExternalFilesDirs(null);
        if (devices != null && devices.length > 1 && devices[1] != null) {
            sdCardPath = devices[1].getAbsolutePath();
        }

        return sdCardPath;
    }

    public static boolean checkHasEnoughStorageForCutMedia() {
        // The fixed threshold for cutting is 1 MiB (1,048,576 bytes).
        long minSpaceNeeded = 1024l * 1024l;

        // Internal storage is checked first, so when both are short only one event is posted, with
        // its flag true.
        if (StorageUtils.getAvailableInternalMemorySize() < minSpaceNeeded) {
            NotEnoughStorageEvent event = new NotEnoughStorageEvent(minSpaceNeeded, true);
            EventBusExt.getDefault().post(event);
            return false;
        } else if (StorageUtils.getAvailableExternalMemorySize() < minSpaceNeeded) {
            NotEnoughStorageEvent event = new NotEnoughStorageEvent(minSpaceNeeded, false);
            EventBusExt.getDefault().post(event);
            return false;
        }

        return true;

    }

    public static boolean checkHasEnoughStorageForMashing(Timeline timeline, List<? extends Clip> clips)
    {
        boolean enoughSpace = true;

        // Only clips whose clip.mp4 exists are counted. When none exist, the method returns true
        // without checking free space.
        List<File> fileList = getListOfFilesToProcess(timeline, clips);
        if(!fileList.isEmpty()) {
            long fptFileSize = 0l;
            for (File file : fileList) {
                fptFileSize += file.length();
            }

            // Adds a 350 KiB (358,400-byte) margin: three 1,000,000-byte clips need 3,358,400 free
            // bytes on each storage.
            fptFileSize += (350l * 1024);

            if (StorageUtils.getAvailableInternalMemorySize() < fptFileSize) {
                NotEnoughStorageEvent event = new NotEnoughStorageEvent(fptFileSize, true);
                EventBusExt.getDefault().post(event);
                enoughSpace = false;
            } else if (StorageUtils.getAvailableExternalMemorySize() < fptFileSize) {
                NotEnoughStorageEvent event = new NotEnoughStorageEvent(fptFileSize, false);
                EventBusExt.getDefault().post(event);
                enoughSpace = false;
            }
        }

        return enoughSpace;
    }

    private static List<File> getListOfFilesToProcess(Timeline timeline, List<? extends Clip> clips)
    {
        List<File> fileList = new ArrayList<>(clips.size());

        Clip clip;
        File clipFile;
        for(int i = 0; i < clips.size(); i++) {
            clip = clips.get(i);
            // Expected layout is <timeline directory>/<clip id>/clip.mp4.
            clipFile = new File(timeline.directoryPath + File.separator + clip.getClipId() + File.separator + "clip.mp4");
            if (clipFile.exists()) {
                fileList.add(clipFile);
            }
        }

        return fileList;
    }

    //returns the available internal memory in bytes
    private static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Free bytes are available blocks times block size: 1,000 blocks of 4,096 bytes give
        // 4,096,000.
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    //returns the available external memory in bytes
    private static long getAvailableExternalMemorySize() {
        // Same block calculation, run against primary external storage instead of the data
        // directory.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }
}
