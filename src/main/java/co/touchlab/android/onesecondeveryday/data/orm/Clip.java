/*
 * Maps one row of the clip table with ORMLite, linking a timeline and a day by foreign keys and
 * storing a clip name. The timeline and day pair is declared as a unique combination. Clips also
 * travel through Android Parcels: writeToParcel writes id, timeline, day and name, and the private
 * Parcel constructor reads them back in that same order. A comparator orders clips by the id of
 * their day.
 */
package co.touchlab.android.onesecondeveryday.data.orm;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Locale;

/**
 * A single video clip.
 */
@DatabaseTable(tableName = Clip.TABLE_NAME)
public class Clip implements Parcelable {
  public static final String TABLE_NAME = "clip";
  public static final String _ID = BaseColumns._ID;
  public static final String TIMELINE_ID_COLUMN_NAME = "timeline_id";
  public static final String DAY_ID_COLUMN_NAME = "day_id";
  public static final String CLIP_NAME_COLUMN_NAME = "clipName";

  /**
   * The two placeholders bind the timeline id first, then the clip name, which gives "delete from
   * clip where timeline_id=? and clipName=?".
   */
  public static final String DELETE_CLIP_BY_TIMELINE_AND_CLIP = String.format(Locale.US, "delete from %1$s where %2$s=? and %3$s=?", TABLE_NAME, TIMELINE_ID_COLUMN_NAME, CLIP_NAME_COLUMN_NAME);
  /**
   * Removes every clip row belonging to one timeline id.
   */
  public static final String DELETE_CLIP_BY_TIMELINE_ID = String.format(Locale.US, "delete from %1$s where %2$s=?", TABLE_NAME, TIMELINE_ID_COLUMN_NAME);


  @DatabaseField(generatedId = true, columnName = Clip._ID)
  public Long id;

  /**
   * Deleting the referenced timeline row cascades to its clips in the database, and uniqueCombo
   * with day means a timeline holds at most one clip per day.
   */
  @DatabaseField(columnName = Clip.TIMELINE_ID_COLUMN_NAME, foreign = true, columnDefinition = "integer references " + Timeline.TABLE_NAME + "(" + Timeline._ID + ") on delete cascade", uniqueCombo = true)
  public Timeline timeline;

  /**
   * foreignAutoRefresh makes ORMLite load the whole Day when a clip is queried, so day fields
   * beyond the id are filled in.
   */
  @DatabaseField(columnName = Clip.DAY_ID_COLUMN_NAME, foreign = true, columnDefinition = "integer references day(_id) on delete no action", uniqueCombo = true, foreignAutoRefresh = true)
  public Day day;

  //  Uniqueness is with timeline/day
  @DatabaseField(columnName = Clip.CLIP_NAME_COLUMN_NAME)
  public String clipName;

  /**
   * ORMLite needs this no-argument constructor to build instances from rows.
   */
  public Clip() {
  }

  public Clip(Timeline timeline, Day day, String clipName) {
    this.timeline = timeline;
    this.day = day;
    this.clipName = clipName;
  }

  public Clip(long id, Timeline timeline, Day day, String clipName) {
    this.id = id;
    this.timeline = timeline;
    this.day = day;
    this.clipName = clipName;
  }

  /**
   * Reads must match writeToParcel's order exactly; readValue lets a null id, for an unsaved clip,
   * survive the round trip.
   */
  private Clip(Parcel in) {
    this.id = (Long) in.readValue(Long.class.getClassLoader());
    this.timeline = in.<Timeline>readParcelable(Timeline.class.getClassLoader());
    this.day = in.<Day>readParcelable(Day.class.getClassLoader());
    this.clipName = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(id);
    dest.writeParcelable(timeline, 0);
    dest.writeParcelable(day, 0);
    dest.writeString(clipName);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<Clip> CREATOR = new Parcelable.Creator<Clip>() {
    public Clip createFromParcel(Parcel in) {
      return new Clip(in);
    }

    public Clip[] newArray(int size) {
      return new Clip[size];
    }
  };

  @Override
  public String toString() {
    return "Clip [id=" + id + ", timeline=" + timeline + ", day=" + day + ", clipName=" + clipName + "]";
  }

  /**
   * The day of both clips is dereferenced, so each must have a non-null day.
   */
  public static Comparator<Clip> getDayComparator() {
    return new Comparator<Clip>() {
      @Override
      public int compare(Clip clip, Clip clip2) {
        // Subtracts the day ids, so a clip with day id 3 against one with day id 7 gives -4 and
        // sorts first.
        return clip.day.id - clip2.day.id;
      }
    };
  }
}
