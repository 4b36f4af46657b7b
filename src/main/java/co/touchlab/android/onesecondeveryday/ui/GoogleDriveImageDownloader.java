/*
 * Serves Picasso image requests from Google Drive through a file cache on external storage. load
 * turns the request URI's last path segment into Drive metadata through the subclass's
 * getThumbMetadata. The cache file is named after that metadata's modified time and downloaded
 * only when it is absent, then streamed back. A Drive client is built and connected on first use
 * and disconnected by shutdown.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.net.Uri;

import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.api.client.util.IOUtils;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class GoogleDriveImageDownloader implements Downloader {

    private Context context;
    private GoogleApiClient googleApiClient;
    private InputStream in;

    public GoogleDriveImageDownloader(Context context) {
        this.context = context;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        String fileUri = uri.toString();
        // A URI ending in /abc123 gives abc123.
        String filePath = fileUri.substring(fileUri.lastIndexOf('/') + 1);

        // This must run before the client field is read below. In FreeFormImageDownloader it calls
        // getGoogleApiClient, which creates and connects that client.
        AbstractDriveTask.MetadataCopy thumbMetadata = getThumbMetadata(filePath);

        File externalFilesDir = context.getExternalFilesDir("thumbcache");
        if(externalFilesDir.exists() == false) externalFilesDir.mkdirs();

        // The modified time in milliseconds names the file, so a changed thumbnail on Drive maps
        // to a new cache file.
        File thumbCacheFile = new File(externalFilesDir, "thumb_"+thumbMetadata.modifiedDate.getTime()+".jpg");
        if(thumbCacheFile.exists() == false) {
            DriveContents driveContents;
            //Otherwise, fetch from the drive resource
            DriveFile fileFromMetadata = AbstractDriveTask.loadFileFromMetadata(googleApiClient, thumbMetadata);
            // await blocks the calling thread until the open finishes.
            DriveApi.DriveContentsResult await = fileFromMetadata.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).await();
            if(!await.getStatus().isSuccess()) {
                throw new IOException("Could not open drive file: " + await.getStatus());
            }

            driveContents = await.getDriveContents();

            InputStream drive = driveContents.getInputStream();
            // Downloading into a .part file and renaming it afterwards keeps a half-written file
            // from sitting under the name the exists check accepts.
            File partFile = new File(externalFilesDir, thumbCacheFile.getName() + ".part");

            FileOutputStream cache = null;
            try {
                cache = new FileOutputStream(partFile);
                IOUtils.copy(drive, cache);
            } finally {
                try {
                    if(cache != null) cache.close();
                    drive.close();
                } finally {
                    // The contents are discarded even when closing a stream throws.
                    driveContents.discard(googleApiClient);
                }
            }
            if(!partFile.renameTo(thumbCacheFile)) {
                partFile.delete();
                throw new IOException("Could not store thumbnail");
            }
        }

        in = new FileInputStream(thumbCacheFile);
        // true marks the response as loaded from cache, and the length is the cached file's size.
        return new Response(in, true, thumbCacheFile.length());
    }

    abstract protected AbstractDriveTask.MetadataCopy getThumbMetadata(String filePath);

    @Override
    public void shutdown() {
        if(googleApiClient != null) {
            googleApiClient.disconnect();
        }
        try {
            if(in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    protected synchronized GoogleApiClient getGoogleApiClient(){
        if(googleApiClient == null){
            googleApiClient = new GoogleApiClient.Builder(context).addApi(Drive.API)
                                      .addScope(Drive.SCOPE_FILE)
                                      .addScope(Drive.SCOPE_APPFOLDER)
                                      .build();

            // blockingConnect makes the first call wait for the connection. synchronized keeps two
            // threads from each building a client.
            googleApiClient.blockingConnect();
        }

        return googleApiClient;
    }
}
