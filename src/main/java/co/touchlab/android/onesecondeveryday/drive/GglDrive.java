/*
 * Runs single Drive requests for the sync code and maps their failures into the two exception
 * types the task bus understands. Every public request except simpleCommandForAuthentication is
 * wrapped in a DriveAction and passed through callAction. There, a lost authorization triggers a
 * broadcast plus a notification asking the user to sign in again and is reported as permanent,
 * while any other I/O error is reported as transient so the work can be retried. List requests go
 * through loopResults, which follows page tokens until Drive sends none, so callers get every
 * match in one list. listFilesDebug also rebuilds the folder hierarchy from parent ids and renders
 * it as an indented text tree.
 */
package co.touchlab.android.onesecondeveryday.drive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.SettingsActivity;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GglDrive
{
    /**
     * Drive accepts this alias in place of the real id of the app's hidden folder.
     */
    public static final String APPDATA_FOLDER_NAME = "appdata";
    static final String PRIVATE = "PRIVATE";

    private GglDrive()
    {
    }

    /**
     * Runs the action once with no retry here; retrying is left to whoever handles
     * TransientException. UserRecoverableAuthIOException extends IOException, so its catch must
     * come first, or revoked access would be treated as transient.
     */
    private static <T> T callAction(Context context, DriveAction<T> action) throws TransientException, PermanentException
    {
        T result;
        try
        {
            result = action.call();
        }
        catch (UserRecoverableAuthIOException e)
        {
            forceLogoutAndNotify(context);
            throw new PermanentException("We don't have authorization anymore! Stop doing this.", e);
        }
        catch (IOException e)
        {
            throw new TransientException("Unable to download the file from Drive at this time.", e);

        }
        return result;
    }

    /**
     * Lets each request be written as a small callback that may throw IOException, so that all
     * requests share one error mapping.
     */
    public interface DriveAction<T>
    {
        T call()
            throws IOException;
    }

    /**
     * Tells any listening screen through a local broadcast, then posts a notification that opens
     * the settings screen so the user can sign in again.
     */
    private static void forceLogoutAndNotify(Context context)
    {
        // Reported as the Drive tasks report a lost sign-in: the screen asks to sign in again.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AbstractDriveTask.RELOGIN));

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, SettingsActivity.class);

        resultIntent.putExtra("show_billing", true);

        // If the settings screen is already in the task, the screens above it are closed and it
        // receives this intent instead of a new copy being created.
        resultIntent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // With request code 0 and no flags, later calls get back the existing matching pending
        // intent; this works because the extras never change.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);


        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.nf_ose_white_large);
        String title = context.getResources().getString(R.string.sync_auth_failed_title);
        String content = context.getResources().getString(R.string.sync_auth_failed_content);
        // Auto-cancel removes the notification once it is tapped, and the fixed notification id
        // makes repeated failures replace one notification instead of adding more.
        Notification mBuilder =
            new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_main)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent).build();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
            33432, mBuilder);
    }

    /**
     * Runs the query across all result pages inside callAction; the request path is the same as in
     * getAllFilesInDir.
     */
    public static List<File> queryDriveFiles(final Context context, final Drive drive, final String query)
        throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<List<File>>()
        {
            @Override
            public List<File> call() throws IOException
            {
                Drive.Files.List request = drive.files().list();

                request.setQ(query);

                return loopResults(request);
            }
        });
    }

    /**
     * Executes a GET on dfi.downloadUrl with the service's authorized request factory and returns
     * the response unread, for DriveManager.downloadFileFromDrive to consume. Errors while reading
     * the content stream happen outside callAction and are not mapped here.
     */
    public static HttpResponse getRequestFactoryForFileDownload(final Context context, final Drive drive, final DriveFileInfo dfi)
        throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<HttpResponse>()
        {
            @Override
            public HttpResponse call() throws IOException
            {
                return drive.getRequestFactory().buildGetRequest(
                    new GenericUrl(dfi.downloadUrl)).execute();
            }
        });
    }

    /**
     * Fetches the metadata of the hidden app folder through its alias, which yields the folder's
     * real id.
     */
    public static File getAppDataFolder(Context context, final Drive drive) throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<File>()
        {
            @Override
            public File call() throws IOException
            {
                return drive.files().get(APPDATA_FOLDER_NAME).execute();
            }
        });
    }

    /**
     * DriveManager uses this for folder listings; it collects every page before returning.
     */
    public static List<File>
    getAllFilesInDir(final Context context, final Drive drive, final String query) throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<List<File>>()
        {

            @Override
            public List<File> call() throws IOException
            {
                Drive.Files.List request = drive.files().list();
                request.setQ(query);
                return loopResults(request);
            }
        });

    }

    /**
     * Not wrapped in callAction, so any IOException, including UserRecoverableAuthIOException,
     * reaches the caller unmapped and no notification is posted; the response is discarded because
     * only success or failure matters.
     */
    public static void simpleCommandForAuthentication(Drive drive)
        throws IOException
    {
        drive.files().list().execute();
    }


    public static File trashFile(final Context context, final Drive drive, final File fileOnDrive)
        throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<File>()
        {
            @Override
            public File call() throws IOException
            {
                return drive.files().trash(fileOnDrive.getId()).execute();
            }
        });
    }

    public static File applyPatchToChangeParentId(final Context context, final Drive drive, final File file)
        throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<File>()
        {
            @Override
            public File call() throws IOException
            {
                // Sends the File's current fields as the patch body; the fields setting only
                // limits the response to the parent ids.
                Drive.Files.Patch patchRequest = drive.files().patch(file.getId(), file);
                patchRequest.setFields("parents/id");
                return patchRequest.execute();
            }
        });
    }

    public static File applyPatchToRenameFile(final Context context, final Drive drive, final File file)
        throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<File>()
        {
            @Override
            public File call() throws IOException
            {

                Drive.Files.Patch patchRequest = drive.files().patch(file.getId(), file);
                // Only the title is requested back in the response.
                patchRequest.setFields("title");
                return patchRequest.execute();
            }
        });

    }


    /**
     * Uploads content and metadata in one insert request; DriveManager checks the id on the
     * returned File.
     */
    public static File addFileToDrive(final Context context, final Drive drive, final File fileToUpload, final AbstractInputStreamContent mediaContent)
        throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<File>()
        {
            @Override
            public File call() throws IOException
            {
                return drive.files().insert(fileToUpload, mediaContent).execute();
            }
        });
    }

    /**
     * Replaces the content of the existing file with that id and sends the given metadata along
     * with it.
     */
    public static File updateFileOnDrive(final Context context, final Drive drive, final File fileToUpdate, final AbstractInputStreamContent mediaContent)
        throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<File>()
        {
            @Override
            public File call() throws IOException
            {
                return drive.files().update(fileToUpdate.getId(), fileToUpdate, mediaContent).execute();
            }
        });
    }

    /**
     * Insert with metadata only and no content, which is how folders are created.
     */
    public static File insertDir(final Context context, final Drive drive, final File driveDir)
        throws TransientException, PermanentException
    {
        return callAction(context, new DriveAction<File>()
        {
            @Override
            public File call() throws IOException
            {
                return drive.files().insert(driveDir).execute();
            }
        });
    }

    /**
     * Lists every file the service can see, not just one folder, and renders them as a tree: one
     * line per record with its id, title and kind, and each deeper level prefixed by two more
     * dashes.
     */
    public static String listFilesDebug(final Context context, final Drive drive)
        throws PermanentException, TransientException
    {
        return callAction(context, new DriveAction<String>()
        {
            @Override
            public String call() throws IOException
            {
                Drive.Files.List request = drive.files().list();
                List<File> items = loopResults(request);

                StringBuilder sb = new StringBuilder();

                sb.append("Length: " + items.size() + "\n");

                // Keyed by Drive id. A node can first be created as some file's parent and filled
                // in later when its own record arrives, so the listing order does not matter.
                Map<String, FolderTree> allFiles = new HashMap<String, FolderTree>();

                for (File item : items)
                {
                    String treeId = item.getId();
                    FolderTree tree = findTree(allFiles, treeId);

                    tree.file = item;

                    List<ParentReference> parents = item.getParents();
                    // Only the first parent is linked, so a file with several parents appears
                    // under just one of them.
                    if (parents.size() > 0)
                    {
                        FolderTree parentTree = findTree(allFiles, parents.get(0).getId());
                        parentTree.kids.add(tree);
                    }
                }

                Collection<FolderTree> treeList = allFiles.values();

                List<FolderTree> topLevel = new ArrayList<FolderTree>();

                // Parents that were referenced but not listed themselves are the roots
                for (FolderTree tree : treeList)
                {
                    File treeFile = tree.file;
                    // Example: files A and B both have parent P, and P is not in the listing; this
                    // gives one root P printed as (no record), with A and B below it at prefix --.
                    if (treeFile == null)
                    {
                        topLevel.add(tree);
                    }
                }

                printList(sb, topLevel, "");
                return sb.toString();
            }

            // Get-or-create, so each id maps to exactly one node however often it is referenced.
            private FolderTree findTree(Map<String, FolderTree> allFiles, String treeId)
            {
                FolderTree tree = allFiles.get(treeId);
                if (tree == null)
                {
                    tree = new FolderTree();
                    allFiles.put(treeId, tree);
                }
                return tree;
            }

            // Depth-first, so a grandchild's line starts with ---- and comes right after its
            // parent's line.
            private void printList(StringBuilder sb, Collection<FolderTree> treeList, String prefix)
            {
                for (FolderTree tree : treeList)
                {
                    File treeFile = tree.file;
                    if (treeFile != null)
                    {
                        sb.append(prefix).append("id: " + treeFile.getId()).append("/titie: " + treeFile.getTitle())
                            .append("/kind: " + treeFile.getKind() + "\n");
                    }
                    else
                    {
                        sb.append(prefix).append("(no record)\n");
                    }

                    if (tree.kids.size() > 0)
                    {
                        printList(sb, tree.kids, prefix + "--");

                    }
                }
            }
        });
    }

    /**
     * The first execute runs with no page token; the token from each response is set on the same
     * request, and the loop ends once Drive returns a null or empty token. Example: 250 matches
     * served in pages of 100 take three requests and come back as all 250 in page order.
     */
    private static List<File> loopResults(Drive.Files.List request)
        throws IOException
    {
        List<File> items = new ArrayList<File>();

        do
        {
            FileList files = request.execute();

            items.addAll(files.getItems());

            String nextPageToken = files.getNextPageToken();
            request.setPageToken(nextPageToken);

        }
        while (request.getPageToken() != null &&
               request.getPageToken().length() > 0);
        return items;
    }

    /**
     * Node of the debug tree; file stays null for ids seen only as some file's parent.
     */
    private static class FolderTree
    {
        File file;
        List<FolderTree> kids = new ArrayList<FolderTree>();
    }


}
