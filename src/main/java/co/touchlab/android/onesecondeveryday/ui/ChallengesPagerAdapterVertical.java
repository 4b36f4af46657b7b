/*
 * Supplies one page per challenge to a ViewPager and picks each page's fragment class by comparing
 * the current time with the challenge's start and end. setChallengeList swaps the whole list and
 * notifies the pager. Because getItemPosition reports every page as gone, that notification makes
 * the pager drop and recreate its existing pages. The brand URL is passed to each fragment as it
 * is created.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import co.touchlab.android.onesecondeveryday.BaseChallengeFragment;
import co.touchlab.android.onesecondeveryday.CurrentChallengeFragment;
import co.touchlab.android.onesecondeveryday.FutureChallengeFragment;
import co.touchlab.android.onesecondeveryday.PastChallengeFragment;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;

import java.util.ArrayList;
import java.util.List;

public class ChallengesPagerAdapterVertical extends android.support.v4.app.FragmentStatePagerAdapter
{
	List<Challenge> challengeList = new ArrayList<Challenge>();
	private String brandUrl;

	public ChallengesPagerAdapterVertical(FragmentManager fm)
	{
		this(fm, new ArrayList<Challenge>());
	}

	public ChallengesPagerAdapterVertical(FragmentManager fm, List<Challenge> challengeList)
	{
		super(fm);
		this.challengeList = challengeList;
	}

	public void setChallengeList(List<Challenge> challengeList)
	{
		this.challengeList = challengeList;
		notifyDataSetChanged();
	}

	public Challenge getChallenge(int i)
	{
		return challengeList.get(i);
	}

	@Override
	public Fragment getItem(int i)
	{
		Challenge challenge = challengeList.get(i);

		long now = System.currentTimeMillis();
		BaseChallengeFragment baseChallengeFragment;
		// Strict comparisons make both boundaries count as current: with start 100, ends 200 and
		// now 200, neither branch matches, so a CurrentChallengeFragment is built.
		if (now > challenge.ends)
			baseChallengeFragment = PastChallengeFragment.newInstance(challenge.localId, brandUrl, i);
		else if (now < challenge.start)
			baseChallengeFragment = FutureChallengeFragment.newInstance(challenge.localId, brandUrl, i);
		else
			baseChallengeFragment =  CurrentChallengeFragment.newInstance(challenge.localId, brandUrl, i);
		return baseChallengeFragment;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Necessary to allow us to forcefully reload arbitrary pages outside of the current view.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public int getCount()
	{
		// The no-argument constructor starts with an empty list, so the pager shows no pages until
		// setChallengeList is called.
		return challengeList.size();
	}

	/**
	 * Read only when getItem builds a fragment, so a new value reaches pages only as they are
	 * recreated.
	 */
	public void setBrandUrl(String brandUrl)
	{
		this.brandUrl = brandUrl;
	}
}
