/*
 * Turns sync-status broadcasts into event-bus events using an integer progress extra. A negative
 * value, or a missing key (read as -1), posts a start event. A value from 0 to 100 posts a
 * progress update, and DONE_PROGRESS_VALUE posts a finish event. Other values, and intents with no
 * extras at all, post nothing.
 */
package co.touchlab.android.onesecondeveryday.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.touchlab.android.onesecondeveryday.events.SyncFinishedEvent;
import co.touchlab.android.onesecondeveryday.events.SyncStartedEvent;
import co.touchlab.android.onesecondeveryday.events.SyncStatusChangedEvent;
import co.touchlab.android.threading.eventbus.EventBusExt;

public class SyncStatusReceiver extends BroadcastReceiver {

  public static final String PROGRESS_KEY = "progress_key";
  public static final String SYNC_STATUS_ACTION = "sync_status_reciever_action";
  /**
   * This value lies outside 0..100, so a finish signal never also posts a progress event.
   */
  public static final int DONE_PROGRESS_VALUE = Integer.MAX_VALUE;

  @Override
  public void onReceive(Context context, Intent intent) {

    Bundle b = intent.getExtras();

    if (b != null) {
      int progress = b.getInt(PROGRESS_KEY, -1);

      if (progress < 0) {
        EventBusExt.getDefault().post(new SyncStartedEvent());
      }

      if (progress >= 0 && progress <= 100) {
        EventBusExt.getDefault().post(new SyncStatusChangedEvent(progress));
      }

      if (progress == DONE_PROGRESS_VALUE) {
        EventBusExt.getDefault().post(new SyncFinishedEvent());
      }
    }
  }
}
