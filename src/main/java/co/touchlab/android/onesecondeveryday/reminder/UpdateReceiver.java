/*
 * Broadcast receiver whose onReceive is empty, so every broadcast it gets is accepted and ignored.
 */
package co.touchlab.android.onesecondeveryday.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
