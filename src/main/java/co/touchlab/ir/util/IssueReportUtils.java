/*
 * Locates pending issue reports on internal storage. Reports live under an "ir" directory in the
 * app's files directory, each as a PENDING_-prefixed folder or zip.
 */
package co.touchlab.ir.util;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

public class IssueReportUtils {
    public static final String ISSUE_DIR_PREFIX = "PENDING_";

    public static File issueReportDirectory(Context context){
        File filesDir = context.getFilesDir();
        File ir = new File(filesDir, "ir");
        if(!ir.exists())
            ir.mkdirs();

        // Returns null when mkdirs could not create the directory, so callers must check for null.
        if(!ir.exists())
            ir = null;
        return ir;
    }

    public static File[] findAllIssueReports(Context context){
        File irDir = issueReportDirectory(context);
        // Keeps only PENDING_ entries that are directories or .zip files. Returns null when the
        // report directory is unavailable.
        return irDir != null
                ? irDir.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return file.exists() && (file.isDirectory() || file.getName().endsWith(".zip"))
                                            && file.getName().startsWith(ISSUE_DIR_PREFIX);
                                }
        })
                : null;
    }

    public static File createIssueDirectory(Context context, String key) {
        File file = new File(issueReportDirectory(context), ISSUE_DIR_PREFIX +key);
        file.mkdirs();
        return file;
    }

    /**
     * Only builds the path of the data file inside a report directory; nothing is created on disk.
     */
    public static File createIssueReportDataFile(File issueReportDir) {
        return new File(issueReportDir, "ir");
    }
}
