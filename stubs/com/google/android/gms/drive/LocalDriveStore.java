// Part of the Google Play services Drive stand-in (not a Play services class): the engine that keeps Drive items
// on this machine. Root folder: system property "gms.drive.dir" (default "${java.io.tmpdir}/drive-standin"), one
// subfolder per account. Each item is items/<id>/ holding meta.json (title, mime type, parent, trashed, times),
// "content" for a file, and children/<childId> marker files for a folder. The app folder has the id "appfolder".
package com.google.android.gms.drive;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.query.Query;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

final class LocalDriveStore
{
    static final String DIR_PROPERTY = "gms.drive.dir";
    static final String APP_FOLDER_ID = "appfolder";
    static final String TAG = "DriveStandIn";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson GSON = new Gson();
    /** One lock for every store: enough for this app, whose Drive work is short and blocking. */
    private static final Object LOCK = new Object();
    private static long lastStamp;

    /** The JSON form of meta.json. */
    static final class Item
    {
        String title;
        String mimeType;
        String parent;
        boolean trashed;
        long created;
        long modified;
    }

    private final File root;

    private LocalDriveStore(File root)
    {
        this.root = root;
    }

    static LocalDriveStore of(GoogleApiClient client)
    {
        String base = System.getProperty(DIR_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "drive-standin").getPath());
        // Characters outside the allowed set become underscores, so two accounts that differ only
        // in such characters share one store here; Play services keeps each account's Drive apart.
        return new LocalDriveStore(new File(base, client.getAccountName().replaceAll("[^A-Za-z0-9@._-]", "_")));
    }

    DriveId appFolder() throws IOException
    {
        synchronized (LOCK)
        {
            if (readItem(APP_FOLDER_ID) == null)
            {
                Item item = newItem("App Folder", DriveFolder.MIME_TYPE, null);
                mkdirs(childrenDir(APP_FOLDER_ID));
                writeItem(APP_FOLDER_ID, item);
            }
            return new DriveId(APP_FOLDER_ID);
        }
    }

    /** Null when the item does not exist. */
    Metadata metadata(DriveId id) throws IOException
    {
        synchronized (LOCK)
        {
            Item item = readItem(id.getResourceId());
            return item == null ? null : toMetadata(id.getResourceId(), item);
        }
    }

    /** Direct children that are not trashed and match the query (all when it is null), oldest first. */
    List<Metadata> children(DriveId folderId, Query query) throws IOException
    {
        synchronized (LOCK)
        {
            requireFolder(folderId.getResourceId());
            List<Metadata> result = new ArrayList<Metadata>();
            String[] ids = childrenDir(folderId.getResourceId()).list();
            for (String id : ids == null ? new String[0] : ids)
            {
                Item item = readItem(id);
                if (item == null || item.trashed)
                {
                    continue;
                }
                Metadata metadata = toMetadata(id, item);
                if (query == null || query.matches(metadata))
                {
                    result.add(metadata);
                }
            }
            Collections.sort(result, new Comparator<Metadata>()
            {
                @Override
                public int compare(Metadata a, Metadata b)
                {
                    int byDate = a.getCreatedDate().compareTo(b.getCreatedDate());
                    return byDate != 0 ? byDate : a.getDriveId().getResourceId().compareTo(b.getDriveId().getResourceId());
                }
            });
            return result;
        }
    }

    /**
     * Creates a child folder, or a child file whose contents are moved in from the given file
     * (empty when it is null).
     */
    DriveId create(DriveId parentId, MetadataChangeSet changes, boolean folder, File contents) throws IOException
    {
        synchronized (LOCK)
        {
            requireFolder(parentId.getResourceId());
            String id = UUID.randomUUID().toString().replace("-", "");
            // Only the title is read from the change set: a new file always gets the octet-stream
            // MIME type here, whatever the change set asks for, unlike Play services, which uses
            // the requested type.
            String title = changes != null && changes.title != null ? changes.title : "Untitled";
            Item item = newItem(title, folder ? DriveFolder.MIME_TYPE : "application/octet-stream", parentId.getResourceId());
            if (folder)
            {
                mkdirs(childrenDir(id));
            }
            else
            {
                mkdirs(itemDir(id));
                if (contents != null)
                {
                    Files.move(contents.toPath(), contentFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                else
                {
                    new FileOutputStream(contentFile(id)).close();
                }
            }
            writeItem(id, item);
            new FileOutputStream(new File(childrenDir(parentId.getResourceId()), id)).close();
            return new DriveId(id);
        }
    }

    /** Opens a file for reading, or gives new empty contents that replace the file's on commit. */
    DriveContents open(DriveId id, int mode) throws IOException
    {
        synchronized (LOCK)
        {
            Item item = readItem(id.getResourceId());
            if (item == null || DriveFolder.MIME_TYPE.equals(item.mimeType))
            {
                throw new FileNotFoundException("No Drive file " + id);
            }
            // Any other mode, MODE_READ_WRITE included, gives new empty write contents, so
            // committing them without writing leaves the file empty; Play services opens
            // MODE_READ_WRITE contents with the existing bytes.
            if (mode == DriveFile.MODE_READ_ONLY)
            {
                return new DriveContents(id, new FileInputStream(contentFile(id.getResourceId())), null);
            }
            return new DriveContents(id, null, newContentsFile());
        }
    }

    File newContentsFile() throws IOException
    {
        File tmp = new File(root, "tmp");
        mkdirs(tmp);
        return File.createTempFile("contents", ".tmp", tmp);
    }

    /** Replaces the contents (when given) and applies the title change (when given). */
    void commit(DriveId id, File contents, MetadataChangeSet changes) throws IOException
    {
        synchronized (LOCK)
        {
            Item item = readItem(id.getResourceId());
            if (item == null)
            {
                throw new FileNotFoundException("No Drive item " + id);
            }
            if (contents != null)
            {
                Files.move(contents.toPath(), contentFile(id.getResourceId()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Only the title is applied from the change set here; Play services also applies the
            // other metadata fields it carries.
            if (changes != null && changes.title != null)
            {
                item.title = changes.title;
            }
            item.modified = stamp();
            writeItem(id.getResourceId(), item);
        }
    }

    void trash(DriveId id) throws IOException
    {
        synchronized (LOCK)
        {
            Item item = readItem(id.getResourceId());
            if (item == null)
            {
                throw new FileNotFoundException("No Drive item " + id);
            }
            // Only this item is marked; its children keep trashed false, while Drive treats
            // everything under a trashed folder as trashed too.
            item.trashed = true;
            item.modified = stamp();
            writeItem(id.getResourceId(), item);
        }
    }

    /** Deletes the item for good, a folder with everything under it. */
    void delete(DriveId id) throws IOException
    {
        synchronized (LOCK)
        {
            Item item = readItem(id.getResourceId());
            if (item == null)
            {
                throw new FileNotFoundException("No Drive item " + id);
            }
            if (item.parent != null)
            {
                new File(childrenDir(item.parent), id.getResourceId()).delete();
            }
            deleteItem(id.getResourceId());
        }
    }

    private void deleteItem(String id)
    {
        String[] children = childrenDir(id).list();
        for (String child : children == null ? new String[0] : children)
        {
            deleteItem(child);
        }
        deleteTree(itemDir(id));
    }

    private static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children)
        {
            deleteTree(child);
        }
        if (!file.delete() && file.exists())
        {
            Log.w(TAG, "could not delete " + file);
        }
    }

    private Metadata toMetadata(String id, Item item)
    {
        boolean folder = DriveFolder.MIME_TYPE.equals(item.mimeType);
        long size = folder ? 0 : contentFile(id).length();
        return new Metadata(new DriveId(id), item.title, folder, item.created, item.modified, size);
    }

    private void requireFolder(String id) throws IOException
    {
        Item item = readItem(id);
        if (item == null || !DriveFolder.MIME_TYPE.equals(item.mimeType))
        {
            throw new FileNotFoundException("No Drive folder " + id);
        }
    }

    private static Item newItem(String title, String mimeType, String parent)
    {
        Item item = new Item();
        item.title = title;
        item.mimeType = mimeType;
        item.parent = parent;
        item.created = stamp();
        item.modified = item.created;
        return item;
    }

    /** Current time in milliseconds, strictly increasing within this process, so creation order is kept. */
    private static long stamp()
    {
        long now = System.currentTimeMillis();
        lastStamp = now > lastStamp ? now : lastStamp + 1;
        return lastStamp;
    }

    private File itemDir(String id)
    {
        return new File(new File(root, "items"), id);
    }

    private File contentFile(String id)
    {
        return new File(itemDir(id), "content");
    }

    private File childrenDir(String id)
    {
        return new File(itemDir(id), "children");
    }

    private Item readItem(String id) throws IOException
    {
        File meta = new File(itemDir(id), "meta.json");
        if (!meta.isFile())
        {
            return null;
        }
        Reader reader = new InputStreamReader(new FileInputStream(meta), UTF8);
        try
        {
            return GSON.fromJson(reader, Item.class);
        }
        finally
        {
            reader.close();
        }
    }

    private void writeItem(String id, Item item) throws IOException
    {
        File tmp = new File(itemDir(id), "meta.json.tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), UTF8);
        try
        {
            GSON.toJson(item, writer);
        }
        finally
        {
            writer.close();
        }
        Files.move(tmp.toPath(), new File(itemDir(id), "meta.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void mkdirs(File dir) throws IOException
    {
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Can't create " + dir);
        }
    }
}
