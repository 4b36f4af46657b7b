/*
 * Static ORMLite queries over the Crowd table through the shared DatabaseHelper. Crowds with a
 * secretCode are looked up by that code and kept out of server sync. delete also clears the
 * removed crowd's challenges through ChallengeQueryHelper.
 */
package co.touchlab.android.onesecondeveryday.data.orm;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.ui.BroadcastSender;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CrowdQueryHelper
{

	public static Dao<Crowd, Integer> getDao(Context context) throws java.sql.SQLException
	{
		return DatabaseHelper.getInstance(context).getDao(Crowd.class);
	}

	public static List<Crowd> getAllCrowds(Context context) throws SQLException
	{
		QueryBuilder<Crowd, Integer> query = getDao(context).queryBuilder();
		query.orderBy("displayOrder", true);
		return query.query();
	}

	public static void saveCrowd(Context context, Crowd crowd) throws SQLException
	{
		getDao(context).createOrUpdate(crowd);
	}

	public static Crowd findCrowdForSecretCode(Context context, String secretCode) throws SQLException
	{
		// Returns the first match, or null when no crowd has this code.
		return getDao(context).queryBuilder().where().eq("secretCode", secretCode).queryForFirst();
	}

	public static void deleteNoLongerInServer(Context context, List<Crowd> serverCrowds) throws SQLException
	{
		Dao<Crowd, ?> dao = getDao(context);

		List<Integer> ids = new ArrayList<Integer>();
		for(Crowd crowd : serverCrowds)
		{
			ids.add(crowd.localId);
		}

		// Crowds with a secretCode stay even when they are missing from the server list; only
		// code-less crowds absent from it are deleted.
		List<Crowd> res = dao.queryBuilder().where().notIn("localId", ids).and().isNull("secretCode").query();

		if(res.size() > 0)
			dao.delete(res);

		// Sent after every sync, whether or not any row was removed.
		BroadcastSender.makeCrowdTableBroadcast(context);
	}

	public static List<Crowd> getAllSecretCrowds(Context context) throws SQLException
	{
		return getDao(context).queryBuilder().where().isNotNull("secretCode").query();
	}

	public static void delete(Context context, String description) throws SQLException
	{
		Crowd crowd = findCrowdForSecretCode(context, description);
		getDao(context).delete(crowd);
		if(crowd != null)
		{
			// The crowd's id is read from the row found before deletion, because its challenges
			// are removed by crowd_id.
			ChallengeQueryHelper.deleteForDeletedCrowd(context, crowd.localId);
		}
	}
}
