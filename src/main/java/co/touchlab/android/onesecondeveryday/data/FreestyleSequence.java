/*
 * Holds an ordered list of FreestyleClip items with a version number and device id, and is
 * Serializable so it can be written out as one object.
 */
package co.touchlab.android.onesecondeveryday.data;

import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Really a fancy List wrapper. Can be built from a List<Object>, keeping only the FreestyleClip items.
 */
public class FreestyleSequence implements Serializable
{
	private final int version;
	private final String deviceID;
	private final List<FreestyleClip> sequence;

	public FreestyleSequence()
	{
		sequence = new ArrayList<FreestyleClip>();
		version = 0;
		deviceID = "";
	}

	public FreestyleSequence(List<Object> seq, int ver, String deviceId)
	{
		version = ver;
		deviceID = deviceId;

		sequence = new ArrayList<FreestyleClip>(seq.size());
		// Items of any other type, and null entries, are dropped; for example [clip, "x", clip]
		// keeps two clips.
		for(Object o : seq)
		{
			if(o instanceof FreestyleClip)
				sequence.add((FreestyleClip) o);
		}
	}

	public FreestyleSequence(int ver, String deviceId, List<FreestyleClip> seq)
	{
		version = ver;
		deviceID = deviceId;
		// The caller's list is stored as it is, so later changes to it show through getSequence.
		sequence = seq;
	}

	public int getVersion()
	{
		return version;
	}

	public List<FreestyleClip> getSequence()
	{
		return sequence;
	}

	public String getDeviceID()
	{
		return deviceID;
	}
}
