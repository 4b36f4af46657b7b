/*
 * Holds an immutable snapshot of one Drive file's metadata together with its parent folder's name
 * and id, built from a Drive File or from raw values. A missing trashed flag becomes false and a
 * missing size becomes NO_SIZE, which isDirectory treats as a folder. Instances sort by
 * modification time, oldest first.
 */
package co.touchlab.android.onesecondeveryday.drive;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import java.util.Locale;

public class DriveFileInfo implements Comparable<DriveFileInfo>
{

  /**
   * Stands for a missing size; isDirectory relies on it, so any entry whose size Drive leaves out
   * counts as a directory.
   */
  public static final long NO_SIZE = -1;

  /**
   * Title of some file or folder
   */
  public final String fileName;

  /**
   * The name of the directory in drive
   */
  public final String parentName;

  /**
   * The id of the parent folder in drive
   */
  public final String parentId;

  public final DateTime dateModified;
  public final long dateModifiedMillis;
  public final boolean trashed;
  public final long size;
  public final String md5Checksum;
  public final String downloadUrl;

  /**
   * Takes the date the file was modified by the current user, and turns an empty download URL into
   * null so callers only need to test for null.
   */
  public DriveFileInfo(String parentName, String parentId, File file) throws ImproperInfoException
  {
    this(parentName,
        parentId,
        file.getTitle(),
            file.getModifiedByMeDate(),
            file.getExplicitlyTrashed(),
            file.getFileSize(),
            file.getMd5Checksum(),
            file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0 ? file.getDownloadUrl(): null);
  }

  public DriveFileInfo(
      String parentName,
      String parentId,
      String fileName,
      DateTime dateModified,
      Boolean isExplicitlyTrashed,
      Long size,
      String md5Checksum,
      String downloadUrl
  ) throws ImproperInfoException
  {
    this.parentName = parentName;
    this.parentId = parentId;
    this.fileName = fileName;
    this.dateModified = dateModified;
    // dateModified must be non-null, since getValue is called on it.
    this.dateModifiedMillis = dateModified.getValue();
    this.trashed = isExplicitlyTrashed == null ? false : isExplicitlyTrashed;
    this.size = size == null ? NO_SIZE : size;
    this.md5Checksum = md5Checksum;
    this.downloadUrl = downloadUrl;
  }

  public boolean isDirectory()
  {
    return size == NO_SIZE;
  }

  @Override
  public int compareTo(DriveFileInfo driveFileInfo)
  {
    // Earlier modification times come first.
    return Long.compare(dateModifiedMillis, driveFileInfo.dateModifiedMillis);
  }

  @Override
  public String toString()
  {
    // The format placeholders reorder the fields to name, parentId, trashed, date, size and
    // download URL.
    return String.format(Locale.US, "%1$s %6$s %2$b %3$s %4$s %5$s", fileName, trashed, dateModified, size, downloadUrl, parentId);
  }

  public static class ImproperInfoException extends Exception
  {

    public ImproperInfoException(String detailMessage)
    {
      super(detailMessage);
    }

    public ImproperInfoException(Throwable throwable)
    {
      super(throwable);
    }
  }
}
