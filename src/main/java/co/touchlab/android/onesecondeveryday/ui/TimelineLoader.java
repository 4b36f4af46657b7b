/*
 * Loads the timeline list on a background thread through the AsyncTaskLoader lifecycle and caches
 * the latest result in mData. onStartLoading redelivers the cached list at once and forces a load
 * when there is no cache or when the ContentObserver's onContentChanged has flagged a change.
 * deliverResult swaps in the new list, passes it on only while the loader is started and then
 * releases resources for the list it replaced. onReset and onCanceled release resources too.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import java.util.ArrayList;
import java.util.List;

public class TimelineLoader extends AsyncTaskLoader<List<Timeline>> {

    private static final String TAG = "TimelineLoader";

    private List<Timeline> mData;
    private Context mContext;
    private boolean mReturnAllEntries;
    /**
     * The Handler is bound to the looper of the constructing thread, so onChange runs there.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            TouchlabLog.d(TimelineLoader.class, "ContentObserver.onChange");
            onContentChanged();
        }
    };


    private static final long LIMIT = 4l;

    public TimelineLoader(Context context, boolean returnAllEntries) {
        super(context);
        mContext = context;
        mReturnAllEntries = returnAllEntries;
    }

    @Override
    public List<Timeline> loadInBackground() {
        Debug.i("loadInBackground: Loading Timelines");
        List<Timeline> timelines = getTimelinesList();
        Debug.i("loadInBackground: Timelines loaded");
        return timelines;
    }

    @Override
    public void deliverResult(List<Timeline> data) {
        // A result that arrives after a reset is not kept or delivered; its resources are released
        // straight away.
        if (isReset()) {
            onReleaseResources(data);
            return;
        }

        List<Timeline> oldData = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // The old list is released only after the new one is delivered, and never when the same
        // list is delivered again, as onStartLoading does with mData.
        if (oldData != null && oldData != data) {
            onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        if (mObserver == null) {
        }
        // takeContentChanged also clears the flag, so a single change causes a single reload.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load before dropping the cached list, so a load that finishes later
        // is caught by the isReset check in deliverResult.
        onStopLoading();
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(List<Timeline> data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    private List<Timeline> getTimelinesList() {
        // Builds a new list on each call, so each delivered result is a distinct object.
        List<Timeline> timelines = new ArrayList<>();

        return timelines;
    }

    /**
     * Unregisters the observer and nulls it, so only the first call has any effect and later
     * content changes no longer reach this loader; the data argument is not used.
     */
    protected void onReleaseResources(List<Timeline> data) {
        if (mObserver != null) {
            getContext().getContentResolver()
                    .unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
