/*
 * Sends issue reports and status checks from the issue-reporter library to a local StubServer,
 * started once for the class, and inspects what it stores. Robolectric does not run started
 * services by itself, so runService builds UploadManagerService from the app's next queued intent.
 * waitFor polls because the upload completes after startCommand returns.
 */
package co.touchlab.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.Prefs;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubserver.StubServer;

/** Reports and status checks of the issue-reporter library reach the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IssueReporterTest
{
    private static StubServer server;
    private static File received;

    @BeforeClass
    public static void server() throws Exception
    {
        File data = Files.createTempDirectory("ir-data").toFile();
        // The status the server returns for this app's package: mode Hold and version status
        // Production, which the first test later expects.
        Files.write(new File(data, "app-status.json").toPath(),
                ("{\"co.touchlab.android.onesecondeveryday\": {\"mode\": \"Hold\", \"versionStatus\": \"Production\","
                        + " \"latestVersion\": 206300}}").getBytes("UTF-8"));
        received = Files.createTempDirectory("ir-received").toFile();
        server = new StubServer();
        // Port 0 lets the server take any free port, read back with getPort for the URLs below.
        server.start(0, data, received);
        System.setProperty("ir.message.url", "http://127.0.0.1:" + server.getPort());
        System.setProperty("ir.upload.url", "http://127.0.0.1:" + server.getPort() + "/irupload");
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    /**
     * Takes the next service intent the app queued, failing if there is none, and runs onCreate
     * and onStartCommand on a service built from it.
     */
    private static UploadManagerService runService(Application app)
    {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        return Robolectric.buildService(UploadManagerService.class, started).create().startCommand(0, 1).get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Up to 500 tries 20 ms apart, about 10 seconds; the final assert fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !condition.call(); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void reportWithTwoFilesArrivesAsOneZipAndStatusCheckSetsTheMode() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        IssueReporter.saveJson(app, "{\"a\":1}", "state", false);
        IssueReporter.saveTxt(app, "some notes", "notes", false);
        // The value holds a quote and a newline, to show they survive the trip through the
        // report's JSON.
        IssueReporter.sendIssueReport(app, false, "it broke", new IllegalStateException("boom"),
                new IssueParam("screen", "said \"hi\"\nthen broke"));
        runService(app);

        File reports = new File(received, "reports");
        // One send arrives as one zip holding the report and both saved files.
        waitFor(() -> reports.listFiles() != null && reports.listFiles().length == 1);
        List<String> names = new ArrayList<String>();
        JSONObject report;
        try (ZipFile zip = new ZipFile(reports.listFiles()[0]))
        {
            for (ZipEntry e : java.util.Collections.list(zip.entries()))
            {
                names.add(e.getName());
            }
            // The report itself is the JSON in the entry named ir.
            report = new JSONObject(new String(zip.getInputStream(zip.getEntry("ir")).readAllBytes(), "UTF-8"));
        }
        assertEquals("said \"hi\"\nthen broke", report.getJSONArray("issueParams").getJSONObject(0).getString("value"));
        assertTrue(names.toString(), names.contains("state.0.json"));
        // Only the start and end of the text file's name are checked.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("notes.") && n.endsWith(".txt")));
        assertTrue(names.toString(), names.contains("ir"));

        assertEquals(Prefs.Mode.Active, IssueReporter.getMode(app));
        IssueReporter.checkStatus(app);
        runService(app);
        // The mode is stored before the version status, so the test waits for both.
        waitFor(() -> IssueReporter.getMode(app) == Prefs.Mode.Hold
                && IssueReporter.getVersionStatus(app) == Prefs.VersionStatus.Production);
    }

    /** The server fails to store the report (it answers 500): the zip stays and the next run sends it. */
    @Test
    public void reportTheServerFailsToKeepIsSentOnTheNextRun() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File reports = new File(received, "reports");
        File aside = new File(received, "aside");
        // A plain file where the reports folder was keeps the server from storing the upload, the
        // failure this test needs.
        reports.renameTo(aside);
        assertTrue(reports.createNewFile());
        IssueReporter.sendIssueReport(app, true, "it broke", new IllegalStateException("boom"));
        UploadManagerService service = runService(app);
        // The service stops itself once the failed upload is over.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The zip is still kept locally.
        File[] kept = IssueReportUtils.findAllIssueReports(app);
        assertEquals(1, kept.length);
        assertTrue(kept[0].getName().endsWith(".zip"));

        // Puts the reports folder back; when there was none to move aside, only the blocking file
        // is removed.
        assertTrue(reports.delete() && (!aside.exists() || aside.renameTo(reports)));
        File arrived = new File(reports, kept[0].getName());
        // This explicit start queues the intent that runService then picks up.
        app.startService(new Intent(app, UploadManagerService.class));
        runService(app);
        // Done when the zip has arrived under its own name and the local copy is gone.
        waitFor(() -> arrived.isFile() && !kept[0].exists());
        // Removes the arrived zip so no extra file stays in the reports folder.
        assertTrue(arrived.delete());
    }
}
