/*
 * Lets the user settle calendar merge conflicts, which arrive as a Gson JSON list in the launch
 * intent. If the intent or that extra is missing, the activity finishes without building any
 * views. The adapter reports each selection change. Once every conflict has an action, the done
 * button is unlocked and tinted. Pressing it then hands the adapter's items to
 * ContinueMergingTask.runSync and closes the screen.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import co.touchlab.android.onesecondeveryday.tasks.sync.CalendarSequenceMerger;
import co.touchlab.android.onesecondeveryday.tasks.sync.ContinueMergingTask;
import co.touchlab.android.onesecondeveryday.ui.MergeConflictsAdapter;
import co.touchlab.android.onesecondeveryday.widget.HUNController;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Merging conflict resolver
 */
public class ConflictResolverActivity extends BaseSecondaryActivity
{
	public static final String CONFLICTS_EXTRA_KEY = "conflicts_extra_key";
	/**
	 * Must equal the id used when the conflicts notification is posted, because onCreate cancels
	 * by this id.
	 */
	public static final int CONFLICTS_NOTIFICATION_ID = 10000;

	private HUNController mHunController;
	private RecyclerView mList;
	private LinearLayout mDoneButton;
	private MergeConflictsAdapter mAdapter;
	/**
	 * Set only when every action is selected; nothing here sets it back, so the done button stays
	 * enabled afterwards.
	 */
	private boolean mIsResolvingDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelled before the extras are checked, so the notification goes away even when the
		// screen finishes at once.
		notificationManager.cancel(CONFLICTS_NOTIFICATION_ID);

		Intent launchIntent = getIntent();
		if (null == launchIntent)
		{
			finish();
		}
		else
		{
			String conflictsJson = launchIntent.getStringExtra(CONFLICTS_EXTRA_KEY);
			if (null == conflictsJson)
			{
				finish();
			}
			else
			{
				// A TypeToken keeps the element type that erasure would drop, so Gson builds
				// CalendarConflict objects rather than maps.
				Type listType = new TypeToken<ArrayList<CalendarSequenceMerger.CalendarConflict>>(){}.getType();
				List<CalendarSequenceMerger.CalendarConflict> items = new Gson().fromJson(conflictsJson, listType);

				setContentView(R.layout.activity_conflict_resolver);
				setTitle(R.string.merging_title);
				mHunController = new HUNController(getWindow().getDecorView().getRootView());
				mHunController.setPersistent(true);
				mHunController.setState(HUNController.State.Error);
				mHunController.setText(getString(R.string.merging_top_text));

				mList = (RecyclerView) findViewById(R.id.rconflict_list);
				mDoneButton = (LinearLayout) findViewById(R.id.rconflict_done);
				mDoneButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Taps before all actions are chosen do nothing.
						if (mIsResolvingDone)
						{
							ContinueMergingTask.runSync(ConflictResolverActivity.this, mAdapter.getItems());
							finish();
						}
					}
				});
				mAdapter = new MergeConflictsAdapter(this, items, new MergeConflictsAdapter.OnSelectionChangedListener()
				{
					@Override
					public void onSelectionChanged()
					{
						if (mAdapter.areAllActionsSelected())
						{
							mIsResolvingDone = true;
							mDoneButton.setBackgroundColor(getResources().getColor(R.color.main_orange));
						}
					}
				});
				mList.setLayoutManager(new LinearLayoutManager(this));
				mList.setAdapter(mAdapter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The adapter is released on every stop and destroyed only in onDestroy.
		mAdapter.release();
	}

	@Override
	protected void onDestroy()
	{
		mAdapter.destroy();
		super.onDestroy();
	}
}
