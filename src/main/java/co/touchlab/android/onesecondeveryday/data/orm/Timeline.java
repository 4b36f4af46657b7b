/*
 * Maps a timeline row with a required name, a last-used time whose database default is zero, an
 * optional Drive id and a uid seeded from the creation time in milliseconds. It also holds raw SQL
 * strings for insert-or-ignore by name, delete by name and row count, plus two Intent extra keys.
 * Parcel round-trips carry id, name, uid and lastUsed, but not driveId, so driveId is null after
 * unparceling. Both ordering and the name digest use "t_" followed by an MD5 of the name.
 */
package co.touchlab.android.onesecondeveryday.data.orm;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import co.touchlab.android.onesecondeveryday.util.MD5;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

/**
 * A timeline.  Bank of associated clips, and has a name.
 */
@DatabaseTable(tableName = Timeline.TABLE_NAME)
public class Timeline implements Parcelable, Comparable<Timeline>
{
  public static final String TABLE_NAME = "timeline";
  public static final String _ID = BaseColumns._ID;
  public static final String NAME_COLUMN_NAME = "name";

  public static final String LAST_USED_COLUMN_NAME = "lastUsed";
  /**
   * ORMLite takes defaultValue as a string, so rows inserted without lastUsed, such as by
   * INSERT_IGNORE_TIMELINE, get 0.
   */
  public static final String NOW = "0";
  /**
   * Only the name is bound; id is generated and lastUsed takes the column default, while "or
   * ignore" makes SQLite skip a row that breaks a constraint instead of failing.
   */
  public static final String INSERT_IGNORE_TIMELINE = String.format(Locale.US,
      "insert or ignore into %1$s (%2$s) values (?)", TABLE_NAME, NAME_COLUMN_NAME);
  public static final String DELETE_TIMELINE_BY_TIMELINENAME = String.format(Locale.US, "delete from %1$s where name=?",
      TABLE_NAME);
  public static final String SELECT_COUNT = String.format(Locale.US, "select count(%1$s) from %2$s", _ID, TABLE_NAME);

  public static final String EXTRA_NEW_NAME = "timeline_name";
  public static final String EXTRA_NEW_UID = "timeline_uid";

  @DatabaseField(generatedId = true, columnName = Timeline._ID)
  public Integer id;

  @DatabaseField(canBeNull = false, columnName = Timeline.NAME_COLUMN_NAME)
  public String name;

  @DatabaseField(canBeNull = false, columnName = LAST_USED_COLUMN_NAME, defaultValue = NOW)
  public long lastUsed;

  @DatabaseField
  public String driveId;
  /**
   * The initializer runs for every constructor, including the one ORMLite uses, so an object
   * starts with the current time as uid until a row value or constructor argument replaces it.
   */
  @DatabaseField(columnName = "uid")
  public String uid = Long.toString(System.currentTimeMillis());

  public Timeline()
  {
  }

  public Timeline(int id, String name, String uid, long lastUsed)
  {
    this.id = id;
    this.name = name;
    this.uid = uid;
    this.lastUsed = lastUsed;
  }

  /**
   * lastUsed becomes the current time; id stays null until the row is saved.
   */
  public Timeline(String name)
  {
    this.name = name;
    this.lastUsed = System.currentTimeMillis();
  }

  /**
   * Reads in writeToParcel's order: id, name, uid, then lastUsed.
   */
  protected Timeline(Parcel in)
  {
    id = (Integer) in.readValue(Integer.class.getClassLoader());
    name = in.readString();
    uid = in.readString();
    lastUsed = in.readLong();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeValue(id);
    dest.writeString(name);
    dest.writeString(uid);
    dest.writeLong(lastUsed);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public static final Parcelable.Creator<Timeline> CREATOR = new Parcelable.Creator<Timeline>()
  {
    @Override
    public Timeline createFromParcel(Parcel in)
    {
      return new Timeline(in);
    }

    @Override
    public Timeline[] newArray(int size)
    {
      return new Timeline[size];
    }
  };

  public String makeNameDigest()
  {
    return makeNameDigest(name);
  }

  /**
   * Builds the digest from a name alone, so the name "Trip" yields "t_" followed by
   * MD5.encode("Trip").
   */
  public static String makeNameDigest(String name)
  {
    return "t_" + MD5.encode(name);
  }

  @Override
  public String toString()
  {
    return "Timeline [id=" + id + ", name=" + name + ", lastUsed=" + lastUsed + "]";
  }

  /**
   * The order follows the hashed names rather than the names themselves, and two timelines with
   * the same name compare as equal.
   */
  @Override
  public int compareTo(Timeline another)
  {
    return makeNameDigest().compareToIgnoreCase(another.makeNameDigest());
  }
}
