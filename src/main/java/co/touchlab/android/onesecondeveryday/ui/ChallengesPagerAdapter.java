/*
 * Supplies a ViewPager with one fragment per Challenge and picks a past, future or current
 * fragment by comparing the present time to the challenge's start and end days. setChallengeList
 * swaps in a new list, and because getItemPosition reports every page as gone, the pager then
 * rebuilds all its pages. setBrandUrl sets the value handed to fragments built after it is called.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.format.DateUtils;

import co.touchlab.android.onesecondeveryday.BaseChallengeFragment;
import co.touchlab.android.onesecondeveryday.CurrentChallengeFragment;
import co.touchlab.android.onesecondeveryday.FutureChallengeFragment;
import co.touchlab.android.onesecondeveryday.PastChallengeFragment;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps track of the challenges shown in the pager.
 * The data stored here is passed to a challenge fragment through its newInstance().
 */
public class ChallengesPagerAdapter extends FragmentStatePagerAdapter{
	
	/**
	 * Replaced as a whole by setChallengeList; the adapter holds the caller's list itself, so
	 * pager positions map straight onto its indices.
	 */
	List <Challenge> challengeList=new ArrayList<Challenge>();
	/**
	 * Null until setBrandUrl is called, and read only when getItem creates a fragment, so
	 * fragments that already exist keep the value they got.
	 */
	private String brandUrl;
	
	@Override
	public int getItemPosition(Object object) {
		// Reporting POSITION_NONE for every fragment makes the pager drop and re-create all pages
		// on notifyDataSetChanged, so a swapped list never leaves a page showing an old challenge.
		return FragmentStatePagerAdapter.POSITION_NONE;
	}
	
	
	public Challenge getChallenge(int position)
	{
		return challengeList.get(position);
	}
	

	public ChallengesPagerAdapter(FragmentManager fm, List <Challenge> challenges) 
	{
		super(fm);
		
		challengeList = challenges;
	}
	
	public ChallengesPagerAdapter(FragmentManager fm) 
	{
		this(fm,new ArrayList<Challenge>());
	}
	
	public void setChallengeList(List<Challenge> newList)
	{
	    challengeList = newList;
		this.notifyDataSetChanged();
	}

	/*
	 * Start and end days are computed in the phone's local time zone.
	 */
	@Override 
	public Fragment getItem(int position) 
	{
		Challenge myChallenge = challengeList.get(position);
		
		long currentTimeMillis = System.currentTimeMillis();
		
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(myChallenge.start);
		
		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(myChallenge.ends);
		
		Day startDay = DayHelper.fromInt(DayHelper.calToInt(startCal));
		Day endDay = DayHelper.fromInt(DayHelper.calToInt(endCal));
		
		long timelineStart = DayHelper.dmyDateToMillisAtDaysBeginning(startDay);
		// The end bound is one day past the end day's value, and both comparisons below are
		// strict, so a time equal to timelineStart or timelineEnds still yields the current
		// fragment.
		long timelineEnds = DayHelper.dmyDateToMillisAtDaysBeginning(endDay) + DateUtils.DAY_IN_MILLIS;
		
		BaseChallengeFragment fragment = null;
		
		if(currentTimeMillis > timelineEnds)
		{
			fragment = PastChallengeFragment.newInstance(myChallenge.localId,brandUrl,position); 
		}
		else if(currentTimeMillis < timelineStart)
		{
			fragment = FutureChallengeFragment.newInstance(myChallenge.localId,brandUrl,position);
		}
		else
		{
			fragment = CurrentChallengeFragment.newInstance(myChallenge.localId,brandUrl,position);
		}
		
		return fragment;
	}
	

	@Override
	public int getCount() 
	{
		return challengeList.size();
	}


	public void setBrandUrl(String brandUrl) {
		this.brandUrl = brandUrl;
	}
	
}
