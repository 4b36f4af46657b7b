package co.touchlab.android.onesecondeveryday.data;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 *
 * This class is used by Loaders that don't return Cursors.
 */
public abstract class AbstractBasicItemLoader<Z> extends AsyncTaskLoader<Z>
{
	public static final String TAG = "AbstractBasicItemLoader";

	/**
	 * Last delivered result. Null means nothing is loaded, so a load that returns null is repeated
	 * on every start.
	 */
	Z lastData = null;

	public AbstractBasicItemLoader(Context context) {
		super(context);
	}

	@Override
	public Z loadInBackground() {
		return loadData();
	}

	@Override
	public void deliverResult(Z data) {
		// Results that arrive after reset are dropped.
		if (isReset()) {
			return;
		}

		lastData = data;

		// While stopped the result is only cached; onStartLoading delivers it later.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastData != null) {
			deliverResult(lastData);
		}

		// Reload if the content changed or nothing has been loaded yet
		if (takeContentChanged() || lastData == null) {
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

		lastData = null;
	}

	protected abstract Z loadData();
}
