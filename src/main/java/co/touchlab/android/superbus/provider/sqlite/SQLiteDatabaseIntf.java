/*
 * Declares four SQLite-style operations, delete, query, insertOrThrow and execSQL, as an interface
 * any database wrapper can implement.
 */
package co.touchlab.android.superbus.provider.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

public interface SQLiteDatabaseIntf {

    void delete(String table, String col, String[] val);

    Cursor query(String s, String[] strings);

    long insertOrThrow(String table, String s, ContentValues contentValues);

    void execSQL(String s);

}
