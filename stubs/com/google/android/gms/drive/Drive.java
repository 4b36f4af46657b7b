// Stand-in for Google Play services' Drive: a small working replacement written from its callers.
// API constants and entry points of the Drive stand-in, which keeps folders, files and contents on this machine
// under the folder named by the system property "gms.drive.dir" (see LocalDriveStore).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive
{
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();
    public static final DrivePreferencesApi DrivePreferencesApi = new DrivePreferencesApi();

    private Drive()
    {
    }
}
