package co.touchlab.android.onesecondeveryday.tasks.drive;

/**
 * Event bus message for a timeline task that failed; the text is meant to be shown to the user.
 */
public class ErrorEvent {
    private final String error;

    public ErrorEvent(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
