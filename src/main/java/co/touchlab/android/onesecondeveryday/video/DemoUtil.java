package co.touchlab.android.onesecondeveryday.video;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Helpers for the player screen.
 */
public final class DemoUtil {
    private DemoUtil() {
    }

    /**
     * Installs a cookie manager that keeps cookies of the server that set them, unless the process
     * already has one.
     */
    public static void setDefaultCookieManager() {
        if (CookieHandler.getDefault() == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
        }
    }
}
