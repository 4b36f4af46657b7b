/*
 * Holds the relogin action name and the event that driveConnect posts for unknown Drive connection
 * errors.
 */
package co.touchlab.android.onesecondeveryday.tasks.drive;

import co.touchlab.android.threading.tasks.Task;

public abstract class AbstractDriveTaskOld extends Task {

    public static final String RELOGIN = "RELOGIN";

    public static class UnknownDriveErrorEvent {}
}
