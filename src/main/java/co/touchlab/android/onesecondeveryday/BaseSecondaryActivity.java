/*
 * Base for secondary screens: sets the action bar to show its title and an up arrow, and handles
 * the home item by popping the fragment back stack first, otherwise navigating up to a parent
 * intent. The parent comes from the three-argument initActionBar, falling back to MainActivity
 * when none was given.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

public class BaseSecondaryActivity extends BaseTrackerActivity
{
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_ICON = "icon";

	private Intent mUpIntent;

	protected void initActionBar(String title, int icon)
	{
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// A null title leaves the action bar's current title in place.
		if(title != null)
			ab.setTitle(title);
	}

	protected void initActionBar(String title, int icon, Intent parentIntent)
	{
		mUpIntent = parentIntent;
		initActionBar(title, icon);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				// Home first unwinds one back stack entry; only when none is left does it navigate
				// up.
				if(!getFragmentManager().popBackStackImmediate()) {
					handleUp();
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void handleUp()
	{
		if(mUpIntent == null)
			mUpIntent = new Intent(this, MainActivity.class);

		// If the parent isn't in this task, rebuild its parent stack in a new task and finish this
		// activity; otherwise navigate up within the task.
		if (NavUtils.shouldUpRecreateTask(this, mUpIntent)) {
			TaskStackBuilder.create(this)
					.addNextIntentWithParentStack(mUpIntent)
					.startActivities();
			finish();
		}
		else {
			NavUtils.navigateUpTo(this, mUpIntent);
		}
	}
}
