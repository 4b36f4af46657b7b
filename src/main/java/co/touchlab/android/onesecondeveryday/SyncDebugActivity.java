/*
 * Runs an on-screen diagnostic that collects sync logs into a folder on external storage and packs
 * them into a zip for saving or sharing. Start chains background tasks whose progress arrives as
 * EventBus events: a logging round into sync_before.log, a sync pass logged into sync_sync.log, a
 * second round into sync_after.log, then an optional file dump. Dump runs only the Drive dump
 * task. Each finished stage starts the next from an onEventMainThread handler, with
 * mIsSecondLogging telling the two rounds apart. A background reader streams logcat onto the
 * screen, and that text is saved with the logs when collection ends.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.sync.DriveDumperTask;
import co.touchlab.android.onesecondeveryday.tasks.sync.DriveLoggingTask;
import co.touchlab.android.onesecondeveryday.tasks.sync.FilesDumpTask;
import co.touchlab.android.onesecondeveryday.tasks.sync.LocalFsLoggerTask;
import co.touchlab.android.onesecondeveryday.tasks.sync.SyncLocalStorage;
import co.touchlab.android.onesecondeveryday.util.OseLogger;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;

import com.google.api.client.util.IOUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SyncDebugActivity extends BaseSecondaryActivity {

    private static String TAG = SyncDebugActivity.class.getSimpleName();
    /**
     * Name of the working folder directly under the external storage root; every stage builds its
     * paths from it, and cleanup deletes it whole.
     */
    public static String FOLDER_NAME = "sync debug logs";
    private AppCompatCheckBox mIsCopyRemoteBox;
    private AppCompatCheckBox mIsCopyLocalBox;
    private TextView mStatusText;
    private View mFinalContainer;
    private View mOptionsContainer;
    private EditText mCommentBox;
    private ScrollView mLogcatContainer;
    private TextView mLogcatContent;
    private Button mStartButton;
    private Button mDumpButton;
    /**
     * False during the first logging round and set true only when the sync pass completes, so the
     * next LocalFsLoggerTask completion ends collection instead of starting another sync.
     */
    private boolean mIsSecondLogging = false;
    private boolean mIsLogcatDisabled = false;
    /**
     * The running logcat reader; cancelled and cleared in onPause.
     */
    private LogcatViewerTask mLogcatWatchDog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_debug);

        mIsCopyRemoteBox = (AppCompatCheckBox) findViewById(R.id.syncdebug_copy_remote_box);
        mIsCopyLocalBox = (AppCompatCheckBox) findViewById(R.id.syncdebug_copy_local_box);
        mStatusText = (TextView) findViewById(R.id.syncdebug_status);
        mFinalContainer = findViewById(R.id.syncdebug_final_container);
        mOptionsContainer = findViewById(R.id.syncdebug_options_container);
        mCommentBox = (EditText) findViewById(R.id.syncdebug_logcat_comment);
        mLogcatContainer = (ScrollView) findViewById(R.id.syncdebug_logcat_container);
        mLogcatContent = (TextView) findViewById(R.id.syncdebug_logcat);
        mStartButton = (Button) findViewById(R.id.syncdebug_start_button);
        mDumpButton = (Button) findViewById(R.id.syncdebug_dump_button);

        // The base screen may have put this screen on the bus already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        // A fresh reader is made on every resume because an AsyncTask instance can execute only
        // once, and the previous one was cancelled in onPause.
        super.onResume();
        if (!mIsLogcatDisabled) {
            mLogcatWatchDog = new LogcatViewerTask();
            mLogcatWatchDog.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLogcatWatchDog != null) {
            // cancel(true) also interrupts the worker thread; the reader loop itself stops at its
            // next line once isCancelled returns true.
            mLogcatWatchDog.cancel(true);
        }
        mLogcatWatchDog = null;
    }

    /**
     * Refuses to begin while SyncService reports a sync, because this run later starts its own
     * SyncLocalStorage pass. Otherwise the controls are locked so the checkbox choices cannot
     * change mid-run.
     */
    public void onStartClicked(View v) {
        if (SyncService.isSyncRunning()) {
            Toast.makeText(this, "Can't collect logs while sync is in progress. " +
                    "Please start this tool once syncing is done", Toast.LENGTH_LONG).show();
        } else {
            mStartButton.setEnabled(false);
            mDumpButton.setEnabled(false);
            mIsCopyRemoteBox.setEnabled(false);
            mIsCopyLocalBox.setEnabled(false);
            // The log file must be set before startDataCollecting, or its header lines would not
            // land in sync_before.log.
            prepareFirstStage();
            startDataCollecting();
        }
    }

    public void onDumpClicked(View v) {
        if (SyncService.isSyncRunning()) {
            Toast.makeText(this, "Can't collect logs while sync is in progress. " +
                    "Please start this tool once syncing is done", Toast.LENGTH_LONG).show();
        } else {
            mStartButton.setEnabled(false);
            mDumpButton.setEnabled(false);
            mIsCopyRemoteBox.setEnabled(false);
            mIsCopyLocalBox.setEnabled(false);
            // Dump skips the staged logging: no folder is reset and no log file is set, and the
            // DriveDumperTask completion event goes straight to onCollectingLogsCompleted.
            DriveDumperTask.runTask(this);
        }
    }

    /**
     * Deleting any existing folder first means a new run never mixes its files with those left
     * from an earlier unpacked run.
     */
    private void prepareFirstStage() {
        File logsFolder = new File(Environment.getExternalStorageDirectory() +
                File.separator + FOLDER_NAME);
        if (logsFolder.exists()) {
            AbstractFSTask.deleteFileOrFolder(logsFolder);
        }
        logsFolder.mkdir();

        // A missing trace file only prints a stack trace; collection continues without it.
        copyFFMPEGTRACE(logsFolder);

        File syncLogFile = new File(logsFolder, "sync_before.log");
        try {
            syncLogFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // From here OseLogger writes into sync_before.log until prepareSyncStage ends file
        // logging.
        OseLogger.setLoggingFile(syncLogFile);
    }

    /**
     * Copies the app folder's ffmpegtrace.log byte for byte into the logs folder under the same
     * name.
     */
    private void copyFFMPEGTRACE(File logsFolder) {
        try {
            InputStream inputStream = new FileInputStream(
                    new File(AbstractFSTask.getAppFolder(this), "ffmpegtrace.log"));
            OutputStream outputStream = new FileOutputStream(
                    new File(logsFolder, "ffmpegtrace.log"));
            IOUtils.copy(inputStream, outputStream);
            outputStream.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the before-sync log without the finishing line that finalizeLogging adds, then points
     * OseLogger at sync_sync.log so output during the SyncLocalStorage pass lands there.
     */
    private void prepareSyncStage() {
        mStatusText.setText("Performing data sync...");
        OseLogger.endFileLogging();

        File syncLogFile = new File(Environment.getExternalStorageDirectory() +
                File.separator + FOLDER_NAME + File.separator + "sync_sync.log");
        try {
            syncLogFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        OseLogger.setLoggingFile(syncLogFile);
    }

    /**
     * Called once the sync completes: closes sync_sync.log with the finishing line and switches to
     * sync_after.log for the second logging round.
     */
    private void prepareSecondStage() {
        finalizeLogging();

        File syncLogFile = new File(Environment.getExternalStorageDirectory() +
                File.separator + FOLDER_NAME + File.separator + "sync_after.log");
        try {
            syncLogFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        OseLogger.setLoggingFile(syncLogFile);
    }

    /**
     * Passes the two checkbox states to FilesDumpTask; it is reached only when at least one of
     * them is checked.
     */
    private void startFileDumper() {
        FilesDumpTask.DumpOptions options = new FilesDumpTask.DumpOptions();
        options.isDumpingRemoteFiles = mIsCopyRemoteBox.isChecked();
        options.isDumpingLocalFiles = mIsCopyLocalBox.isChecked();
        FilesDumpTask.runTask(this, options);
    }

    /**
     * Writes a header into whichever log file is current, then starts DriveLoggingTask; its
     * completion event triggers LocalFsLoggerTask, so one call runs a full logging round. The same
     * method starts both rounds, so the header appears in sync_before.log and in sync_after.log.
     */
    private void startDataCollecting() {
        OseLogger.logMessage(TAG, "Starting sync logger, v#1");
        OseLogger.logMessage(TAG, "Build type: release");
        OseLogger.logMessage(TAG, "Is storing data in app folder: " + String.valueOf(true));
        OseLogger.logMessage(TAG, "DFS Capacity: 100");
        OseLogger.logMessage(TAG, "Debug info: : " + SyncDebugActivity.getEmailDebugString(this));

        DriveLoggingTask.runTask(this);
    }

    private void finalizeLogging() {
        OseLogger.logMessage(TAG, "Logger has finished!");
        OseLogger.endFileLogging();
    }

    /**
     * Saves whatever logcat text the screen has gathered since the reader started, overwriting
     * sync_logcat.log. The mkdirs call is needed because a Dump-only run never created the folder.
     */
    private void saveLogcat() {
        File logcatFile = new File(Environment.getExternalStorageDirectory() +
                File.separator + FOLDER_NAME, "sync_logcat.log");
        logcatFile.getParentFile().mkdirs();
        try {
            logcatFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileWriter writer = new FileWriter(logcatFile);
            writer.write(mLogcatContent.getText().toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared end point of both the Start and Dump paths. It stops the reader before saving its
     * text, then swaps the logcat view and options for the comment and pack controls.
     */
    private void onCollectingLogsCompleted() {
        mStartButton.setEnabled(true);
        mDumpButton.setEnabled(true);
        if (mLogcatWatchDog != null) {
            mLogcatWatchDog.cancel(true);
        }
        saveLogcat();
        mLogcatContainer.setVisibility(View.GONE);
        mFinalContainer.setVisibility(View.VISIBLE);
        mOptionsContainer.setVisibility(View.GONE);
        mStartButton.setVisibility(View.GONE);
        updateProgress("All logs have been collected!");
        mStatusText.setTextColor(getResources().getColor(R.color.material_green));
    }

    /**
     * Wraps the text between marker lines in comment.txt, replacing any earlier comment; an empty
     * comment still produces the two marker lines.
     */
    private void addComment(String comment) {
        File commentFile = new File(Environment.getExternalStorageDirectory() +
                File.separator + FOLDER_NAME, "comment.txt");
        // After a dump alone no logs folder was made; packing still needs one to walk.
        commentFile.getParentFile().mkdirs();
        try {
            commentFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileWriter writer = new FileWriter(commentFile);
            writer.write("=====Comment=====\n");
            writer.write(comment);
            writer.write("\n=====End of comment=====");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the folder tree with an explicit stack instead of recursion, collecting plain files at
     * any depth; directories are only pushed, so the zip holds files alone. The zip is written
     * beside the folder, not inside it, so cleanup leaves it, and the timestamp in its name keeps
     * a new pack from overwriting an earlier one.
     */
    private File commentAndZip(String comment) {
        addComment(comment);
        List<File> filesList = new ArrayList<>();
        Stack<File> foldersStack = new Stack<>();
        foldersStack.push(new File(Environment.getExternalStorageDirectory(), FOLDER_NAME));
        while (!foldersStack.isEmpty()) {
            File currentDir = foldersStack.pop();
            File[] childFiles = currentDir.listFiles();
            for (File file : childFiles) {
                if (file.isFile()) {
                    filesList.add(file);
                } else {
                    foldersStack.push(file);
                }
            }
        }
        File logZipFile = new File(Environment.getExternalStorageDirectory(),
                "1se_logs_" + System.currentTimeMillis() + ".zip");
        zip(filesList, logZipFile);
        // Success is judged by the zip existing, because zip deletes the file on any failure.
        if (!logZipFile.exists()) {
            Toast.makeText(this, "Could not pack logs", Toast.LENGTH_LONG).show();
            return null;
        }
        return logZipFile;
    }

    public void onPackLogsClicked(View v) {
        String comment = mCommentBox.getText().toString();
        // On a failed pack the folder is kept and the screen stays open, so packing can be tried
        // again.
        if (commentAndZip(comment) == null) {
            return;
        }
        cleanup();
        finish();
    }

    public void onPackUploadLogsClicked(View v) {
        String comment = mCommentBox.getText().toString();
        File logZipFile = commentAndZip(comment);
        if (logZipFile == null) {
            return;
        }
        cleanup();

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.parse("file://" + logZipFile.getAbsolutePath()));
        startActivity(Intent.createChooser(sharingIntent,"Select app to share logs with"));
        finish();
    }

    private void cleanup() {
        AbstractFSTask.deleteFileOrFolder(new File(
                Environment.getExternalStorageDirectory(), FOLDER_NAME));
    }

    /**
     * EventBus picks handlers by parameter type and runs onEventMainThread methods on the main
     * thread. The event is the task object itself: isCompleted false carries a lastStatus progress
     * line, and true hands Drive logging over to local-storage logging.
     */
    public void onEventMainThread(DriveLoggingTask task) {
        if (!task.isCompleted) {
            updateProgress(task.lastStatus);
        } else {
            LocalFsLoggerTask.runTask(this);
        }
    }

    /**
     * Second half of each logging round and the branch point of the whole Start flow.
     */
    public void onEventMainThread(LocalFsLoggerTask task) {
        if (!task.isCompleted) {
            updateProgress(task.lastStatus);
        } else if (mIsSecondLogging) {
            finalizeLogging();
            if (mIsCopyLocalBox.isChecked() || mIsCopyRemoteBox.isChecked()) {
                startFileDumper();
            } else {
                onCollectingLogsCompleted();
            }
        } else {
            // No, we have just collected 'before sync' data
            prepareSyncStage();
            // SyncLocalStorage reports through this listener. Each callback moves its work onto
            // the UI thread with runOnUiThread before touching views or the flag.
            SyncLocalStorage syncProcess = new SyncLocalStorage(this,
                    new SyncLocalStorage.SyncStatusUpdateListener() {
                        @Override
                        public void onSyncStarted() {
                            SyncDebugActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress("Starting data sync...");
                                }
                            });
                        }

                        @Override
                        public void onProgressUpdate(final int percent) {
                            SyncDebugActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress("Syncing data: " + percent + "%");
                                }
                            });
                        }

                        @Override
                        public void onSyncCompleted() {
                            SyncDebugActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set before startDataCollecting, so the round it starts ends
                                    // in the branch that finishes collection.
                                    mIsSecondLogging = true;
                                    prepareSecondStage();
                                    startDataCollecting();
                                }
                            });
                        }
                    });
            syncProcess.start();
        }
    }

    public void onEventMainThread(FilesDumpTask task) {
        if (!task.isCompleted) {
            updateProgress(task.lastStatus);
        } else {
            onCollectingLogsCompleted();
        }
    }

    public void onEventMainThread(DriveDumperTask task) {
        if (!task.isCompleted) {
            updateProgress(task.lastStatus);
        } else {
            onCollectingLogsCompleted();
        }
    }

    private void updateProgress(String status) {
        mStatusText.setText(status);
    }

    /**
     * Runs the logcat command and forwards each output line to the UI thread through
     * publishProgress. Cancellation is checked only after a line arrives, so the loop ends on the
     * next line after cancel or when the stream closes. The finally block destroys the process
     * either way, and an IOException just ends the reader.
     */
    private class LogcatViewerTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            java.lang.Process process = null;
            try {
                process = Runtime.getRuntime().exec("logcat");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    if (isCancelled()) {
                        break;
                    }
                    publishProgress(line);
                }
            } catch (IOException e) {
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mLogcatContent.append(values[0] + "\n");
            // Scrolling is posted so it runs after the appended text has been laid out; scrolling
            // at once could stop short of the new last line.
            mLogcatContainer.post(new Runnable() {
                @Override
                public void run() {
                    mLogcatContainer.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Builds one line of device and storage details, preceded by blank lines, from Build fields,
     * the app version name and StorageUtils labels. Only the project size gets an MB suffix; the
     * other labels are used as given.
     */
    public static String getEmailDebugString(Activity a){

        StorageUtils.StorageStats stats = StorageUtils.calculateStats(a);

        // Takes the VERSION_CODES field whose value equals SDK_INT and appends its name.
        String sToLog = "\n\n\n---Debug Info---" + " Vendor: " + Build.MANUFACTURER +
                " Device: " + Build.MODEL + " Android: " + Build.VERSION.RELEASE + " " + getVersionCodeName();

        sToLog += "; Version: " + getVersionName(a);

        sToLog +=
                "; Project size : " + stats.projectSizeLabel + "MB ; " +
                        "Phone storage capacity: " + stats.phoneCapacityLabel + "; " +
                        "Phone free space: " + stats.phoneFreeLabel + "; " +
                        "Sd Card storage capacity: " + stats.sdCardCapacityLabel + "; " +
                        "Sd Card free space: " + stats.sdCardFreeSpaceLabel + "; " +
                        "Is project on sd: " + AppPreferences.getInstance(a).shouldUseExternalStorage();


        return sToLog;
    }

    /**
     * Scans the public fields of Build.VERSION_CODES by reflection and skips any field whose read
     * throws. With SDK_INT 21 it returns LOLLIPOP; it returns an empty string when no field
     * matches.
     */
    private static String getVersionCodeName() {
        for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Falls back to "0" when the package manager cannot find this app's own package.
     */
    public static String getVersionName(Activity a){

        String sVersionName = "0";

        try {
            PackageInfo pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            sVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return sVersionName;
    }

    /**
     * Entry names are each file's absolute path with the logs folder path cut out, so <root>/sync
     * debug logs/sync_before.log is stored as /sync_before.log, and any subfolders below it are
     * kept. Files are copied in 4096-byte chunks. Any exception deletes the partial zip, which is
     * how commentAndZip detects the failure.
     */
    public void zip(List<File> filesToPack, File zipFile) {
        String rootPath = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME)
                .getAbsolutePath();
        try  {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[4096];

            for (File file : filesToPack) {
                Log.v("Compress", "Adding: " + file);
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, 4096);

                ZipEntry entry = new ZipEntry(file.getAbsolutePath().replace(rootPath, ""));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 4096)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            zipFile.delete();
        }

    }
}
