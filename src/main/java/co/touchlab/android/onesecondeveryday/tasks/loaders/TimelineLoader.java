/*
 * Loads all timelines from the file system, sorted by most recent access, and in list mode
 * attaches each timeline's clip count. Outside list mode it logs the total clip count to Flurry
 * once per app version. It then appends the manage-timeline entry from TimelineNavAdapter as the
 * last element.
 */
package co.touchlab.android.onesecondeveryday.tasks.loaders;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.ui.TimelineNavAdapter;
import co.touchlab.android.onesecondeveryday.util.FlurryHelper;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimelineLoader extends AbstractFSLoader<List<Timeline>>
{

	/**
	 * True for list mode; the EventBus constructor leaves it false, which takes the path that
	 * appends the manage entry.
	 */
	private boolean forList;
	private Context mContext;

	public TimelineLoader(Context context, boolean forList)
	{
		super(context);
		this.forList = forList;
		mContext = context;
	}

	public TimelineLoader(Context context, EventBus eventBus)
	{
		super(context, eventBus);
		mContext = context;
	}

	@Override
	protected boolean handleError(Exception e)
	{
		return false;
	}

	@Override
	protected List<Timeline> findFSContent()
	{
		List<Timeline> timelines = AbstractFSTask.findTimelines(mContext);
        // Most recently accessed first
        Collections.sort(timelines, new Comparator<Timeline>(){
            @Override
            public int compare(Timeline lhs, Timeline rhs) {
                // Sorts by lastAccessed in descending order: with lhs=5 and rhs=9, 9<5 is false
                // and the values differ, so it returns 1 and rhs is placed first.
                return rhs.lastAccessed < lhs.lastAccessed ? -1 : (rhs.lastAccessed == lhs.lastAccessed ? 0 : 1);
            }
        });
		if (!forList)
		{			
			AppPreferences appPreferences = AppPreferences.getInstance(getContext());
			if (!appPreferences.hasSentAnalyticsForThisVersion())
			{
				// Outside list mode, clip counts are computed and stored only while analytics for
				// this version are still due.
				int totalSnippets = setClipCounts(timelines);			
				// A zero total, as with no timelines, is not logged, but the version is still
				// marked as sent.
				if (totalSnippets != 0)
					FlurryHelper.logTotalSnippets(totalSnippets);
				appPreferences.setLastAnalyticsVersion();
			}			
			
			// Appended after sorting so it stays last, whatever the access times.
			timelines.add(TimelineNavAdapter.getManageTimeline(getContext()));
		} else
			setClipCounts(timelines);

		return timelines;
	}
	
	/**
	 * Sums getClipCount over the list while storing each count on its timeline; an empty list
	 * gives 0.
	 */
	private int setClipCounts(List<Timeline> timelines)
	{
		int totalSnippets = 0;
		for (Timeline t: timelines)
        {
        	int clipCount = AbstractFSTask.getClipCount(t);
        	totalSnippets += clipCount;
        	t.setClipCount(clipCount);        	
        }
		return totalSnippets;
	}

    public void onEvent(TimelineLoader event){

    }
}
