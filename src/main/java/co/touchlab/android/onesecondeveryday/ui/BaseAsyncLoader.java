package co.touchlab.android.onesecondeveryday.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Support-library loader that caches its last result (the same logic as AbstractBasicItemLoader)
 * and reloads when the local broadcast named by getBroadcastString() is sent (see BroadcastSender).
 */
public abstract class BaseAsyncLoader<T> extends AsyncTaskLoader<T> {
    /**
     * Last delivered result. Null means nothing is loaded, so a load that returns null is repeated
     * on every start.
     */
    T lastData = null;

    private BroadcastReceiver mReceiver;

    public BaseAsyncLoader(Context context) {
        super(context);
    }

    /**
     * Action of the local broadcast that marks this loader's data as changed.
     */
    protected abstract String getBroadcastString();

    @Override
    public void deliverResult(T data) {
        // Results that arrive after reset are dropped.
        if(isReset()) {
            return;
        }

        lastData = data;

        // While stopped the result is only cached; onStartLoading delivers it later.
        if(isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if(mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mReceiver, new IntentFilter(getBroadcastString()));
        }

        if(lastData != null) {
            deliverResult(lastData);
        }

        // Reload if the content changed or nothing has been loaded yet
        if(takeContentChanged() || lastData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if(mReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        lastData = null;
    }
}
