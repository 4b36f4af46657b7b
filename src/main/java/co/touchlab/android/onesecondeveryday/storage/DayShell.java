/*
 * Pairs a day-folder title with either its local folder or its Drive folder id, plus an optional
 * loaded Day; the title also serves as the numeric day id.
 */
package co.touchlab.android.onesecondeveryday.storage;

import co.touchlab.android.onesecondeveryday.tasks.data.Day;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;

import java.io.File;

public class DayShell
{
    public final String dayTitle;
    public File localFolder;
    public Day dayLoaded;
    public DriveId remoteFolderID;

    public DayShell(String dayTitle, File folder)
    {
        this.dayTitle = dayTitle;
        this.localFolder = folder;
    }

    public DayShell(String dayTitle, DriveFolder folder)
    {
        this.dayTitle = dayTitle;
        if(folder != null)
        {
            remoteFolderID = folder.getDriveId();
        }

        else
        {
            remoteFolderID = null;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException when the title is not a plain integer.
     */
    public int getId()
    {
        return Integer.parseInt(dayTitle);
    }
}
