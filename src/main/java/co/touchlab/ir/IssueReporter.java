/*
 * Collects diagnostic attachments (strings, streams, databases, screenshots, bitmaps) as files in
 * an "irfiles" folder under the app's files directory. It saves them only while Prefs reports the
 * mode active, caps each file by a per-extension size limit, and sweeps the folder by age and
 * total size. To report an issue, prepareIssueReport fills an IssueReport with build, locale and
 * device data, the in-memory log and caller params, then moves every saved attachment into the
 * report's own directory. shipIt writes the report JSON there and hands the directory to
 * UploadManagerService. The pending pair splits preparation and shipping, staging files in
 * "pendingirfiles" until sendPendingIssueReport runs.
 */
package co.touchlab.ir;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.IOUtils;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.PackageUtils;
import co.touchlab.ir.util.Prefs;
import co.touchlab.ir.util.ThrowableUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class IssueReporter {

    /**
     * Thrown by copy once the running byte count passes the limit; saveFile catches it and deletes
     * the partly written file.
     */
    private static class FileTooBigException extends Exception{}

    /**
     * Minimum gap in milliseconds between two unforced sweeps in cleanStaleFiles.
     */
    public static final int CHECK_STALE_FILES_INTERVAL = 10000;
    /**
     * Age limit in milliseconds (90 s): an older attachment is deleted at the next sweep.
     */
    public static final int MAX_FILE_AGE = 90000;

    private static Boolean betaMode;
    private static String deviceId;
    /**
     * Time of the last sweep; starting at 0 makes the first unforced call sweep.
     */
    private static long lastFileCheck = 0;

    /**
     * One reusable 2048-byte copy buffer per thread, so concurrent copies never share a buffer and
     * repeated saves do not allocate one each time.
     */
    private static ThreadLocal<byte[]> bufferTL = new ThreadLocal<>();

    /**
     * Loads the id from Prefs on first use and caches it for the life of the process.
     */
    private static synchronized String getDeviceId(Context context){
        if(deviceId == null){
            deviceId = Prefs.getDeviceId(context);
        }

        return deviceId;
    }

    public static Prefs.Mode getMode(Context context){
        return Prefs.getMode(context);
    }

    public static Prefs.VersionStatus getVersionStatus(Context context){
        return Prefs.getVersionStatus(context);
    }

    /**
     * The limit is checked after each read but before that chunk is written. For example, with a
     * 3000-byte limit and a 5000-byte input, the first 2048-byte chunk is written, the second
     * brings the count to 4096 and throws. The output then keeps 2048 bytes and is not flushed.
     */
    private static long copy(InputStream input, OutputStream output, long fileLimit) throws IOException, FileTooBigException {
        long count = 0;
        byte[] buffer = bufferTL.get();
        if(buffer == null){
            buffer = new byte[2048];
            bufferTL.set(buffer);
        }

        int n;
        while( (n=input.read(buffer)) != -1) {
            count+=n;
            if(count > fileLimit)
                throw new FileTooBigException();
            output.write(buffer, 0, n);
        }
        output.flush();
        return count;
    }

    /**
     * Creates or truncates the target file, and closes the stream even when copy throws; the file
     * is left on disk for the caller to delete.
     */
    private static long copy(InputStream input, File out, long fileLimit) throws IOException, FileTooBigException {
        FileOutputStream outputStream = new FileOutputStream(out);
        try{
            return copy(input, outputStream, fileLimit);
        }finally{
            outputStream.close();
        }
    }

    private static void cleanStaleFiles(Context context, boolean force)
    {
        File irFilesDir = findIrFilesDir(context);

        long curTime = System.currentTimeMillis();
        // Unforced calls sweep at most once per CHECK_STALE_FILES_INTERVAL; forced calls always
        // sweep and also reset the timer.
        if(curTime - lastFileCheck > CHECK_STALE_FILES_INTERVAL || force){
            lastFileCheck = curTime;
            File[] fileList = irFilesDir.listFiles();
            // Newest files first, so the size limit drops the oldest ones
            Arrays.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                }
            });

            // The total runs over files newest first and includes files already deleted. With a
            // limit of 100 and sizes 60, 50, 30, the totals are 60, 110, 140, so the two older
            // files go while the newest stays.
            long fileTotal = 0;
            long tryFileLimit = Prefs.getAppSettings(context).getTotalFilesSize();
            for(File file:fileList){
                long fileAge = curTime - file.lastModified();

                fileTotal += file.length();

                if(fileAge > IssueReporter.MAX_FILE_AGE || fileTotal > tryFileLimit)
                    file.delete();
            }
        }
    }

    /**
     * Files are named "<fileName>.<millis or 0>.<ext>", so without a timestamp a new save replaces
     * the previous file of that name. Errors are logged, never thrown, and nothing is written
     * while the mode is inactive.
     */
    public synchronized static void saveFile(Context context, InputStream inp, String fileName, String fileExt, boolean applyTimestamp){
        try{
            if(Prefs.isModeActive(context)){
                File irFilesDir = findIrFilesDir(context);
                long nowMillis = System.currentTimeMillis();
                String filename = new StringBuilder(fileName).append(".").append(applyTimestamp ? nowMillis : 0).append(".").append(fileExt).toString();

                // The size limit depends on the extension, so "png" and "log" files can have
                // different caps.
                long fileLimit = Prefs.getAppSettings(context).getFileTypeMaxSize(fileExt);
                File saveFileObj = new File(irFilesDir, filename);
                try{
                    copy(inp, saveFileObj, fileLimit);
                }catch(FileTooBigException fx){
                    MemLog.e("saveFile:FileTooBigException", "Reached max file size for file:" + fileName + " with a limit of " + fileLimit + "bytes.", fx);
                    saveFileObj.delete();
                }

                // Throttled sweep after every save keeps the folder within the age and total-size
                // limits.
                cleanStaleFiles(context, false);
            }
        }catch(Exception exception){
            InternalLog.logException(exception);
        }
    }

    public static void saveFile(Context context, String in, String fileName, String fileExt, boolean applyTimestamp)
    {
        // Converts the string with the platform default charset.
        saveFile(context, new ByteArrayInputStream(in.getBytes()),fileName, fileExt, applyTimestamp);
    }

    public static void saveJson(Context context, String in, String fileName, boolean applyTimestamp){
        saveFile(context, in, fileName, "json", applyTimestamp);
    }

    public static void saveXml(Context context, String in, String fileName, boolean applyTimestamp){
        saveFile(context, in, fileName, "xml", applyTimestamp);
    }

    public static void saveTxt(Context context, String in, String fileName, boolean applyTimestamp){
        saveFile(context, in, fileName, "txt", applyTimestamp);
    }

    /**
     * Returns false only when the database cannot be opened or closed. A true result means the
     * stream reached saveFile, which may still skip it when the mode is inactive, or log its own
     * failure.
     */
    public static boolean saveDatabase(Context context, String dataBaseName, boolean applyTimestamp){
        FileInputStream inp = null;
        try{
            File databaseFile = context.getDatabasePath(dataBaseName);
            inp = new FileInputStream(databaseFile);
            saveFile(context, inp, dataBaseName, "db", applyTimestamp);
        }catch(Exception fx){
            InternalLog.logException(fx);
            return false;
        } finally{
            try
            {
                if(inp != null)
                    inp.close();
            }
            catch (Exception e)
            {
                InternalLog.logException(e);
                return false;
            }
        }

        return true;
    }

    /**
     * Captures the activity's content view, the part under the window decor.
     */
    public static void saveScreenshot(Activity context, String fileName, boolean usePng, boolean applyTimestamp){

        View contentView = context.getWindow().getDecorView().findViewById(android.R.id.content);
        saveViewScreenshot(context, fileName, usePng, applyTimestamp, contentView);
    }

    /**
     * An already enabled drawing cache is used and left in place; otherwise a temporary cache is
     * built and destroyed after saving, so the view's cache state ends as it began.
     */
    public static void saveViewScreenshot(Context context, String fileName, boolean usePng, boolean applyTimestamp, View view) {

        Bitmap bitmap;

        if(view.isDrawingCacheEnabled()){
            bitmap = view.getDrawingCache();
            saveBitmap(context, bitmap, fileName, usePng, applyTimestamp);
        }else{
            view.buildDrawingCache();
            bitmap = view.getDrawingCache();
            saveBitmap(context, bitmap, fileName, usePng, applyTimestamp);
            view.destroyDrawingCache();
        }
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String fileName, boolean usePng, boolean applyTimestamp) {
        try{
            // The bitmap is first compressed into a cache-dir temp file named by the current
            // millis, then streamed through saveFile so the per-type size limit applies.
            File f = new File(context.getCacheDir(), System.currentTimeMillis()+(usePng ? ".png" : ".jpg"));
            FileOutputStream imgOut = new FileOutputStream(f);
            try{
                if(usePng)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, imgOut);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imgOut);
            }catch(RuntimeException e){
                imgOut.close();
                f.delete();
                throw e;
            }
            imgOut.close();
            FileInputStream imageInput = new FileInputStream(f);
            saveFile(context, imageInput, fileName, usePng ? "png" : "jpg", applyTimestamp);
            imageInput.close();
            f.delete();
        }catch (Exception x){
            InternalLog.logException(x);
        }
    }

    /**
     * Creates the attachment folder on demand, so callers can always list or write into it.
     */
    private static File findIrFilesDir(Context context){
        File irFilesDir = new File(context.getFilesDir(), "irfiles");
        if(!irFilesDir.exists())
            irFilesDir.mkdirs();
        return irFilesDir;
    }

    private static File findPendingIrFilesDir(Context context){
        File pendingIrFilesDir = new File(context.getFilesDir(), "pendingirfiles");
        if(!pendingIrFilesDir.exists())
            pendingIrFilesDir.mkdirs();
        return pendingIrFilesDir;
    }

    /**
     * A null varargs array yields an empty list, so the list overloads never get null from these
     * wrappers.
     */
    private static ArrayList<IssueParam> buildParamList(IssueParam[] params)
    {
        ArrayList<IssueParam> outputParams;
        if(params == null)
        {
            outputParams = new ArrayList<IssueParam>(0);
        }
        else
        {
            outputParams = new ArrayList<IssueParam>(params.length);
            for(IssueParam p:params)
            {
                outputParams.add(p);
            }
        }
        return outputParams;
    }

    public synchronized static void checkStatus(Context context, IssueParam... issueParamArr)
    {
        checkStatus(context, buildParamList(issueParamArr));
    }

    public synchronized static void checkStatus(Context context, List<IssueParam> params)
    {
        UploadManagerService.callMeCheck(context, params);
    }

    public synchronized static void sendIssueReport(Context context, boolean forceIssueReport, String description, Throwable throwable, IssueParam... issueParamArr)
    {
        sendIssueReport(context, forceIssueReport, description, throwable, buildParamList(issueParamArr));
    }

    /**
     * The random UUID serves as both the report id and the name of the report's directory.
     */
    public synchronized static void sendIssueReport(Context context, boolean forceIssueReport, String description, Throwable throwable, List<IssueParam> params)
    {
        String fileName = UUID.randomUUID().toString();

        File issueDirectory = IssueReportUtils.createIssueDirectory(context, fileName);
        IssueReport issueReport = prepareIssueReport(context, forceIssueReport, issueDirectory, fileName, throwable, params);
        shipIt(context, description, issueDirectory, issueReport);
    }

    public synchronized static IssueReport pendingIssueReport(Context context, boolean forceIssueReport, Throwable throwable, IssueParam... issueParamArr)
    {
        return pendingIssueReport(context, forceIssueReport, throwable, buildParamList(issueParamArr));
    }

    public synchronized static IssueReport pendingIssueReport(Context context, boolean forceIssueReport, Throwable throwable, List<IssueParam> params)
    {
        String fileName = UUID.randomUUID().toString();

        // Empties the pending folder first, so only the latest pending report's files survive;
        // earlier staged attachments are discarded.
        File pendingDirectory = findPendingIrFilesDir(context);
        for(File f : pendingDirectory.listFiles())
        {
            f.delete();
        }

        return prepareIssueReport(context, forceIssueReport, pendingDirectory, fileName, throwable, params);
    }

    /**
     * Meant for a report returned by pendingIssueReport: its reportId names the new directory, and
     * the staged files are moved there before shipping.
     */
    public synchronized static void sendPendingIssueReport(Context context, IssueReport issueReportArg, String description)
    {
        File pendingDirectory = findPendingIrFilesDir(context);
        File issueDirectory = IssueReportUtils.createIssueDirectory(context, issueReportArg.reportId);
        moveAllFiles(pendingDirectory, issueDirectory);
        shipIt(context, description, issueDirectory, issueReportArg);
    }

    private static void shipIt(Context context, String description, File issueDirectory, IssueReport issueReport)
    {
        try
        {
            // A non-null description replaces whatever the report already carries; null keeps it.
            if(description != null)
                issueReport.description = description;

            byte[] irData = issueReport.toJson().getBytes();
            File irDataFile = IssueReportUtils.createIssueReportDataFile(issueDirectory);
            IOUtils.copy(irData, irDataFile);

            if(issueDirectory != null)
                UploadManagerService.callMe(context, issueDirectory);
        }
        catch (Exception x)
        {
            InternalLog.logException(x);
        }
    }

    /**
     * Returns null when package info cannot be loaded, when the mode is inactive and not forced,
     * or on any exception. In those cases the attachments stay in irfiles.
     */
    private synchronized static IssueReport prepareIssueReport(Context context, boolean forceIssueReport, File issueDirectory, String fileName, Throwable throwable, List<IssueParam> params)
    {
        IssueReport issueReport = null;
        try
        {
            String packageName = context.getPackageName();
            PackageInfo pInfo = PackageUtils.loadPackageInfo(context);
            if(pInfo == null)
            {
                return null;
            }

            String stackTrace = null;
            String shortTrace = null;
            if(throwable != null)
            {
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                // Keeps the full printed stack trace; hashThrowable supplies a shorter hash
                // alongside it.
                throwable.printStackTrace(printWriter);
                printWriter.close();
                stackTrace = writer.toString();

                shortTrace = ThrowableUtils.hashThrowable(throwable);
            }

            // Snapshot of the in-memory log, taken before the sweep and before the report is
            // built.
            String logcat = MemLog.getInstance().toString();

            // Forced sweep so expired or over-limit attachments are deleted before being moved
            // into the report.
            cleanStaleFiles(context, true);

            if(forceIssueReport || Prefs.isModeActive(context))
            {
                issueReport = new IssueReport();
                issueReport.reportId = fileName;
                issueReport.packageName = packageName;
                issueReport.version = pInfo.versionCode;

                if(stackTrace != null){
                    issueReport.stackTrace = stackTrace;
                }

                if(shortTrace != null){
                    issueReport.stackHash = shortTrace;
                }

                // The log goes through saveFile, so it is stored only while the mode is active; a
                // forced report with an inactive mode carries no log file.
                if(logcat != null){
                    saveFile(context, new ByteArrayInputStream(logcat.getBytes()), "log", "log", true);
                }

                issueReport.language = Locale.getDefault().getDisplayLanguage();
                issueReport.timeZone = TimeZone.getDefault().getDisplayName();
                issueReport.buildProduct = Build.PRODUCT;
                issueReport.buildManu = Build.MANUFACTURER;
                issueReport.buildVersion = Build.VERSION.RELEASE;
                issueReport.buildSdk = Build.VERSION.SDK_INT;
                issueReport.deviceId = getDeviceId(context);

                if(params != null)
                {
                    for(IssueParam p:params)
                    {
                        issueReport.addIssueParam(p.getName(), p.getValue());
                    }
                }

                // The move runs after the log is saved, so the log travels with the other
                // attachments.
                File irFilesDir = findIrFilesDir(context);
                moveAllFiles(irFilesDir, issueDirectory);
            }
        }
        catch (Exception x)
        {
            InternalLog.logException(x);
            issueReport = null;
        }

        return issueReport;
    }

    /**
     * Moves each file by rename.
     */
    private static void moveAllFiles(File inputDirectory, File outputDirectory)
    {
        // Each file is moved by rename; a file whose rename fails stays in the input directory.
        File[] files = inputDirectory.listFiles();
        for(File irFile:files)
        {
            irFile.renameTo(new File(outputDirectory, irFile.getName()));
        }
    }
}
