package co.touchlab.android.onesecondeveryday.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Helper class for BroadcastReceivers that require a wakelock. Define your receiver:
 *
 * <pre><code>
 * public class EntityCheckReceiver extends WakeLockBroadcastReceiver {
 *
 *  \@Override
 *  protected void onReceiveWithLock(Context context, Intent intent) {
 *      // you can implement your logic here
 *  }
 * }
 * </code></pre>
 *
 */
public abstract class WakeLockBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A partial wake lock keeps the CPU running while the screen may turn off.
        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
        wl.acquire();
        try {
            onReceiveWithLock(context, intent);
        } finally {
            // Runs in finally so it happens even if onReceiveWithLock throws. Releasing a lock
            // that is not held throws, so it is released only when held.
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    /**
     * Tag of the wake lock, shown in system power diagnostics.
     */
    static final String NAME = "co.touchlab.android.onesecondeveryday.util.WakeLockBroadcastReceiver";

    /**
     * Implemented in subclass to do the actual work for every received intent. A held
     * wake lock is released by this receiver after this method returns.
     *
     * @param context a Context object
     * @param intent Intent with which the receiver was started
     */

    protected abstract void onReceiveWithLock(Context context, Intent intent);
}
