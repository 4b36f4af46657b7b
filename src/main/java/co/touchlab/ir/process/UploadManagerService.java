/*
 * Background service with two jobs: a status check that posts device and package details and
 * stores the returned mode and version status in Prefs, and an upload pass that zips and posts
 * saved issue reports. callMe and callMeCheck start it through intents. onStartCommand launches
 * each job on its own thread, at most one of each at a time; the thread fields are guarded by the
 * service's monitor and each thread clears its own field when it ends. The upload thread stops the
 * service when it finishes. All network calls go through postToServer, which turns a non-2xx
 * answer into an IOException.
 */
package co.touchlab.ir.process;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import co.touchlab.ir.AppStatusCheckResponse;
import co.touchlab.ir.IssueParam;
import co.touchlab.ir.IssueReport;
import co.touchlab.ir.IssueReportResponse;
import co.touchlab.ir.MemLog;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.NetUtils;
import co.touchlab.ir.util.PackageUtils;
import co.touchlab.ir.util.Prefs;
import co.touchlab.ir.util.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadManagerService extends Service {
    public static final String ISSUE_REPORT_DIRECTORY_KEY = "ISSUE_REPORT_DIRECTORY_KEY";
    public static final String CHECK_STATUS_PARAMS_KEY = "CHECK_STATUS_KEY";

    /**
     * Returns this same service object to in-process clients that bind to it.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Non-null while an upload pass runs; set in startUpload and cleared in cleanUp, both
     * synchronized on the service.
     */
    private UploadIssueReportThread uploadThread;
    /**
     * Non-null while a status check runs; cleared by the thread itself inside a block synchronized
     * on the service.
     */
    private CheckStatusThread checkStatusThread;

    public static final String SERVLET_PATH = "/jsonirupload";

    public static final String DOWNLOAD_LINK_KEY = "DOWNLOAD_LINK";
    public static final String BROADCAST_INTENT_VALUE = "co.touchlab.ir.NEW_VERSION_AVAILABLE";

    public class LocalBinder extends Binder {
        public UploadManagerService getService() {
            return UploadManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            String[] checkParams = null;
            // With START_STICKY the system may restart the service and deliver a null intent, so
            // the extra is read only when an intent is present.
            if (intent != null) {
                checkParams = intent.getStringArrayExtra(CHECK_STATUS_PARAMS_KEY);
            }
            if (checkParams != null) {
                startCheckStatus(checkParams);
            }

            // An upload pass is started on every start command, including ones that only asked for
            // a status check.
            startUpload();
        } catch (Exception e) {
            InternalLog.logException(e);
        }

        // START_STICKY asks the system to recreate the service if its process is killed while
        // started.
        return START_STICKY;
    }

    /**
     * While a check is already running, the parameters of a new request are dropped rather than
     * queued.
     */
    private synchronized void startCheckStatus(String[] paramsStringArray) {
        if (checkStatusThread == null) {
            checkStatusThread = new CheckStatusThread(paramsStringArray);
            checkStatusThread.start();
        }
    }

    private synchronized void startUpload() {
        if (uploadThread == null) {
            uploadThread = new UploadIssueReportThread();
            uploadThread.start();
        }
    }

    /**
     * Clears only the upload field; the check thread resets its own field when it finishes.
     */
    private synchronized void cleanUp() {
        uploadThread = null;
    }

    public static void uploadReportToServer(String reportName, File data) throws IOException {
        //Don't multi-part this. Just upload the zip.
        StringBuilder urlbuilder = new StringBuilder();
        // The resulting URL is UPLOAD_DATA_URL followed by "/" and the report name, for example
        // ".../r1" for report "r1".
        urlbuilder.append(NetUtils.UPLOAD_DATA_URL);
        urlbuilder.append("/").append(reportName);

        String postUrl = urlbuilder.toString();

        InputStream resultStream = postFileToServer(data, "application/zip", postUrl);
        // The response body is not read; only the status check inside postToServer decides
        // success.
        resultStream.close();
    }

    /**
     * Builds MESSAGE_URL + "/jsonirupload/" + methodName, then one "/"-separated segment per
     * parameter. Each parameter is form-encoded with the platform default charset, so "a b"
     * becomes "a+b".
     */
    public static InputStream callServerWithMessage(String methodName, byte[] data, String... params) throws IOException {
        StringBuilder urlbuilder = new StringBuilder();
        urlbuilder.append(NetUtils.MESSAGE_URL).append(SERVLET_PATH);
        urlbuilder.append("/").append(methodName);
        for (String p : params) {
            urlbuilder.append("/").append(URLEncoder.encode(p));
        }

        String postUrl = urlbuilder.toString();

        return postBytesToServer(data, postUrl);
    }

    private static InputStream postBytesToServer(byte[] data, String url) throws IOException {
        // A null payload becomes a null entity, which postToServer replaces with a placeholder
        // body.
        return postToServer(url, (data == null) ? null : new ByteArrayEntity(data));
    }

    private static InputStream postToServer(String url, HttpEntity httpEntity) throws IOException {
        HttpPost method = new HttpPost(url);
        try {
            if (httpEntity != null) {
                method.setEntity(httpEntity);
            } else {
                // Placeholder body, so every POST carries an entity even when the caller sent no
                // data.
                method.setEntity(new StringEntity("Hello"));
            }
        } catch (UnsupportedEncodingException e) {
            // Not going to happen with proper encoding hardcoded
            throw new RuntimeException(e);
        }
        // A new client is created for every call.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse httpResponse = client.execute(method);
        // An error answer is a failed call, not a reply to read.
        if (httpResponse.getStatusLine().getStatusCode() / 100 != 2) {
            // Integer division groups status codes by hundreds: 200 and 204 give 2 and pass, while
            // 302, 404 and 500 give 3, 4 and 5 and throw.
            throw new IOException("Server answered " + httpResponse.getStatusLine());
        }
        HttpEntity entity = httpResponse.getEntity();
        // The caller owns this stream and must close it.
        InputStream inputStream = entity.getContent();

        return inputStream;
    }

    private static InputStream postFileToServer(File file, String mimetype, String url)
            throws IOException {
        return postToServer(url, new FileEntity(file, mimetype));
    }

    /**
     * Returns the APK download id from the server, or null when the stored mode is None, when no
     * id is returned, or when any step throws.
     */
    private String runCheckStatus(Context c, List<IssueParam> issueParamList) {
        try {
            if (Prefs.getMode(c) == Prefs.Mode.None) {
                return null;
            }

            //Send data up
            IssueReport statusReport = new IssueReport();

            String packageName = c.getPackageName();

            PackageInfo info = PackageUtils.loadPackageInfo(c);

            statusReport.packageName = packageName;
            statusReport.version = info.versionCode;

            statusReport.language = Locale.getDefault().getDisplayLanguage();
            statusReport.timeZone = TimeZone.getDefault().getDisplayName();

            statusReport.buildProduct = android.os.Build.PRODUCT;
            statusReport.buildManu = Build.MANUFACTURER;
            statusReport.buildVersion = Build.VERSION.RELEASE;
            statusReport.buildSdk = Build.VERSION.SDK_INT;

            statusReport.deviceId = Prefs.getDeviceId(c);

            if (issueParamList != null) {
                for (IssueParam issueParam : issueParamList) {
                    statusReport.addIssueParam(issueParam.getName(), issueParam.getValue());
                }
            }

            // No URL parameters are passed, so the request goes to
            // ".../jsonirupload/checkAppStatus" with the JSON as its body.
            InputStream resultStream = UploadManagerService.callServerWithMessage("checkAppStatus",
                    statusReport.toJson().getBytes());

            InputStreamReader isr = new InputStreamReader(resultStream);
            BufferedReader reader = new BufferedReader(isr);
            StringBuffer strBuffReturn = new StringBuffer();
            String strLineReturn;

            // The response lines are joined without separators before JSON parsing, so line breaks
            // in the reply are dropped.
            while (null != (strLineReturn = reader.readLine())) {
                strBuffReturn.append(strLineReturn);
            }

            reader.close();

            AppStatusCheckResponse checkReturnTO = new AppStatusCheckResponse(strBuffReturn.toString());

            if (checkReturnTO.mode != null) {
                // The new mode is stored first, and then isModeActive re-reads it; a mode that is
                // not active turns MemLog logging off from here on.
                Prefs.setModeValue(c, checkReturnTO.mode.name());

                if (!Prefs.isModeActive(c)) {
                    //Make sure we stop logging
                    MemLog.disableLog();
                }
            }

            if (checkReturnTO.versionStatus != null) {
                Prefs.setVersionStatusValue(c, checkReturnTO.versionStatus.name());
            }

            if (checkReturnTO.apkDownloadId != null) {
                // A non-null id is what makes CheckStatusThread send its broadcast.
                return checkReturnTO.apkDownloadId;
            }
        } catch (Exception e) {
            InternalLog.logException(e);
        }

        return null;
    }

    public static void callMe(Context c, File issueReportDir) {
        Intent intent = new Intent(c, UploadManagerService.class);
        // onStartCommand never reads this extra; the upload thread finds reports on its own
        // through IssueReportUtils.
        intent.putExtra(UploadManagerService.ISSUE_REPORT_DIRECTORY_KEY, issueReportDir.getAbsolutePath());
        c.startService(intent);
    }

    public static void callMeCheck(Context c, List<IssueParam> issueParamList) {
        // Flattens the parameters into name/value pairs for the intent extra; for example,
        // [(a,1),(b,2)] becomes ["a","1","b","2"], and an empty list becomes an empty array.
        String[] hardParams = new String[issueParamList.size() * 2];

        int count = 0;
        for (IssueParam param : issueParamList) {
            hardParams[count++] = param.getName();
            hardParams[count++] = param.getValue();
        }

        Intent uploadService = new Intent(c, UploadManagerService.class);

        uploadService.putExtra(CHECK_STATUS_PARAMS_KEY, hardParams);

        c.startService(uploadService);
    }

    private class CheckStatusThread extends Thread {
        private String[] paramsStringArray;

        private CheckStatusThread(String[] paramsStringArray) {
            this.paramsStringArray = paramsStringArray;
        }

        @Override
        public void run() {
            // Defaults to Active, so if reading the mode throws, the check still runs.
            Prefs.Mode mode = Prefs.Mode.Active;
            try {
                mode = Prefs.getMode(UploadManagerService.this);
            } catch (Exception e) {
                InternalLog.logException(e);
            }

            try {
                if (mode != Prefs.Mode.None) {

                    List<IssueParam> issueParamList = null;

                    // An empty array from callMeCheck leaves the list null, so no parameters are
                    // added to the report.
                    if (paramsStringArray != null && paramsStringArray.length > 0) {
                        issueParamList = new ArrayList<IssueParam>((paramsStringArray.length / 2));

                        // The index advances twice per pass, rebuilding the pairs from the
                        // even-length layout produced by callMeCheck.
                        for (int i = 0; i < paramsStringArray.length; ) {
                            issueParamList.add(new IssueParam(paramsStringArray[i++], paramsStringArray[i++]));
                        }
                    }

                    String newVersion = runCheckStatus(UploadManagerService.this, issueParamList);

                    if (newVersion != null) {
                        InternalLog.log("New version download: " + newVersion);

                        // Receivers of this action read the download id from the DOWNLOAD_LINK
                        // extra.
                        Intent intent = new Intent(BROADCAST_INTENT_VALUE);
                        intent.putExtra(DOWNLOAD_LINK_KEY, newVersion);

                        UploadManagerService.this.sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                InternalLog.logException(e);
            }

            // Uses the same monitor as startCheckStatus, so a later start command sees null and
            // can launch a new check.
            synchronized (UploadManagerService.this) {
                checkStatusThread = null;
            }
        }
    }

    private class UploadIssueReportThread extends Thread {
        @Override
        public void start() {
            InternalLog.log("starting");

            super.start();
        }

        @Override
        public void run() {
            try {
                File[] dirIssueReports = IssueReportUtils.findAllIssueReports(UploadManagerService.this);

                List<File> issueReportFiles = new ArrayList<File>(dirIssueReports.length);

                // Sorts oldest first by modification time; the comparator returns -1, 0 or 1
                // instead of a subtraction, which could overflow when a long difference is cast to
                // int.
                Arrays.sort(dirIssueReports, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        long lhsModified = lhs.lastModified();
                        long rhsModified = rhs.lastModified();
                        return lhsModified < rhsModified ? -1 : (lhsModified == rhsModified ? 0 : 1);
                    }
                });

                // Keeps the first five after sorting, which are the oldest, and removes the rest;
                // with eight reports, the three newest are deleted.
                for (File issueFile : dirIssueReports) {
                    if (issueReportFiles.size() < 5) {
                        issueReportFiles.add(issueFile);
                    } else {
                        removeReport(issueFile);
                    }
                }

                InternalLog.log("Uploading:" + issueReportFiles.size() + " issue reports");

                // Reports are sent one at a time in age order; the return value of sendFiles is
                // ignored.
                for (File file : issueReportFiles) {
                    sendFiles(file);
                }

            } catch (Exception e) {
                InternalLog.logException(e);
            } finally {
                // Runs even after a failure, so the service stops and the upload field is cleared
                // for the next start command.
                UploadManagerService.this.stopSelf();

                InternalLog.log("Stopped UploadManagerService");

                cleanUp();
            }
        }

        private void removeReport(File issueFile) {
            if (issueFile.isFile()) {
                issueFile.delete();
            } else if (issueFile.isDirectory()) {
                cleanReportDirectory(issueFile);
            }
        }

        /**
         * Returns false when offline, on a caught exception or after too many failures. Returns
         * true after a successful upload, or when a directory report is rejected and deleted.
         */
        private boolean sendFiles(File value) {
            boolean uploadFail = false;

            if (!NetUtils.isOnline(UploadManagerService.this)) {
                return false;
            }

            try {
                //If it's a directory, compress it and replace it with the zip

                if (value.isDirectory()) {
                    //We're going to check the IR to see if this thing needs to be sent up
                    boolean uploadOk = true;

                    // A report directory must contain an "ir" file with the report's JSON; without
                    // it, the directory is discarded.
                    File irFile = new File(value, "ir");

                    if (!irFile.exists()) {
                        uploadOk = false;
                    } else {
                        IssueReport issueReportTO = null;

                        try {
                            FileReader fileReader = new FileReader(irFile);
                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                            StringBuffer strBuff = new StringBuffer();
                            String strLine;

                            while (null != (strLine = bufferedReader.readLine())) {
                                strBuff.append(strLine);
                            }

                            bufferedReader.close();

                            issueReportTO = new IssueReport(strBuff.toString());

                            if (issueReportTO == null) {
                                uploadOk = false;
                            }
                        } catch (IOException e) {
                            InternalLog.logException(e);
                            uploadOk = false;
                        }

                        if (uploadOk) {
                            // Asks the server whether it accepts this report; the success flag in
                            // the reply decides between uploading and discarding.
                            InputStream resultStream = UploadManagerService.callServerWithMessage("checkReportOk",
                                    issueReportTO.toJson().getBytes());

                            InputStreamReader isr = new InputStreamReader(resultStream);
                            BufferedReader reader = new BufferedReader(isr);
                            StringBuffer strBuffReturn = new StringBuffer();
                            String strLineReturn;

                            while (null != (strLineReturn = reader.readLine())) {
                                strBuffReturn.append(strLineReturn);
                            }

                            reader.close();

                            IssueReportResponse checkReturnTO = new IssueReportResponse(strBuffReturn.toString());

                            uploadOk = checkReturnTO.success;
                        }
                    }

                    // A rejected or unreadable report is deleted and counted as handled, so it is
                    // never retried.
                    if (!uploadOk) {
                        InternalLog.log("Upload not OK.  Dumping directory.");
                        //Kill dir, return true
                        cleanReportDirectory(value);
                        return true;
                    }

                    // The zip is written beside the directory, so ".../r1" becomes ".../r1.zip".
                    // The directory is then deleted and value points to the zip for the upload
                    // loop.
                    File zipFile = new File(value.getParent(), value.getName() + ".zip");

                    ZipUtils.createZipFileFromDirectory(value, zipFile);

                    //Kill dir
                    cleanReportDirectory(value);

                    value = zipFile;
                }

                boolean worked = false;
                int failcount = 0;

                while (!worked) {
                    // A file that has vanished counts as done and ends the loop.
                    if (!value.exists()) {
                        worked = true;
                        InternalLog.log("File DOESN'T exist!!!!");
                    } else {
                        worked = false;
                        // Going offline between attempts returns false and leaves the zip on disk
                        // for a later pass.
                        if (!NetUtils.isOnline(UploadManagerService.this)) {
                            return false;
                        }

                        worked = uploadFile(value);

                        if (worked) {
                            // The zip is deleted only after a successful post, so a later pass
                            // does not send it again.
                            value.delete();

                            if (failcount > 0) {
                                failcount--;
                            }
                        } else {
                            Thread.sleep(3000);
                            failcount++;
                        }
                    }

                    // Some error limit
                    if (failcount > 5) {
                        InternalLog.log("Too many errors");
                        uploadFail = true;
                        break;
                    }

                }
            } catch (Exception e) {
                // Any exception, including the IOException for a non-2xx answer, marks the send as
                // failed; a zip created before the failure stays on disk.
                uploadFail = true;
                InternalLog.log("failed writing zip file", e);
            }

            return !uploadFail;
        }

        /**
         * Deletes only the directory's direct children and then the directory itself.
         */
        private void cleanReportDirectory(File irDir) {
            File[] irDirNoZips = irDir.listFiles();
            for (File f : irDirNoZips) {
                f.delete();
            }
            irDir.delete();
        }

        public boolean uploadFile(File f) throws IOException {
            // Strips the ".zip" suffix to get the name used in the URL; "r1.zip" becomes "r1".
            String reportName = f.getName().substring(0, f.getName().length() - ".zip".length());
            uploadReportToServer(reportName, f);
            // Success is reported whenever the post did not throw; every failure arrives as an
            // IOException.
            return true;
        }
    }
}
