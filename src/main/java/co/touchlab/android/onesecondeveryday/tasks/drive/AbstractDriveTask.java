/*
 * Base task for Google Drive work, plus static blocking helpers over the Drive API. run builds a
 * client with file and app-folder scopes, connects synchronously, hands the client to the
 * subclass's runDriveOperation only on success, and disconnects afterwards. The helpers each block
 * on await(): they find timelines in the app folder, find or create folders and files by title,
 * read and write JSON sequence files as text, copy files and directory trees in both directions,
 * and count children. Listing helpers release the MetadataBuffer they obtain once they have read
 * it.
 */
package co.touchlab.android.onesecondeveryday.tasks.drive;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.Task;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.api.client.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractDriveTask extends Task {

    /**
     * Action of the local broadcast that driveConnect sends when Drive reports SIGN_IN_REQUIRED.
     */
    public static final String RELOGIN = "RELOGIN";

    /**
     * Shared by every createFile and commit call in this class, so each of them asks Drive for a
     * completion notification.
     */
    private static ExecutionOptions executionOptions = new ExecutionOptions.Builder().setNotifyOnCompletion(true).build();

    /**
     * Final, so subclasses cannot change the connect and disconnect wrapping and supply only
     * runDriveOperation. If connecting fails, the task returns normally without running the
     * operation, because driveConnect has already logged and reported the failure.
     */
    @Override
    protected final void run(Context context) throws Throwable {
        GoogleApiClient googleApiClient = null;
        try{
            // SCOPE_FILE covers files the app creates; SCOPE_APPFOLDER covers the hidden app
            // folder that getAppFolder returns.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .build();
            boolean connected = driveConnect(context, googleApiClient);
            if (connected)
                runDriveOperation(context, googleApiClient);
        }finally{
            // The client is disconnected even when runDriveOperation throws; it is null only if
            // building it failed.
            if(googleApiClient != null)
                googleApiClient.disconnect();
        }
    }

    /**
     * Called only with a connected client. It may block, and the client is disconnected as soon as
     * it returns or throws.
     */
    protected abstract void runDriveOperation(Context context, GoogleApiClient googleApiClient) throws Throwable;

    /**
     * Connects synchronously and returns whether it succeeded, without throwing for a failed
     * connection. On failure it logs and reports to Crashlytics, then either broadcasts RELOGIN
     * locally when sign-in is required or posts an UnknownDriveErrorEvent on the default event bus
     * for any other error code.
     */
    public static boolean driveConnect(Context context, GoogleApiClient googleApiClient) {
        // blockingConnect blocks the calling thread until the connection attempt ends.
        ConnectionResult connectionResult = googleApiClient.blockingConnect();
        boolean success;
        if (!connectionResult.isSuccess()) {
            TouchlabLog.e(AbstractDriveTask.class, "Drive connection failed. " +
                    "hasResolution: " + connectionResult.hasResolution() + "/" +
                    "getErrorCode: " + connectionResult.getErrorCode());
            Crashlytics.logException(new IllegalStateException("Couldn't connect to drive"));
            if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)
            {
                TouchlabLog.w(AbstractDriveTask.class, "Logged out of google drive");
                Crashlytics.logException(new IllegalStateException("Logged out of google drive"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(RELOGIN));
            }
            else{
                Crashlytics.logException(new IllegalStateException("Unknown drive error: " + connectionResult.getErrorCode() + " " + connectionResult.getErrorMessage()));
                EventBusExt.getDefault().post(new AbstractDriveTaskOld.UnknownDriveErrorEvent());
            }
            success = false;
        } else {
            success = true;
        }
        return success;
    }

    /**
     * The hidden per-app folder where findTimelines looks for timelines.
     */
    public static DriveFolder getAppFolder(GoogleApiClient googleApiClient){
        return Drive.DriveApi.getAppFolder(googleApiClient);
    }

    /**
     * Lists the app folder's direct children and builds a Timeline for each child whose title
     * starts with "time_"; nested folders are not searched.
     */
    public static List<Timeline> findTimelines(GoogleApiClient googleApiClient){

        DriveFolder appFolder = getAppFolder(googleApiClient);
        MetadataBuffer mdb = null;

        Map<String, Timeline> timelines;

        try {
            DriveApi.MetadataBufferResult childrenRetrievedResult = appFolder.listChildren(googleApiClient).await();
            mdb = childrenRetrievedResult.getMetadataBuffer();

            Iterator<Metadata> iterator = mdb.iterator();
            String allTimes = "";
            // Keyed by title, so when two children share a title the one listed later replaces the
            // earlier one; the returned list follows HashMap order, not Drive order.
            timelines = new HashMap<String, Timeline>();
            while (iterator.hasNext())
            {
                Metadata m = iterator.next();

                String title = m.getTitle();
                allTimes = TextUtils.concat(allTimes + " " + title).toString();
                if (title.startsWith("time_"))
                {
                    String lastAccessedStr = m.getCustomProperties().get("lastAccessed");
                    // A missing or empty lastAccessed property gives 0; a non-numeric value makes
                    // Long.parseLong throw NumberFormatException out of this method.
                    final long lastAccessed = StringUtils.isEmpty(lastAccessedStr) ? 0 : Long.parseLong(lastAccessedStr);
                    final Timeline timeline = new Timeline(m.getDriveId(), title, lastAccessed, Timeline.typeParse(title));
                    timelines.put(title, timeline);
                }
            }
        }
        finally
        {
            // The buffer is released even if listing or parsing throws; timelines is read only
            // after the try has completed.
            if(mdb != null)
                mdb.release();
        }
        List<Timeline> finalTimelineList = new ArrayList<Timeline>(timelines.values());
        return finalTimelineList;
    }

    /**
     * Uploads the local file at path as a new Drive file titled fileName and returns its id. A
     * read error becomes an unchecked RuntimeException, and no file is created.
     */
    public static DriveId createNewFile(GoogleApiClient googleApiClient, DriveFolder driveFolder, String path, String fileName)
    {
        java.io.File localFile = new java.io.File(path);
        MetadataChangeSet mcs = new MetadataChangeSet.Builder().setTitle(fileName) .build();

        // Blocks for fresh contents, fills them from the local file, and only then creates the
        // file, so the title and the bytes go to Drive in a single createFile call.
        final DriveApi.DriveContentsResult dcr = Drive.DriveApi.newDriveContents(googleApiClient).await();
        final DriveContents changeContents = dcr.getDriveContents();
        final OutputStream outputStream = changeContents.getOutputStream();
        FileInputStream fromFile = null;
        try
        {

            fromFile = new FileInputStream(localFile);
            IOUtils.copy(fromFile, outputStream);
            outputStream.close();
        } catch (IOException e)
        {
            throw new RuntimeException("Error reading local file " + path, e);
        } finally
        {
            // The quiet closes release both streams on the exception path, where the explicit
            // close above was skipped.
            org.apache.commons.io.IOUtils.closeQuietly(outputStream);
            org.apache.commons.io.IOUtils.closeQuietly(fromFile);
        }
        DriveFolder.DriveFileResult dfr;

        // Blocks until Drive returns the new file; no existing file with the same title is looked
        // for or replaced.
        dfr = driveFolder.createFile(googleApiClient, mcs, changeContents, executionOptions).await();

        DriveFile driveFile = dfr.getDriveFile();
        return driveFile.getDriveId();
    }



    /**
     * Creates a file titled fileName without passing any contents to createFile, blocks until
     * Drive returns it, and returns its id.
     */
    public static DriveId createNewFile(GoogleApiClient googleApiClient, DriveFolder driveFolder, String fileName)
    {
        MetadataChangeSet mcs = new MetadataChangeSet.Builder().setTitle(fileName) .build();

        DriveFolder.DriveFileResult dfr;
        dfr = driveFolder.createFile(googleApiClient, mcs, null, executionOptions).await();

        DriveFile driveFile = dfr.getDriveFile();
        return driveFile.getDriveId();
    }

    /**
     * Reuses the earliest-created child titled folderName, as chosen by findFolder; a new folder
     * is created only when no child has that title.
     */
    public static DriveFolder findOrCreateFolder(GoogleApiClient googleApiClient, DriveFolder driveFolder, String folderName) {
        DriveFolder existingFolder = findFolder(googleApiClient, driveFolder, folderName);
        if (existingFolder == null){
            //Create the folder.
            MetadataChangeSet mcs = new MetadataChangeSet.Builder().setTitle(folderName).build();
            DriveFolder.DriveFolderResult result = driveFolder.createFolder(googleApiClient, mcs).await();
            return result.getDriveFolder();
        } else {
            return existingFolder;
        }
    }

    /**
     * Queries direct children for an exact title match and picks the earliest created one through
     * getFirstCreated, returning null when nothing matches. The buffer is released in finally, on
     * both return paths.
     */
    public static DriveFolder findFolder(GoogleApiClient googleApiClient, DriveFolder driveFolder, String folderName){

        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, folderName)).build();
        MetadataBuffer mdb = null;
        try {
            DriveApi.MetadataBufferResult metadataBufferResult = driveFolder.queryChildren(googleApiClient, query).await();
            mdb = metadataBufferResult.getMetadataBuffer();
            Metadata first = getFirstCreated(mdb);
            if (first == null){ //Couldn't find folder.
                return null;
            } else { //Returning the first created folder (if multiple exist for some reason).
                return first.getDriveId().asDriveFolder();
            }
        } finally{
            if (mdb != null) mdb.release();
        }
    }

    /**
     * Returns every direct child whose title equals folderName, in buffer order, with each id
     * viewed as a folder; the list is empty when nothing matches.
     */
    public static List<DriveFolder> findAllFolders(GoogleApiClient googleApiClient, DriveFolder driveFolder, String folderName){
        List<DriveFolder> output = new ArrayList<DriveFolder>();

        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, folderName)).build();

        MetadataBuffer mdb = null;
        try {
            DriveApi.MetadataBufferResult metadataBufferResult = driveFolder.queryChildren(googleApiClient, query).await();
            mdb = metadataBufferResult.getMetadataBuffer();
            for (Metadata metadata : mdb){
                output.add(metadata.getDriveId().asDriveFolder());
            }
        } finally{
            if (mdb != null) mdb.release();
        }

        return output;
    }

    /**
     * Linear scan for the smallest creation date; the strict less-than keeps the first of equal
     * dates. For example, creation dates 5, 3, 3 in buffer order pick the second entry. An empty
     * buffer gives null.
     */
    private static Metadata getFirstCreated(MetadataBuffer mdb) {

        Metadata metadata = null;

        // Find first created.
        for (Metadata metadata2 : mdb){
            if(metadata == null || (metadata2.getCreatedDate().compareTo(metadata.getCreatedDate())) < 0){
                metadata = metadata2;
            }
        }

        return metadata;
    }

    /**
     * Looks up the child titled sequence.json inside a timeline folder, or returns null if there
     * is none.
     */
    public static DriveFile getSequenceFile(GoogleApiClient googleApiClient, DriveFolder timelineFolder){
        return findFile(googleApiClient, timelineFolder, "sequence.json");
    }

    /**
     * Two-step lookup: a metadata snapshot found by title, then a DriveFile built from its id. A
     * title that is not found gives null.
     */
    public static DriveFile findFile(GoogleApiClient googleApiClient, DriveFolder driveFolder, String fileName) {

        final MetadataCopy metadataCopy = findFileMetadata(googleApiClient, driveFolder, fileName);
        return loadFileFromMetadata(googleApiClient, metadataCopy);
    }

    /**
     * Only converts the snapshot's id, without calling Drive; a null snapshot gives null.
     */
    public static DriveFile loadFileFromMetadata(GoogleApiClient googleApiClient, final MetadataCopy metadataCopy)
    {
        final DriveFile driveFile;
        if (metadataCopy != null){
            DriveId driveId = metadataCopy.driveId;
            driveFile = driveId.asDriveFile();
        }
        else{
            driveFile = null;
        }
        return driveFile;
    }

    /**
     * Takes the first title match in buffer order, unlike findFolder, which picks the earliest
     * created match. The fields are copied into a MetadataCopy before the buffer is released, so
     * the values stay usable afterwards.
     */
    public static MetadataCopy findFileMetadata(GoogleApiClient googleApiClient, DriveFolder driveFolder, String fileName) {

        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, fileName)).build();
        DriveApi.MetadataBufferResult metadataBufferResult = driveFolder.queryChildren(googleApiClient, query).await();
        MetadataBuffer mdb = metadataBufferResult.getMetadataBuffer();

        final MetadataCopy metadataCopy;

        try {
            Iterator<Metadata> iterator = mdb.iterator();
            if(iterator.hasNext()){
                metadataCopy = new MetadataCopy(iterator.next());
            } else{
                metadataCopy = null;
            }
        } finally {
            mdb.release();
        }
        return metadataCopy;
    }

    /**
     * Reads the file as text and maps it onto FreestyleSequence with Gson. A null file or missing
     * contents gives null text, which Gson turns into a null sequence. Malformed JSON becomes a
     * RuntimeException wrapping the JsonSyntaxException, and read failures propagate as
     * IOException.
     */
    public static FreestyleSequence parseSequenceFile(GoogleApiClient googleApiClient, DriveFile sequenceFile) throws IOException {

        String sequenceJson = loadTextFile(googleApiClient, sequenceFile);
        Gson gson = new Gson();
        FreestyleSequence sequence;
        try {
            sequence = gson.fromJson(sequenceJson, FreestyleSequence.class);
        } catch (JsonSyntaxException e){
            throw new RuntimeException("Error parsing freestyle sequence json", e);
        }
        return sequence;
    }

    /**
     * Returns null for a null file, or when open yields no contents. Otherwise it decodes with the
     * platform default charset and appends a newline after every line read. A non-empty result
     * therefore always ends with a newline, CR LF endings come back as LF, and an empty file gives
     * an empty string.
     */
    public static String loadTextFile(GoogleApiClient client, DriveFile driveFile) throws IOException {

        if(driveFile == null)
            return null;

        DriveApi.DriveContentsResult driveContentsResult = driveFile.open(client, DriveFile.MODE_READ_ONLY, null).await();

        DriveContents driveContents = driveContentsResult.getDriveContents();

        if (driveContents != null) {

            InputStream is = driveContents.getInputStream();

            InputStreamReader isr = new InputStreamReader(is);

            BufferedReader br = new BufferedReader(isr);
            String temp;
            StringBuilder sb = new StringBuilder();
            while ((temp = br.readLine()) != null) sb.append(temp).append("\n");

            br.close();
            is.close();

            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Serializes the sequence with Gson, logs the JSON at debug level, and overwrites the Drive
     * file with it.
     */
    public static void updateSequenceFile(GoogleApiClient googleApiClient, DriveFile sequenceFile, FreestyleSequence sequence) throws IOException {
        Gson gson = new Gson();
        String sequenceJson = gson.toJson(sequence);
        TouchlabLog.d(AbstractDriveTask.class, sequenceJson);

        updateTextFile(googleApiClient, sequenceFile, sequenceJson);
    }

    /**
     * driveFile must not be null. Opens the file write-only, which starts from empty contents,
     * streams in the UTF-8 bytes of contents, closes the stream, then commits and blocks until the
     * commit returns.
     */
    public static void updateTextFile(GoogleApiClient client, DriveFile driveFile, String contents) throws IOException {
        DriveApi.DriveContentsResult driveContentsResult = driveFile.open(client, DriveFile.MODE_WRITE_ONLY, null).await();

        DriveContents driveContents = driveContentsResult.getDriveContents();

        final OutputStream outputStream = driveContents.getOutputStream();
        final InputStream inputStream = new ByteArrayInputStream(contents.getBytes(Charset.forName("UTF-8")));


        IOUtils.copy(inputStream, outputStream);
        outputStream.close();
        inputStream.close();
        driveContents.commit(client, null, executionOptions).await();
    }

    /**
     * Downloads one Drive file to localDirectory/title, replacing any existing local file, and
     * localDirectory must already exist. If writing fails, the partial file is closed and deleted
     * before the exception is rethrown. If open yields no contents, the method only logs and
     * returns without creating the file.
     */
    public static void pullFile(GoogleApiClient client, DriveId driveId, File localDirectory, String title) throws IOException {
        DriveFile driveFile = driveId.asDriveFile();
        DriveApi.DriveContentsResult driveContentsResult = driveFile.open(client, DriveFile.MODE_READ_ONLY, null).await();

        DriveContents driveContents = driveContentsResult.getDriveContents();

        if (driveContents != null) {
            InputStream is = driveContents.getInputStream();

            File mediaFile = new File(localDirectory, title);

            if (mediaFile.exists()) mediaFile.delete();
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(mediaFile);
                IOUtils.copy(is, fo);
                fo.close();
            } catch (IOException e) {
                org.apache.commons.io.IOUtils.closeQuietly(fo);
                mediaFile.delete();
                throw e;
            } finally {
                org.apache.commons.io.IOUtils.closeQuietly(is);
                org.apache.commons.io.IOUtils.closeQuietly(fo);
            }
        } else
            OseLogger.logMessage("ADriveTask", "failed to pull file with name: " + title + " to: " + localDirectory + " null contents");
    }

    /**
     * Mirrors remoteFolder into localDirectory recursively. It creates the directory if needed,
     * downloads each file child with pullFile, and recurses into each folder child, using the
     * folder's fetched title as the name of the subdirectory.
     */
    public static void pullDirectory(GoogleApiClient googleApiClient, File localDirectory, DriveFolder remoteFolder){
        if(!localDirectory.exists()){
            localDirectory.mkdirs();
        }

        MetadataBuffer mdb = null;
        try {
            DriveApi.MetadataBufferResult metadataBufferResult = remoteFolder.listChildren(googleApiClient).await();
            mdb = metadataBufferResult.getMetadataBuffer();
            if (mdb == null){
                Log.e("DriveClient", "can't list child remote items for local path: " + localDirectory);
                return;
            }

            Iterator<Metadata> metadataIterator = mdb.iterator();

            while(metadataIterator.hasNext()){
                Metadata metadata = metadataIterator.next();

                if(metadata.isFolder()){ // recur
                    DriveId childDriveId = metadata.getDriveId();
                    DriveFolder childFolder = childDriveId.asDriveFolder();
                    DriveResource.MetadataResult result = childFolder.getMetadata(googleApiClient).await();
                    Metadata childMetadata = result.getMetadata();
                    String childName = childMetadata.getTitle();
                    pullDirectory(googleApiClient, new File(localDirectory, childName), childFolder);
                } else{ // get this file
                    pullFile(googleApiClient, metadata.getDriveId(), localDirectory, metadata.getTitle());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The early return for a null buffer leaves nothing to release.
        if (mdb != null) mdb.release();
    }

    /**
     * Uploads a local tree into driveFolder. Each plain file at this level becomes a new Drive
     * file through createNewFile, even when one with that name already exists; each subdirectory
     * is then matched to a remote folder by findOrCreateFolder and handled recursively. A
     * localPath that is not a directory does nothing.
     */
    public static void pushLocalDirectory(GoogleApiClient googleApiClient, File localPath, DriveFolder driveFolder) {
        if(localPath.isDirectory()){
            File[] localChildFiles = localPath.listFiles();
            List<File> localChildDirectories = new ArrayList<File>();
            for(File localFile : localChildFiles){
                if(localFile.isDirectory()){
                    localChildDirectories.add(localFile);
                } else{
                    createNewFile(googleApiClient, driveFolder, localFile.getAbsolutePath(), localFile.getName());
                }
            }

            for(File localChildDirectory : localChildDirectories){
                DriveFolder remoteChildDirectory = findOrCreateFolder(googleApiClient, driveFolder, localChildDirectory.getName());
                pushLocalDirectory(googleApiClient, localChildDirectory, remoteChildDirectory);
            }
        }
    }

    /**
     * Blocks until Drive answers the delete request for the folder.
     */
    public static void deleteFolder(GoogleApiClient googleApiClient, DriveFolder driveFolder){
        driveFolder.delete(googleApiClient).await();
    }

    /**
     * Makes no Drive call; it treats the timeline's id as a folder id.
     */
    public static DriveFolder getTimelineFolder(GoogleApiClient googleApiClient, Timeline timeline){
        return timeline.getDriveId().asDriveFolder();
    }

    /**
     * Sets day.hasClip and day.hasThumb when any child title starts with "clip" or "thumb". It
     * only ever sets them to true, so flags that are already true stay true.
     */
    public static void checkClipAndThumb(GoogleApiClient googleApiClient, DriveFolder dayFolder, Day day){

        DriveApi.MetadataBufferResult childrenRetrievedResult = dayFolder.listChildren(googleApiClient).await();
        MetadataBuffer mdb = childrenRetrievedResult.getMetadataBuffer();
        Iterator<Metadata> iterator = mdb.iterator();
        try {

            while (iterator.hasNext()) {
                Metadata m = iterator.next();
                if(m.getTitle().startsWith("clip"))
                    day.hasClip = true;
                if(m.getTitle().startsWith("thumb"))
                    day.hasThumb = true;
            }
        } finally{
            mdb.release();
        }
    }

    /**
     * Collects one DayShell per day-folder title under the timeline folder. Non-folder children
     * are ignored, and the list comes out in HashMap order.
     */
    public static List<DayShell> findDayShellsInTimeline(GoogleApiClient googleApiClient, Timeline timeline){

        Map<String, DayShell> days = new HashMap<String, DayShell>();
        DriveFolder timelineFolder = getTimelineFolder(googleApiClient, timeline);
        MetadataBuffer mdb = null;

        try {
            DriveApi.MetadataBufferResult result = timelineFolder.listChildren(googleApiClient).await();
            mdb = result.getMetadataBuffer();
            Iterator<Metadata> iterator = mdb.iterator();
            while (iterator.hasNext()) {
                Metadata m = iterator.next();
                if (m.isFolder()) {
                    DriveId clipFolderDriveId = m.getDriveId();
                    DriveFolder clipFolder = clipFolderDriveId.asDriveFolder();

                    String folderTitle = m.getTitle();

                    // For a repeated title, the folder already kept is checked. If it holds both a
                    // clip and a thumb, this new folder is skipped; otherwise the kept entry is
                    // dropped and this folder takes its place. For example, with folders A and
                    // then B under the same title, where A has only a clip, B is kept. Only the
                    // map entry changes; neither Drive folder is touched.
                    if(days.containsKey(folderTitle)) {

                        TouchlabLog.d(AbstractDriveTask.class, "Found duplicate folder for " + folderTitle);

                        DriveFolder currentDayFolder = days.get(folderTitle).remoteFolderID.asDriveFolder();
                        // The Day is built only to carry the flags that checkClipAndThumb sets.
                        Day day = DayHelper.fromString(folderTitle);
                        checkClipAndThumb(googleApiClient, currentDayFolder, day);

                        if(day.hasClip && day.hasThumb)
                        {
                            TouchlabLog.d(AbstractDriveTask.class, "Current folder has clips, deleting duplicate");

                            continue;
                        }
                        else {
                            TouchlabLog.d(AbstractDriveTask.class, "Current folder doesn't have clips, deleting it and adding this one");
                            days.remove(folderTitle);
                        }
                    }

                    days.put(folderTitle, new DayShell(folderTitle, clipFolder));
                }
            }
        }
        finally
        {
            if(mdb != null)
                mdb.release();
        }
        List<DayShell> finalDayList = new ArrayList<DayShell>(days.values());
        return finalDayList;
    }

    /**
     * Counts the direct children that are folders, releasing the buffer after counting.
     */
    public static int getChildFolderCount(GoogleApiClient googleApiClient, DriveFolder driveFolder) {
        DriveApi.MetadataBufferResult childrenRetrievedResult = driveFolder.listChildren(googleApiClient).await();
        MetadataBuffer mdb;
        int childCount = 0;

        mdb = childrenRetrievedResult.getMetadataBuffer();
        for(Metadata m : mdb){
            if(m.isFolder()){
                childCount++;
            }
        }

        mdb.release();

        return childCount;
      }

    /**
     * Counts all direct children, files and folders alike.
     */
    public static int getChildItemsCount(GoogleApiClient googleApiClient, DriveFolder driveFolder) {
        DriveApi.MetadataBufferResult childrenRetrievedResult = driveFolder.listChildren(googleApiClient).await();
        MetadataBuffer mdb;
        int childCount = 0;

        mdb = childrenRetrievedResult.getMetadataBuffer();
        for(Metadata m : mdb){
            childCount ++;
        }

        mdb.release();

        return childCount;
    }

    /**
     * Keeps a metadata entry's id, modified date and size as plain fields, so they stay readable
     * after the MetadataBuffer they came from is released.
     */
    public static class MetadataCopy {
        public final DriveId driveId;
        public final Date modifiedDate;
        public final long size;

        public MetadataCopy(Metadata m) {
            this.driveId = m.getDriveId();
            this.modifiedDate = m.getModifiedDate();
            this.size = m.getFileSize();
        }
    }
}
