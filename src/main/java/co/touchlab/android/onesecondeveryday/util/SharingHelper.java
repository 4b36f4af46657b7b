package co.touchlab.android.onesecondeveryday.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.touchlab.android.onesecondeveryday.R;

public class SharingHelper {
    private SharingHelper() {
    }

    /**
     * For use outside an activity (e.g. a notification action): the chooser starts a new task.
     */
    public static Intent createShareVideoChooser(Context context, Uri uri) {
        return createShareVideoChooser(context, uri, false);
    }

    /**
     * A chooser that sends the video at uri as video/mp4. Pass fromActivity false when the
     * chooser is not started by an activity, so it gets a task of its own.
     */
    public static Intent createShareVideoChooser(Context context, Uri uri, boolean fromActivity) {
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, context.getString(R.string.share_using));
        if (!fromActivity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return chooser;
    }
}
