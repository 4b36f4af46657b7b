/*
 * Holds one compilation's id, timeline name, file path and name, title, duration and Uri as public
 * mutable fields, and lets it travel through Android Parcels. writeToParcel and the Parcel
 * constructor must handle the fields in the same order and with the same types, because a Parcel
 * is read back in sequence with no field names.
 */
package co.touchlab.android.onesecondeveryday.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Compilation implements Parcelable {

	public Compilation() {
		
	}
	
	public Compilation(final int id, final String timeline, final String fileAbsPath, final String fileName, final String title, 
			final long duration, final Uri uri) {
		super();
		this.id = id;
		this.timeline = timeline;
		this.fileAbsPath = fileAbsPath;
		this.fileName = fileName;
		this.title = title;
		this.duration = duration;
		this.uri = uri;
	}

	public int id;
	public String timeline;
	public String fileAbsPath;
	public String fileName;
	public String title;
	public long duration;
	public Uri uri;

	  /**
	   * Static creator required by the Parcelable contract; it rebuilds each instance through the
	   * protected Parcel constructor.
	   */
	  public static final Parcelable.Creator<Compilation> CREATOR = new Parcelable.Creator<Compilation>() {
	      public Compilation createFromParcel(Parcel in) {
	          return new Compilation(in);
	      }
	      public Compilation[] newArray(int size) {
	          return new Compilation[size];
	      }
	  };

	
	protected Compilation(Parcel in) {
		this();
		id = in.readInt();
		timeline = in.readString();
		fileAbsPath = in.readString();
		fileName = in.readString();
		title = in.readString();
		duration = in.readLong();
		// Read with Uri's class loader to match writeParcelable below. A null uri written there is
		// read back as null.
		uri = (Uri) in.readParcelable(Uri.class.getClassLoader());
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(timeline);
        dest.writeString(fileAbsPath);
        dest.writeString(fileName);
        dest.writeString(title);
        dest.writeLong(duration);
        dest.writeParcelable(uri, flags);
	}
	
	@Override
	public String toString() {
		// fileName is left out of this text, and fileAbsPath appears under the label FileNamePath.
		return "Compilation [id=" + id + ", timeline=" + timeline + ", FileNamePath="
				+ fileAbsPath + ", title=" + title + ", duration=" + duration
				+ ", uri=" + uri + "]";
	}
	
	
}
