/*
 * Holds an ordered list of FreeFormClip objects with a version number; the list is built once and
 * returned directly to callers.
 */
package co.touchlab.android.onesecondeveryday.data;

import co.touchlab.android.onesecondeveryday.tasks.data.FreeFormClip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FreeFormSequence implements Serializable {
	private final List<FreeFormClip> sequence;

	private final int version;

	public FreeFormSequence(){
		sequence = new ArrayList<>();
		version = 0;
	}

	/**
	 * Other objects are dropped; for example, [clip, "x", clip] yields a two-clip sequence.
	 */
	public FreeFormSequence(List<Object> freeFormObjects, int version) {
		// Keep only the elements that are FreeFormClips
		this.version = version;
		sequence = new ArrayList<>(freeFormObjects.size());
		for (Object o : freeFormObjects) {
			if (o instanceof FreeFormClip)
				sequence.add((FreeFormClip) o);
		}
	}

	public int getVersion() {
		return version;
	}

	public List<FreeFormClip> getSequence(){
		return sequence;
	}
}
