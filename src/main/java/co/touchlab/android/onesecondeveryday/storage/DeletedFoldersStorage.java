/*
 * Keeps a list of deleted folder ids, newest first and capped near MAX_CAPACITY, stored as JSON in
 * dfstorage.json inside a timeline folder, either on local disk or on Google Drive.
 * onLocalFolderRemove loads the local list, adds an id and writes it back. mergeStorages combines
 * two loaded lists into a new instance that the save methods can write to either place. The inner
 * DeletedFolders object is exactly what Gson reads and writes, including the device id of the last
 * writer.
 */
package co.touchlab.android.onesecondeveryday.storage;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeletedFoldersStorage
{
    /**
     * addItem trims the list to exactly this many ids. mergeStorages stops only once the list
     * exceeds it, so a merged list can hold up to MAX_CAPACITY + 2 ids.
     */
    public static final int MAX_CAPACITY = 100;
    public static final String FOLDER_ID_PROPERTY = "folder_id";
    /**
     * Holds the Gson-parsed data; JSON without an mItems key leaves the list null, which hasItem,
     * getCount and mergeStorages check for.
     */
    private DeletedFolders mDataContainer;

    private DeletedFoldersStorage(DeletedFolders folders) {mDataContainer = folders;}

    /**
     * A fresh storage with an empty list and no device id.
     */
    private DeletedFoldersStorage()
    {
        mDataContainer = new DeletedFolders();
        mDataContainer.mItems = new ArrayList<String>();
    }

    /**
     * Stamps this device's id as the last writer, then inserts a new id at index 0 so the list
     * stays newest first; an id already present keeps its position. Past MAX_CAPACITY the tail is
     * cut, e.g. adding to a full list of 100 gives 101 entries and drops the one at index 100.
     */
    public void addItem(Context context, String item)
    {
        mDataContainer.deviceID = AppPreferences.getInstance(context).getUserAppId();
        if(!mDataContainer.mItems.contains(item))
        {
            mDataContainer.mItems.add(0, item);
            if(mDataContainer.mItems.size() > MAX_CAPACITY)
            {
                for(int i = mDataContainer.mItems.size() - 1; i >= MAX_CAPACITY; i--)
                {
                    mDataContainer.mItems.remove(i);
                }
            }
        }
    }

    /**
     * Linear scan with equals; a null item or a null list gives false.
     */
    public boolean hasItem(String item)
    {
        boolean res = false;
        if(item != null && mDataContainer.mItems != null)
        {
            for(String savedItem : mDataContainer.mItems)
            {
                if(savedItem.equals(item))
                {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    public int getCount()
    {
        return mDataContainer != null && mDataContainer.mItems != null ? mDataContainer.mItems.size() : 0;
    }

    public String logItems()
    {
        String result;
        if(mDataContainer == null)
        {
            result = "null container!!!!!";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Device id: ").append(mDataContainer.deviceID).append(" items count: ").append(mDataContainer.mItems.size()).append(" Items: \n");
            for(String item : mDataContainer.mItems)
            {
                sb.append(item).append("\n");
            }
            sb.append("\n");
            result = sb.toString();
        }
        return result;
    }

    /**
     * Loads the timeline's local list, or starts an empty one when loading returns null or no
     * list, then adds folderId if absent. The file is always rewritten, even when the id was
     * already present, so a read failure ends with the file holding only this id.
     */
    public static void onLocalFolderRemove(Context context, String timelineFolderPath, String folderId)
    {
        DeletedFoldersStorage storage = loadFromLocalFile(timelineFolderPath);
        if(storage == null || storage.mDataContainer == null || storage.mDataContainer.mItems == null)
        {
            storage = new DeletedFoldersStorage();
        }
        if(!storage.hasItem(folderId))
        {
            storage.addItem(context, folderId);
        }

        saveToLocal(timelineFolderPath, storage);
    }

    /**
     * Interleaves the inputs: each step takes the next id from storage1 and then from storage2,
     * skipping ids already taken. For example, [a,b,c] and [b,d] give a, b, (b skipped), d, c, so
     * the result is [a,b,d,c]. Null containers or lists in either input are replaced by empty ones
     * on the input objects themselves. The device id comes from this device's preferences.
     */
    public static DeletedFoldersStorage mergeStorages(Context context, DeletedFoldersStorage storage1, DeletedFoldersStorage storage2)
    {
        List<String> newItems = new ArrayList<String>();
        int index1 = 0, index2 = 0;

        if(storage1.mDataContainer == null)
        {
            storage1.mDataContainer = new DeletedFolders();
        }
        if(storage1.mDataContainer.mItems == null)
        {
            storage1.mDataContainer.mItems = new ArrayList<String>();
        }

        if(storage2.mDataContainer == null)
        {
            storage2.mDataContainer = new DeletedFolders();
        }
        if(storage2.mDataContainer.mItems == null)
        {
            storage2.mDataContainer.mItems = new ArrayList<String>();
        }

        // Continues until both lists are used up or the merged list grows past MAX_CAPACITY.
        while(index1 < storage1.mDataContainer.mItems.size() || index2 < storage2.mDataContainer.mItems.size())
        {
            if(index1 < storage1.mDataContainer.mItems.size())
            {
                String savedItem = storage1.mDataContainer.mItems.get(index1++);
                if(!newItems.contains(savedItem))
                {
                    newItems.add(savedItem);
                }
            }
            if(index2 < storage2.mDataContainer.mItems.size())
            {
                String savedItem = storage2.mDataContainer.mItems.get(index2++);
                if(!newItems.contains(savedItem))
                {
                    newItems.add(savedItem);
                }
            }

            // Checked only after both picks of a step, so the result can overshoot MAX_CAPACITY by
            // up to two.
            if(newItems.size() > MAX_CAPACITY)
            {
                break;
            }
        }

        DeletedFolders mergeResult = new DeletedFolders();
        mergeResult.mItems = newItems;
        mergeResult.deviceID = AppPreferences.getInstance(context).getUserAppId();
        return new DeletedFoldersStorage(mergeResult);
    }

    /**
     * A missing file gives an empty storage, and an IOException gives null, so callers must handle
     * null. Malformed JSON throws JsonSyntaxException, which this IOException handler does not
     * catch.
     */
    public static DeletedFoldersStorage loadFromLocalFile(String timelineFolderPath)
    {
        DeletedFoldersStorage instance;
        File mDeletedFile = new File(timelineFolderPath, DeletedFolders.DELETE_FILE_NAME);
        if(!mDeletedFile.exists())
        {
            instance = new DeletedFoldersStorage();
        }
        else
        {
            try
            {
                String content = AbstractFSTask.loadTextFile(mDeletedFile);
                instance = createInstanceFromString(content);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                instance = null;
            }
        }
        return instance;
    }

    /**
     * Same contract against Drive: no remote file gives an empty storage, and an IOException gives
     * null.
     */
    public static DeletedFoldersStorage loadFromDrive(GoogleApiClient client, DriveFolder timelineFolder)
    {
        DeletedFoldersStorage instance;
        try
        {
            DriveFile file = AbstractDriveTask.findFile(client, timelineFolder, DeletedFolders.DELETE_FILE_NAME);
            if(file == null)
            {
                instance = new DeletedFoldersStorage();
            }
            else
            {
                String content = AbstractDriveTask.loadTextFile(client, file);
                instance = createInstanceFromString(content);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            instance = null;
        }
        return instance;
    }

    /**
     * Creates dfstorage.json if needed, then replaces its content with the serialized container.
     * IO errors are only printed, so the caller cannot tell whether the save happened.
     */
    public static void saveToLocal(String timelineFolderPath, DeletedFoldersStorage instance)
    {
        try
        {
            File localFile = new File(timelineFolderPath, DeletedFolders.DELETE_FILE_NAME);
            if(!localFile.exists())
            {
                localFile.createNewFile();
            }

            String content = saveInstanceToString(instance);
            AbstractFSTask.updateTextFile(localFile, content);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Finds or creates the remote file, then uploads the JSON; only the upload's IOException is
     * caught here.
     */
    public static void saveToDrive(GoogleApiClient client, DriveFolder timelineFolder, DeletedFoldersStorage instance)
    {
        String content = saveInstanceToString(instance);
        DriveFile remoteFile = AbstractDriveTask.findFile(client, timelineFolder, DeletedFolders.DELETE_FILE_NAME);
        if(remoteFile == null)
        {
            remoteFile = AbstractDriveTask.createNewFile(client, timelineFolder, DeletedFolders.DELETE_FILE_NAME).asDriveFile();
        }

        try
        {
            AbstractDriveTask.updateTextFile(client, remoteFile, content);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gson returns null for empty content, which becomes a fresh empty storage, so an empty file
     * loads as an empty list.
     */
    private static DeletedFoldersStorage createInstanceFromString(String content)
    {
        Gson gson = new Gson();
        DeletedFolders data = gson.fromJson(content, DeletedFolders.class);
        if(data == null)
        {
            return new DeletedFoldersStorage();
        }
        DeletedFoldersStorage instance = new DeletedFoldersStorage(data);
        return instance;
    }

    private static String saveInstanceToString(DeletedFoldersStorage instance)
    {
        Gson gson = new Gson();
        String content = gson.toJson(instance.mDataContainer);
        return content;
    }

    /**
     * Gson uses the field names mItems and deviceID as the JSON keys, so renaming them stops
     * existing files from loading their data.
     */
    protected static class DeletedFolders
    {
        public static final String DELETE_FILE_NAME = "dfstorage.json";
        protected List<String> mItems;
        protected String deviceID;
    }
}
