package co.touchlab.android.onesecondeveryday;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;

import co.touchlab.android.onesecondeveryday.util.SystemUiHider;

public class BaseVideoActivity extends BaseSecondaryActivity implements SystemUiHider.OnVisibilityChangeListener
{
	/**
	 * The flags to pass to {@link SystemUiHider#getInstance}.
	 */
	protected static final int HIDER_FLAGS = 6;

	/**
	 * The instance of the {@link SystemUiHider} for this activity.
	 */
	private SystemUiHider mSystemUiHider;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected SystemUiHider initSystemUiHider(View anchorView)
	{
		// Set up an instance of SystemUiHider to control the system UI for
		// this activity.
		mSystemUiHider = SystemUiHider.getInstance(this, anchorView, HIDER_FLAGS);

		mSystemUiHider.setup().setOnVisibilityChangeListener(this);
		return mSystemUiHider;
	}

	protected void delayedHide(int delayMillis)
	{
		// Clearing any pending hide first means repeated calls restart the countdown, so only the
		// last delay applies.
		mHandler.removeCallbacks(mHideRunnable);
		mHandler.postDelayed(mHideRunnable, delayMillis);
	}

	protected static final int AUTO_HIDE_DELAY_MILLIS = 1000;
	/**
	 * On change listener from the {@link SystemUiHider}.
	 */
	@Override
	public void onVisibilityChange(boolean visible)
	{
		ActionBar ab = getSupportActionBar();
		// The action bar follows the system UI visibility. The isShowing checks skip calls that
		// would not change anything.
		if (visible && !ab.isShowing()) {
			ab.show();
		}
		else if (!visible && ab.isShowing()) {
			ab.hide();
		}
	}

	private Runnable mHideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// initSystemUiHider must have run before any delayedHide, because the hider is only
			// set there.
			mSystemUiHider.hide();
		}
	};
}
