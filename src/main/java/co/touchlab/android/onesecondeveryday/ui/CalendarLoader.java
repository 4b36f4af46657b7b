package co.touchlab.android.onesecondeveryday.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.data.AbstractBasicItemLoader;
import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Clip;
import co.touchlab.android.onesecondeveryday.data.orm.Day;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Createc a loader of data - a list of days depending on the timeline.
 */
public class CalendarLoader extends AbstractBasicItemLoader<List<Day>> {

	private DatabaseHelper mDbHelper;
	private Timeline mTimeline;

	public CalendarLoader(Context context, Timeline timeline, File mediaDir) {
		super(context, mediaDir);
		mDbHelper = DatabaseHelper.getInstance(context);
		mTimeline = timeline;
	}

	@Override
	protected List<Day> loadData() {
		return getDaysList();
	}

	/**
	 * Holds the last delivered list so a restart can hand it back without querying again; onReset
	 * clears it.
	 */
	private List<Day> mData;

	@Override
	public void deliverResult(List<Day> data) {
		TouchlabLog.d(CalendarLoader.class, "deliverResult");
		if (isReset()) {
			// The loader has been reset; the result is dropped.
		} else {
			mData = data;

			if (isStarted()) {
				// If the Loader is in a started state, have the superclass deliver the
				// results to the client.
				super.deliverResult(data);
			}
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (mData != null) {
			// If we currently have a result available, deliver it
			// immediately.
			TouchlabLog.d(CalendarLoader.class, "onStartLoading - deliver");
			deliverResult(mData);
		}

		// The receiver registers itself in its constructor, so creating it only when null avoids
		// registering twice. onReset unregisters it and clears the field, so the next start
		// registers again.
		if (calendarEventReceiver == null) {
			calendarEventReceiver = new CalendarEventIntentReceiver(this);
		}

		// takeContentChanged also clears the flag set by onContentChanged while the loader was
		// stopped, so a broadcast received in the background causes one reload on the next start.
		if (takeContentChanged() || mData == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			TouchlabLog.d(CalendarLoader.class, "onStartLoading - force");
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		TouchlabLog.d(CalendarLoader.class, "onStopLoading");
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		TouchlabLog.d(CalendarLoader.class, "onReset");
		// Ensure the loader is stopped
		onStopLoading();

		if (mData != null) {
			mData = null;
		}

		if (calendarEventReceiver != null) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
			localBroadcastManager.unregisterReceiver(calendarEventReceiver);
			calendarEventReceiver = null;
		}
	}

	private List<Day> getDaysList() {
		List<Day> days = new ArrayList<Day>();
		try {
			Dao<Day, Integer> dao = mDbHelper.getDao(Day.class);
			days.addAll(dao.queryForAll());

			Dao<Timeline, Integer> timelineDao = mDbHelper.getDao(Timeline.class);

			OseApplication oseApplication = (OseApplication) getContext().getApplicationContext();
			// Only a positive value is used; zero or less leaves the first stored day as the
			// start.
			int earliestMedia = oseApplication.getMediaCache().earliestMedia();

			SelectArg selectArg = new SelectArg();
			selectArg.setValue(mTimeline.name);
			// The name is bound as a query argument, and only the first matching timeline's id is
			// used for the clip query.
			List<Timeline> timelines = timelineDao.queryForEq("name", selectArg);

			// With no matching timeline, the stored days are returned as they are, unsorted and
			// without padding to the full date range.
			if (timelines.isEmpty()) {
				TouchlabLog.d(CalendarLoader.class, "Timeline: " + mTimeline.name + " does not exist. It may have been deleted.");
				return days;
			}

			Dao<Clip, Integer> clipDao = mDbHelper.getDao(Clip.class);
			QueryBuilder<Clip, ?> qBuilder = clipDao.queryBuilder();
			qBuilder.where().like("timeline_id", timelines.get(0).id);
			List<Clip> clips = qBuilder.query();
			days = constructDays(mTimeline, days, clips, earliestMedia);
			TouchlabLog.d(CalendarLoader.class, "getDaysList: " + days.size() + " days");
		} catch (SQLException e) {
			// Rethrown unchecked because loadData declares no checked exception.
			throw new RuntimeException(e);
		}

		return days;
	}

	/**
	 * Construct list of days from a week before the first known day to a week after today.
	 *
	 * @param timeline
	 * @param daysFromDb
	 * @param clips
	 * @param earliestMediaRep Represente the day of the earliest mdeia
	 * @return List of all days in that range
	 * @throws SQLException
	 */
	private List<Day> constructDays(Timeline timeline, List<Day> daysFromDb, List<Clip> clips, int earliestMediaRep) throws SQLException {
		assert daysFromDb.size() > 0;

		DirectoryStructure dirStructure = DirectoryStructure.getInstance(getContext(), timeline);

		// Both lists are consumed from the front while the calendar walks forward one day at a
		// time, so both must be in ascending date order.
		Collections.sort(daysFromDb);
		Collections.sort(clips, Clip.getDayComparator());

		Calendar calendar = new GregorianCalendar();
		// The range ends one week after today, because this date is now plus seven days.
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		DmyDate today = new DmyDate(calendar);
		// Resetting to the epoch gives every generated day the same time-of-day fields, so millis
		// depends only on the date.
		calendar.setTimeInMillis(0);

		Day dayFromDb = null;

		if (daysFromDb.size() > 0) {
			dayFromDb = daysFromDb.remove(0);
		}

		//Let's define beginning date
		DmyDate beginningDate = null;

		if (dayFromDb != null) {
			beginningDate = DmyDate.dmyDateFromRepresentation(dayFromDb.id);
		} else {
			beginningDate = today;
		}

		//Use Media cache first day
		if (earliestMediaRep > 0 && beginningDate.getRepresentation() > earliestMediaRep) {
			beginningDate = DmyDate.dmyDateFromRepresentation(earliestMediaRep);
		}

		// The start is the earlier of the first stored day and the earliest media, moved back one
		// week. For example, stored 20 March and media 10 March give a start of 3 March.
		calendar.set(beginningDate.year, beginningDate.month, beginningDate.dayOfMonth);
		calendar.add(Calendar.WEEK_OF_YEAR, -1);

		List<Day> days = new ArrayList<Day>();
		DmyDate dayFromDate = null;

		if (dayFromDb != null) {
			dayFromDate = DmyDate.dmyDateFromRepresentation(dayFromDb.id);
		}

		Clip clip = null;
		if (clips.size() > 0) {
			clip = clips.remove(0);
		}

		//this number is for safety - that we never end up in infinite loop eating all memeory and draining user wallet :)
		//To avoid the situation, somehow we have non indexed and non catched media days, 7300 days is 20 years
		int daysLeft = 7300;
		// daysLeft is only decremented when the date test passes, so it counts generated days.
		while (today.isBefore(calendar) == false && daysLeft-- > 0) {

			Day day = null;

			// A stored day is reused when its date is the current one, and the next stored day
			// becomes the one to match; otherwise a new Day is built for the date.
			if (dayFromDate != null && dayFromDate.isSameDay(calendar)) {
				day = dayFromDb;

				if (daysFromDb.size() > 0) {
					dayFromDb = daysFromDb.remove(0);
				} else {
					dayFromDb = null;
				}

				if (dayFromDb != null) {
					dayFromDate = DmyDate.dmyDateFromRepresentation(dayFromDb.id);
				} else {
					dayFromDate = null;
				}
			} else {
				day = new Day(DmyDate.getRepresentation(calendar));
			}

			// A matching clip fills in the name and thumbnail path, but hasClip is set only when
			// the clip file is found.
			if (clip != null && day.equals(clip.day)) {
				File clipFile = dirStructure.getClip(DmyDate.dmyDateFromRepresentation(day.id));
				if (clipFile != null) {
					day.hasClip = true;
				}
				day.clipName = clip.clipName;
				day.absThumbnailPath = dirStructure.getThumbnailAbsPath(clip.clipName);

				if (clips.size() > 0) {
					clip = clips.remove(0);
				} else {
					clip = null;
				}
			}

			day.millis = calendar.getTimeInMillis();

			days.add(day);

			calendar.add(Calendar.DATE, 1);
		}

		Collections.sort(days);

		return days;
	}

	CalendarEventIntentReceiver calendarEventReceiver;

	public class CalendarEventIntentReceiver extends BroadcastReceiver {

		public CalendarEventIntentReceiver(CalendarLoader loader) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("co.touchlab.android.onesecondeveryday.action.VIDEO_ADDED");
			filter.addAction("co.touchlab.android.onesecondeveryday.action.VIDEO_FAILED");
			filter.addAction("action_clip_created");
			filter.addAction("ACTION_MEDIA_RELOADED");

			filter.addAction("added_timeline");
			filter.addAction("reseted_timeline");
			filter.addAction("deleted_timeline");
			filter.addAction("synced_timeline");

			filter.addAction("co.touchlab.android.onesecondeverday.action.GlobalSyncCommand_COMPLETE");
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(loader.getContext());
			localBroadcastManager.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Timeline timeline = intent.getParcelableExtra("timeline");
			TouchlabLog.d(CalendarLoader.class, "onReceived ACTION = " + action);
			// Reloads for media reloads, for broadcasts without a timeline, and for those naming
			// this loader's timeline; broadcasts for other timelines are ignored.
			if("ACTION_MEDIA_RELOADED".equals(action) || timeline == null || TextUtils.equals(mTimeline.name, timeline.name)) {
				onContentChanged();
			}
		}
	}
}
