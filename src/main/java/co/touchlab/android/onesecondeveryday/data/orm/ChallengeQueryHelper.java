/*
 * Static ORMLite queries over the Challenge table, each fetching the DAO from the shared
 * DatabaseHelper on every call. Challenges are grouped by the crowd_id column, which the crowd
 * sync and crowd deletion paths use to list, count, prune or remove a crowd's challenges.
 */
package co.touchlab.android.onesecondeveryday.data.orm;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ChallengeQueryHelper
{

	public static Dao<Challenge, Integer> getDao(Context context) throws java.sql.SQLException
	{
		return DatabaseHelper.getInstance(context).getDao(Challenge.class);
	}

	public static List<Challenge> getAllChallengesForCrowd(Context context, int crowdId) throws SQLException
	{
		QueryBuilder<Challenge, Integer> qb = getDao(context).queryBuilder();
		qb.where().eq("crowd_id", crowdId).query();

		// The crowd_id filter set on the builder above and the ascending displayOrder sort shape
		// this result.
		return qb.orderBy("displayOrder", true).query();
	}

	public static void saveChallenge(Context context, Challenge challenge) throws SQLException
	{
		// Inserts when no row has this localId, otherwise updates that row.
		getDao(context).createOrUpdate(challenge);
	}

	public static Challenge findChallengeForId(Context context, Integer challengeId) throws SQLException
	{
		return getDao(context).queryForId(challengeId);
	}

	/**
	 * Deletes this crowd's stored challenges whose localId is absent from serverChallenges; other crowds' rows
	 * stay.
	 */
	public static void deleteForCrowdNoLongerInServer(Context context, List<Challenge> serverChallenges, int crowdId) throws SQLException
	{
		Dao<Challenge, ?> dao = getDao(context);

		List<Integer> ids = new ArrayList<Integer>();
		for(Challenge challenge : serverChallenges)
		{
			ids.add(challenge.localId);
		}

		// The ids come from the server list, so server ids [1, 2] against this crowd's stored rows
		// 1, 2 and 5 delete only row 5.
		List<Challenge> res = dao.queryBuilder().where().eq("crowd_id", crowdId).and().notIn("localId", ids).query();

		if(res.size() > 0)
			dao.delete(res);
	}

	public static long getChallengeCountForCrowd(Context context, int crowdId) throws SQLException
	{
		Dao<Challenge, ?> dao = getDao(context);

		return dao.queryBuilder().where().eq("crowd_id", crowdId).countOf();
	}

	public static void deleteForDeletedCrowd(Context context, Integer localId) throws SQLException
	{
		DeleteBuilder<Challenge, Integer> deleteBuilder = getDao(context).deleteBuilder();
		deleteBuilder.where().eq("crowd_id", localId);
		// Removes every challenge of the crowd in one statement without loading them.
		deleteBuilder.delete();
	}

	public static int getSubmittedChallengeCount(Context context) throws SQLException
	{
		Dao<Challenge, ?> dao = getDao(context);

		// Counts rows across all crowds that have a local clip path, narrowing the long count to
		// int.
		return (int) dao.queryBuilder().where().isNotNull("localClipPath").countOf();
	}


}
