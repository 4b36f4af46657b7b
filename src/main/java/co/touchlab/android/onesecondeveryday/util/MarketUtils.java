package co.touchlab.android.onesecondeveryday.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class MarketUtils {
    private MarketUtils() {
    }

    /**
     * Opens this app's page in the store app, or in the browser when no store app is installed.
     */
    public static void askForReview(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            catch (ActivityNotFoundException ignored) {
                // Nothing can show the page; there is nothing else to offer.
            }
        }
    }
}
