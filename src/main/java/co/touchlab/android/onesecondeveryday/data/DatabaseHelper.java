/*
 * Opens the app's SQLite database through ORMLite, creating the Crowd and Challenge tables and
 * moving older schemas forward on upgrade. One shared helper is handed out by getInstance, and the
 * query helpers fetch their DAOs from it. Each open turns on foreign key checks.
 * performDbTransactionOrThrowRuntime runs a callable in one transaction and turns SQL failures
 * into unchecked exceptions.
 */
package co.touchlab.android.onesecondeveryday.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.Crowd;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
	public static final String DATABASE_FILE_NAME = "onesecondeveryday.sqlite";
	/**
	 * Schema version passed to the open helper; it equals FREESTYLE, the newest step handled in
	 * onUpgrade.
	 */
	private static final int VERSION = 16;

	/**
	 * Tables that onCreate builds and the pre-BETA branch of onUpgrade drops, in this order.
	 */
	private final Class[]                 mTableClasses = {Crowd.class, Challenge.class};
	private static final Object LOCK_INSTANCE = new Object();

	private static DatabaseHelper INSTANCE;

	//Schema versions
	public static final int BETA            = 11;
	public static final int ADD_DRIVE_ID    = 12;
	public static final int CROWDS          = 13;
	public static final int CROWDS_PLUS     = 14;
	public static final int CROWDS_PLUS_PLUS=15;
	public static final int FREESTYLE       = 16;

	/**
	 * LOCK_INSTANCE ensures concurrent first calls build only one helper. The application context
	 * is kept, so the shared instance does not hold on to the caller's context.
	 */
	public static DatabaseHelper getInstance(Context context)
	{
		synchronized(LOCK_INSTANCE)
		{
			if(INSTANCE == null)
				INSTANCE = new DatabaseHelper(context.getApplicationContext
						());
		}

		return INSTANCE;
	}


	private DatabaseHelper(Context context)
	{
		super(context, DATABASE_FILE_NAME, null, VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		// SQLite leaves foreign key checks off on each new connection, so they are turned on at
		// every open.
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
	{
		try
		{
			for(int i = 0, L = mTableClasses.length; i < L; i++)
				TableUtils.createTable(connectionSource, mTableClasses[i]);
		}
		catch(SQLException e)
		{
			throw new RuntimeException("Unable to create db");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		try
		{
			//Versions before BETA are dropped and recreated.
			if(oldVersion<BETA)
			{
				for(Class<?> mTableClass : mTableClasses)
					TableUtils.dropTable(connectionSource, mTableClass, false);
				// After the drop, onCreate rebuilds both tables with every current column, so no
				// ALTER steps run.
				onCreate(sqLiteDatabase, connectionSource);
			}
			else
			{
				if(oldVersion<ADD_DRIVE_ID)
				{
					sqLiteDatabase.execSQL("alter table timeline add column driveId varchar");
				}

				// Set when Crowd and Challenge are created here. Tables built from the current
				// classes already have every later column, so the ALTER steps below would try to
				// add columns that exist. For example, oldVersion 12 creates both tables and skips
				// the rest, while oldVersion 13 runs the CROWDS_PLUS, CROWDS_PLUS_PLUS and
				// FREESTYLE steps in turn.
				boolean doAll = false;

				if(oldVersion < CROWDS)
				{
					TableUtils.createTable(connectionSource, Crowd.class);
					TableUtils.createTable(connectionSource, Challenge.class);
					doAll = true;
				}

				if(!doAll && oldVersion < CROWDS_PLUS)
				{
					sqLiteDatabase.execSQL("alter table challenge add column clipDate long default null");
					sqLiteDatabase.execSQL("alter table crowd add column secretCode text default null");
				}

				if(!doAll && oldVersion < CROWDS_PLUS_PLUS)
				{
					sqLiteDatabase.execSQL("alter table challenge add column teaserVideoPath text default null");
					sqLiteDatabase.execSQL("alter table challenge add column tags text default null");
					sqLiteDatabase.execSQL("alter table challenge add column multiSubmission boolean default false");
				}

				if(!doAll && oldVersion < FREESTYLE)
				{
					sqLiteDatabase.execSQL("alter table challenge add column freestyleSubmission boolean default false");
				}
			}
		}
		catch(SQLException e)
		{
			throw new RuntimeException("Unable to upgrade db from " + oldVersion + " to " + newVersion);
		}
	}

	public TransactionManager createTransactionManager()
	{
		return new TransactionManager(getConnectionSource());
	}

	/**
	 * Performs a transaction. It throws a runtime exception if the transaction fails.
	 *
	 * @param callable transaction code
	 */
	public void performDbTransactionOrThrowRuntime(Callable<Void> callable, String failMessage)
	{
		try
		{
			TransactionManager transactionManager = createTransactionManager();
			// ORMLite commits when the callable returns and rolls back when it throws.
			transactionManager.callInTransaction(callable);
		}
		catch(SQLException e)
		{
			TouchlabLog.e(DatabaseHelper.class, e);
			throw new RuntimeException(failMessage, e);
		}
	}
}
