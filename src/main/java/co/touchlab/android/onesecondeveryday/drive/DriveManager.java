/*
 * Wraps the Google Drive client for the sync code: it finds the app's fixed folders in the
 * app-data area, creates per-timeline subfolders, lists clips changed since a given time, and
 * uploads or downloads clip files. Each operation builds a query string with DriveQueryBuilder or
 * a File metadata object and hands it to a GglDrive static call. That call runs the request and
 * turns I/O failures into TransientException or PermanentException, so the caller can retry or
 * drop the work. The Drive service is built per instance from the signed-in account name. The
 * application context lives in a static field shared by all instances and by the static lookup
 * method, so an instance must be constructed before that method is used. Lookups by name fetch a
 * whole folder listing and compare titles on the client, returning the first exact match.
 */
package co.touchlab.android.onesecondeveryday.drive;

import android.content.Context;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.helper.SupportedMimeTypes;
import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.superbus.sync.AddTimelineCommand;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DriveManager
{
    /**
     * Every constructor call overwrites this, and both static and instance methods read it; it
     * holds the application context, so no Activity is kept alive through it.
     */
    protected static Context context;
    /**
     * Authorized for the account name read from preferences at construction; a later change of
     * account only takes effect in a new instance.
     */
    Drive driveService;
    public static final String TIMELINES_DIR_NAME = "Timelines";
    public static final String DELETED_DIR_NAME = "Deleted";
    /**
     * Drive marks folders by this MIME type rather than by a flag; both the query builder and
     * folder creation depend on it.
     */
    static final String GOOGLE_APPS_DIR_MIMETYPE = "application/vnd.google-apps.folder";


    public DriveManager(Context mContext)
    {
        // The application context is required here because this value sits in a static field that
        // outlives the caller.
        context = mContext.getApplicationContext();
        String googleAccountName = AppPreferences.getInstance(context).getSignInAccountName();
        driveService = DriveManager.getDriveService(context, googleAccountName);
    }

    /**
     * Both folder getters search only the top level of app-data and never create the folder; if it
     * is absent, findDir throws PermanentException.
     */
    public File getTimelineDir() throws PermanentException, TransientException
    {
        return findDir("Timelines");

    }

    public File getDeletedDir() throws PermanentException, TransientException
    {
        return findDir("Deleted");
    }

    /**
     * Lists every item directly under the app-data folder and returns the first one whose title
     * matches exactly. A missing folder is reported as permanent, so a sync step that needs it is
     * not retried.
     */
    private File findDir(String name) throws TransientException, PermanentException
    {
        List<File> appDataFolders = getAllFilesFromAppData(driveService);

        for (File appDataFolder : appDataFolders)
        {
            if (appDataFolder.getTitle().equals(name))
            {
                return appDataFolder;
            }
        }
        throw new PermanentException("Google Drive must be corrupt. Couldn't find: " + name);
    }

    /**
     * This method is static but reads the static context, so it only works after some DriveManager
     * has been constructed; the listing follows every result page.
     */
    public static List<File> getAllFilesFromAppData(Drive driveService)
        throws TransientException, PermanentException
    {
        String query = DriveQueryBuilder.getAllFilesFromAppData();
        return GglDrive.getAllFilesInDir(context, driveService, query);
    }

    /**
     * Kind string set on each parent reference that addParentId builds.
     */
    static final String DRIVE_FILELINK_KIND = "drive#fileLink";

    /**
     * Sets the given directory as the only parent of the file,
     * replacing any parents it had before.
     */
    public File addParentId(File file, String parentId)
    {
        ParentReference dirReference = new ParentReference();
        dirReference.setId(parentId);
        dirReference.setKind(DRIVE_FILELINK_KIND);
        file.setParents(Arrays.asList(dirReference));
        return file;
    }

    /**
     * Sends the file's whole metadata as a patch but asks only for the parent ids back, so the
     * returned File is sparse; set the parent with addParentId before calling to move a file.
     */
    public File applyPatchToChangeParentId(File file) throws TransientException, PermanentException
    {
        return GglDrive.applyPatchToChangeParentId(context, driveService, file);
    }

    /**
     * Patches with the File's current metadata and asks only for the title back, so the new title
     * must be set on the File before this call.
     */
    public File applyPatchToRenameFile(File file) throws TransientException, PermanentException
    {
        return GglDrive.applyPatchToRenameFile(context, driveService, file);
    }

    /**
     * Moves the file to Drive's trash rather than deleting it for good; the result is Drive's
     * updated record of the file.
     */
    public File trashFile(File file) throws TransientException, PermanentException
    {
        return GglDrive.trashFile(context, driveService, file);
    }

    /**
     * Finds directory in Drive and if it doesn't exist creates it.
     */
    public File findOrAddSubDir(File timelineDir, String dirName) throws PermanentException, TransientException
    {
        File userTimelineDir = getSubDirectoryWithName(timelineDir, dirName);
        // Null means no child has that exact title, and only then is a folder created, so a second
        // call with the same name finds the folder the first call made.
        if (userTimelineDir == null)
        {
            TouchlabLog.d(AddTimelineCommand.class, "Inserting new directory folder on user's Drive");
            userTimelineDir = insertDirAtIdGetNewFile(dirName, timelineDir);
            TouchlabLog.d(AddTimelineCommand.class, "Setting property name for Id on drive folder");
        }
        return userTimelineDir;
    }

    /**
     * Returns the first child whose title equals fileName. When nothing matches, it returns an
     * empty File with a null id instead of null, and uploadFileToDrive detects that case with its
     * empty-id check.
     */
    public File getFileFromDir(File dir, String fileName)
        throws TransientException, PermanentException
    {
        List<File> filesInDir = getListOfFilesInDir(dir);

        for (File file : filesInDir)
        {
            if (file.getTitle().equals(fileName))
            {
                return file;
            }
        }
        return new File();
    }

    public List<File> getListOfFilesInDir(File dir) throws TransientException, PermanentException
    {
        String query = DriveQueryBuilder.getAllFilesInDir(dir.getId());
        return GglDrive.getAllFilesInDir(context, driveService, query);
    }

    /**
     * Uses the same title scan as getFileFromDir but returns null when nothing matches;
     * findOrAddSubDir relies on that null.
     */
    public File
    getSubDirectoryWithName(File parentDir, String name) throws TransientException, PermanentException
    {
        List<File> timelinesInDrive = getListOfFilesInDir(parentDir);

        for (File timelineDirFile : timelinesInDrive)
        {
            if (timelineDirFile.getTitle().equals(name))
            {
                return timelineDirFile;
            }
        }
        return null;
    }

    /**
     * Queries one folder for files modified after the given epoch-millisecond time and wraps each
     * in a DriveFileInfo tagged with the folder's title and id. Files that DriveFileInfo rejects
     * are logged and skipped, so one bad entry does not fail the whole folder.
     */
    private List<DriveFileInfo>
    getModifiedInDriveDir(String dirName, String dirId, long since) throws TransientException, PermanentException
    {
        List<DriveFileInfo> driveFileInfos = new ArrayList<>();

        String query = DriveQueryBuilder.getModifiedAfterInDir(dirId, since);

        List<File> modifiedFiles = GglDrive.queryDriveFiles(context, driveService, query);
        for (File file : modifiedFiles)
        {
            try
            {
                driveFileInfos.add(new DriveFileInfo(dirName, dirId, file));
            }
            catch (DriveFileInfo.ImproperInfoException e)
            {
                TouchlabLog.w(DriveManager.class, "Unable to parse " + file.getTitle() + " " + e.getMessage());
            }


        }
        return driveFileInfos;
    }

    /**
     * Treats each child of timelineDir as one timeline folder and gathers its changed files with
     * one query per folder. Example: with three timeline folders, this makes one listing plus
     * three queries, and the result joins their matches in listing order.
     */
    public List<DriveFileInfo>
    getAllModifiedClipsOnDrive(File timelineDir, long modifiedAfter) throws TransientException, PermanentException
    {
        List<DriveFileInfo> modifiedClips = new ArrayList<>();

        List<File> timelines = getListOfFilesInDir(timelineDir);

        for (File file : timelines)
        {
            modifiedClips.addAll(getModifiedInDriveDir(file.getTitle(), file.getId(), modifiedAfter));
        }

        return modifiedClips;
    }

    /**
     * Builds folder metadata with the folder MIME type and a single parent, then inserts it with
     * no content; the returned File carries the new Drive id.
     */
    public File insertDirAtIdGetNewFile(String subDirTitle, File dir) throws TransientException, PermanentException
    {
        File driveDir = new File();
        driveDir.setTitle(subDirTitle);
        driveDir.setDescription("");
        driveDir.setMimeType(GOOGLE_APPS_DIR_MIMETYPE);
        File newDir = addParentId(driveDir, dir.getId());
        return GglDrive.insertDir(context, driveService, newDir);
    }

    /**
     * Decides by file name within the folder: if there is no match, the file is inserted; if there
     * is a match, it is updated only when the local copy is newer. Returns the Drive record, or an
     * empty File with a null id when Drive answers without an id.
     */
    public File uploadFileToDrive(java.io.File localFile, File userTimelineDir) throws TransientException, PermanentException
    {
        Debug.i("Uploading", localFile.getAbsolutePath(), "to Drive...");
        File newlyUploadedFile;

        File fileOnDrive = getFileFromDir(userTimelineDir, localFile.getName());

        // No file with this name on Drive yet
        if (TextUtils.isEmpty(fileOnDrive.getId()))

        {
            TouchlabLog.d(DriveManager.class, "making new file");

            String mimeType;
            try
            {
                mimeType = SupportedMimeTypes.getMimeType(localFile.getName());
            }
            catch (SupportedMimeTypes.UnsupportedMimeTypeException e)
            {
                // A file with an unsupported extension can never upload, so the error is reported
                // as permanent rather than retried.
                throw new PermanentException("Unsupported MIME type", e);
            }

            // File's binary content
            FileContent mediaContent = new FileContent(mimeType, localFile);

            // File's metadata.
            File fileToUpload = new File();
            // The local file name becomes the Drive title, which is what getFileFromDir matches on
            // the next upload of the same file.
            fileToUpload.setTitle(localFile.getName());
            fileToUpload.setMimeType(mediaContent.getType());
            this.addParentId(fileToUpload, userTimelineDir.getId());

            newlyUploadedFile = GglDrive.addFileToDrive(context, driveService, fileToUpload, mediaContent);
            if (!TextUtils.isEmpty(newlyUploadedFile.getId()))
            {
                return newlyUploadedFile;
            }
        }
        else
        {
            TouchlabLog.d(DriveManager.class, "overwriting file on drive");
            // Compares the local modification time with Drive's modified date, both in epoch
            // milliseconds. Example: local 1,500 against Drive 1,200 uploads, while local 1,200
            // against Drive 1,200 returns the Drive record unchanged, so a tie keeps Drive's copy.
            if (localFile.lastModified() > fileOnDrive.getModifiedDate().getValue())
            {
                // Keeps the MIME type stored on Drive instead of looking one up again from the
                // local name.
                FileContent mediaContent = new FileContent(fileOnDrive.getMimeType(), localFile);
                newlyUploadedFile = GglDrive.updateFileOnDrive(context, driveService, fileOnDrive, mediaContent);
                if (!TextUtils.isEmpty(newlyUploadedFile.getId()))
                {
                    return newlyUploadedFile;
                }
            }
            else
            {
                TouchlabLog.i(DriveManager.class, "File on drive is newer: " + fileOnDrive.getTitle());
                return fileOnDrive;
            }
        }

        // Reached only when Drive answered an insert or update without an id; callers then get an
        // empty File rather than an exception.
        return new File();
    }

    /**
     * Streams the download into a sibling file with a .temp suffix and replaces the destination
     * only after the byte count matches dfi.size, so an interrupted transfer never leaves a
     * truncated clip under the real name.
     */
    public void downloadFileFromDrive(DriveFileInfo dfi, java.io.File destinationFile)
        throws TransientException, PermanentException
    {
        InputStream in = null;
        BufferedOutputStream out = null;

        // Failures of the request itself are mapped by GglDrive before any local file is created.
        HttpResponse response = GglDrive.getRequestFactoryForFileDownload(context, driveService, dfi);

        java.io.File destinationFileTemp = new java.io.File(destinationFile.getParentFile(),
            destinationFile.getName() + ".temp");
        try
        {
            in = new BufferedInputStream(response.getContent());
            out = new BufferedOutputStream(new FileOutputStream(destinationFileTemp));

            IOUtils.copy(in, out);

            // Close first so buffered data is written before checking the size
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);

            long destinationFileTempSize = destinationFileTemp.length();

            // A size mismatch counts as transient so the sync can retry. Example: 2,048 bytes
            // expected but 1,024 written throws, and the next attempt overwrites the same temp
            // file.
            if (destinationFileTempSize != dfi.size)
            {
                throw new TransientException("Mismatch on sync size: " + dfi.size + " <> " + destinationFileTempSize);

            }
            else
            {
                // Deleting first lets the rename succeed on file systems where renameTo will not
                // replace an existing file.
                if (destinationFile.exists())
                {
                    destinationFile.delete();
                }
                destinationFileTemp.renameTo(destinationFile);
            }

        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException is a subclass of IOException, so it must be caught before
            // IOException to be treated as retryable.
            throw new TransientException("Timeout downloading file", e);
        }
        catch (IOException e)
        {
            // Any other read or write failure, including one from the response stream, is treated
            // as permanent.
            throw new PermanentException("Unable to save downloaded file to local storage", e);
        }
        finally
        {
            // Closing again is harmless after the earlier closes, and it covers the paths that
            // throw before them.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Builds an OAuth2 credential limited to the Drive app-data scope, so the service sees only
     * this app's hidden folder; accountName chooses which device account signs the requests.
     */
    public static Drive getDriveService(Context context, String accountName)
    {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
            context, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));

        credential.setSelectedAccountName(accountName);
        Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
        return service;
    }

}
