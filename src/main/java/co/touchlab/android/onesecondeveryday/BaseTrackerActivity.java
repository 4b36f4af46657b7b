package co.touchlab.android.onesecondeveryday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.threading.eventbus.EventBusExt;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * Base of the app's screens. Each start is reported as a screen view (when the user allows
 * tracking). A screen with onEvent methods is on the default event bus from its creation until
 * it is destroyed; events that arrive while it is stopped are for it to ignore (isStopped()).
 * While a screen is visible, a RELOGIN broadcast from the Drive tasks (Drive wants the user to
 * sign in again) sends the user back to the login screen.
 */
public class BaseTrackerActivity extends AppCompatActivity
{
    private boolean mStopped = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On the bus from creation too: a task queued in a screen's onCreate may finish before
        // onStart, and its result must not be lost.
        registerOnBus();
    }

    private final BroadcastReceiver mReloginReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            TouchlabLog.w(BaseTrackerActivity.class, "Drive sign-in needed, back to the login screen");
            startActivity(new Intent(BaseTrackerActivity.this, GoogleDriveLoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
        mStopped = false;
        registerOnBus();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloginReceiver, new IntentFilter(AbstractDriveTask.RELOGIN));
        trackScreen();
    }

    @Override
    protected void onStop()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloginReceiver);
        mStopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        EventBus bus = EventBusExt.getDefault();
        if (bus.isRegistered(this))
        {
            bus.unregister(this);
        }
        super.onDestroy();
    }

    /**
     * True from onStop until the next onStart, and before the first start.
     */
    public boolean isStopped()
    {
        return mStopped;
    }

    /**
     * A screen that registered itself already is left as it is.
     */
    private void registerOnBus()
    {
        EventBus bus = EventBusExt.getDefault();
        if (bus.isRegistered(this))
        {
            return;
        }
        try
        {
            bus.register(this);
        }
        catch (EventBusException e)
        {
            // The screen has no onEvent methods: there is nothing to deliver to it.
            TouchlabLog.d(getClass(), "Not on the event bus: " + e.getMessage());
        }
    }

    private void trackScreen()
    {
        if (!TouchlabLog.isTrackingEnabled(this) || !(getApplication() instanceof OseApplication))
        {
            return;
        }
        Tracker tracker = ((OseApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
