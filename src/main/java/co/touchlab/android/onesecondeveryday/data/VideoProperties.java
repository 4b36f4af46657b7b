/*
 * Immutable value holding a video's width, height and rotation, compared and hashed on all three.
 */
package co.touchlab.android.onesecondeveryday.data;

import java.util.Locale;

public class VideoProperties
{
	public final int width;
	public final int height;
	public final int rotation;

	public VideoProperties(int width, int height, int rotation)
	{
		this.width = width;
		this.height = height;
		this.rotation = rotation;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof VideoProperties)) return false;

		VideoProperties that = (VideoProperties) o;

		if(height != that.height) return false;
		if(rotation != that.rotation) return false;
		if(width != that.width) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Example: width 2, height 3 and rotation 1 give 2*31+3 = 65, then 65*31+1 = 2016.
		int result = width;
		result = 31 * result + height;
		result = 31 * result + rotation;
		return result;
	}

	@Override
	public String toString()
	{
		// The US locale keeps the digits ASCII; 1920, 1080 and 90 print as "1920x1080 rot 90".
		return String.format(Locale.US, "%1$dx%2$d rot %3$d", width, height, rotation);
	}
}
