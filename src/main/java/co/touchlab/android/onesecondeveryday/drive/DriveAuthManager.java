/*
 * Handles Google Drive sign-in. selectAccount launches the account picker.
 * callForAuthorizationDialog then probes Drive with the chosen account on one background thread.
 * If the probe succeeds, saveAccountLoginAndInitDirectory makes sure "Timelines" and "Deleted"
 * folders exist in the Drive app data folder, clears stored timeline Drive ids, records the
 * sign-in in preferences and submits a global sync command. Results reach the screen through
 * DriveAuthListener, and for background work those callbacks run on the executor thread. Each
 * Drive client is built fresh from an OAuth2 credential limited to the app data scope.
 */
package co.touchlab.android.onesecondeveryday.drive;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.superbus.BusHelper;
import co.touchlab.android.onesecondeveryday.superbus.sync.GlobalSyncCommand;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveAuthManager
{

  // Activity Request Codes
  public static final int REQUEST_ACCOUNT_PICKER = 1;
  /**
   * Request codes let the calling activity tell results apart in onActivityResult; selectAccount
   * uses REQUEST_ACCOUNT_PICKER.
   */
  public static final int REQUEST_AUTHORIZATION = 2;

  /**
   * Passed as the "which" argument of onAttention: 3 comes with the recovery Intent and 4 comes
   * with null.
   */
  public static final int AUTHORIZATION_REQUIRED_ATTENTION_CODE = 3;
  public static final int UNKNOWN_DRIVE_ERROR = 4;

  /**
   * One thread shared by all instances, so authorization work runs off the caller's thread, one
   * task at a time, in submission order.
   */
  protected static final Executor sExecutor = Executors.newSingleThreadExecutor();

  protected Application context;
  private DriveAuthListener driveAuthListener;


  public DriveAuthManager(Context c, DriveAuthListener driveAppListener)
  {
    // Holding the application context rather than the given one lets the manager outlive an
    // activity.
    this.context = (Application) c.getApplicationContext();
    driveAuthListener = driveAppListener;
  }


  /**
   * Performs sign out, clearing authentication and token information.
   */
  public void signOut()
  {
    // Sign-out only updates preferences and makes no Drive call.
    AppPreferences appPreferences = AppPreferences.getInstance(context);
    appPreferences.signedOut();
  }


  /**
   * Use the credential to prime ourselves with access to an app folder.  If we don't have access, fire off a request
   * for the screen to handle.
   *
   * @param savedAccount The account name string
   */
  public void callForAuthorizationDialog(final String savedAccount)
  {
    sExecutor.execute(new Runnable()
    {

      @Override
      public void run()
      {
        Drive driveService = getDriveService(context, savedAccount);

        try
        {
          // When the probe fails, onAttention has already been sent and no onSignedIn follows from
          // here.
          boolean success = simpleCommandForAuthorization(driveService);
          if (success)
          {
            saveAccountLoginAndInitDirectory(savedAccount);
          }

        }
        catch (TransientException e)
        {
          TouchlabLog.e(DriveAuthManager.class, e);
          if (driveAuthListener != null)
            driveAuthListener.onSignedIn(false, "");
        }
        catch (PermanentException e)
        {
          TouchlabLog.e(DriveAuthManager.class, e);
          if (driveAuthListener != null)
            driveAuthListener.onSignedIn(false, "");
        }
      }

    });

  }

  /**
   * Save all of our successful auth information and setup basic file partial synchronization
   *
   * @param savedAccount account ID
   */
  public void saveAccountLoginAndInitDirectory(String savedAccount)
  {
    // This credential is used only to read back the selected account name that goes to preferences
    // and the listener.
    GoogleAccountCredential googleAccountCredential = newGoogleAccountCredential(context, savedAccount);

    try
    {
      Drive driveService = getDriveService(context, savedAccount);
      // Folders are made before any local state changes, so a Drive failure leaves preferences and
      // timeline rows as they were.
      buildOseDirectoryIfNeeded(context, driveService);
      String selectedAccountName = googleAccountCredential.getSelectedAccountName();


      try
      {
        // An SQL failure here becomes a PermanentException and is reported as a failed sign-in
        // before the account is recorded.
        DatabaseHelper.getInstance(context).clearTimelineDriveIdValues();
      }
      catch (SQLException e)
      {
        throw new PermanentException(e);
      }
      AppPreferences appPreferences = AppPreferences.getInstance(context);
      appPreferences.signedIn(selectedAccountName);
      // The sync is queued only after preferences mark the account as signed in.
      BusHelper.submitCommandSync(context, new GlobalSyncCommand());

      if (driveAuthListener != null)
        driveAuthListener.onSignedIn(true, selectedAccountName);
    }
    catch (TransientException e)
    {
      if (driveAuthListener != null)
        driveAuthListener.onSignedIn(false, "");
    }
    catch (PermanentException e)
    {
      if (driveAuthListener != null)
        driveAuthListener.onSignedIn(false, "");
    }
  }

  // Creates the appData directory to satisfy the requirements specific to
  //  1 second everyday.
  private static final String DRIVE_OSE_DIR_NAME = "1 Second Everyday - Android";

  private static void buildOseDirectoryIfNeeded(Context context, Drive driveService)
      throws TransientException, PermanentException
  {
    File appDataDir = getAppDataFolder(context, driveService);
    buildRootDirStructureInDirectory(context, driveService, appDataDir);
  }


  /**
   * Returns true only if the probe call succeeds. A UserRecoverableAuthIOException passes its
   * Intent to the listener with code 3 so the screen can ask the user to grant access. Any other
   * IOException sends code 4. Both failure cases return false.
   */
  private boolean simpleCommandForAuthorization(Drive driveService)
      throws TransientException, PermanentException
  {
    try
    {
      GglDrive.simpleCommandForAuthentication(driveService);
      return true;
    }
    catch (UserRecoverableAuthIOException e)
    {
      driveAuthListener.onAttention(AUTHORIZATION_REQUIRED_ATTENTION_CODE, e.getIntent());
    }
    catch (IOException e)
    {
      driveAuthListener.onAttention(UNKNOWN_DRIVE_ERROR, null);
    }
    return false;
  }


  //  Scans the contents of appDir to verify subfolders are created, and creates them as needed.
  private static void buildRootDirStructureInDirectory(Context context, Drive driveService, File directory)
      throws TransientException, PermanentException
  {
    // The listing below comes from DriveManager.getAllFilesFromAppData; titles are matched exactly
    // and case-sensitively, and when several entries share a title the last one seen wins.
    assert !TextUtils.isEmpty(directory.getId());
    File timelineDir = null;
    File deletedDir = null;
    List<File> appDataFolders = DriveManager.getAllFilesFromAppData(driveService);
    for (File appDataFolder : appDataFolders)
    {
      if (appDataFolder.getTitle().equals("Timelines"))
        timelineDir = appDataFolder;

      if (appDataFolder.getTitle().equals("Deleted"))
        deletedDir = appDataFolder;
    }


    // A missing folder, or one without an id, is created; the returned File is not kept.
    if (timelineDir == null || TextUtils.isEmpty(timelineDir.getId()))
    {
      insertDirAtAppDataGetNewFile(context, driveService, "Timelines");
    }

    if (deletedDir == null || TextUtils.isEmpty(deletedDir.getId()))
    {
      insertDirAtAppDataGetNewFile(context, driveService, "Deleted");
    }

  }


  /**
   * Builds folder metadata with the Drive folder MIME type and the app data folder as parent,
   * inserts it through GglDrive and returns the created File.
   */
  public static File insertDirAtAppDataGetNewFile(Context context, Drive driveService, String subDirTitle)
      throws TransientException, PermanentException
  {
    File driveDir = new File();
    driveDir.setTitle(subDirTitle);
    driveDir.setMimeType("application/vnd.google-apps.folder");

    File newDir = addAppDataToParent(driveDir);

    return GglDrive.insertDir(context, driveService, newDir);
  }


  private static File addAppDataToParent(File file)
  {
    List<ParentReference> parents = new ArrayList<>();
    // "appdata" is the Drive API alias for the app data folder, matching the drive.appdata scope
    // the credential requests.
    parents.add(new ParentReference().setId("appdata"));
    file.setParents(parents);
    return file;
  }


  /**
   * Returns the Drive app data folder.
   */
  private static File getAppDataFolder(Context context, Drive driveService)
      throws TransientException, PermanentException
  {
    return GglDrive.getAppDataFolder(context, driveService);
  }


  /**
   * Reports a failed sign-in with an empty account name.
   */
  public void canceledLogin()
  {
    if (driveAuthListener != null)
      driveAuthListener.onSignedIn(false, "");
  }


  /**
   * onAuthenticating(true) is sent before the picker shows; the chosen account returns in the
   * activity result under REQUEST_ACCOUNT_PICKER, which the activity must handle.
   */
  public void selectAccount(Activity activity)
  {
    if (driveAuthListener != null)
    {
      driveAuthListener.onAuthenticating(true);
    }

    // A credential with no account selected is enough to build the chooser Intent.
    GoogleAccountCredential googleAccountCredential = newGoogleAccountCredential(context, null);

    try
    {
      activity.startActivityForResult(googleAccountCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }
    catch (ActivityNotFoundException e)
    {
      // onAuthenticating(true) has already been sent, so this path sends a matching false.
      Toast.makeText(activity, R.string.no_google_accounts, Toast.LENGTH_LONG).show();
      if (driveAuthListener != null)
        driveAuthListener.onAuthenticating(false);
    }
  }


  /**
   * Runs on the calling thread and makes a Drive request only when signed in; any exception is
   * logged as a warning.
   */
  public void listFilesDebug()
  {
    try
    {
      AppPreferences appPreferences = AppPreferences.getInstance(context);
      if (appPreferences.isSignedIn())
      {
        TouchlabLog.d(DriveAuthManager.class, GglDrive.listFilesDebug(context, getDriveService(context, appPreferences.getSignInAccountName())));
      }
    }
    catch (Exception e)
    {
      TouchlabLog.w(DriveAuthManager.class, "Not really a problem", e);
    }
  }

  public interface DriveAuthListener
  {
    void onAuthenticating(boolean isAuthenticating);

    void onSignedIn(boolean success, String accountName);

    void onAttention(int which, Object attentionData);
  }


  /**
   * A null accountName leaves no account selected on the credential.
   */
  public static GoogleAccountCredential newGoogleAccountCredential(Context context, String accountName)
  {
    GoogleAccountCredential googleAccountCredential =
        GoogleAccountCredential.usingOAuth2(
            context,
            "https://www.googleapis.com/auth/drive.appdata"
        );
    if (accountName != null)
      googleAccountCredential.setSelectedAccountName(accountName);
    return googleAccountCredential;
  }


  /**
   * Each call builds a new client from an Android-compatible HTTP transport, Gson JSON parsing and
   * the credential.
   */
  public static Drive getDriveService(Context context, String accountName)
  {
    GoogleAccountCredential credential = newGoogleAccountCredential(context, accountName);
    return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
  }
}
